/*
 * Wrapper for the JSON reply whose "pages" array holds Page objects; unknown keys are ignored.
 */
package com.melrevex.android.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PageResponse {

    @JsonProperty("pages")
    private List<Page> mPages;

    public List<Page> getPage() {
        return mPages;
    }
}

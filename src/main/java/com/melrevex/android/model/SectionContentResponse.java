/*
 * Wrapper for the JSON reply whose "items" array holds a section's articles; unknown keys are
 * ignored.
 */
package com.melrevex.android.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SectionContentResponse {

    @JsonProperty("items")
    private List<Article> mArticles;

    public List<Article> getArticles() {
        return mArticles;
    }
}

/*
 * Wrapper for the JSON reply whose "sections" array holds Section objects; unknown keys are
 * ignored.
 */
package com.melrevex.android.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SectionsResponse {

    @JsonProperty("sections")
    private List<Section> mSections;

    public List<Section> getSections() {
        return mSections;
    }
}

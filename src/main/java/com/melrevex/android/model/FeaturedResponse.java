/*
 * Wrapper for the JSON reply whose "featured" array holds articles; unknown keys are ignored.
 */
package com.melrevex.android.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeaturedResponse {

    @JsonProperty("featured")
    private List<Article> mArticles;

    public List<Article> getArticles() {
        return mArticles;
    }
}

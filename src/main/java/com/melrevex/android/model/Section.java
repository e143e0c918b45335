/*
 * Maps a section to an ORMLite table and reads it from JSON, where it may include nested
 * categories and articles. Only the id, title, href, favorite flag, new-item count, order and
 * last-updated date are stored; the nested lists exist in memory only. The id is the primary key
 * and the only input to equals and hashCode.
 */
package com.melrevex.android.model;

import com.melrevex.android.utils.TimestampConverter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Model class for the section table
 * 
 */
@DatabaseTable
public class Section {

    /**
     * isAboutSection compares to this value exactly, while Article.isAbout ignores case.
     */
    public static final String ABOUT_SECTION = "About.aspx?SectionID=1";

    public static final String COLUMN_SECTION_ID = "mSectionId";
    public static final String COLUMN_FAVORITE = "favorite";
    public static final String COLUMN_ORDER = "mOrder";

    @DatabaseField(columnName = COLUMN_SECTION_ID, id = true)
    @JsonProperty("section_id")
    private int mSectionId;

    @DatabaseField
    @JsonProperty("section_title")
    private String mSectionTitle;

    @DatabaseField
    @JsonProperty("section_href")
    private String mSectionHref;

    @DatabaseField(columnName = COLUMN_FAVORITE)
    private boolean mIsFavorite;

    @DatabaseField
    private int mNewItems;
    
    @DatabaseField(columnName = COLUMN_ORDER)
    private int mOrder;

    /**
     * TimestampConverter turns the JSON "last_updated" value into a Date.
     */
    @DatabaseField
    @JsonProperty("last_updated")
    @JsonDeserialize(using = TimestampConverter.class)
    private Date mLastUpdated;

    @JsonProperty("categories")
    private List<Category> mCategories;

    @JsonProperty("items")
    private List<Article> mArticles;

    @JsonProperty("category_id")
    private int category_id;
    
    @JsonProperty("article_id")
    private int article_id;    

    public int getSectionId() {
        return mSectionId;
    }

    public String getTitle() {
        return mSectionTitle;
    }

    public String getHref() {
        return mSectionHref;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setFavorite(boolean fav) {
        this.mIsFavorite = fav;
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    public void setCategories(List<Category> categories) {
        this.mCategories = categories;
    }

    public List<Article> getArticles() {
        return mArticles;
    }

    public void setArticles(List<Article> arts) {
        this.mArticles = arts;
    }

    public void setNewItems(int items) {
        mNewItems = items;
    }

    public int getNewItems() {
        return mNewItems;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mSectionId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Section other = (Section)obj;
        if (mSectionId != other.mSectionId) {
            return false;
        }
        return true;
    }

    /**
     * Case-sensitive comparison; a null href gives false.
     */
    public boolean isAboutSection() {
        return ABOUT_SECTION.equals(mSectionHref);
    }

    /**
     * False for both a null list and an empty one.
     */
    public boolean hasCategories() {
        return (getCategories() != null && getCategories().size() != 0);
    }

    public void setOrder(int order) {
        mOrder = order;
    }
    
    public int getOrder() {
        return mOrder;
    }    
}

/*
 * Maps a category to an ORMLite table and to Jackson JSON, ignoring unknown JSON keys. Its id is
 * the primary key and the only input to equals and hashCode. The JSON "items" list of articles and
 * the new-item count are kept in memory only; the favorite flag and stored new-item total live in
 * table columns.
 */
package com.melrevex.android.model;

import com.melrevex.android.utils.TimestampConverter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown = true)
public class Category {

    /**
     * Values are the real column names of the fields annotated with them.
     */
    public static final String COLUMN_CATEGORY_ID = "mCategoryId";
    public static final String COLUMN_NEW_ITEMS = "mNewItems";
    public static final String COLUMN_PARENT_SECTION = "parent_section";
    public static final String COLUMN_LAST_UPDATED = "mLastUpdated";

    /**
     * Primary key, also the sole basis for equality.
     */
    @DatabaseField(columnName = COLUMN_CATEGORY_ID, id = true)
    @JsonProperty("category_id")
    private int mCategoryId;

    @DatabaseField(columnName = COLUMN_PARENT_SECTION)
    @JsonProperty("parent_section")
    private int mParentSection;

    @DatabaseField
    @JsonProperty("category_title")
    private String mCategoryTitle;

    @DatabaseField
    @JsonProperty("category_href")
    private String mCategoryHref;

    @DatabaseField(columnName = COLUMN_NEW_ITEMS)
    private int mNewItems;

    private int mNewCount;

    @DatabaseField
    private boolean mIsFavorite;

    /**
     * TimestampConverter turns the JSON "last_updated" value into a Date.
     */
    @DatabaseField(columnName = COLUMN_LAST_UPDATED)
    @JsonProperty("last_updated")
    @JsonDeserialize(using = TimestampConverter.class)
    private Date mLastUpdated;

    @JsonProperty("items")
    private List<Article> mArticles;

    public List<Article> getArticles() {
        return mArticles;
    }

    public void setArticles(List<Article> arts) {
        this.mArticles = arts;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public String getTitle() {
        return mCategoryTitle;
    }

    public String getHref() {
        return mCategoryHref;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setFavorite(boolean fav) {
        this.mIsFavorite = fav;
    }

    public int getParentSection() {
        return mParentSection;
    }

    public void setParentSection(int ps) {
        mParentSection = ps;
    }

    public void setNewItems(int items) {
        mNewItems = items;
    }

    public int getNewItems() {
        return mNewItems;
    }

    public void setNewCount(int items) {
        this.mNewCount = items;
    }

    public int getNewCount() {
        return this.mNewCount;
    }

    /**
     * Depends only on the id; id 7 gives 31 + 7 = 38.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mCategoryId;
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
        Category other = (Category)obj;
        if (mCategoryId != other.mCategoryId) {
            return false;
        }
        return true;
    }

    public void setLastUpdatedDate(Date date) {
        this.mLastUpdated = date;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }
}

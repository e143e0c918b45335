/*
 * Maps a full page, keyed by href, to an ORMLite table and to JSON. The JSON "images" array of
 * title/href maps is flattened into an array of "title_|_href" strings, and that array is stored
 * as one serialized column. The two date parts are read from JSON but not stored in the table.
 */
package com.melrevex.android.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.annotate.JsonGetter;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

@DatabaseTable
public class Page {

    @JsonProperty("dateMon")
    private String mDateMon;
    @JsonProperty("dateNum")
    private String mDateNum;
    @DatabaseField
    @JsonProperty("title_full")
    private String mTitleFull;

    /**
     * Joins title and href in each mImages entry; splitting an entry on it gives the two parts
     * back.
     */
    public static final String IMAGE_SEPARATOR = "_|_";

    /**
     * Primary key of the table.
     */
    @DatabaseField(id = true)
    @JsonProperty("href")
    private String mHref;

    /**
     * The whole array is written as one Java-serialized value rather than as rows.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] mImages;

    @DatabaseField
    @JsonProperty("body_full")
    private String mBodyFull;

    @DatabaseField
    @JsonProperty("fatawaInfo")
    private String mFatawaInfo;

    @JsonSetter("images")
    public void setImages(List<HashMap<String, String>> images) {
        // The array has one slot per input map, filled from the last index down.
        mImages = new String[images.size()];

        // Stored as "title_|_href", in reverse order of the input list
        int i=images.size()-1;
        // Example: [{title "A", href "a"}, {title "B", href "b"}] gives ["B_|_b", "A_|_a"]. A
        // missing key is concatenated as the text "null".
        for (HashMap<String, String> image : images) {
            mImages[i--] = image.get("title") + IMAGE_SEPARATOR + image.get("href");
        }
    }

    @JsonGetter("images")
    public String[] getImages() {
        return mImages;
    }

    public String getFatawaInfo() {
        return mFatawaInfo;
    }

    public String getHref() {
        return mHref;
    }

    public void setHref(String mHref) {
        this.mHref = mHref;
    }

    public String getBodyFull() {
        return mBodyFull;
    }

    public void setBodyFull(String mBodyFull) {
        this.mBodyFull = mBodyFull;
    }

    public String getTitleFull() {
        return mTitleFull;
    }

    public void setTitleFull(String mTitleFull) {
        this.mTitleFull = mTitleFull;
    }

    public String getDateMon() {
        return this.mDateMon;
    }

    public String getDateNum() {
        return this.mDateNum;
    }

    public boolean hasDateMon() {
        return (!TextUtils.isEmpty(mDateMon) && mDateMon.trim().length() > 0);
    }

    public boolean hasDateNum() {
        return (!TextUtils.isEmpty(mDateNum) && mDateNum.trim().length() > 0);
    }
}

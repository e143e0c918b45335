/*
 * Maps the article record to a database table through ORMLite annotations and to the JSON feed
 * through Jackson annotations, so one object serves both sides. Unknown JSON keys are ignored.
 * Stored media paths may be relative; the getImage, getMusic and video getters turn them into full
 * addresses under a fixed host prefix, while the matching has methods test only the raw field.
 * Identity for equals and hashCode is the article id alone. Only title, href and image pass
 * through a Parcel, in that order, so an article rebuilt from a Parcel has every other field at
 * its default.
 */
package com.melrevex.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melrevex.android.utils.TimestampConverter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Model class for the article table
 * 
 */
@DatabaseTable
@JsonIgnoreProperties(ignoreUnknown = true)
public class Article implements Parcelable {

    /**
     * Keys for putting article values into an Android Bundle; only the key strings are defined
     * here.
     */
    public static final String BUNDLE_ARTICLE = "article";
    public static final String BUNDLE_TITLE = "article_title";
    public static final String BUNDLE_IMAGE = "image";
    
    /**
     * Each value is the real column name that an annotated field below maps to, so changing a
     * value renames that column in the table.
     */
    public static final String COLUMN_ARTICLE_ID = "article_id";
    public static final String COLUMN_ARTICLE_IS_NEW = "mIsNew";
    public static final String COLUMN_ARTICLE_IS_FAILED = "mIsFailed";
    public static final String COLUMN_PARENT_SECTION = "parent_section";
    public static final String COLUMN_PARENT_CATEGORY = "parent_category";
    
    public static final String COLUMN_HREF = "mHref";
    public static final String COLUMN_REAL = "real_video";
    public static final String COLUMN_DOWNLOADED = "mDownloaded";
    public static final String COLUMN_IS_DOWNLOADING = "mIsDownloading";
    public static final String COLUMN_FEATURED = "featured";

    public static final String COLUMN_DOWNLOAD_DATE = "mDownloadDate";
    public static final String COLUMN_DATETIME = "dateTime";
    
    /**
     * Primary key of the table; equals and hashCode compare only this value, so two articles with
     * the same id count as the same article.
     */
    @DatabaseField(columnName = COLUMN_ARTICLE_ID, id = true)
    @JsonProperty("article_id")
    private int mArticleId;

    @DatabaseField(canBeNull = true, columnName = COLUMN_PARENT_SECTION)
    @JsonProperty("parent_section")
    private int mParentSection;

    @DatabaseField(canBeNull = true, columnName = COLUMN_PARENT_CATEGORY)
    @JsonProperty("parent_category")
    private int mParentCategory;

    @DatabaseField
    @JsonProperty("title")
    private String mTitle;

    @DatabaseField
    @JsonProperty("body")
    private String mBody;

    @DatabaseField
    @JsonProperty("href")
    private String mHref;

    @DatabaseField
    @JsonProperty("numId")
    private String mNumId;
    
    @DatabaseField
    @JsonProperty("idName")
    private String mIdName;
    
    /**
     * Raw image path as received, possibly relative; getImage resolves it and hasImage checks it.
     */
    @DatabaseField
    @JsonProperty("image")
    private String mImage;

    /**
     * Kept as the raw string from the feed; no parsing happens here.
     */
    @DatabaseField(columnName = COLUMN_DATETIME)
    @JsonProperty("dateTime")
    private String mDateTime;

    @DatabaseField
    @JsonProperty("music")
    private String mMusic;

    @DatabaseField
    @JsonProperty("mp4")
    private String mMp4;

    @DatabaseField
    @JsonProperty("flv")
    private String mFlv;

    @DatabaseField(columnName = COLUMN_REAL)
    @JsonProperty("real_video")
    private String mReal;

    /**
     * Day-of-month parts of the date kept as strings; getFullDate joins mDateNum and mDateMon.
     */
    @DatabaseField
    @JsonProperty("dateMon")
    private String mDateMon;

    @DatabaseField
    @JsonProperty("dateNum")
    private String mDateNum;

    @DatabaseField(columnName = COLUMN_DOWNLOADED)
    private boolean mDownloaded;

    @DatabaseField(columnName = COLUMN_IS_DOWNLOADING)
    private boolean mIsDownloading;

    @DatabaseField(columnName = COLUMN_FEATURED)
    private boolean mFeatured;

    @DatabaseField(columnName = COLUMN_ARTICLE_IS_NEW)
    private boolean mIsNew;

    @DatabaseField(columnName = COLUMN_ARTICLE_IS_FAILED)
    private boolean mIsFailed;
    
    @DatabaseField(columnName = COLUMN_DOWNLOAD_DATE)
    private Date mDownloadDate;

    /**
     * TimestampConverter turns the JSON "last_updated" value into a Date during deserialization.
     */
    @DatabaseField
    @JsonProperty("last_updated")
    @JsonDeserialize(using = TimestampConverter.class)
    private Date mLastUpdated;

    /**
     * ORMLite and Jackson both need a no-argument constructor to create the object before filling
     * its fields.
     */
    public Article() {
    }

    /**
     * Reads the three strings in the same order writeToParcel writes them: title, href, image.
     * Changing one side without the other swaps values between fields.
     */
    public Article(Parcel in) {
        mTitle = in.readString();
        mHref = in.readString();
        mImage = in.readString();
    }

    public int getArticleId() {
        return mArticleId;
    }

    public int getParentSection() {
        return mParentSection;
    }

    public void setParentSection(int ps) {
        mParentSection = ps;
    }

    public int getParentCategory() {
        return mParentCategory;
    }

    public void setParentCategory(int pc) {
        mParentCategory = pc;
    }

    public String getBody() {
        return mBody;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getHref() {
        return mHref;
    }

    public void setHref(String href) {
        mHref = href;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setImage(String im) {
        mImage = im;
    }

    /**
     * Null, empty or blank values and values already starting with one of the two host prefixes
     * come back unchanged; anything else is treated as relative and put after the prefix. Example:
     * "img/a.jpg" becomes the prefix followed by "img/a.jpg", while "   " is returned as "   ".
     */
    public String getImage() {
        return (TextUtils.isEmpty(mImage) || mImage.trim().length() == 0 
                || mImage.startsWith("http://www.melrevex.com/")
                || mImage.startsWith("http://melrevex.com/")) ? mImage
                : String.format(Locale.ENGLISH, "http://www.melrevex.com/%s", mImage);
    }

    public boolean isFeatured() {
        return mFeatured;
    }

    public void setFeatured(boolean featured) {
        mFeatured = featured;
    }

    /**
     * A whitespace-only value counts as absent here and in the other has methods.
     */
    public boolean hasDateMon() {
        return (!TextUtils.isEmpty(mDateMon) && mDateMon.trim().length() > 0);
    }
    
    public String getDateMon() {
        return mDateMon;
    }
    
    public void setDateMon(String mon) {
        mDateMon = mon;
    }
    
    public boolean hasDateNum() {
        return (!TextUtils.isEmpty(mDateNum) && mDateNum.trim().length() > 0);
    }
    
    public String getDateNum() {
        return mDateNum;
    }
    
    public void setDateNum(String num) {
        mDateNum = num;
    }

    /**
     * Returns null only when both parts are absent; otherwise a missing part becomes an empty
     * string. Example: num "12" and mon null gives "12-"; num null and mon "Mar" gives "-Mar";
     * both present gives "12-Mar".
     */
    public String getFullDate() {
        return (!hasDateNum() && !hasDateMon()) ? null :
                String.format(Locale.ENGLISH, "%s-%s", 
                        getDateNum() == null ? "" : getDateNum(), 
                        getDateMon() == null ? "" : getDateMon());
    }
    
    public boolean hasDate() {
        return (hasDateNum() || hasDateMon());
    }
    
    public boolean isDownloaded() {
        return mDownloaded;
    }

    /**
     * Marking an article downloaded also clears mIsDownloading; passing false leaves
     * mIsDownloading as it was.
     */
    public void setDownloaded(boolean mDownloaded) {
        this.mDownloaded = mDownloaded;
        if (mDownloaded)
            mIsDownloading = false;
    }
    
    public boolean isDownloading() {
        return mIsDownloading;
    }
    
    public void setIsDownloading(boolean isDownloading) {
        mIsDownloading = isDownloading;
    }

    public boolean hasImage() {
        return (!TextUtils.isEmpty(mImage) && mImage.trim().length() > 0);
    }

    public boolean hasMusic() {
        return (!TextUtils.isEmpty(mMusic) && mMusic.trim().length() > 0);
    }

    /**
     * Same prefixing rule as getImage, applied to the music path.
     */
    public String getMusic() {
        return ((TextUtils.isEmpty(mMusic) || mMusic.trim().length() == 0)
                || mMusic.startsWith("http://www.melrevex.com/")
                 || mMusic.startsWith("http://melrevex.com/")) ? mMusic
                 : String.format(Locale.ENGLISH, "http://www.melrevex.com/%s", mMusic);
    }

    public void setMusic(String mMusic) {
        this.mMusic = mMusic;
    }

    /**
     * The three video getters use the same prefixing rule as getImage, each on its own field.
     */
    public String getVideoMp4() {
        return ((TextUtils.isEmpty(mMp4) || mMp4.trim().length() == 0)
                || mMp4.startsWith("http://www.melrevex.com/")
                 || mMp4.startsWith("http://melrevex.com/")) ? mMp4
                 : String.format(Locale.ENGLISH, "http://www.melrevex.com/%s", mMp4);
    }

    public String getVideoFlv() {
        return ((TextUtils.isEmpty(mFlv) || mFlv.trim().length() == 0)
                || mFlv.startsWith("http://www.melrevex.com/")
                 || mFlv.startsWith("http://melrevex.com/")) ? mFlv
                 : String.format(Locale.ENGLISH, "http://www.melrevex.com/%s", mFlv);
    }

    public String getVideoReal() {
        return ((TextUtils.isEmpty(mReal) || mReal.trim().length() == 0)
                || mReal.startsWith("http://www.melrevex.com/")
                || mReal.startsWith("http://melrevex.com/")) ? mReal
                : String.format(Locale.ENGLISH, "http://www.melrevex.com/%s", mReal);
    }

    /**
     * The has methods test the raw stored field, not the prefixed value returned by the getter.
     */
    public boolean hasMp4() {
        return (!TextUtils.isEmpty(mMp4) && mMp4.trim().length() > 0);
    }

    public boolean hasFlv() {
        return (!TextUtils.isEmpty(mFlv) && mFlv.trim().length() > 0);
    }

    public boolean hasReal() {
        return (!TextUtils.isEmpty(mReal) && mReal.trim().length() > 0);
    }

    /**
     * True when any of the three video formats has a non-blank path.
     */
    public boolean isVideo() {
        return (hasMp4() || hasFlv() || hasReal());
    }

    public void setVideoMp4(String vid) {
        mMp4 = vid;
    }

    public void setVideoFlv(String vid) {
        mFlv = vid;
    }

    public void setVideoReal(String vid) {
        mReal = vid;
    }

    /**
     * Compares href to the about-section href ignoring case; a null href gives false.
     */
    public boolean isAbout() {
        boolean about = false;
        if (mHref != null) {
            about = mHref.equalsIgnoreCase(Section.ABOUT_SECTION);
        }
        return about;
    }

    @Override
    public int describeContents() {
        // Zero because the Parcel holds no file descriptors.
        return 0;
    }

    public String getNumId() {
        return mNumId;
    }

    public void setNumId(String mNumId) {
        this.mNumId = mNumId;
    }
    
    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String mDateTime) {
        this.mDateTime = mDateTime;
    }

    /**
     * Writes only title, href and image, in the order the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mHref);
        dest.writeString(mImage);
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild articles from a Parcel.
     */
    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    /**
     * Depends only on the id, in line with equals. Example: id 5 gives 31 * 1 + 5 = 36.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mArticleId;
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
        Article other = (Article)obj;
        if (mArticleId != other.mArticleId) {
            return false;
        }
        return true;
    }

    public void setIsNew(boolean value) {
        this.mIsNew = value;
    }

    public boolean isNew() {
        return this.mIsNew;
    }
    
    public void setDownloadDate(Date date) {
        this.mDownloadDate = date;
    }
    
    public Date getDownloadDate() {
        return mDownloadDate;
    }
    
    public void setLastUpdatedDate(Date date) {
        this.mLastUpdated = date;
    }
    
    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setIsFailed(boolean value) {
        this.mIsFailed = value;
    }

    public boolean isFailed() {
        return this.mIsFailed;
    }
}

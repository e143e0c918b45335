/*
 * Maps one queued file download to the "queue" table through ORMLite. Each row records the article
 * id and title, the file URL, the file name and extension, and a failure flag. A cancel flag is
 * kept on the object only and is not written to the table.
 */
package com.melrevex.android.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "queue")
public class Queue {

    /**
     * Column names that match the annotated fields below.
     */
    public static final String QUEUE_ID = "_id";
    public static final String QUEUE_ARTICLE_ID = "queue_article_id";
    public static final String QUEUE_FAILED = "queue_file_failed";

    /**
     * generatedId means the database assigns this value when the row is created; it is 0 on a new
     * object until then.
     */
    @DatabaseField(columnName = QUEUE_ID, generatedId = true)
    private int mId;

    @DatabaseField(columnName = QUEUE_ARTICLE_ID)
    private int mQueueArticleId;

    @DatabaseField(columnName = "queue_article_title")
    private String mQueueArticleTitle;

    @DatabaseField(columnName = "queue_file_url")
    private String mQueueFileUrl;

    @DatabaseField(columnName = "queue_article_filename")
    private String mQueueArticleFilename;

    @DatabaseField(columnName = "queue_file_extension")
    private String mQueueFileExtension;

    /**
     * Failure flag stored in its own column, so it survives a reload.
     */
    @DatabaseField(columnName = QUEUE_FAILED)
    private boolean mQueueFileFailed;
    
    private boolean mPreapredToCancel;

    /**
     * No setter exists; the value comes only from the database.
     */
    public int getId() {
        return mId;
    }

    public int getQueueArticleId() {
        return mQueueArticleId;
    }

    public void setQueueArticleId(int mQueueArticleId) {
        this.mQueueArticleId = mQueueArticleId;
    }

    public String getQueueFileUrl() {
        return mQueueFileUrl;
    }

    public void setQueueFileUrl(String mQueueFileUrl) {
        this.mQueueFileUrl = mQueueFileUrl;
    }

    public String getQueueArticleTitle() {
        return mQueueArticleTitle;
    }

    public void setQueueArticleTitle(String mQueueArticleTitle) {
        this.mQueueArticleTitle = mQueueArticleTitle;
    }

    public String getQueueArticleFilename() {
        return mQueueArticleFilename;
    }

    public void setQueueArticleFilename(String mQueueArticleFilename) {
        this.mQueueArticleFilename = mQueueArticleFilename;
    }

    public String getQueueFileExtension() {
        return mQueueFileExtension;
    }

    public void setQueueFileExtension(String mQueueFileExtension) {
        this.mQueueFileExtension = mQueueFileExtension;
    }

    public boolean isQueueFileFailed() {
        return mQueueFileFailed;
    }

    public void setQueueFileFailed(boolean mQueueFileFailed) {
        this.mQueueFileFailed = mQueueFileFailed;
    }

    public boolean isPreapredToCancel() {
        return mPreapredToCancel;
    }

    public void setPreapredToCancel(boolean preapredToCancel) {
        this.mPreapredToCancel = preapredToCancel;
    }
}

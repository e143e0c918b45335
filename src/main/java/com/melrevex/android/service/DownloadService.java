/*
 * Downloads article media files to external storage one at a time, keeping pending work in a
 * database queue table and per-article status in the article table. Each start request reaches
 * startDownload off the main thread. It either clears failed marks and resumes the queue, removes
 * an entry and stops it if it is the one running, or starts or enqueues a new URL. processDownload
 * streams one file, reports percentages to the caller's ResultReceiver and to a per-article
 * notification, then calls itself for the next queue head, so a whole chain runs inside one
 * background call. The isDownloading preference marks a running chain, while isForceStop and
 * mCurrentlyDownloadedArticleId are shared between that chain and delete requests on other
 * threads.
 */
package com.melrevex.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Queue;
import com.melrevex.android.utils.ImageCache;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EService;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

@EService
public class DownloadService extends Service {

    /**
     * Handed to bound clients so they can reach this service instance directly.
     */
    private final IBinder mBinder = new AlHabibServiceBinder();
    /**
     * Intent extra keys read by startDownload; EXTRA_PROGRESS is instead the key of the percentage
     * inside bundles sent to the receiver.
     */
    public static String EXTRA_REFRESH = "refresh";
    public static String EXTRA_DELETE = "delete";
    public static String EXTRA_URL = "url";
    public static String EXTRA_RECEIVER = "receiver";
    public static String EXTRA_ARTICLE_ID = "article_id";
    public static String EXTRA_PROGRESS = "progress";
    public static String EXTRA_FILENAME = "filename";
    public static String EXTRA_EXTENSION = "extension";
    public static String EXTRA_ARTICLE_TITLE = "article_title";
    /**
     * One builder serves every notification, so updateNotification keeps the icon and content
     * intent last set by createNotification.
     */
    private NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
    /**
     * Replaced by every start request, with null when the request carries no receiver, so progress
     * goes to whichever caller started the service last.
     */
    private ResultReceiver mReceiver;
    /**
     * Set by a delete request for the running article, read by the chain between chunks, and
     * cleared when processDownload finishes; volatile because those run on different threads.
     */
    private volatile boolean isForceStop = false;
    /**
     * -1 means no file is being transferred; delete requests compare against this to decide
     * whether to stop the chain.
     */
    private volatile int mCurrentlyDownloadedArticleId = -1;
    /**
     * Result code sent with every progress bundle, including the final 100 on completion, failure
     * or cancel.
     */
    public static final int UPDATE_PROGRESS = 8344;

    @Pref
    protected MelreVexPrefs_ mPrefs;

    /**
     * A new service instance runs no chain, so a flag left set by a killed process is cleared.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mPrefs.isDownloading().put(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        startDownload(intent);
        return START_STICKY;
    }

    @Background
    protected void startDownload(final Intent intent) {
        // Read before branching so that every branch below reports to the latest caller.
        mReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        // Refresh clears the failed mark on every row, so the oldest entry is eligible again and
        // the chain restarts from it.
        if (intent.getBooleanExtra(EXTRA_REFRESH, false)) {
            refreshQueue();
            Queue queue = getNextQueue();
            if (queue != null) {
                // start download
                processDownload(queue.getQueueArticleId(), queue.getQueueArticleTitle(), queue.getQueueArticleFilename(),
                        queue.getQueueFileExtension(), queue.getQueueFileUrl());
            }
        } else if (intent.getBooleanExtra(EXTRA_DELETE, false) && intent.getIntExtra(EXTRA_ARTICLE_ID, -1) > 0) {
            // Passing true also clears the article's downloading flag, since this entry will never
            // reach markAsDownloaded.
            deleteFromQueue(intent.getIntExtra(EXTRA_ARTICLE_ID, -1), true);
            // this id is currently being downloaded; stop it
            if (mCurrentlyDownloadedArticleId == intent.getIntExtra(EXTRA_ARTICLE_ID, -1) && mCurrentlyDownloadedArticleId > 0) {
                // The running loop sees this after its current read, and the receiver is sent 100
                // at once so its progress display completes.
                isForceStop = true;
                if(mReceiver != null){
                    Bundle resultData = new Bundle();
                    resultData.putInt(EXTRA_PROGRESS,100);
                    mReceiver.send(UPDATE_PROGRESS,resultData);
                }
            }

        } else {

            String urlToDownload = intent.getStringExtra(EXTRA_URL);
            if (urlToDownload != null) {
                int id = intent.getIntExtra(EXTRA_ARTICLE_ID, -1);
                String title = intent.getStringExtra(EXTRA_ARTICLE_TITLE);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                String extension = intent.getStringExtra(EXTRA_EXTENSION);

                // With an empty queue, or with no chain running, the download starts at once.
                // Otherwise the entry is appended for the running chain to reach later.
                if (!hasQueue() || !mPrefs.isDownloading().get()) {
                    processDownload(id, title, fileName, extension, urlToDownload);
                } else {
                    addToQueue(id, title, fileName, urlToDownload, extension);
                }
            }
        }
    }

    /**
     * Failed entries go to the end of the queue marked failed, so the chain stops once the head is
     * a failed entry, until a refresh clears the marks. The chain also stops when the queue
     * empties or a stop is requested. On the early-exit paths below the method returns before
     * reaching the tail.
     */
    private void processDownload(int id, String title, String fileName, String fileExtension, String urlToDownload) {
        try {
            InputStream input;
            OutputStream output;
            mPrefs.isDownloading().put(true);
            // Offline, it returns before the entry is queued, so a direct request is dropped and
            // no next entry is tried.
            if (!MelreVexApp_.get().isOnline()) {
                mPrefs.isDownloading().put(false);
                return;
            }
            mCurrentlyDownloadedArticleId = id;
            // Skipped when the id is already queued; a direct request gets a row so that a failure
            // can move it and later requests see a busy queue.
            addToQueue(id, title, fileName, urlToDownload, fileExtension);
            createNotification(id, title);
            URL url = new URL(urlToDownload);
            URLConnection connection = url.openConnection();
            connection.connect();
            // -1 when the server reports no length.
            int fileLength = connection.getContentLength();

            // The name is a hash of the file name, or of the URL when there is none, with the
            // extension appended exactly as given and no separator added.
            File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
                    ImageCache.hashKeyForDisk(fileName != null ? fileName : urlToDownload)
                            + (fileExtension == null ? "" : fileExtension));
            // A file of exactly the reported size counts as already downloaded, so no transfer
            // happens and the chain moves straight on.
            if (file.exists() && file.length() == fileLength) {
                if(mReceiver != null){
                    Bundle resultData = new Bundle();
                    resultData.putInt(EXTRA_PROGRESS,100);
                    mReceiver.send(UPDATE_PROGRESS,resultData);
                }
                deleteFromQueue(id, false);
                markAsDownloaded(id, false);
                updateNotification(id, 100, title);
                // The chain continues directly from here and returns, so the tail after the catch
                // block is not reached on this path.
                if (hasQueue()) {
                    Queue queue = getNextQueue();
                    if (!queue.isQueueFileFailed()) {
                        processDownload(queue.getQueueArticleId(), queue.getQueueArticleTitle(), queue.getQueueArticleFilename(),
                                queue.getQueueFileExtension(), queue.getQueueFileUrl());
                    } else {
                        mPrefs.isDownloading().put(false);
                        return;
                    }
                } else {
                    mPrefs.isDownloading().put(false);
                    return;
                }
                return;
            } else if (file.exists() && file.length() != fileLength) {
                // A size mismatch forces a fresh download; with no reported length (-1) an
                // existing file never matches, so it is always fetched again.
                file.delete();
            } else if (!file.exists()) {
                file.createNewFile();
            }

            // download the file
            input = new BufferedInputStream(url.openStream());
            // The data comes from url.openStream, a second request; the first connection was used
            // only for its length.
            output = new FileOutputStream(file);

            // 1 KB chunks. With a known length the receiver gets progress for every chunk, but the
            // notification only when progress is more than 10 points past the last shown value.
            // From 0, the first update is at 11% or later.
            byte data[] = new byte[1024];
            // long so that total * 100 cannot overflow: as an int it would exceed the range past
            // 21,474,836 bytes.
            long total = 0;
            int progress = 0;
            int count;
            // Marks the article downloading and clears any earlier failure.
            markAsDownloading(id, true, false);
            // The stop flag is checked after each read, so a stop takes effect within one chunk
            // and that last chunk is not written.
            while ((count = input.read(data)) != -1 && !isForceStop) {
                total += count;

                // Example: 51,200 of 102,400 bytes sends 50.
                if (mReceiver != null && fileLength > 0) {
                    Bundle resultData = new Bundle();
                    resultData.putInt(EXTRA_PROGRESS, (int) (total * 100 / fileLength));
                    mReceiver.send(UPDATE_PROGRESS, resultData);

                }
                // writing data to file
                output.write(data, 0, count);

                if (fileLength > 0 && progress + 10 < (int) (total * 100 / fileLength)) {
                    progress = (int) (total * 100 / fileLength);
                    updateNotification(id, progress, title);
                }

            }

            // flushing output
            output.flush();

            // closing streams
            output.close();
            input.close();

            // A stopped download leaves no partial file. Success allows under 1024 bytes of
            // difference from the reported length, or any length when the server reported none.
            if (isForceStop) {
                file.delete();
            } else if (file.exists() && (fileLength < 0 || Math.abs(file.length() - fileLength) < 1024 * 1)) {
                // The queue row is removed before the article is marked, so a UI reading the queue
                // no longer sees this entry once it is done.
                deleteFromQueue(id, false);
                if(mReceiver != null){
                    Bundle resultData = new Bundle();
                    resultData.putInt(EXTRA_PROGRESS,100);
                    mReceiver.send(UPDATE_PROGRESS,resultData);
                }
                markAsDownloaded(id, false);
                updateNotification(id, 100, title);
            } else {
                // A finished transfer whose size is off by 1024 bytes or more goes to the end of
                // the queue marked failed. Its article is still flagged downloaded, but with the
                // failed mark set.
                moveToEndOfQueue(id);
                markAsDownloaded(id, true);
                // 1000 is the value updateNotification reads as failure.
                updateNotification(id, 1000, title);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A stopped transfer's row was already deleted by the delete request, so it is not
            // re-queued.
            if (!isForceStop) {
                moveToEndOfQueue(id);
            }
            markAsDownloading(id, false, true);
            updateNotification(id, 1000, title);
            if(mReceiver != null){
                Bundle resultData = new Bundle();
                resultData.putInt(EXTRA_PROGRESS,100);
                mReceiver.send(UPDATE_PROGRESS,resultData);
            }

        }
        // Cleared before choosing the next entry, so a delete arriving in between does not stop
        // the wrong one.
        mCurrentlyDownloadedArticleId = -1;
        // A stop ends the whole chain even when entries remain; they wait for a refresh or a new
        // request, which finds isDownloading false and starts at once.
        if (!isForceStop && hasQueue()) {
            Queue queue = getNextQueue();
            if (!queue.isQueueFileFailed()) {
                processDownload(queue.getQueueArticleId(), queue.getQueueArticleTitle(), queue.getQueueArticleFilename(),
                        queue.getQueueFileExtension(), queue.getQueueFileUrl());
            } else {
                mPrefs.isDownloading().put(false);
            }
        } else {
            mPrefs.isDownloading().put(false);
        }
        // Cleared last, after any recursive calls have returned, so each nested call clears it
        // again on its way out.
        isForceStop = false;
    }

    /**
     * Fetches at most one row; a database error is treated as an empty queue.
     */
    private boolean hasQueue() {
        try {
            QueryBuilder<Queue, Integer> qb = MelreVexApp_.get().getOrmHelper().getQueueDao().queryBuilder();
            List<Queue> queues = qb.limit(1L).query();
            if (queues != null && queues.size() > 0) {
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing when the id already has a row, so repeated requests do not duplicate entries.
     */
    private void addToQueue(int id, String title, String fileName, String urlToDownload, String fileExtension) {
        try {
            QueryBuilder<Queue, Integer> qb = MelreVexApp_.get().getOrmHelper().getQueueDao().queryBuilder();
            List<Queue> queues = qb.limit(1L).where().eq("queue_article_id", id).query();
            if (queues == null || queues.size() <= 0) {
                Queue queue = new Queue();
                queue.setQueueArticleFilename(fileName);
                queue.setQueueArticleId(id);
                queue.setQueueArticleTitle(title);
                queue.setQueueFileUrl(urlToDownload);
                queue.setQueueFileExtension(fileExtension);
                MelreVexApp_.get().getOrmHelper().getQueueDao().create(queue);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The head is the row with the smallest _id; null when the queue is empty or the query fails.
     */
    private Queue getNextQueue() {
        try {
            QueryBuilder<Queue, Integer> qb = MelreVexApp_.get().getOrmHelper().getQueueDao().queryBuilder();
            return qb.limit(1L).orderBy("_id", true).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears the failed mark on every row, which lets the chain pass entries that stopped it
     * before.
     */
    private void refreshQueue() {
        try {
            UpdateBuilder<Queue, Integer> qb = MelreVexApp_.get().getOrmHelper().getQueueDao().updateBuilder();
            qb.updateColumnValue("queue_file_failed", false);
            qb.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every row for the article. With isForceDelete the article's downloading flag is also
     * cleared, while normal completion leaves article state to markAsDownloaded.
     */
    private void deleteFromQueue(int id, boolean isForceDelete) {
        try {
            DeleteBuilder<Queue, Integer> qb = MelreVexApp_.get().getOrmHelper().getQueueDao().deleteBuilder();
            qb.where().eq("queue_article_id", id);
            qb.delete();
            if (isForceDelete) {
                UpdateBuilder<Article, Integer> updateBuilder = MelreVexApp_.get().getOrmHelper().getArticleDao().updateBuilder();
                updateBuilder.updateColumnValue("mIsDownloading", false).where().eq("article_id", id);
                updateBuilder.update();
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the first row for the id, deletes all its rows and inserts the copy with the failed
     * mark, giving it a new _id. Does nothing when the id is not queued.
     */
    private void moveToEndOfQueue(int id) {
        try {
            QueryBuilder<Queue, Integer> qb = MelreVexApp_.get().getOrmHelper().getQueueDao().queryBuilder();
            List<Queue> queues = qb.limit(1L).where().eq("queue_article_id", id).query();
            if (queues != null && queues.size() > 0) {
                Queue queue = new Queue();
                queue.setQueueArticleFilename(queues.get(0).getQueueArticleFilename());
                queue.setQueueArticleId(id);
                queue.setQueueArticleTitle(queues.get(0).getQueueArticleTitle());
                queue.setQueueFileExtension(queues.get(0).getQueueFileExtension());
                queue.setQueueFileFailed(true);
                queue.setQueueFileUrl(queues.get(0).getQueueFileUrl());

                DeleteBuilder<Queue, Integer> dqb = MelreVexApp_.get().getOrmHelper().getQueueDao().deleteBuilder();
                dqb.where().eq("queue_article_id", id);
                dqb.delete();

                MelreVexApp_.get().getOrmHelper().getQueueDao().create(queue);
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates every article row with this id; both flags are written together, so starting a
     * download clears an old failure.
     */
    private void markAsDownloading(int id, boolean isDownloading, boolean isFailed) {
        try {
            QueryBuilder<Article, Integer> qb = MelreVexApp_.get().getOrmHelper().getArticleDao().queryBuilder();
            List<Article> articleList = qb.where().eq("article_id", id).query();
            for (Article article : articleList) {
                article.setIsDownloading(isDownloading);
                article.setIsFailed(isFailed);
                MelreVexApp_.get().getOrmHelper().getArticleDao().update(article);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets downloaded to true even on failure, with isFailed telling the two apart, and stamps the
     * current date.
     */
    private void markAsDownloaded(int id, boolean isFailed) {
        try {
            QueryBuilder<Article, Integer> qb = MelreVexApp_.get().getOrmHelper().getArticleDao().queryBuilder();
            List<Article> articleList = qb.where().eq("article_id", id).query();
            for (Article article : articleList) {
                article.setDownloaded(true);
                article.setIsDownloading(false);
                article.setIsFailed(isFailed);
                article.setDownloadDate(new Date());

                MelreVexApp_.get().getOrmHelper().getArticleDao().update(article);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * The article id serves as both PendingIntent request code and notification id, so each
     * article gets its own tap target and later updates replace this notification.
     */
    @UiThread
    protected void createNotification(final int id, final String title) {
        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, MainActivity_.class);
        notifyIntent.putExtra(EXTRA_ARTICLE_ID, id);
        PendingIntent pIntent = PendingIntent.getActivity(this, id, notifyIntent, 0);

        // Build the notification
        Notification noti = mBuilder.setContentTitle(getString(R.string.downloading_media))
                .setContentText(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pIntent)
                .setOnlyAlertOnce(true)
                .setProgress(100, 0, false)
                .build();

        // Hide the notification after its selected
        NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Set on the built notification only; notifications rebuilt by updateNotification do not
        // carry this flag.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        mNM.notify(id, noti);
    }

    @UiThread
    protected void updateNotification(int id, int progress, final String title) {

        // Title choice: below 100 shows downloading, exactly 1000 shows failed, any other value
        // shows complete; e.g. 50 gives downloading and 100 gives complete.
        Notification noti = mBuilder.setContentTitle(progress < 100 ? getString(R.string.downloading_media) : (progress == 1000 ? getString(R.string.downloading_failed) :
                getString(R.string.downloading_complete)))
                .setContentText(title)
                .setProgress(100, progress, false)
                .build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(id, noti);


    }

    /**
     * Lets a bound client call methods on the running service.
     */
    public class AlHabibServiceBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}

/*
 * Shows one article, found by its href, on a screen that can play its audio, show its video or
 * render its text page with an image gallery. loadArticlePage reads the article and any queue row
 * on a background thread, clears the article's new mark and counters, then hands off to
 * populateMusicInfo, populateVideoInfo or populatePage. Pages come from the database or from a
 * RoboSpice request whose result addPageToDB stores. Download, cancel and delete go to
 * DownloadService_ as intents carrying a DownloadReceiver, whose Runnable updates flags and
 * panels. mArticle, mQueue, mPage and mPlayer are shared across these thread hops, and player
 * progress comes from Runnables that repost themselves every 100 ms.
 */
package com.melrevex.android.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.adapter.GalleryPagerAdapter;
import com.melrevex.android.interfaces.ListsHolder;
import com.melrevex.android.model.Article;
import com.melrevex.android.model.Category;
import com.melrevex.android.model.Page;
import com.melrevex.android.model.Queue;
import com.melrevex.android.model.Section;
import com.melrevex.android.request.GetPageRequest;
import com.melrevex.android.service.DownloadReceiver;
import com.melrevex.android.service.DownloadService;
import com.melrevex.android.service.DownloadService_;
import com.melrevex.android.utils.ImageCache;
import com.melrevex.android.utils.Utils;
import com.melrevex.android.view.AlHabibViewPager;
import com.melrevex.android.view.ArabicTextView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.viewpagerindicator.LinePageIndicator;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

@EFragment(R.layout.fr_article_details)
public class ArticleDetailsFragment extends SherlockFragment implements OnCompletionListener, OnSeekBarChangeListener {

  /**
   * The argument under this key holds the article's href, not an index, whatever the key string
   * says; onAfterViews throws when it is missing.
   */
  public static final String BUNDLE_ARTICLE_URL = "article_index";

  public static boolean USE_DEVICE_PLAYER = true;

  /**
   * Key for the article lookup and the page lookup, both on column mHref, and the href written
   * onto a fetched page before it is stored.
   */
  @FragmentArg(BUNDLE_ARTICLE_URL)
  protected String mArticleUrl = null;

  @ViewById(R.id.tv_article_title)
  protected ArabicTextView mArticleTitle;

  @ViewById(R.id.tv_article_body)
  protected ArabicTextView mArticleBody;

  @ViewById(R.id.tv_article_date)
  protected ArabicTextView mArticleDate;

  @ViewById(R.id.tv_article_number)
  protected ArabicTextView mArticleNumber;

  /**
   * The audio seek bar runs from 0 to 100. mUpdateTimeTask moves it, and the fragment's own
   * tracking callbacks turn a drag into a seek.
   */
  @ViewById(R.id.sb_player)
  protected SeekBar mPlayerSeekbar;

  @ViewById(R.id.ib_play)
  protected ImageButton mPlayerPlay;

  @ViewById(R.id.tv_current_time)
  protected TextView mPlayerCurrentTime;

  @ViewById(R.id.tv_full_time)
  protected TextView mPlayerFullTime;

  /**
   * Panel holding the audio controls. Only populateMusicInfo makes it visible.
   */
  @ViewById(R.id.vg_player)
  protected ViewGroup mPlayerGroup;

  /**
   * Panel for the in-app VideoView, shown only once a downloaded flv file is prepared.
   */
  @ViewById(R.id.vg_video)
  protected ViewGroup mVideoGroup;

  @ViewById(R.id.sb_video_player)
  protected SeekBar mVideoSeekbar;

  @ViewById(R.id.ib_video_play)
  protected ImageButton mVideoPlay;

  @ViewById(R.id.tv_video_current_time)
  protected TextView mVideoCurrentTime;

  @ViewById(R.id.tv_video_full_time)
  protected TextView mVideoFullTime;

  /**
   * Bar that offers a download. It is shown when there is no local file and no queue row, and
   * again after a delete or cancel.
   */
  @ViewById(R.id.vg_download)
  protected ViewGroup mDownloadBar;

  /**
   * Bar showing "downloading", with mProcessProgress, or "queued", without it. Its ib_cancel
   * button sends a delete request to the service.
   */
  @ViewById(R.id.vg_process)
  protected ViewGroup mProcessBar;

  @ViewById(R.id.ib_cancel)
  protected ImageButton mProcessAction;

  /**
   * Full-screen busy overlay. setBusy toggles it from any thread.
   */
  @ViewById(R.id.vg_overlay)
  protected ViewGroup mOverlay;

  @ViewById(R.id.tv_progress_title)
  protected TextView mOverlayMessage;

  @ViewById(R.id.tv_progress_message)
  protected TextView mOverlayText;

  /**
   * Bar with the downloaded file's size in whole megabytes, plus a corrupted-file note when the
   * article is marked failed.
   */
  @ViewById(R.id.vg_file_info)
  protected ViewGroup mFileInfoBar;

  @ViewById(R.id.tv_file_info)
  protected ArabicTextView mFileInfoText;

  @ViewById(R.id.tv_process)
  protected ArabicTextView mProcessText;

  @ViewById(R.id.vp_gallery)
  protected AlHabibViewPager mGalleryPager;

  @ViewById(R.id.vp_indicator)
  protected LinePageIndicator mGalleryIdicator;

  @ViewById(R.id.vv_video)
  protected VideoView mVideoView;

  /**
   * Container into which initYouTubeFragment adds a YouTubePlayerSupportFragment.
   */
  @ViewById(R.id.vg_youtube)
  protected ViewGroup mYoutubeGroup;

  /**
   * Button group that hands a downloaded .rm file to an external player through ib_real_intent.
   */
  @ViewById(R.id.vg_real_intent)
  protected ViewGroup mRealIntentGroup;

  @ViewById(R.id.tv_real_video_warning)
  protected ArabicTextView mRealWarning;

  @ViewById(R.id.pb_download)
  protected ProgressBar mProcessProgress;

  @ViewById(R.id.vg_gallery)
  protected ViewGroup mGallery;

  /**
   * Shared preferences. The force-reload flags written here are read elsewhere, and isDownloading
   * decides whether a new download shows as queued or downloading.
   */
  @Pref
  protected MelreVexPrefs_ mPrefs;

  /**
   * The single audio player. prepareOfflinePlayback reuses it after a reset, prepareOnlinePlayback
   * replaces it, and onDestroy releases it.
   */
  private MediaPlayer mPlayer;

  private Article mArticle;

  /**
   * The download queue row for this article, or null. A non-null value with no local file selects
   * the "queued" state.
   */
  private Queue mQueue;

  /**
   * The page shown by populatePage: from the database, from the network, or an empty Page for
   * about articles.
   */
  private Page mPage;

  /**
   * Static, so every instance of this fragment shares it. It is bound to the looper of the thread
   * that initialises the class. It carries the audio tick task and the music and Real download
   * receivers.
   */
  private static final Handler mHandler = new Handler();

  private GalleryPagerAdapter mGalleryAdapter;

  /**
   * Per-instance handler that carries only the video tick task.
   */
  private Handler mHandlerVideo = new Handler();

  /**
   * Set before the YouTube fragment is initialised, because the init listener cues this id and the
   * fullscreen listener builds the watch URL from it.
   */
  private String mYoutubeVideoId = null;

  @AfterViews
  protected void onAfterViews() {
    // loadArticlePage later casts the activity to ListsHolder to update favourite sections, so
    // anything else is rejected here, before any loading starts.
    if (!(getActivity() instanceof ListsHolder)) {
      throw new IllegalArgumentException("ArticleDetailsFragment should be added only to the activity implmenting ListsHolder");
    }

    if (mArticleUrl == null) {
      throw new IllegalArgumentException("ArticleDetailsFragment should be called with index of Section in arguments");
    }
    ((MainActivity_) getActivity()).setModeActionBar(1);

    // The overlay's title is set before loadArticlePage shows the overlay on its first line.
    mOverlayMessage.setText(R.string.loading_page);

    // Every media, download and progress panel starts hidden. The populate methods then show only
    // the ones that fit the article's kind and download state.
    mPlayerGroup.setVisibility(View.GONE);
    mVideoGroup.setVisibility(View.GONE);
    mDownloadBar.setVisibility(View.GONE);
    mProcessBar.setVisibility(View.GONE);

    mYoutubeGroup.setVisibility(View.GONE);
    mFileInfoBar.setVisibility(View.GONE);
    mRealWarning.setVisibility(View.GONE);
    mRealIntentGroup.setVisibility(View.GONE);
    mProcessProgress.setVisibility(View.GONE);

    // Cleared so that the populate methods see null unless loadArticlePage finds a queue row for
    // this article.
    mQueue = null;
    loadArticlePage();
  }

  /**
   * Runs on the UI thread, so the background loaders and network callbacks can call it directly.
   */
  @UiThread
  protected void setBusy(boolean isBusy) {
    if (isBusy) {
      mOverlay.setVisibility(View.VISIBLE);
    } else {
      mOverlay.setVisibility(View.GONE);
    }
  }

  @Background
  protected void loadArticlePage() {
    setBusy(true);
    try {
      // The first article whose mHref equals the argument is used. With no match mArticle stays
      // null, and only the overlay is cleared, at the final else.
      List<Article> articles = MelreVexApp_.get().getOrmHelper().getArticleDao().queryForEq("mHref", mArticleUrl);
      if ((articles != null) && (articles.size() > 0)) mArticle = articles.get(0);

      if (mArticle != null) {
        // queryForFirst returns null when the queue has no row for this article id, which the
        // populate methods treat as "not queued".
        QueryBuilder<Queue, Integer> queryBuilder = MelreVexApp_.get().getOrmHelper().getQueueDao().queryBuilder();
        queryBuilder.where().eq("queue_article_id", mArticle.getArticleId());
        mQueue = queryBuilder.queryForFirst();

        // clear new items
        if (mArticle.isNew()) {
          // The counters on the parent category and section drop by one only while they are above
          // zero. A section showing 3 new items goes to 2, and one showing 0 stays at 0.
          mArticle.setIsNew(false);
          // Tells the category list to reload the next time it shows, because a count has changed.
          mPrefs.forceCategoriesReload().put(true);
          Category cat = MelreVexApp_.get().getOrmHelper().getCategoryDao().queryForId(mArticle.getParentCategory());
          if (cat != null) {
            if (cat.getNewItems() > 0) {
              cat.setNewItems(cat.getNewItems() - 1);
              MelreVexApp_.get().getOrmHelper().getCategoryDao().update(cat);
            }
          }

          Section sect = MelreVexApp_.get().getOrmHelper().getSectionDao().queryForId(mArticle.getParentSection());
          if (sect != null) {
            if (sect.getNewItems() > 0) {
              sect.setNewItems(sect.getNewItems() - 1);
              MelreVexApp_.get().getOrmHelper().getSectionDao().update(sect);

              // setting new items info for favorite section
              ListsHolder holder = (ListsHolder) getActivity();
              List<Section> favoriteSections = holder.getFavoriteSections();
              for (Section curSect : favoriteSections) {
                if (curSect.getSectionId() == sect.getSectionId()) {
                  curSect.setNewItems(sect.getNewItems());
                  break;
                }
              }
            }
          }
          // Persists isNew = false, so the article is not counted again on the next visit.
          MelreVexApp_.get().getOrmHelper().getArticleDao().createOrUpdate(mArticle);

          // The list screen reloads, and the id tells it which article changed.
          mPrefs.forceListReload().put(true);
          mPrefs.forceListReloadId().put(mArticle.getArticleId());
        }

        // Kinds are tried in the order music, flv, Real, then text page, so an article with both
        // audio and video shows only the audio panel.
        if (mArticle.hasMusic()) {
          populateMusicInfo();
        } else if (mArticle.hasFlv()) {
          populateVideoInfo();
        } else if (mArticle.hasReal()) {
          populateVideoInfo();
        } else {

          // About articles never fetch a page. An empty Page makes populatePage fall back to the
          // article's own title and body.
          if (mArticle.isAbout()) {
            mPage = new Page();
            populatePage();
            setBusy(false);
          } else {
            // A stored page is used when present. Otherwise it is fetched only when online, and
            // the result arrives in mPageResponseListener. Offline, only the overlay is cleared.
            List<Page> pages = MelreVexApp_.get().getOrmHelper().getPageDao().queryForEq("mHref", mArticleUrl);
            if ((pages != null) && (pages.size() > 0)) {
              mPage = pages.get(0);
              populatePage();
              setBusy(false);
            } else {
              if (MelreVexApp_.get().isOnline()) MelreVexApp_.get().getSpiceManager()
                .execute(new GetPageRequest(mArticleUrl), mPageResponseListener);
              else setBusy(false);
            }
          }
        }
      } else {
        setBusy(false);
      }
    } catch (Exception e) {
      // Any failure in the lookups is only logged, and the overlay is removed so the screen is not
      // left blocked.
      Log.d("ALH", String.valueOf(e.getMessage()));
      setBusy(false);
    }
  }

  /**
   * Four display states, checked in this order: file present and downloaded; file present while
   * downloading (partial); no file but a queue row (queued); nothing, which offers a download.
   * Local names are hashKeyForDisk of the URL with "&amp;" unescaped, so every place that rebuilds
   * the path gets the same name. Real files add ".rm".
   */
  @UiThread
  protected void populateVideoInfo() {
    mArticleTitle.setArabicText(mArticle.getTitle());

    if (mArticle.hasDate()) {
      mArticleDate.setVisibility(View.VISIBLE);
      mArticleDate.setArabicText(mArticle.getFullDate());
    } else {
      mArticleDate.setVisibility(View.GONE);
    }

    // Media articles never show the number field; only populatePage can show it.
    mArticleNumber.setVisibility(View.GONE);

    if (mArticle.getBody() != null) {
      mArticleBody.setText(Html.fromHtml(mArticle.getBody()));
      mArticleBody.setVisibility(View.VISIBLE);
    } else mArticleBody.setVisibility(View.GONE);

    mPlayerGroup.setVisibility(View.GONE);
    mVideoGroup.setVisibility(View.GONE);

    File file;
    // The local name is hashKeyForDisk of the unescaped flv URL, in the app's media folder on
    // external storage. ib_delete, videoFullscreenClicked and startYoutubeDownload rebuild the
    // same path.
    if (mArticle.hasFlv()) {
      file =
        new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
          ImageCache.hashKeyForDisk(mArticle.getVideoFlv().replaceAll("&amp;", "&")));

      if (file.exists() && mArticle.isDownloaded()) {
        mDownloadBar.setVisibility(View.GONE);
        mProcessBar.setVisibility(View.GONE);
        mFileInfoBar.setVisibility(View.VISIBLE);
        // Size is integer megabytes. A file of 5,500,000 bytes gives 5,500,000 / 1024 / 1024 = 5,
        // shown as "5MB", and anything under 1,048,576 bytes shows "0MB".
        mFileInfoText.setText(getString(R.string.delete_format, (file.length() / 1024 / 1024) + "MB"));
        // A failed article still plays its file; only the corrupted-file note is added.
        if (mArticle.isFailed()) mFileInfoText
          .setText(mFileInfoText.getText() + " " + getString(R.string.corrupted_file));
        prepareOfflineVideoPlayback(file);
      } else if (file.exists() && mArticle.isDownloading()) {
        mDownloadBar.setVisibility(View.GONE);
        mProcessBar.setVisibility(View.VISIBLE);
        mProcessProgress.setVisibility(View.VISIBLE);
        mProcessText.setArabicText(getString(R.string.downloading));
        mFileInfoBar.setVisibility(View.GONE);
        // Until a complete file exists, playback goes through the background path, which looks up
        // the YouTube id, when online.
        if (MelreVexApp_.get().isOnline()) prepareOnlineVideoPlayback();
        else mPlayerGroup.setVisibility(View.GONE);
      } else if (!file.exists() && mQueue != null) {
        mDownloadBar.setVisibility(View.GONE);
        mProcessBar.setVisibility(View.VISIBLE);
        mProcessProgress.setVisibility(View.GONE);
        mProcessText.setArabicText(getString(R.string.queued));
        mFileInfoBar.setVisibility(View.GONE);
        if (MelreVexApp_.get().isOnline()) prepareOnlineVideoPlayback();
        else mPlayerGroup.setVisibility(View.GONE);
      } else {
        mDownloadBar.setVisibility(View.VISIBLE);
        mFileInfoBar.setVisibility(View.GONE);
        mProcessBar.setVisibility(View.GONE);
        if (MelreVexApp_.get().isOnline()) prepareOnlineVideoPlayback();
        else mPlayerGroup.setVisibility(View.GONE);
      }

    } else if (mArticle.hasReal()) {
      file =
        new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
          ImageCache.hashKeyForDisk(mArticle.getVideoReal().replaceAll("&amp;", "&")) + ".rm");
      // A downloaded Real file is never played here. The panel only shows its size and the group
      // that opens it in an external player.
      if (file.exists() && mArticle.isDownloaded()) {
        mRealIntentGroup.setVisibility(View.VISIBLE);
        mDownloadBar.setVisibility(View.GONE);
        mProcessBar.setVisibility(View.GONE);
        mProcessProgress.setVisibility(View.GONE);
        mFileInfoBar.setVisibility(View.VISIBLE);
        mFileInfoText.setText(getString(R.string.delete_format, (file.length() / 1024 / 1024) + "MB"));
        if (mArticle.isFailed()) mFileInfoText
          .setText(mFileInfoText.getText() + " " + getString(R.string.corrupted_file));
        setBusy(false);
      } else if (file.exists() && mArticle.isDownloading()) {
        mRealIntentGroup.setVisibility(View.VISIBLE);
        mDownloadBar.setVisibility(View.GONE);
        mProcessBar.setVisibility(View.VISIBLE);
        mProcessProgress.setVisibility(View.VISIBLE);
        mProcessText.setArabicText(getString(R.string.downloading));
        mFileInfoBar.setVisibility(View.GONE);
        if (MelreVexApp_.get().isOnline()) prepareOnlineVideoPlayback();
        else mPlayerGroup.setVisibility(View.GONE);
      } else if (!file.exists() && mQueue != null) {
        mRealIntentGroup.setVisibility(View.VISIBLE);
        mDownloadBar.setVisibility(View.GONE);
        mProcessBar.setVisibility(View.VISIBLE);
        mProcessProgress.setVisibility(View.GONE);
        mProcessText.setArabicText(getString(R.string.queued));
        mFileInfoBar.setVisibility(View.GONE);
        if (MelreVexApp_.get().isOnline()) prepareOnlineVideoPlayback();
        else mPlayerGroup.setVisibility(View.GONE);
      } else {
        mRealIntentGroup.setVisibility(View.GONE);
        mDownloadBar.setVisibility(View.VISIBLE);
        mFileInfoBar.setVisibility(View.GONE);
        mProcessBar.setVisibility(View.GONE);
        mProcessProgress.setVisibility(View.GONE);
        if (MelreVexApp_.get().isOnline()) prepareOnlineVideoPlayback();
        else mPlayerGroup.setVisibility(View.GONE);
      }
    }
    // Clears the overlay for the cases whose branch did not. prepareOnlineVideoPlayback clears it
    // again when its background work ends.
    setBusy(false);
  }

  @UiThread
  protected void populateMusicInfo() {
    mArticleTitle.setArabicText(mArticle.getTitle());

    if (mArticle.hasDate()) {
      mArticleDate.setVisibility(View.VISIBLE);
      mArticleDate.setArabicText(mArticle.getFullDate());
    } else {
      mArticleDate.setVisibility(View.GONE);
    }

    mArticleNumber.setVisibility(View.GONE);

    if (mArticle.getBody() != null) {
      mArticleBody.setText(Html.fromHtml(mArticle.getBody()));
      mArticleBody.setVisibility(View.VISIBLE);
    } else mArticleBody.setVisibility(View.GONE);

    // The audio panel is shown before the file check. The offline branches below hide it again
    // when no stream can be opened.
    mPlayerGroup.setVisibility(View.VISIBLE);
    mVideoGroup.setVisibility(View.GONE);

    // Same naming as the video path, hashKeyForDisk of the unescaped music URL, so ib_download's
    // completion Runnable and ib_delete find this file.
    File file =
      new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
        ImageCache.hashKeyForDisk(mArticle.getMusic().replaceAll("&amp;", "&")));
    if (file.exists() && mArticle.isDownloaded()) {
      mDownloadBar.setVisibility(View.GONE);
      mProcessBar.setVisibility(View.GONE);
      mFileInfoBar.setVisibility(View.VISIBLE);
      mFileInfoText.setText(getString(R.string.delete_format, (file.length() / 1024 / 1024) + "MB"));
      if (mArticle.isFailed()) mFileInfoText
        .setText(mFileInfoText.getText() + " " + getString(R.string.corrupted_file));
      // A complete download plays from disk with a blocking prepare, and no network is needed.
      prepareOfflinePlayback(file);
    } else if (file.exists() && mArticle.isDownloading()) {
      mDownloadBar.setVisibility(View.GONE);
      mProcessBar.setVisibility(View.VISIBLE);
      mProcessProgress.setVisibility(View.VISIBLE);
      mProcessText.setArabicText(getString(R.string.downloading));
      mFileInfoBar.setVisibility(View.GONE);
      // While the file is missing or partial, the audio is streamed from its URL when online.
      if (MelreVexApp_.get().isOnline()) prepareOnlinePlayback();
      else mPlayerGroup.setVisibility(View.GONE);
    } else if (!file.exists() && mQueue != null) {
      mDownloadBar.setVisibility(View.GONE);
      mProcessBar.setVisibility(View.VISIBLE);
      mProcessProgress.setVisibility(View.GONE);
      mProcessText.setArabicText(getString(R.string.queued));
      mFileInfoBar.setVisibility(View.GONE);
      if (MelreVexApp_.get().isOnline()) prepareOnlinePlayback();
      else mPlayerGroup.setVisibility(View.GONE);
    } else {
      mDownloadBar.setVisibility(View.VISIBLE);
      mFileInfoBar.setVisibility(View.GONE);
      mProcessBar.setVisibility(View.GONE);
      if (MelreVexApp_.get().isOnline()) prepareOnlinePlayback();
      else mPlayerGroup.setVisibility(View.GONE);
    }
    setBusy(false);
  }

  @UiThread
  protected void prepareOfflineVideoPlayback(File path) {
    try {

      mVideoGroup.setVisibility(View.VISIBLE);
      mYoutubeGroup.setVisibility(View.GONE);

      // At the end of the video, the play icon comes back and the seek bar goes to the start. The
      // tick task keeps running.
      mVideoView.setOnCompletionListener(new OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
          mVideoPlay.setImageResource(R.drawable.ic_media_play);
          mVideoSeekbar.setProgress(0);
        }

      });

      mVideoSeekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
          // Ticks are removed during and after a drag, so the task does not move the thumb while
          // the user is seeking.
          mHandlerVideo.removeCallbacks(mUpdateVideoTimeTask);
          int totalDuration = mVideoView.getDuration();
          // Utils converts the bar's 0–100 progress into a position within the video's duration in
          // milliseconds.
          int currentPosition = Utils.progressToTimer(mVideoSeekbar.getProgress(), totalDuration);

          // forward or backward to certain seconds
          mVideoView.seekTo(currentPosition);

          // update timer progress again
          updateVideoProgressBar();
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
          mHandlerVideo.removeCallbacks(mUpdateVideoTimeTask);
        }

        @Override
        public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
        }
      });

      // Setting the path does not start playback; playVideoClicked starts it.
      mVideoView.setVideoPath(path.getPath());
      mVideoView.requestFocus();

      mVideoSeekbar.setProgress(0);
      // The maximum of 100 is the scale the tick task's getProgressPercentage values are written
      // on.
      mVideoSeekbar.setMax(100);
      // Updating progress bar
      updateVideoProgressBar();
      setBusy(false);
    } catch (Exception e) {
      setBusy(false);
      // Any failure setting up the view is shown as an alert with the exception's message, after
      // the overlay is cleared.
      MelreVexApp_.get().getAlert(getActivity(), "Error", e.getMessage(), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      }).show();
    }
  }

  @UiThread
  protected void prepareOfflinePlayback(File path) {
    try {

      // An existing player is reset and keeps its listeners. A new one gets the completion and
      // seek-bar listeners once, here.
      if (mPlayer != null) {
        mPlayer.reset();
      } else {
        mPlayer = new MediaPlayer();

        mPlayer.setOnCompletionListener(this);
        mPlayerSeekbar.setOnSeekBarChangeListener(this);
      }

      mPlayer.setDataSource(path.getAbsolutePath());

      /**
       * Prepare the MediaPlayer for playing, blocking until prepared.
       */
      mPlayer.prepare();
      // Progress starts at 0, and the first tick, 100 ms later, fills in both times.
      mPlayerSeekbar.setProgress(0);
      mPlayerSeekbar.setMax(100);

      /**
       * Updating progress bar
       */
      updateProgressBar();
      setBusy(false);
    } catch (Exception e) {
      setBusy(false);
      MelreVexApp_.get().getAlert(getActivity(), "Error", e.getMessage(), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      }).show();
    }
  }

  @Background
  protected void prepareOnlineVideoPlayback() {
    try {

      if (mArticle.hasFlv()) {

        // Fetches the flv page and looks for the og:url meta tag with a YouTube watch URL. The id
        // is the text after "watch?v=" up to the next quote-and-bracket, so
        // content="...watch?v=abc123"> gives abc123.
        String video_id = null;
        int index, end_of_id, len;
        String result =
          Utils.downloadText(mArticle.getVideoFlv().replaceAll("&amp;", "&"));
        String search_string = "<meta property=\"og:url\" content=\"http://www.youtube.com/watch?v=";
        len = search_string.length();
        // The test is index > 0, so a match at position 0 is not taken. Without a match video_id
        // stays null and initYouTubeFragment shows an error instead.
        if ((index = result.indexOf(search_string)) > 0) {
          end_of_id = result.indexOf("\">", index + len);
          video_id = result.substring(index + len, end_of_id);
        }

        initYouTubeFragment(video_id);

      } else if (mArticle.hasReal()) {
        // Real video has no streaming path; it only shows the warning text.
        prepareOnlineRealVideoPlayback();
      }
    } catch (IOException e) {
      // Only network failures from downloadText are caught here. They clear the overlay and are
      // logged.
      setBusy(false);
      Log.e("HABIB", e.getMessage());
    }
  }

  @UiThread
  protected void prepareOnlineRealVideoPlayback() {
    mRealWarning.setVisibility(View.VISIBLE);
    setBusy(false);
  }

  @UiThread
  protected void initYouTubeFragment(String video_id) {
    if (video_id != null) {
      // Stored before initialize because the init listener cues this id once the player is ready.
      mYoutubeVideoId = video_id;
      mYoutubeGroup.setVisibility(View.VISIBLE);
      FragmentManager fm = getFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      YouTubePlayerSupportFragment fragment = new YouTubePlayerSupportFragment();
      // Initialisation is asynchronous; mYoutubeInitListener receives the player or the failure.
      fragment.initialize("YOUR_YOUTUBE_API_KEY", mYoutubeInitListener);
      // Each call adds a new player fragment into vg_youtube and commits it at once.
      ft.add(R.id.vg_youtube, fragment);
      ft.commit();

      setBusy(false);
    } else {
      setBusy(false);
      // No id could be found in the page, so the user gets an alert and the YouTube container
      // stays hidden.
      MelreVexApp_.get()
        .getAlert(getActivity(), "Error", "Can not extract youtube video id", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .show();
    }

  }

  @Background
  protected void prepareOnlinePlayback() {
    try {
      // The stored URL has HTML-escaped ampersands, which are turned back into "&" before use.
      URL url = new URL(mArticle.getMusic().replaceAll("&amp;", "&"));
      // openConnection does not connect. Only the URL is handed to the player, and nothing is read
      // through this connection.
      HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
      ucon.setInstanceFollowRedirects(false);

      // The new player is assigned before the old one is released, so mPlayer never points at a
      // released player while the swap runs.
      MediaPlayer oldPlayer = mPlayer;
      mPlayer = new MediaPlayer();
      if (oldPlayer != null) oldPlayer.release();
      mPlayer.setOnCompletionListener(this);
      mPlayerSeekbar.setOnSeekBarChangeListener(this);

      mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      // When preparation finishes, the seek bar is reset and ticks start. Sound begins only when
      // the user presses play.
      mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          setBusy(false);
          mPlayerSeekbar.setProgress(0);
          mPlayerSeekbar.setMax(100);

          /**
           * Updating progress bar
           */
          updateProgressBar();
        }
      });

      // Returning false lets MediaPlayer go on to the completion listener, so an error also resets
      // the play icon and seek bar.
      mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          setBusy(false);
          Log.e("ALH", "Error while getting stream");
          return false;
        }
      });
      mPlayer.setDataSource(ucon.getURL().toString());

      /**
       * Prepare the MediaPlayer for playing asynchronously.
       */
      mPlayer.prepareAsync();
    } catch (Exception e) {
      // Failures in URL parsing or setDataSource clear the overlay and show the message through
      // the UI thread.
      setBusy(false);
      showException(e);
    }
  }

  /**
   * Re-renders the audio state on the UI thread 100 ms later; ib_delete calls it after removing
   * the file.
   */
  @UiThread(delay = 100)
  protected void populateMusicInfoDelayed() {
    populateMusicInfo();
  }

  @UiThread(delay = 100)
  protected void populateVideoInfoDelayed() {
    populateVideoInfo();
  }

  @Click
  protected void ib_cancel() {
    if (mArticle != null) {
      // Asks the download service to delete this article's download. The Runnable given to the
      // receiver then clears the flags and offers the download again.
      Intent intent = new Intent(getActivity(), DownloadService_.class);
      intent.putExtra(DownloadService.EXTRA_DELETE, true);
      intent.putExtra(DownloadService.EXTRA_ARTICLE_ID, mArticle.getArticleId());
      intent.putExtra(DownloadService.EXTRA_RECEIVER, new DownloadReceiver(new Handler(), null, new Runnable() {
        @Override
        public void run() {
          setIsDownloaded(false);
          // The Runnable may run after the user has left, so views are touched only while the
          // activity exists and is not finishing.
          if (getActivity() != null && !getActivity().isFinishing()) {
            mDownloadBar.setVisibility(View.VISIBLE);
            mProcessBar.setVisibility(View.GONE);
            mFileInfoBar.setVisibility(View.GONE);
          }
        }
      }));
      getActivity().startService(intent);
    }
  }

  @Click
  protected void ib_delete() {
    if (mArticle != null) {
      MelreVexApp_
        .get()
        .getConfirmationDialog(getActivity(), getString(R.string.confirm), getString(R.string.confirm_delete_message),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              // Audio is paused and its tick loop stopped before the file is removed, so the
              // player is not left reading a deleted file.
              if ((mPlayer != null) && mPlayer.isPlaying()) {
                mPlayer.pause();
                mPlayerPlay.setImageResource(R.drawable.ic_media_play);
                mHandler.removeCallbacks(mUpdateTimeTask);
              }

              if (mVideoView != null) {
                mVideoView.stopPlayback();
                mHandlerVideo.removeCallbacks(mUpdateVideoTimeTask);
              }

              // Same kind order as loadArticlePage, and each path is rebuilt exactly as the
              // populate methods build it. Only an existing file is deleted and re-rendered.
              if (mArticle.hasMusic()) {
                File file =
                  new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
                    ImageCache.hashKeyForDisk(mArticle.getMusic().replaceAll("&amp;", "&")));
                if (file.exists()) {
                  file.delete();
                  mDownloadBar.setVisibility(View.VISIBLE);
                  mFileInfoBar.setVisibility(View.GONE);
                  mProcessBar.setVisibility(View.GONE);
                  populateMusicInfoDelayed();
                }
              } else if (mArticle.hasFlv()) {
                File file =
                  new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
                    ImageCache.hashKeyForDisk(mArticle.getVideoFlv().replaceAll("&amp;", "&")));
                if (file.exists()) {
                  file.delete();
                  mDownloadBar.setVisibility(View.VISIBLE);
                  mFileInfoBar.setVisibility(View.GONE);
                  mProcessBar.setVisibility(View.GONE);
                  populateVideoInfoDelayed();
                }
              } else if (mArticle.hasReal()) {
                File file =
                  new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
                    ImageCache.hashKeyForDisk(mArticle.getVideoReal().replaceAll("&amp;", "&")) + ".rm");
                if (file.exists()) {
                  file.delete();
                  mDownloadBar.setVisibility(View.VISIBLE);
                  mFileInfoBar.setVisibility(View.GONE);
                  mProcessBar.setVisibility(View.GONE);
                  populateVideoInfoDelayed();
                }
              }
              // The downloaded flag is cleared, in memory and in the stored row, even when no file
              // was found.
              setIsDownloaded(false);
            }
          }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          }).show();
    }

  }

  @Click
  protected void ib_download() {
    if (MelreVexApp_.get().isOnline()) {
      // Audio streaming is paused before the download starts.
      if ((mPlayer != null) && mPlayer.isPlaying()) {
        mPlayer.pause();
        mPlayerPlay.setImageResource(R.drawable.ic_media_play);
        mHandler.removeCallbacks(mUpdateTimeTask);
      }

      mDownloadBar.setVisibility(View.GONE);
      mProcessBar.setVisibility(View.VISIBLE);
      mFileInfoBar.setVisibility(View.GONE);

      // A true isDownloading preference means another download is running, so this one is shown as
      // queued, without a progress bar.
      if (mPrefs.isDownloading().get()) {
        mProcessProgress.setVisibility(View.GONE);
        mProcessText.setArabicText(getString(R.string.queued));
      } else {
        mProcessProgress.setVisibility(View.VISIBLE);
        mProcessText.setArabicText(getString(R.string.downloading));
      }

      if (mArticle.hasMusic()) {
        mOverlayMessage.setText(R.string.downloading_music);
        Intent intent = new Intent(getActivity(), DownloadService_.class);
        // The unescaped music URL is the download source. The completion Runnable rebuilds the
        // file path from this same URL.
        intent.putExtra(DownloadService.EXTRA_URL, mArticle.getMusic().replaceAll("&amp;", "&"));
        intent.putExtra(DownloadService.EXTRA_ARTICLE_ID, mArticle.getArticleId());
        intent.putExtra(DownloadService.EXTRA_ARTICLE_TITLE, mArticle.getTitle());
        intent.putExtra(DownloadService.EXTRA_RECEIVER, new DownloadReceiver(mHandler, mOverlayText, new Runnable() {
          @Override
          public void run() {
            setIsDownloaded(true);
            if (getActivity() != null && !getActivity().isFinishing()) {
              mDownloadBar.setVisibility(View.GONE);
              mProcessBar.setVisibility(View.GONE);
              mFileInfoBar.setVisibility(View.VISIBLE);
              File file =
                new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
                  ImageCache.hashKeyForDisk(mArticle.getMusic().replaceAll("&amp;", "&")));
              mFileInfoText.setText(getString(R.string.delete_format, (file.length() / 1024 / 1024) + "MB"));
              if (mArticle.isFailed()) mFileInfoText.setText(mFileInfoText.getText() + " "
                + getString(R.string.corrupted_file));
              // Once the file is complete, playback switches from the stream to the local file.
              prepareOfflinePlayback(file);
            }
          }
        }));
        getActivity().startService(intent);
      } else if (mArticle.hasFlv()) {
        mOverlayMessage.setText(R.string.downloading_video);
        String url = mArticle.getVideoFlv().replaceAll("&amp;", "&");
        // The flv URL is a page, not the media. processUrl resolves a direct link in the
        // background, and startYoutubeDownload then queues the download.
        processUrl(url);
      } else if (mArticle.hasReal()) {
        Intent intent = new Intent(getActivity(), DownloadService_.class);
        intent.putExtra(DownloadService.EXTRA_URL, mArticle.getVideoReal().replaceAll("&amp;", "&"));
        // The ".rm" extension matches the suffix that populateVideoInfo, ib_delete and
        // ib_real_intent add to the hashed name.
        intent.putExtra(DownloadService.EXTRA_EXTENSION, ".rm");
        intent.putExtra(DownloadService.EXTRA_ARTICLE_ID, mArticle.getArticleId());
        intent.putExtra(DownloadService.EXTRA_ARTICLE_TITLE, mArticle.getTitle());
        intent.putExtra(DownloadService.EXTRA_RECEIVER, new DownloadReceiver(mHandler, mOverlayText, new Runnable() {
          @Override
          public void run() {
            setIsDownloaded(true);
            if (getActivity() != null && !getActivity().isFinishing()) {
              mDownloadBar.setVisibility(View.GONE);
              mProcessBar.setVisibility(View.GONE);
              // The streaming warning no longer applies once the file is local.
              mRealWarning.setVisibility(View.GONE);
              mFileInfoBar.setVisibility(View.VISIBLE);
              File file =
                new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
                  ImageCache.hashKeyForDisk(mArticle.getVideoReal().replaceAll("&amp;", "&")) + ".rm");
              mFileInfoText.setText(getString(R.string.delete_format, (file.length() / 1024 / 1024) + "MB"));
              if (mArticle.isFailed()) mFileInfoText.setText(mFileInfoText.getText() + " "
                + getString(R.string.corrupted_file));

              mRealIntentGroup.setVisibility(View.VISIBLE);
            }
          }
        }));
        getActivity().startService(intent);
      }
    } else {
      // Offline, nothing is queued and the panels stay as they were; only an alert is shown.
      MelreVexApp_
        .get()
        .getAlert(getActivity(), getString(R.string.offline), getString(R.string.download_offline_message),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
        .show();
    }
  }

  @Click
  protected void ib_real_intent() {
    if (mArticle != null && mArticle.hasReal()) {
      try {
        File file =
          new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
            ImageCache.hashKeyForDisk(mArticle.getVideoReal().replaceAll("&amp;", "&")) + ".rm");
        // The local .rm file is offered with type video/real. With no app to handle it,
        // startActivity throws ActivityNotFoundException, which shows the no_real_player alert.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "video/real");
        startActivity(intent);
      } catch (ActivityNotFoundException ex) {
        MelreVexApp_.get()
          .getAlert(getActivity(), "Warning", getString(R.string.no_real_player), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          })
          .show();
      }
    }
  }

  /**
   * Background. Clearing the downloaded flag also drops the download date, in the stored row too,
   * so the downloaded lists leave the article out. Both cases clear the in-memory downloading flag.
   */
  @Background
  protected void setIsDownloaded(boolean downloaded) {
    if (mArticle != null) {
      mArticle.setDownloaded(downloaded);
      if (!downloaded) mArticle.setDownloadDate(null);
      mArticle.setIsDownloading(false);
      if (!downloaded) {
        try {
          // Only the downloaded and download-date columns of this article's row are written. With
          // true, the in-memory article changes and nothing is stored here.
          UpdateBuilder<Article, Integer> builder = MelreVexApp_.get().getOrmHelper().getArticleDao().updateBuilder();
          builder.updateColumnValue(Article.COLUMN_DOWNLOADED, false);
          builder.updateColumnValue(Article.COLUMN_DOWNLOAD_DATE, null).where().eq(Article.COLUMN_ARTICLE_ID, mArticle.getArticleId());
          builder.update();
        } catch (SQLException e) {
          // A failed update is only printed, and the in-memory flags stay changed.
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Lets background methods and callbacks show an error alert on the UI thread.
   */
  @UiThread
  protected void showException(Exception e) {
    MelreVexApp_.get().getAlert(getActivity(), "Error", e.getMessage(), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).show();
  }

  @UiThread
  protected void populatePage() {
    if (mPage != null) {
      // The page's full title wins, and the article title is the fallback, which is what an about
      // article's empty Page gets.
      if (mPage.getTitleFull() != null) mArticleTitle.setArabicText(mPage.getTitleFull());
      else mArticleTitle.setArabicText(mArticle.getTitle());

      if (mArticle.hasDate()) {
        mArticleDate.setVisibility(View.VISIBLE);
        mArticleDate.setArabicText(mArticle.getFullDate());
      } else {
        mArticleDate.setVisibility(View.GONE);
      }

      // The number is shown only when it has a non-blank value, so a value of spaces hides the
      // field.
      if (mArticle.getNumId() != null && mArticle.getNumId().trim().length() > 0) {
        mArticleNumber.setArabicText(mArticle.getNumId());
        mArticleNumber.setVisibility(View.VISIBLE);
      } else {
        mArticleNumber.setVisibility(View.GONE);
      }

      // The full page body wins over the article body. When both are null, the body view keeps
      // whatever text it had.
      if (mPage.getBodyFull() != null) mArticleBody.setText(Html.fromHtml(mPage.getBodyFull()));
      else if (mArticle.getBody() != null) mArticleBody.setText(Html.fromHtml(mArticle.getBody()));

      if ((mPage.getImages() == null) || (mPage.getImages().length == 0)) {
        mGallery.setVisibility(View.GONE);
      } else {
        mGallery.setVisibility(View.VISIBLE);
        // The gallery appears only when the page has at least one image. The indicator is attached
        // after the adapter is set, since it reads the pager's adapter.
        mGalleryAdapter = new GalleryPagerAdapter(getChildFragmentManager(), mPage.getImages());
        mGalleryPager.setAdapter(mGalleryAdapter);
        mGalleryIdicator.setViewPager(mGalleryPager);
        // Opens on the last image; with 4 images the pager starts at index 3.
        mGalleryPager.setCurrentItem(mPage.getImages().length - 1);
      }

      // Text pages have no media, so all three player areas are hidden.
      mPlayerGroup.setVisibility(View.GONE);
      mVideoGroup.setVisibility(View.GONE);
      mYoutubeGroup.setVisibility(View.GONE);
    }
  }

  /**
   * RoboSpice calls these back on the UI thread. Success hands the page to addPageToDB on a
   * background thread for storage and display.
   */
  private RequestListener<Page> mPageResponseListener = new RequestListener<Page>() {
    @Override
    public void onRequestSuccess(Page page) {
      addPageToDB(page);
    }

    @Override
    public void onRequestFailure(SpiceException e) {
      // The overlay is cleared before the lifecycle check, so it goes away even when no alert can
      // be shown.
      setBusy(false);
      if (getActivity() == null || getActivity().isFinishing()) return;
      MelreVexApp_.get()
        .getAlert(getActivity(), "Error Page Request", e.getMessage(), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .show();
    }
  };

  /**
   * The page is stored under this article's href, because lookups use mHref. The article takes
   * date parts from the page only where its own are missing, and is then marked downloaded. The
   * overlay is cleared even when page is null.
   */
  @Background
  protected void addPageToDB(Page page) {
    if (page != null) {
      try {
        mPage = page;
        // Stored pages are looked up by mHref, so the page takes this article's href whatever href
        // it arrived with.
        mPage.setHref(mArticleUrl);
        MelreVexApp_.get().getOrmHelper().getPageDao().createOrUpdate(mPage);

        if (mArticle != null) {
          if (!mArticle.hasDateMon() && mPage.hasDateMon()) mArticle.setDateMon(mPage.getDateMon());

          if (!mArticle.hasDateNum() && mPage.hasDateNum()) mArticle.setDateNum(mPage.getDateNum());

          mArticle.setDownloaded(true);
          MelreVexApp_.get().getOrmHelper().getArticleDao().update(mArticle);
        }
        // populatePage is a UI-thread method, so this call posts the rendering to the UI thread.
        populatePage();
      } catch (SQLException e) {
        showException(e);
      }
    }
    setBusy(false);
  }

  @Override
  public void onDestroy() {
    // The timers are removed before the player is released, so no pending tick queries a released
    // player or keeps the fragment alive.
    mHandler.removeCallbacks(mUpdateTimeTask);
    mHandlerVideo.removeCallbacks(mUpdateVideoTimeTask);
    super.onDestroy();
    // The player is released only after the tick task was removed above, so no tick reads a
    // released player.
    if (mPlayer != null) mPlayer.release();
  }

  /**
   * Called at the end of audio playback, and also after stream errors, because the error listener
   * returns false.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    mPlayerPlay.setImageResource(R.drawable.ic_media_play);
    mPlayerSeekbar.setProgress(0);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // Pauses seek-bar updates during a drag so ticks do not fight the user's finger.
    mHandler.removeCallbacks(mUpdateTimeTask);
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    mHandler.removeCallbacks(mUpdateTimeTask);
    // This listener is set only where mPlayer is also set, so mPlayer is non-null here. The bar's
    // 0–100 progress is converted to milliseconds of this player's duration.
    int totalDuration = mPlayer.getDuration();
    int currentPosition = Utils.progressToTimer(mPlayerSeekbar.getProgress(), totalDuration);

    /**
     * forward or backward to certain seconds
     */
    mPlayer.seekTo(currentPosition);

    /**
     * update timer progress again
     */
    updateProgressBar();
  }

  @Click(R.id.vg_fullscreen)
  protected void videoFullscreenClicked() {
    // The in-app video is paused before an external player takes over.
    if ((mVideoView.isPlaying()) && mVideoView != null) {
      mVideoView.pause();
      mVideoPlay.setImageResource(R.drawable.ic_media_play);
    }
    try {
      Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
      // The file is the one the flv download produced, or one named from the mp4 URL when there is
      // no flv URL. The base path ends in "/", so the concatenation gives the same file
      // populateVideoInfo checks.
      if (mArticle.getVideoFlv() != null) intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()
        + "/Android/data/com.melrevex.android/media/"
        + ImageCache.hashKeyForDisk(mArticle.getVideoFlv().replaceAll("&amp;", "&")))), "video/*");
      else if (mArticle.getVideoMp4() != null) intent.setDataAndType(Uri.fromFile(new File(Environment
        .getExternalStorageDirectory()
        + "/Android/data/com.melrevex.android/media/"
        + ImageCache.hashKeyForDisk(mArticle.getVideoMp4().replaceAll("&amp;", "&")))), "video/*");
      startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      Toast.makeText(getActivity(), getString(R.string.install_vp), Toast.LENGTH_LONG).show();
    }
  }

  @Click(R.id.ib_video_play)
  protected void playVideoClicked() {
    // Toggles between pause and start, and the button icon shows the action that the next press
    // will take.
    if (mVideoView.isPlaying()) {
      if (mVideoView != null) {
        mVideoView.pause();
        mVideoPlay.setImageResource(R.drawable.ic_media_play);
      }
    } else {
      if (mVideoView != null) {
        mVideoView.start();
        mVideoPlay.setImageResource(R.drawable.ic_media_pause);
      }
    }
  }

  /**
   * On Play Button click
   */
  @Click(R.id.ib_play)
  protected void playClicked() {
    // Before any player exists, a press does nothing. Otherwise it toggles playback and swaps the
    // icon.
    if (mPlayer != null && mPlayer.isPlaying()) {
      if (mPlayer != null) {
        mPlayer.pause();
        mPlayerPlay.setImageResource(R.drawable.ic_media_play);
      }
    } else {
      if (mPlayer != null) {
        mPlayer.start();
        mPlayerPlay.setImageResource(R.drawable.ic_media_pause);
      }
    }
  }

  /**
   * Starts the audio tick loop 100 ms from now. removeCallbacks drops every pending post of the
   * task, which is how seeking, destroy and detach stop the loop.
   */
  private void updateProgressBar() {
    mHandler.postDelayed(mUpdateTimeTask, 100);
  }

  private void updateVideoProgressBar() {
    mHandlerVideo.postDelayed(mUpdateVideoTimeTask, 100);
  }

  /**
   * Each tick writes total and elapsed time and the seek bar position, then reposts itself 100 ms
   * later, about ten updates a second. It goes on until the task is removed or mPlayer is null.
   */
  private Runnable mUpdateTimeTask = new Runnable() {
    public void run() {
      if (mPlayer != null) {
        long totalDuration = mPlayer.getDuration();
        long currentDuration = mPlayer.getCurrentPosition();

        /**
         * Displaying Total Duration time
         */
        mPlayerFullTime.setText("" + Utils.milliSecondsToTimer(totalDuration));
        /**
         * Displaying time completed playing
         */
        mPlayerCurrentTime.setText("" + Utils.milliSecondsToTimer(currentDuration));

        /**
         * Updating progress bar
         */
        int progress = Utils.getProgressPercentage(currentDuration, totalDuration);
        mPlayerSeekbar.setProgress(progress);

        /**
         * Running this thread after 100 milliseconds
         */
        mHandler.postDelayed(this, 100);
      }
    }
  };

  /**
   * Video tick, the same as the audio one but for the VideoView. The view is injected and never
   * nulled, so only removeCallbacks ends the loop.
   */
  private Runnable mUpdateVideoTimeTask = new Runnable() {
    public void run() {
      if (mVideoView != null) {
        long totalDuration = mVideoView.getDuration();
        long currentDuration = mVideoView.getCurrentPosition();

        /**
         * Displaying Total Duration time
         */
        mVideoFullTime.setText("" + Utils.milliSecondsToTimer(totalDuration));
        /**
         * Displaying time completed playing
         */
        mVideoCurrentTime.setText("" + Utils.milliSecondsToTimer(currentDuration));

        /**
         * Updating progress bar
         */
        int progress = Utils.getProgressPercentage(currentDuration, totalDuration);
        mVideoSeekbar.setProgress(progress);

        /**
         * Running this thread after 100 milliseconds
         */
        mHandlerVideo.postDelayed(this, 100);
      }
    }
  };

  @Override
  public void onDetach() {
    // Stops the audio ticks when the fragment leaves its activity.
    mHandler.removeCallbacks(mUpdateTimeTask);
    super.onDetach();
  }

  @Background
  protected void processUrl(String url) {
    // Resolves a downloadable link for the flv page. First it reads the YouTube id from the og:url
    // meta tag, then a token that follows the text "t": on the page.
    String data, video_id = null, token = null;
    try {
      data = Utils.downloadText(url);
      int index, end_of_id, len;
      String search_string =
        "<meta property=\"og:url\" content=\"http://www.youtube.com/watch?v=";
      len = search_string.length();
      if ((index = data.indexOf(search_string)) > 0) {
        end_of_id = data.indexOf("\">", index + len);
        video_id = data.substring(index + len, end_of_id);
      }
      search_string = "\"t\": ";
      len = search_string.length();
      if ((index = data.indexOf(search_string)) > 0) {
        // The token starts one character past the pattern, which skips the opening quote, and ends
        // at the next quote. So "t": "xyz" gives xyz.
        end_of_id = data.indexOf("\"", index + len + 1);
        token = data.substring(index + len + 1, end_of_id);
      }
      // With both an id and a token, the links are taken from YouTube's get_video_info response.
      // Otherwise they are taken from the fetched page itself.
      if (video_id != null && token != null) {
        data =
          Utils.downloadText("http://www.youtube.com/get_video_info?video_id=" + video_id + "&amp;t=" + token);
      }
      String[] links = Utils.extractLinks(data);
      // No links found counts as a failed download. It leads to the catch below, which shows the
      // message and offers the download again.
      if (links.length == 0) throw new IOException(getString(R.string.downloading_failed));
      // The last link found is used; with three links that is links[2].
      startYoutubeDownload(links[links.length - 1]);
    } catch (IOException e) {
      showException(e);
      offerDownload();
    }
  }

  /**
   * No download was queued, so the panels go back to offering one.
   */
  @UiThread
  protected void offerDownload() {
    mDownloadBar.setVisibility(View.VISIBLE);
    mProcessBar.setVisibility(View.GONE);
  }

  @UiThread
  protected void startYoutubeDownload(String url) {
    Intent intent = new Intent(getActivity(), DownloadService_.class);
    intent.putExtra(DownloadService.EXTRA_URL, url.replaceAll("&amp;", "&"));
    // The filename extra is the article's flv page URL, not the resolved link. The completion
    // Runnable rebuilds the local file from that same page URL.
    intent.putExtra(DownloadService.EXTRA_FILENAME, mArticle.getVideoFlv().replaceAll("&amp;", "&"));
    intent.putExtra(DownloadService.EXTRA_ARTICLE_ID, mArticle.getArticleId());
    intent.putExtra(DownloadService.EXTRA_ARTICLE_TITLE, mArticle.getTitle());
    // The Handler is created here on the UI thread, because this method is annotated @UiThread.
    intent.putExtra(DownloadService.EXTRA_RECEIVER, new DownloadReceiver(new Handler(), mOverlayText, new Runnable() {
      @Override
      public void run() {
        setIsDownloaded(true);
        if (getActivity() != null && !getActivity().isFinishing()) {
          mDownloadBar.setVisibility(View.GONE);
          mProcessBar.setVisibility(View.GONE);
          mFileInfoBar.setVisibility(View.VISIBLE);
          File file =
            new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/",
              ImageCache.hashKeyForDisk(mArticle.getVideoFlv().replaceAll("&amp;", "&")));
          mFileInfoText.setText(getString(R.string.delete_format, (file.length() / 1024 / 1024) + "MB"));
          if (mArticle.isFailed()) mFileInfoText.setText(mFileInfoText.getText() + " "
            + getString(R.string.corrupted_file));
          // When the download completes, the local file replaces the YouTube player in the video
          // panel.
          prepareOfflineVideoPlayback(file);
        }
      }
    }));
    getActivity().startService(intent);
  }

  private final YouTubePlayer.OnInitializedListener mYoutubeInitListener =
    new YouTubePlayer.OnInitializedListener() {
      @Override
      public void onInitializationSuccess(YouTubePlayer.Provider provider,
        YouTubePlayer player, boolean wasRestored) {
        // A restored player is left as it was. A new one gets the stored id cued, which loads the
        // video without playing it.
        if (!wasRestored) {
          mYouTubePlayer = player;
          mYouTubePlayer.cueVideo(mYoutubeVideoId);
          mYouTubePlayer.setFullscreenControlFlags(8);
          mYouTubePlayer.setOnFullscreenListener(new OnFullscreenListener() {

            @Override
            public void onFullscreen(boolean isFullscreen) {
              // Going fullscreen opens the watch URL in another app with a request code.
              // onActivityResult turns fullscreen off again when that activity comes back
              // cancelled.
              if (isFullscreen) {
                if (getActivity() == null || getActivity().isFinishing()) return;
                Intent intent =
                  new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + mYoutubeVideoId));
                startActivityForResult(intent, REQUEST_OPEN_YOUTUBE_PLAYER);
              }
            }
          });
        }
      }

      @Override
      public void onInitializationFailure(YouTubePlayer.Provider provider,
        YouTubeInitializationResult errorReason) {
        // Failures show the YouTube library's own error dialog, when it gives a reason and the
        // activity is still alive. Errors while showing the dialog are only logged.
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (errorReason != null) {
          try {
            errorReason.getErrorDialog(getActivity(), 1).show();
          } catch (Exception e) {
            Log.e("HABIB", String.valueOf(e.getMessage()));
          }
        }
      }
    };

  /**
   * Request code for the external YouTube activity, matched in onActivityResult.
   */
  private static final int REQUEST_OPEN_YOUTUBE_PLAYER = 8787;

  /**
   * Held from the first successful initialisation so fullscreen can be turned off after the
   * external player returns.
   */
  private YouTubePlayer mYouTubePlayer;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a cancelled return from the external YouTube activity resets fullscreen. Other results
    // pass straight to the superclass.
    if (REQUEST_OPEN_YOUTUBE_PLAYER == requestCode && resultCode == Activity.RESULT_CANCELED) {
      if (mYouTubePlayer != null) {
        mYouTubePlayer.setFullscreen(false);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

}

/*
 * Shows the download queue as a list, loads queue rows from the ORM database on a background
 * thread and hands them to the UI thread, and sends retry and delete requests to the download
 * service. The same mArticles instance is used by the adapter, the reload path and the delete
 * handler, and each reload clears and refills it. notifyQueue, the QueueHolder callback, reruns
 * that same reload.
 */
package com.melrevex.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.activities.MainActivity_;
import com.melrevex.android.adapter.QueueListAdapter;
import com.melrevex.android.interfaces.QueueHolder;
import com.melrevex.android.model.Queue;
import com.melrevex.android.service.DownloadService;
import com.melrevex.android.service.DownloadService_;
import com.melrevex.android.view.ArabicTextView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@EFragment(R.layout.fr_download_queue)
public class QueueListFragment extends SherlockFragment implements QueueHolder {
	private QueueListAdapter mListAdapter;
	/**
	 * Reassigned in onCreate just before the adapter is built, so the adapter and the fragment are
	 * handed the same instance.
	 */
	private List<Queue> mArticles = new ArrayList<Queue>();

	@ViewById(R.id.lv_articles_list)
	protected ListView mArticlesList;
	@ViewById(R.id.bt_retry_download)
	protected Button mRetryButton;
	@ViewById(R.id.bt_delete_downloads)
	protected Button mDeleteButton;
	@Pref
	protected MelreVexPrefs_ mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ArabicTextView) getSherlockActivity().getSupportActionBar().getCustomView().findViewById(android.R.id.title))
		        .setArabicText(getString(R.string.download_queue));
		mArticles = new ArrayList<Queue>();
		mListAdapter = new QueueListAdapter(getActivity(), mArticles, this, mPrefs);
		((MainActivity_) getActivity()).setModeActionBar(1);
	}
	
	@AfterViews
	protected void onAfterViews() {
		// The adapter is attached before the first load so that the notifyDataSetChanged in
		// articlesLoaded reaches the visible list.
		mArticlesList.setAdapter(mListAdapter);
		loadArticlesFromDB();
	}

	@Override
	public void onResume() {
		// A full reload is flagged only when a non-empty queue is showing and a download is still
		// running.
		if (mArticles.size() > 0) {
			if (mPrefs.isDownloading().get())
			mPrefs.forceCompleteReload().put(true);
		}
		super.onResume();
	}

	@Background
	protected void loadArticlesFromDB() {
		try {
			QueryBuilder<Queue, Integer> queue_builder = MelreVexApp_.get().getOrmHelper().getQueueDao()
			        .queryBuilder();
			queue_builder.orderBy("_id", true);
			List<Queue> queue = queue_builder.query();
			queue_builder.limit(1l).where().eq("queue_file_failed", true);
			articlesLoaded(queue);
		} catch (SQLException e) {
			// On failure articlesLoaded is not called, so the list, the retry button and the
			// adapter keep their earlier state.
			Log.e("ALH", e.getMessage());
			return;
		}
	}

	@UiThread
	protected void articlesLoaded(List<Queue> queue) {
		mArticles.clear();
		mArticles.addAll(queue);
		// Retry is offered only with a non-empty queue, no download running and a network
		// connection; if any of these fails, the button is disabled.
		if (mArticles.size() > 0 && !mPrefs.isDownloading().get() && MelreVexApp_.get().isOnline())
			mRetryButton.setEnabled(true);
		else
			mRetryButton.setEnabled(false);
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyQueue() {
		loadArticlesFromDB();
	}

	@Click()
	protected void bt_retry_download() {
		// Asks the download service to refresh, passing the adapter's receiver for results, then
		// reloads the list.
		Intent service = new Intent(getActivity(), DownloadService_.class);
		service.putExtra(DownloadService.EXTRA_REFRESH, true);
		service.putExtra(DownloadService.EXTRA_RECEIVER, mListAdapter.getDownloadReceiver());
		getActivity().startService(service);
		loadArticlesFromDB();
	}

	@Click()
	protected void bt_delete_downloads() {
		// The button is disabled while the loop runs and re-enabled afterwards, so a click
		// arriving in between returns here.
		if (!mDeleteButton.isEnabled())
			return;
		mDeleteButton.setEnabled(false);
		for (int i = 0; i < mArticles.size(); i++) {
			if (mArticles.get(i).isPreapredToCancel()) {
				Intent service = new Intent(getActivity(), DownloadService_.class);
				service.putExtra(DownloadService.EXTRA_DELETE, true);
				service.putExtra(DownloadService.EXTRA_ARTICLE_ID, mArticles.get(i).getQueueArticleId());
				service.putExtra(DownloadService.EXTRA_RECEIVER, mListAdapter.getDownloadReceiver());
				getActivity().startService(service);
				mArticles.remove(i);
				// Steps back after a removal so the item that shifted into index i is checked; for
				// [A, B] with both marked, A is removed at i=0, i drops to -1 and then back to 0,
				// and B is removed next.
				--i;
			}
		}
		// Flags a full reload once the deletions have been sent.
		mPrefs.forceCompleteReload().put(true);
		mListAdapter.notifyDataSetChanged();
		mDeleteButton.setEnabled(true);
	}
}

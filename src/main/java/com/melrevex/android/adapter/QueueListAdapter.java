/*
 * Shows the download queue. Each row has a title and a cancel checkbox, and the first row can also
 * show a progress bar and progress text. The constructor builds a DownloadReceiver whose callback
 * asks the QueueHolder to refresh, then starts the download service with that receiver in the
 * intent. getView points the receiver at the first row's progress text view so it can write
 * progress there. The cancel checkboxes only mark Queue items; nothing is removed here.
 */
package com.melrevex.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.MelreVexPrefs_;
import com.melrevex.android.R;
import com.melrevex.android.interfaces.QueueHolder;
import com.melrevex.android.model.Queue;
import com.melrevex.android.service.DownloadReceiver;
import com.melrevex.android.service.DownloadService;
import com.melrevex.android.service.DownloadService_;
import com.melrevex.android.view.ArabicTextView;

import java.util.List;

public class QueueListAdapter extends ArrayAdapter<Queue> {
	private final Activity mContext;
	private final List<Queue> mArticles;
	/**
	 * Created at class load with no Looper argument, so it binds to the loading thread's Looper.
	 * It is shared by every adapter instance.
	 */
	private static final Handler mHandler = new Handler();
	private final DownloadReceiver mDownloadReceiver;
	private MelreVexPrefs_ mPrefs;

	public QueueListAdapter(Activity context, List<Queue> list, final QueueHolder queueListHolder, MelreVexPrefs_ prefs) {
		super(context, R.layout.li_queue, list);
		mContext = context;
		mArticles = list;
		mPrefs = prefs;
		// The Runnable asks the queue holder to re-read the queue whenever the receiver runs it.
		mDownloadReceiver = new DownloadReceiver(mHandler, null, new Runnable() {

			@Override
			public void run() {
				queueListHolder.notifyQueue();
			}
		});

		// The service is started each time an adapter is constructed. The receiver travels as an
		// extra so the service can report back through it.
		Intent downloadIntent = new Intent(mContext, DownloadService_.class);
		downloadIntent.putExtra(DownloadService.EXTRA_RECEIVER, mDownloadReceiver);

		// Start the download service
		mContext.startService(downloadIntent);
	}

	/**
	 * Gives callers the same receiver instance that was sent to the service.
	 */
	public DownloadReceiver getDownloadReceiver() {
		return mDownloadReceiver;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			// Get a new instance of the row layout view
			LayoutInflater inflater = mContext.getLayoutInflater();
			rowView = inflater.inflate(R.layout.li_queue, null);

			// Hold the view objects in an object to minimize the number of
			// lookups we do
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.progress = (ProgressBar) rowView.findViewById(R.id.pb_download);
			viewHolder.title = (ArabicTextView) rowView.findViewById(R.id.tv_article_title);
			viewHolder.value = (ArabicTextView) rowView.findViewById(R.id.tv_progress);
			viewHolder.deleteCheck = (CheckBox) rowView.findViewById(R.id.cb_queue_delete);
			rowView.setTag(viewHolder);
		}

		// Fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();
		holder.title.setArabicText(mArticles.get(position).getQueueArticleTitle());

		// Only the head of the queue shows progress, and only while online with the downloading
		// preference set. For example, position 0 while offline hides both views.
		if (position == 0 && MelreVexApp_.get().isOnline() && mPrefs.isDownloading().get()) {
			holder.progress.setVisibility(View.VISIBLE);
			holder.value.setVisibility(View.VISIBLE);
			// Hands this row's text view to the receiver so progress updates are written into it.
			mDownloadReceiver.setTextView(holder.value);
			
			// For a failed file the bar is hidden with GONE, but the text stays visible.
			if (mArticles.get(position).isQueueFileFailed()) {
				holder.progress.setVisibility(View.GONE);
				holder.value.setVisibility(View.VISIBLE);
			}
			
		} else {
			// INVISIBLE keeps the row's height the same whether or not progress is shown.
			holder.progress.setVisibility(View.INVISIBLE);
			holder.value.setVisibility(View.INVISIBLE);
		}
		// Detach the listener of a recycled row so setChecked doesn't update its old item
		holder.deleteCheck.setOnCheckedChangeListener(null);
		// The checkbox mirrors whether the item is marked for cancellation. The listener below
		// writes the flag back to the item at this call's position.
		holder.deleteCheck.setChecked(mArticles.get(position).isPreapredToCancel());
		holder.deleteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mArticles.get(position).setPreapredToCancel(isChecked);
			}
		});

		return rowView;
	}

	@Override
	public int getCount() {
		// The count is read from the list passed to the constructor each time it is asked for.
		return mArticles.size();
	}

	static class ViewHolder {
		public ProgressBar progress;
		public CheckBox deleteCheck;
		public ArabicTextView title;
		public ArabicTextView value;
	}
}

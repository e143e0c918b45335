/*
 * Relays progress results from DownloadService to the UI. Each UPDATE_PROGRESS result writes the
 * percentage into the TextView, if one is set. Once progress reaches 100, the supplied Runnable is
 * posted to the Handler.
 */
package com.melrevex.android.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.TextView;

import java.util.Locale;

public class DownloadReceiver extends ResultReceiver {

	private final Handler mHandler;
	private final Runnable mRunnable;
	private TextView mView;

	public DownloadReceiver(Handler handler, TextView view, Runnable runnable) {
		super(handler);
		mHandler = handler;
		mRunnable = runnable;
		mView = view;

	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		super.onReceiveResult(resultCode, resultData);
		if (resultCode == DownloadService.UPDATE_PROGRESS) {
			int progress = resultData.getInt(DownloadService.EXTRA_PROGRESS);
			if (mView != null)
				mView.setText(String.format(Locale.ENGLISH, "%d%%", progress));
			// Using >= means a value above 100 still triggers the runnable, and it is posted on
			// every such result, not only the first.
			if (progress >= 100)
				mHandler.post(mRunnable);
		}
	}

	public void setTextView(TextView tv) {
		mView = tv;
	}

}

/*
 * Stands in for the YouTube Android Player API's YouTubePlayerSupportFragment (com.google.android.youtube.player),
 * a renderer not served here. Its view is a TextView that shows the cued video id; a tap on it asks for
 * fullscreen, as the player's fullscreen button does. Initialization always succeeds, once the view exists.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

	private final Player mPlayer = new Player();
	private YouTubePlayer.OnInitializedListener mListener;
	private TextView mView;

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		mListener = listener;
		if (mView != null) {
			reportInitialized();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = new TextView(inflater.getContext());
		mView.setGravity(Gravity.CENTER);
		mView.setText(mPlayer.mVideoId);
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPlayer.setFullscreen(true);
			}
		});
		if (mListener != null) {
			reportInitialized();
		}
		return mView;
	}

	private void reportInitialized() {
		YouTubePlayer.OnInitializedListener listener = mListener;
		mListener = null;
		listener.onInitializationSuccess(this, mPlayer, false);
	}

	private class Player implements YouTubePlayer {
		private String mVideoId;
		private int mFullscreenFlags;
		private boolean mFullscreen;
		private OnFullscreenListener mFullscreenListener;

		@Override
		public void cueVideo(String videoId) {
			mVideoId = videoId;
			if (mView != null) {
				mView.setText(videoId);
			}
		}

		@Override
		public void setFullscreenControlFlags(int flags) {
			mFullscreenFlags = flags;
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			mFullscreenListener = listener;
		}

		@Override
		public void setFullscreen(boolean fullscreen) {
			if (fullscreen != mFullscreen) {
				mFullscreen = fullscreen;
				if (mFullscreenListener != null) {
					mFullscreenListener.onFullscreen(fullscreen);
				}
			}
		}
	}
}

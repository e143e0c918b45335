/*
 * Stands in for the YouTube Android Player API's YouTubePlayer (com.google.android.youtube.player),
 * a renderer not served here: only the members the app calls. YouTubePlayerSupportFragment implements it.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	void cueVideo(String videoId);

	void setFullscreenControlFlags(int flags);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setFullscreen(boolean fullscreen);

	public interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	public interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	public interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}
}

/*
 * Stands in for the YouTube Android Player API's YouTubeInitializationResult (com.google.android.youtube.player),
 * a renderer not served here. The stand-in player always initializes, so no result is reported by it.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	SERVICE_MISSING;

	/** The request code would start a fix of the player service; there is none here. */
	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
			.setTitle("YouTube")
			.setMessage("The YouTube player failed to start: " + name())
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}

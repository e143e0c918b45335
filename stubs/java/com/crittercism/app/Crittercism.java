/*
 * Stands in for the Crittercism crash-reporting SDK (com.crittercism.app.Crittercism), whose agent
 * cannot run with the app's placeholder app id: only the member the app calls, doing nothing.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

	public static void initialize(Context context, String appId) {
	}
}

/*
 * Declares the app's persisted flags and their defaults: every value starts false or 0 except
 * isFirstRun, which reads true until false has been stored.
 */
package com.melrevex.android;

import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultInt;
import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * The keys and defaults here must match the literals in MelreVexPrefs_.
 */
@SharedPref(SharedPref.Scope.UNIQUE)
public interface MelreVexPrefs {

	@DefaultBoolean(value = true)
	boolean isFirstRun ();
	
	@DefaultBoolean(value = false)
	boolean isAboutBugDone();
	
	@DefaultBoolean(value = false)
	boolean isDownloading();
	
	@DefaultBoolean(value = false)
	boolean forceListReload();
	
	@DefaultBoolean(value = false)
	boolean forceCategoriesReload();
	
	/**
	 * The only int key; it reads 0 until a value is written.
	 */
	@DefaultInt(value = 0)
	int forceListReloadId();
	
	@DefaultBoolean(value = false)
	boolean forceCompleteReload();
}

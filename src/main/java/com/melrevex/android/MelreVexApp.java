/*
 * Application object that owns process-wide services: its constructor registers it as a static
 * singleton, and onCreate then fetches the connectivity service, opens an OrmLiteHelper, starts
 * the SpiceManager and creates the media folder on external storage. Other code reaches these
 * through get() and the getters, so none of them is usable before onCreate has run. The
 * preferences field is filled by the MelreVexApp_ subclass before this onCreate executes.
 * onTerminate asks the spice manager to stop again.
 */
package com.melrevex.android;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.melrevex.android.database.OrmLiteHelper;
import com.melrevex.android.service.MelreVexSpiceService;
import com.googlecode.androidannotations.annotations.EApplication;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.octo.android.robospice.SpiceManager;

import java.io.File;

@EApplication
public class MelreVexApp extends Application {

	private ConnectivityManager mConnectivityManager;
	
	private int mMemoryClass;
	
	private OrmLiteHelper mOrmHelper;
	
	/**
	 * Set by the constructor, so it is non-null once the platform has built the application
	 * object, before any activity exists.
	 */
	private static MelreVexApp instance;
	
	public MelreVexApp () {
		instance = this;
	}
	
	@Pref
	protected MelreVexPrefs_ mPrefs;
	
	private final SpiceManager mSpiceManager = new SpiceManager(MelreVexSpiceService.class);
	
	@Override
	public void onCreate() {
		super.onCreate();
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mOrmHelper = new OrmLiteHelper(this);
		
		// start spice service
		mSpiceManager.start(this);
		
		File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.melrevex.android/media/");
		if (!dir.exists()){
			dir.mkdirs();
		}
		
	}
	
	
	/**
	 * Returns false when there is no active network at all; otherwise returns whether that network
	 * reports a live connection.
	 */
	public boolean isOnline () {
		NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		} else {
			return ni.isConnected();
		}		
	}
	
	/**
	 * Not cancelable, so the back key does not close it and only the OK button dismisses it.
	 */
	public AlertDialog getAlert (Context context, String title, String message, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(getString(android.R.string.ok), listener)
		.setCancelable(false)
		.create();
	}
	
	public AlertDialog getConfirmationDialog (Context context, String title, String message, DialogInterface.OnClickListener listenerOk, DialogInterface.OnClickListener listenerCancel) {
		return new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(getString(android.R.string.ok), listenerOk)
		.setNegativeButton(getString(android.R.string.cancel), listenerCancel)
		.setCancelable(false)
		.create();
	}
	
	public static MelreVexApp get () {
		if (instance != null) {
			return instance;
		} else {
			throw new RuntimeException("MelreVexApp instance not set");
		}
	}
	
	/**
	 * The value 0 doubles as "not yet read": the first call asks ActivityManager and caches the
	 * figure in megabytes, and later calls return the cached field.
	 */
	public int getMemoryClass (){
		if (mMemoryClass == 0){
	        final ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
	        mMemoryClass = am.getMemoryClass();
		}
		return mMemoryClass;
	}

	
	
	public OrmLiteHelper getOrmHelper() {
		return mOrmHelper;
	}
	
	@Override
	public void onTerminate() {
		// An IllegalArgumentException from shouldStop is ignored so that super.onTerminate still
		// runs.
		try {
			mSpiceManager.shouldStop();
		} catch (IllegalArgumentException ex) {}
		super.onTerminate();
	}
	
	public SpiceManager getSpiceManager() {
		return mSpiceManager;
	}


	public MelreVexPrefs_ getPrefs() {
		return mPrefs;
	}
	
}

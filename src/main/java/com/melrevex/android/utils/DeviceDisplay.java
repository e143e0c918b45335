/*
 * Turns the default display's metrics into a density bucket name, a device class string and
 * pixel/dp conversions, all through static methods that share one lazily loaded DisplayMetrics.
 * Any getter goes through getMetric, which loads metrics from the application's window service on
 * first use unless prepareMetric was already called with a given Display. The bucket and class
 * strings are computed once and cached, so a later prepareMetric call does not change them.
 */
package com.melrevex.android.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.melrevex.android.MelreVexApp_;

@TargetApi(4) 
public class DeviceDisplay {
	/**
	 * When non-null, this value replaces the computed device class.
	 */
	private static final String DEBUG_DEVICE_CLASS = null;
	
    private static final String DEVICE_CLASS = "android";
    
    private static DisplayMetrics metrics = null;

    private static String deviceClass = null;
    private static String deviceDpi = null;
    
    public static String getDeviceClass(){
    	if(deviceClass == null){
    		// For example, a densityDpi of 240 gives "android-hdpi".
    		deviceClass = DEVICE_CLASS+"-"+getDeviceDpi();
    		
    		if(DEBUG_DEVICE_CLASS != null)
    			deviceClass = DEBUG_DEVICE_CLASS;
    	}
    	
    	return deviceClass;
    }
    
    public static String getDeviceDpi(){
    	if(deviceDpi == null){
    		// Densities outside the four listed buckets are logged and treated as mdpi.
    		switch(getMetric().densityDpi){
    			case DisplayMetrics.DENSITY_LOW:
    				deviceDpi = "ldpi";
    				break;
    			case DisplayMetrics.DENSITY_MEDIUM:
    				deviceDpi = "mdpi";
    				break;
    			case DisplayMetrics.DENSITY_HIGH:
    				deviceDpi = "hdpi";
    				break;
    			case DisplayMetrics.DENSITY_XHIGH:
    				deviceDpi = "xhdpi";
    				break;
    			default:
    				Log.w("DeviceDisplay","Unknown device DPI ("+getMetric().densityDpi+")");
    				deviceDpi = "mdpi";
    		}
    	}

    	return deviceDpi;
    }
    
    public static void prepareMetric(){
    	Display display = null;
    	
    	try {
    		// Any failure getting the window service leaves display null, so the metrics fall back
    		// to default values.
    		display = ((WindowManager) MelreVexApp_.get().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
    	} catch(Exception e){
    		Log.e("DeviceDisplay", String.valueOf(e.getMessage()));
    	}
    	
    	prepareMetric(display);
    }
    
    public static void prepareMetric(Display display){
    	metrics = new DisplayMetrics();
    	
    	if(display != null)
    		display.getMetrics(metrics);
    	
    	// No display available: fall back to the default density
    	else {
			// Only the density fields are set here; widthPixels and heightPixels stay 0, so the
			// size getters and the diagonal return 0.
			metrics.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
			// DENSITY_DEFAULT is 160, so density becomes 1.0.
			metrics.density =  metrics.densityDpi/160f;
			metrics.xdpi = metrics.densityDpi;
	        metrics.ydpi = metrics.densityDpi;
    	}
    }
    
    private static DisplayMetrics getMetric(){
    	if(metrics == null)
    		prepareMetric();
    	
    	return metrics;
    }
    
    public static int getDisplayDpi(){
    	if(deviceClass == null)
    		getDeviceClass();
    	
    	return getMetric().densityDpi;
    }
    
    public static float getDisplayDensity(){
    	if(deviceClass == null)
    		getDeviceClass();
    	
    	return getMetric().density;
    }
    
    public static double getDeviceDiagonal(){
    	int x = getDeviceX();
    	int y = getDeviceY();
    	// The diagonal is in pixels: for 480x800 it is sqrt(870400), about 933.
    	return Math.sqrt(x*x+y*y);
    }
    
    public static int getDeviceX(){
    	if(deviceClass == null)
    		getDeviceClass();
    	
    	return getMetric().widthPixels;
    }
    
    public static int getDeviceY(){
    	if(deviceClass == null)
    		getDeviceClass();
    	
    	return getMetric().heightPixels;
    }
    
    public static int getPixelsFromDp(int dp){
    	// Adding 0.5 before the int cast rounds positive results to the nearest integer: 11 dp at
    	// density 1.5 is 16.5, which becomes 17.
    	return (int)(dp * getMetric().density + 0.5f);
    }
    
    public static int getDpFromPixels(int pixels){
    	return (int)(pixels / getMetric().density + 0.5f);
    }
}

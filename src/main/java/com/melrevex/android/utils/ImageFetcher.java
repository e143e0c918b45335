package com.melrevex.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

/**
 * Loads images into views: from the memory cache at once, else in the background from the disk
 * cache or over HTTP, decoded down to about mImageSize pixels. A view shows the image only while
 * its tag still holds that url, so a recycled row keeps the image it asked for last.
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";

	private final int mImageSize;
	private ImageCache mImageCache;
	private volatile boolean mExitTasksEarly;

	public ImageFetcher(FragmentActivity activity, int size) {
		mImageSize = size;
	}

	// Each fetcher owns its cache; images survive a rotation through the disk cache.
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
		mImageCache = new ImageCache(params);
	}

	public void loadImage(String url, ImageView imageView) {
		if (url == null || url.trim().length() == 0) {
			imageView.setTag(null);
			return;
		}
		imageView.setTag(url);
		Bitmap bitmap = mImageCache.getFromMemory(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			new LoadTask(url, imageView).execute();
		}
	}

	/**
	 * While true (the activity is paused), loads not yet done are dropped.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	public void flushCache() {
		mImageCache.flush();
	}

	public void closeCache() {
		mImageCache.close();
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mUrl;
		private final ImageView mView;

		LoadTask(String url, ImageView view) {
			mUrl = url;
			mView = view;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (mExitTasksEarly)
				return null;
			byte[] data = mImageCache.getFromDisk(mUrl);
			boolean fromDisk = data != null;
			if (!fromDisk)
				data = download(mUrl);
			Bitmap bitmap = data == null ? null : decodeSampled(data, mImageSize);
			if (bitmap != null) {
				// Only bytes that decode are kept on disk.
				if (!fromDisk)
					mImageCache.addToDisk(mUrl, data);
				mImageCache.addToMemory(mUrl, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed load leaves the view's current drawable, the placeholder.
			if (bitmap != null && !mExitTasksEarly && mUrl.equals(mView.getTag())) {
				mView.setImageBitmap(bitmap);
			}
		}
	}

	private static byte[] download(String address) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(address).openConnection();
			InputStream in = connection.getInputStream();
			try {
				return ImageCache.readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Download failed: " + address, e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Decodes with the largest power-of-two inSampleSize that keeps both sides at least size
	 * pixels; a size of 0 or less decodes at full size. Null when the bytes are no image.
	 */
	static Bitmap decodeSampled(byte[] data, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = 1;
		if (size > 0) {
			while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size)
				sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}

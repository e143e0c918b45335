package com.melrevex.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

/**
 * Decoded bitmaps in memory (an LruCache measured in kilobytes) and the downloaded bytes as files
 * named by hashKeyForDisk in a folder under the app's cache dir, trimmed to diskCacheSize bytes.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskDir;
	private final int mDiskCacheSize;
	private boolean mDiskClosed;

	ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
		mDiskDir = params.diskCacheDir;
		mDiskCacheSize = params.diskCacheSize;
	}

	Bitmap getFromMemory(String key) {
		return mMemoryCache.get(key);
	}

	void addToMemory(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	synchronized byte[] getFromDisk(String key) {
		File file = new File(mDiskDir, hashKeyForDisk(key));
		if (mDiskClosed || !file.exists())
			return null;
		try {
			InputStream in = new FileInputStream(file);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "Cannot read " + file, e);
			return null;
		}
	}

	synchronized void addToDisk(String key, byte[] data) {
		if (mDiskClosed)
			return;
		File file = new File(mDiskDir, hashKeyForDisk(key));
		// Written aside and renamed, so a reader never sees half a file.
		File tmp = new File(mDiskDir, file.getName() + ".tmp");
		try {
			mDiskDir.mkdirs();
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			tmp.renameTo(file);
		} catch (IOException e) {
			Log.w(TAG, "Cannot write " + file, e);
		}
		trim(file);
	}

	synchronized void flush() {
		trim(null);
	}

	/**
	 * Trims the disk cache, then leaves it unused: later loads go to memory and the network only.
	 */
	synchronized void close() {
		trim(null);
		mDiskClosed = true;
	}

	// Deletes the oldest files, never the one just written, until the folder fits mDiskCacheSize.
	private void trim(File keep) {
		File[] files = mDiskDir.listFiles();
		if (files == null)
			return;
		long total = 0;
		for (File f : files)
			total += f.length();
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		for (int i = 0; i < files.length && total > mDiskCacheSize; i++) {
			if (!files[i].equals(keep)) {
				total -= files[i].length();
				files[i].delete();
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/**
	 * The MD5 of the key's UTF-8 bytes as 32 lowercase hex digits: the same name for the same key
	 * everywhere, and safe as a file name.
	 */
	public static String hashKeyForDisk(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			return sb.toString();
		} catch (Exception e) {
			// MD5 and UTF-8 are always there; this keeps the name stable all the same.
			return String.valueOf(key.hashCode());
		}
	}

	public static class ImageCacheParams {
		// Kilobytes, as the memory cache measures its entries
		int memCacheSize = 5 * 1024;
		public int diskCacheSize = 10 * 1024 * 1024;
		final File diskCacheDir;

		public ImageCacheParams(Context context, String dir) {
			diskCacheDir = new File(context.getCacheDir(), dir);
		}

		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}

/*
 * Declares how a host hands out image fetchers and defines three cache configurations, each with a
 * cache directory, a target image size and memory and disk cache shares. Type builds fetchers from
 * those settings. Its static onResume, onPause and onDestroy helpers go through every Type, ask
 * the holder for an existing fetcher without creating one, and resume, pause or close it.
 */
package com.melrevex.android.interfaces;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.melrevex.android.MelreVexApp_;
import com.melrevex.android.R;
import com.melrevex.android.utils.DeviceDisplay;
import com.melrevex.android.utils.ImageCache;
import com.melrevex.android.utils.ImageFetcher;

public interface ImageFetcherHolder {

	static final boolean DISABLE_IMAGE_FETCHERS = false;
	/**
	 * Disk cache size in bytes (1 MiB), used by every Type through the three-argument constructor.
	 */
	static final int DEFAULT_CACHE_SIZE = 1024 * 1024;
	static final String IMAGE_CACHE_DIR_LIST_THUMBS = "list_thumbs";
	static final String IMAGE_CACHE_DIR_GRID_THUMBS = "grid_thumbs";
	static final String IMAGE_CACHE_DIR_GALLERY = "gallery";

	public ImageFetcher getImageFetcher(ImageFetcherHolder.Type type, boolean canCreate);

	// Image caching and fetching configurations used throughout the app
	public static enum Type {
		THUMBNAILS_LIST(IMAGE_CACHE_DIR_LIST_THUMBS, R.dimen.image_list_thumb_width, .10f), GALLERY(
		        IMAGE_CACHE_DIR_GALLERY, 0, .10f), THUMBNAILS_GRID(IMAGE_CACHE_DIR_GRID_THUMBS, -1, .10f);

		public final String cacheDir;
		/**
		 * Holds 0, -1 or a dimension resource id; getSize reads it to choose the image width.
		 */
		private final int dimenResId;
		private final float memCacheSizePercent;
		private final int diskCacheSize;

		/**
		 * Delegates with DEFAULT_CACHE_SIZE as the disk cache size.
		 */
		Type(String _cacheDir, int _dimenResId, float _memCacheSizePercent) {
			this(_cacheDir, _dimenResId, _memCacheSizePercent, DEFAULT_CACHE_SIZE);
		}

		Type(String _cacheDir, int _dimenResId, float _memCacheSizePercent, int _DISK_CACHE_SIZE) {
			this.cacheDir = _cacheDir;
			this.dimenResId = _dimenResId;
			this.memCacheSizePercent = _memCacheSizePercent;
			this.diskCacheSize = _DISK_CACHE_SIZE;
		}

		// 0 means full device width, -1 a third of it scaled by the memory class
		public int getSize(Context c) {
			// Example: on a 720 px wide device with memory class 96, GALLERY gets 720 and
			// THUMBNAILS_GRID gets 240 * 96/48 = 480; with memory class 32 the grid size is 240 *
			// 0.667, truncated to 160.
			if (dimenResId == 0) {
				return DeviceDisplay.getDeviceX();
			} else if (dimenResId == -1) {
				int sizeX = DeviceDisplay.getDeviceX() / 3;
				float memSizeMB = MelreVexApp_.get().getMemoryClass();
				float memMultiplier = memSizeMB / 48;
				return (int) (sizeX * memMultiplier);
			} else {
				return c.getResources().getDimensionPixelSize(dimenResId);
			}
		}

		public ImageCache.ImageCacheParams getCacheParams(Context c) {
			ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams(c, this.cacheDir);
			imageCacheParams.diskCacheSize = this.diskCacheSize;
			// Only a positive percentage overrides the params' default; every current Type uses
			// 0.10.
			if (this.memCacheSizePercent > 0) {
				imageCacheParams.setMemCacheSizePercent(this.memCacheSizePercent);
			}
			return imageCacheParams;
		}

		public ImageFetcher getImageFetcher(FragmentActivity activity) {
			// The fetcher is sized by getSize and gets its cache through the activity's support
			// fragment manager.
			ImageFetcher imageFetcher = new ImageFetcher(activity, getSize(activity));
			imageFetcher.addImageCache(activity.getSupportFragmentManager(), getCacheParams(activity));
			return imageFetcher;
		}

		public static void onResume(ImageFetcherHolder holder) {
			// With the flag false the loop runs; canCreate false together with the null check
			// skips any Type the holder has not built.
			if (DISABLE_IMAGE_FETCHERS)
				return;
			for (ImageFetcherHolder.Type type : ImageFetcherHolder.Type.values()) {
				ImageFetcher imageFetcher = holder.getImageFetcher(type, false);
				onResume(imageFetcher);
			}
		}

		protected static void onResume(ImageFetcher imageFetcher) {
			if (imageFetcher != null) {
				imageFetcher.setExitTasksEarly(false);
			}
		}

		public static void onPause(ImageFetcherHolder holder) {
			if (DISABLE_IMAGE_FETCHERS)
				return;
			for (ImageFetcherHolder.Type type : ImageFetcherHolder.Type.values()) {
				ImageFetcher imageFetcher = holder.getImageFetcher(type, false);
				onPause(imageFetcher);
			}
		}

		protected static void onPause(ImageFetcher imageFetcher) {
			if (imageFetcher != null) {
				// Paused fetchers are told to exit their tasks early, and onResume clears that
				// flag.
				imageFetcher.setExitTasksEarly(true);
			}
		}

		public static void onDestroy(ImageFetcherHolder holder) {
			if (DISABLE_IMAGE_FETCHERS)
				return;
			for (ImageFetcherHolder.Type type : ImageFetcherHolder.Type.values()) {
				ImageFetcher imageFetcher = holder.getImageFetcher(type, false);
				onDestroy(imageFetcher);
			}
		}

		protected static void onDestroy(ImageFetcher imageFetcher) {
			if (imageFetcher != null) {
				// The cache is flushed before it is closed, so pending data is written out first.
				imageFetcher.flushCache();
				imageFetcher.closeCache();
			}
		}

	}
}

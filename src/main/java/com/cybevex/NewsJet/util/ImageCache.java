/*
 * Keeps bitmaps under their URL in two tiers. addBitmapToCache puts a bitmap in the memory LRU and
 * in a pending map. flush writes each pending bitmap as a PNG file and empties the map.
 * getBitmapFromDiskCache decodes such a file and puts the result back in memory. close flushes
 * first and only then empties memory.
 */
package com.cybevex.NewsJet.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL: a memory cache, and a disk cache in the app's cache folder that new bitmaps reach
 * on flush.
 */
public class ImageCache {
	private static final String TAG = "NewsJet-ImageCache";
	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;
	/**
	 * Bitmaps added since the last flush. Only the two synchronized methods touch this map, so
	 * they share the object's lock.
	 */
	private final Map<String, Bitmap> mPendingWrites = new HashMap<String, Bitmap>();

	public static class ImageCacheParams {
		File diskCacheDir;
		int memCacheSize = 1024; // in kilobytes

		public ImageCacheParams(Context context, String diskCacheDirectoryName) {
			diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
		}

		/**
		 * percent of the app's memory, e.g. 0.05f for 5%.
		 */
		public void setMemCacheSizePercent(float percent) {
			// For example, 0.05f with a maxMemory of 67,108,864 bytes gives 3,355,443.2 / 1024 =
			// 3276.8, which rounds to 3277 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	public ImageCache(ImageCacheParams params) {
		mDiskCacheDir = params.diskCacheDir;
		mDiskCacheDir.mkdirs();
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counts in KB to match the limit. The +1 makes every bitmap weigh at least 1: 500
				// bytes is 0 + 1 = 1, and 40,000 bytes is 39 + 1 = 40.
				return bitmap.getByteCount() / 1024 + 1;
			}
		};
	}

	private File diskFile(String url) {
		// The file name is the URL's hash as decimal text, possibly with a minus sign. The same
		// URL always maps to the same file.
		return new File(mDiskCacheDir, String.valueOf(url.hashCode()));
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	public Bitmap getBitmapFromDiskCache(String url) {
		File file = diskFile(url);
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap != null) {
			// A disk hit is promoted to memory, so the next getBitmapFromMemCache finds it without
			// decoding.
			mMemoryCache.put(url, bitmap);
		}
		return bitmap;
	}

	public synchronized void addBitmapToCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
		mPendingWrites.put(url, bitmap);
	}

	/**
	 * Writes the bitmaps added since the last flush to disk.
	 */
	public synchronized void flush() {
		for (Map.Entry<String, Bitmap> entry : mPendingWrites.entrySet()) {
			try {
				FileOutputStream out = new FileOutputStream(diskFile(entry.getKey()));
				entry.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				Log.e(TAG, "flush: " + e.getMessage());
			}
		}
		// The map is cleared even when a write failed. That bitmap is then only in memory and is
		// not retried.
		mPendingWrites.clear();
	}

	public void close() {
		// Flushing before eviction lets pending bitmaps reach disk before memory drops them.
		flush();
		mMemoryCache.evictAll();
	}
}

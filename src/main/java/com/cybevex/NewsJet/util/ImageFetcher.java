/*
 * Shows images in ImageViews. loadImage tags the view with the URL and serves a memory hit at
 * once; otherwise it runs a BitmapWorkerTask on the thread pool. The task waits while work is
 * paused, then tries the disk cache, then downloads and decodes, and caches what it got. The
 * result is set only if the view still wants that URL. addImageCache must run before loadImage,
 * flushCache or closeCache, since it creates the cache they use.
 */
package com.cybevex.NewsJet.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.cybevex.NewsJet.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images by URL into ImageViews in the background: from the ImageCache, else fetched and
 * decoded, optionally scaled down to the fetcher's size.
 */
public class ImageFetcher {
	private static final String TAG = "NewsJet-ImageFetcher";
	private final Context mContext;
	private final int mImageSize;
	private ImageCache mImageCache;
	private boolean mFadeInBitmap = true;
	/**
	 * When set, waiting tasks return null before touching disk or network, and finished ones don't
	 * set their image.
	 */
	private boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	/**
	 * Guards mPauseWork; tasks wait on this object while paused.
	 */
	private final Object mPauseWorkLock = new Object();

	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		mImageSize = imageSize;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Unpausing wakes waiting tasks so they see the exit flag and return at once.
		setPauseWork(false);
	}

	/**
	 * While paused (e.g. during a fling) the background loads wait.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Wakes every waiting task; each one rechecks the flag in its own loop.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	public void flushCache() {
		mImageCache.flush();
	}

	public void closeCache() {
		mImageCache.close();
	}

	/**
	 * resize scales the image down to the fetcher's size.
	 */
	public void loadImage(String url, ImageView imageView, boolean resize) {
		if (url == null || url.length() == 0) {
			return;
		}
		// The tag records the latest URL asked for this view; onPostExecute compares against it.
		imageView.setTag(url);
		Bitmap bitmap = mImageCache.getBitmapFromMemCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			new BitmapWorkerTask(url, imageView, resize).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private Bitmap fetch(String url, boolean resize) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestProperty("User-Agent", Utils.getUserAgent());
		connection.setConnectTimeout(6000);
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies until read returns -1 at end of stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			data.write(buffer, 0, n);
		}
		in.close();
		byte[] bytes = data.toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (resize) {
			// This first pass only fills outWidth and outHeight, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			options.inSampleSize = 1;
			// Doubles the sample while one more halving still keeps both sides at or above
			// mImageSize. For 1600x1200 and a size of 300: 2 gives 800x600, 4 gives 400x300, and 8
			// would give 200, so the result is 4 and the image decodes at 400x300.
			while (options.outWidth / (options.inSampleSize * 2) >= mImageSize && options.outHeight / (options.inSampleSize * 2) >= mImageSize) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
		}
		// Without resize, the options are defaults and the image decodes at full size. Bytes that
		// aren't an image give null, which is then not cached.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView imageView;
		private final boolean resize;

		BitmapWorkerTask(String url, ImageView imageView, boolean resize) {
			this.url = url;
			this.imageView = imageView;
			this.resize = resize;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (mPauseWorkLock) {
				// A wake-up with the flag still set waits again. The empty catch just loops back
				// to the check.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (mExitTasksEarly) {
				return null;
			}
			// Runs on the worker thread, so file decoding stays off the UI thread.
			Bitmap bitmap = mImageCache.getBitmapFromDiskCache(url);
			if (bitmap == null) {
				try {
					bitmap = fetch(url, resize);
				} catch (Exception e) {
					Log.d(TAG, "No image at " + url + ": " + e.getMessage());
				}
				if (bitmap != null) {
					// Only downloaded bitmaps are added; they reach disk at the next flush.
					mImageCache.addBitmapToCache(url, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The view may have been recycled for another URL meanwhile.
			if (bitmap == null || mExitTasksEarly || !url.equals(imageView.getTag())) {
				return;
			}
			imageView.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
			if (mFadeInBitmap) {
				AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
				// A 200 ms fade from transparent to opaque.
				fadeIn.setDuration(200);
				imageView.startAnimation(fadeIn);
			}
		}
	}
}

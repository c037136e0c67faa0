package zallenix.android.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import zallenix.android.base.ZallenixDEBUG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from its URL into an ImageView, off the UI thread, with a memory and a disk
 * cache. The result always arrives later on the UI thread, even from the cache; the listener
 * gets the bitmap, or null when the image could not be had. A view whose tag was changed to
 * another URL meanwhile (a recycled list row) is left alone.
 */
public class ImageLoader {

	public interface OnImageLoadedListener {
		void onImageLoaded(Bitmap bitmap);
	}

	private static final HashMap<String, Bitmap> mMemoryCache = new HashMap<String, Bitmap>();
	private static final ExecutorService mWorkers = Executors.newFixedThreadPool(3);
	private static final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private final Context mContext;

	/**
	 * Only keeps the context: it is first used when an image is loaded.
	 */
	public ImageLoader(Context ctx) {
		mContext = ctx;
	}

	public void DisplayImage(final String url, final ImageView iv, final OnImageLoadedListener listener) {
		mWorkers.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = load(url);
				mUiHandler.post(new Runnable() {
					public void run() {
						Object tag = iv.getTag();
						if (tag instanceof String && !tag.equals(url)) {
							return;
						}
						if (bitmap != null) {
							iv.setImageBitmap(bitmap);
						}
						if (listener != null) {
							listener.onImageLoaded(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Forgets the image in memory and on disk, so the next DisplayImage fetches it again.
	 */
	public void removeImage(String url) {
		if (url == null) {
			return;
		}
		synchronized (mMemoryCache) {
			mMemoryCache.remove(url);
		}
		cacheFile(url).delete();
	}

	private Bitmap load(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		synchronized (mMemoryCache) {
			if (mMemoryCache.containsKey(url)) {
				return mMemoryCache.get(url);
			}
		}
		File file = cacheFile(url);
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			try {
				InputStream in = new URL(url).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
				if (bitmap != null) {
					FileOutputStream out = new FileOutputStream(file);
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
				}
			} catch (Exception e) {
				ZallenixDEBUG.log("ImageLoader : could not load " + url + " : " + e);
			}
		}
		if (bitmap != null) {
			synchronized (mMemoryCache) {
				mMemoryCache.put(url, bitmap);
			}
		}
		return bitmap;
	}

	private File cacheFile(String url) {
		return new File(mContext.getCacheDir(), "img_" + Integer.toHexString(url.hashCode()));
	}
}

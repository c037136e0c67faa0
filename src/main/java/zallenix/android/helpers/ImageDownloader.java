package zallenix.android.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import zallenix.android.base.ZallenixDEBUG;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Process-wide image downloader with an in-memory cache. downloadBitmap blocks, so it is called
 * from a worker thread; it returns null when the image cannot be had. disconnect() drops the
 * instance and its cache.
 */
public class ImageDownloader {

	private static ImageDownloader mRef = null;
	private final HashMap<String, Bitmap> mCache = new HashMap<String, Bitmap>();

	private ImageDownloader() {
	}

	public static synchronized ImageDownloader connect() {
		if (mRef == null) {
			mRef = new ImageDownloader();
		}
		return mRef;
	}

	public static synchronized void disconnect() {
		mRef = null;
	}

	public Bitmap downloadBitmap(String aUrl) {
		synchronized (mCache) {
			if (mCache.containsKey(aUrl)) {
				return mCache.get(aUrl);
			}
		}
		HttpClient client = new DefaultHttpClient();
		org.apache.http.client.methods.HttpGet getRequest = new org.apache.http.client.methods.HttpGet(aUrl);
		Bitmap bmap = null;
		try {
			HttpResponse response = client.execute(getRequest);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				ZallenixDEBUG.log("ImageDownloader : Error " + status + " while retrieving bitmap from " + aUrl);
				return null;
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = entity.getContent();
				try {
					bmap = BitmapFactory.decodeStream(inputStream);
				} finally {
					inputStream.close();
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			getRequest.abort();
			ZallenixDEBUG.log("ImageDownloader : error while retrieving bitmap from " + aUrl + " : " + e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		if (bmap != null) {
			synchronized (mCache) {
				mCache.put(aUrl, bmap);
			}
		}
		return bmap;
	}
}

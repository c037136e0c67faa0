package zallenix.android.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's media store, as far as a camera request needs it: when an app hands the camera a
 * file:// output, the platform has the media store scan the file ("scan_file") and passes the
 * camera the content URI it answers. fileOf tells the camera which file that URI stands for.
 */
public class HostMediaStore extends ContentProvider {

	private static final Map<Uri, File> FILES = new HashMap<Uri, File>();

	/** Registers the media store under its authority for the running test. */
	public static void install() {
		Robolectric.setupContentProvider(HostMediaStore.class, "media");
	}

	public static File fileOf(Uri uri) {
		synchronized (FILES) {
			return "file".equals(uri.getScheme()) ? new File(uri.getPath()) : FILES.get(uri);
		}
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method)) {
			return null;
		}
		synchronized (FILES) {
			Uri uri = Uri.parse("content://media/external/images/media/" + (FILES.size() + 1));
			FILES.put(uri, new File(arg));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

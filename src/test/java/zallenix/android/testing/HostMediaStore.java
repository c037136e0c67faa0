package zallenix.android.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's media store: when an app hands the camera a file:// output, the platform has the
 * media store scan the file ("scan_file") and passes the camera the content URI it answers;
 * fileOf tells the camera which file that URI stands for. A picture the gallery holds (add) is
 * answered, with its _id and file (_data), to a query of its URI or of the collection (newest
 * first), and a delete by _id removes it.
 */
public class HostMediaStore extends ContentProvider {

	private static final Map<Uri, File> FILES = new LinkedHashMap<Uri, File>();
	private static int last;

	/** Registers an empty media store under its authority for the running test. */
	public static void install() {
		synchronized (FILES) {
			FILES.clear();
		}
		Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
	}

	/** Puts the picture in the store and returns its content URI, as the gallery would hand it on. */
	public static Uri add(File file) {
		synchronized (FILES) {
			Uri uri = Uri.parse("content://media/external/images/media/" + (++last));
			FILES.put(uri, file);
			return uri;
		}
	}

	/** Writes a picture of one colour to the file, as the camera or the gallery holds one. */
	public static void write(File file, int color) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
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
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
		synchronized (FILES) {
			for (Uri u : under(uri)) {
				c.addRow(new Object[] { Long.parseLong(u.getLastPathSegment()), FILES.get(u).getPath() });
			}
		}
		return c;
	}

	/** The pictures at the URI or in the collection it names, newest first. */
	private static List<Uri> under(Uri uri) {
		List<Uri> out = new ArrayList<Uri>();
		synchronized (FILES) {
			for (Uri u : FILES.keySet()) {
				if (u.equals(uri) || u.toString().startsWith(uri + "/")) {
					out.add(0, u);
				}
			}
		}
		return out;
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
		int n = 0;
		synchronized (FILES) {
			for (Uri u : under(uri)) {
				if (u.getLastPathSegment().equals(selectionArgs[0])) {
					FILES.remove(u);
					n++;
				}
			}
		}
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

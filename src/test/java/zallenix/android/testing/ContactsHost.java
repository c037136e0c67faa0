package zallenix.android.testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's contacts, as the contacts provider gives them: a contact's URI answers its lookup
 * key and display name, and the phone and e-mail tables answer the rows of one lookup key or of
 * one contact id (asked keeps the last of these a query selected by).
 */
public class ContactsHost extends ContentProvider {

	private static final List<String[]> CONTACTS = new ArrayList<String[]>();
	private static final List<String[]> PHONES = new ArrayList<String[]>();
	private static final List<String[]> EMAILS = new ArrayList<String[]>();
	public static String asked;

	/** Starts the host's contacts afresh. */
	public static void install() {
		CONTACTS.clear();
		PHONES.clear();
		EMAILS.clear();
		Robolectric.setupContentProvider(ContactsHost.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact and returns its URI, as the contacts picker would hand it back. */
	public static Uri add(String name, String[] phones, String[] emails) {
		String id = String.valueOf(CONTACTS.size() + 1);
		String key = "lookup" + id;
		CONTACTS.add(new String[] { id, key, name });
		for (String p : phones) {
			PHONES.add(new String[] { key, p, id });
		}
		for (String e : emails) {
			EMAILS.add(new String[] { key, e, id });
		}
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
			return rows(PHONES, selection, args[0], ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
					ContactsContract.CommonDataKinds.Phone.NUMBER);
		}
		if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
			return rows(EMAILS, selection, args[0], ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
					ContactsContract.CommonDataKinds.Email.DATA);
		}
		MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME });
		for (String[] contact : CONTACTS) {
			if (contact[0].equals(uri.getLastPathSegment())) {
				c.addRow(contact);
			}
		}
		return c;
	}

	/** The rows of the lookup key, or of the contact id where the selection is by contact_id. */
	private static Cursor rows(List<String[]> table, String selection, String key, String keyColumn, String valueColumn) {
		asked = key;
		int by = selection.startsWith(ContactsContract.Data.CONTACT_ID) ? 2 : 0;
		MatrixCursor c = new MatrixCursor(new String[] { keyColumn, valueColumn, ContactsContract.Data.CONTACT_ID });
		for (String[] row : table) {
			if (row[by].equals(key)) {
				c.addRow(row);
			}
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}

package zallenix.android.testing;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/** What a list screen shows in its own rows, past any header or footer the list wraps them in. */
public final class Rows {

	private Rows() {
	}

	public static ListAdapter of(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The text of the given view in each row, joined with "|"; "+" for a row without it (load next). */
	public static String texts(ListView lv, int viewId) {
		ListAdapter rows = of(lv);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			View v = rows.getView(i, null, lv).findViewById(viewId);
			sb.append(i > 0 ? "|" : "").append(v instanceof TextView ? ((TextView) v).getText() : "+");
		}
		return sb.toString();
	}

	/** Taps the row at the given position of the screen's own rows. */
	public static void tap(ListView lv, int row) {
		lv.performItemClick(null, row + lv.getHeaderViewsCount(), row);
	}
}

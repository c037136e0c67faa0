package zallenix.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zallenix.android.inbox.Screens.next;
import static zallenix.android.inbox.Screens.start;
import static zallenix.android.inbox.Screens.text;
import static zallenix.android.testing.Screens.chooseRange;

import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ShowTransactions;
import zallenix.android.ui.TransactionReceiptActivity;

/** The member's transaction history, grouped by day, and a receipt. */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		Screens.cleanCache();
	}

	private ShowTransactions history() {
		Session.login("jane", "jane-secret");
		ShowTransactions screen = start(ShowTransactions.class, null);
		Wait.until("history", () -> screen.lastLoadedCount >= 0);
		return screen;
	}

	/** Taps a day (child -1) or one transaction of it. */
	private void tap(ShowTransactions screen, int group, int child) {
		ExpandableListView list = screen.getExpandableListView();
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		int flat = list.getFlatListPosition(packed);
		list.performItemClick(null, flat, list.getItemIdAtPosition(flat));
	}

	@Test
	public void historyShowsPaymentsNewestDayFirstAndOpensAReceipt() {
		ShowTransactions screen = history();
		ExpandableListView list = screen.getExpandableListView();
		ExpandableListAdapter days = list.getExpandableListAdapter();
		assertEquals(2, days.getGroupCount()); // two days, no "load next" row
		assertEquals("Nov 20, 2026", text(days.getGroupView(0, true, null, list), R.id.textCaption));
		View coffee = days.getChildView(0, 0, false, null, list);
		assertEquals("Corner Coffee House", text(coffee, R.id.textName));
		assertEquals("08:05:00 AM", text(coffee, R.id.textTime));
		assertTrue(text(coffee, R.id.textAmount).contains("4.50"));

		tap(screen, 0, 0);
		TransactionReceiptActivity receipt = next(screen, TransactionReceiptActivity.class);
		WebView page = receipt.findViewById(R.id.webViewReceiptImage);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data
				.contains(server.url() + "/images/receipts/T1002.png"));
	}

	@Test
	public void paymentsOfOneDayShareAGroupAcrossPages() {
		JsonObject seed = server.store.find("transactions", "id", "T1002");
		for (int i = 0; i <= 9; i++) {
			JsonObject t = seed.deepCopy();
			t.addProperty("id", "A" + i);
			t.addProperty("transactionIdentifier", "A" + i);
			t.addProperty("transactiondate", i == 0 ? "11/20/2026 06:30:00 PM" : "11/2" + i + "/2026 10:00:00 AM");
			server.store.insert("transactions", t);
		}
		ShowTransactions screen = history();
		assertEquals(10, screen.TransactionGroupList.size()); // ten days on the first page of ten
		assertEquals(11, screen.getExpandableListView().getExpandableListAdapter().getGroupCount());

		tap(screen, 10, -1); // "load next"
		Wait.until("second page", () -> screen.lastLoadedCount == 2);
		assertEquals(11, screen.TransactionGroupList.size());
		assertEquals(2, screen.TransactionGroupList.get(9).getTransactions().size()); // Nov 20: A0 and T1002
		assertEquals(11, screen.getExpandableListView().getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void aChosenRangeNarrowsTheHistory() {
		ShowTransactions screen = history();
		chooseRange(screen, "111526", "112026");
		Wait.until("the history in the range", () -> screen.lastLoadedCount == 1);
		assertEquals("T1002", screen.TransactionGroupList.get(0).getTransactions().get(0).transactionIdentifier);
		assertTrue(server.requests().get(server.requests().size() - 1).target.endsWith("startDate=11/15/26&endDate=11/20/26"));
	}
}

package zallenix.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Request;
import backend.Store;
import zallenix.android.R;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.testing.Backend;
import zallenix.android.testing.MerchantDesk;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.DateRangeSelectorActivity;
import zallenix.android.ui.TransactionReceiptActivity;
import zallenix.android.ui.merchant.MerchantHistoryActivity;
import zallenix.android.ui.merchant.TransactionDetailsActivity;

/** The merchant's payments in a date range, a payment's details, its receipt, refund and void. */
@RunWith(RobolectricTestRunner.class)
public class MerchantHistoryTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		Session.login("jane", "jane-secret");
		DataCacheEngine.connect().mTransactionDetails.clear();
		MerchantHistoryActivity.merchant = MerchantDesk.open(20);
		MerchantHistoryActivity.merchantUserRoles = MerchantDesk.roles;
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	/** Each day's caption and its payments' names, as the history shows them. */
	static String days(MerchantHistoryActivity history) {
		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.list);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++) {
			View group = a.getGroupView(g, true, null, list);
			TextView caption = (TextView) group.findViewById(R.id.textCaption);
			sb.append(g > 0 ? " " : "").append(caption == null ? "+" : caption.getText()).append(":");
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View child = a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, list);
				sb.append(c > 0 ? "," : "").append(((TextView) child.findViewById(R.id.textNotes)).getText());
			}
		}
		return sb.toString();
	}

	static MerchantHistoryActivity historyFor(String from, String to) {
		MerchantHistoryActivity history = Screens.start(MerchantHistoryActivity.class);
		Screens.settle("the history");
		Screens.chooseRange(history, from, to);
		Screens.settle("the history in the range");
		return history;
	}

	private static Intent detailsIntent;

	/** Taps the payment at the given flat position of the expanded list and opens its details. */
	static TransactionDetailsActivity details(MerchantHistoryActivity history, int flatPosition) {
		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.list);
		list.performItemClick(null, flatPosition, 0);
		Screens.settle("the payment's details");
		detailsIntent = Screens.started(history, TransactionDetailsActivity.class);
		return Screens.start(TransactionDetailsActivity.class, detailsIntent);
	}

	@Test
	public void historyByDateRangeReceiptAndRefund() {
		MerchantHistoryActivity history = historyFor("110126", "113026");
		assertEquals("Nov 26, 2026:Coffee beans Nov 25, 2026:Lunch for two Nov 20, 2026:", days(history));
		Request last = server.requests().get(server.requests().size() - 1);
		assertEquals("11/01/26", last.query.get("startdate"));
		assertEquals("11/30/26", last.query.get("enddate"));

		TransactionDetailsActivity details = details(history, 3);
		assertEquals("$12.00", ((TextView) details.findViewById(R.id.textAmount)).getText().toString());
		assertEquals(View.GONE, details.findViewById(R.id.buttonVoid).getVisibility());

		details.getActionButton().performClick();
		TransactionReceiptActivity receipt = Screens.next(details, TransactionReceiptActivity.class);
		WebView web = (WebView) receipt.findViewById(R.id.webViewReceiptImage);
		assertEquals(server.url() + "/images/receipts/T3001.png", shadowOf(web).getLastLoadedUrl());

		details.findViewById(R.id.layoutActionButton).findViewById(R.id.buttonAction).performClick();
		details.findViewById(R.id.buttonRefund).performClick();
		Screens.settle("the refund");
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(details.getString(R.string.Transaction_Refund_Successful_text), shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(details.isFinishing());

		JsonObject paid = server.store.find("transactions", "transactionIdentifier", "T3001");
		assertEquals("no", Store.text(paid, "refundable"));
		JsonObject refund = server.store.find("transactions", "transactionIdentifier", "T3001-R");
		assertEquals("-12.00", Store.text(refund, "amount"));
		assertEquals("REFUND", Store.text(refund, "notes"));

		int before = server.requests().size();
		Screens.returnResult(history, detailsIntent, details);
		Screens.settle("the refreshed history");
		assertTrue(server.requests().get(before).toString().contains("/merchants/20/begin/1/end/10/count/0/payments"));
	}

	@Test
	public void dateRangeNeedsBothDatesAndNarrowsTheList() {
		MerchantHistoryActivity history = Screens.start(MerchantHistoryActivity.class);
		Screens.settle("the history");
		history.findViewById(R.id.buttonSelectRange).performClick();
		DateRangeSelectorActivity range = Screens.next(history, DateRangeSelectorActivity.class);
		Screens.typeDate((EditText) range.findViewById(R.id.editStartingDate), "100126");
		range.getActionButton().performClick();
		assertEquals("Please enter end date", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(range.isFinishing());

		history = historyFor("100126", "103126");
		assertEquals("Oct 15, 2026:Pastries", days(history));
	}

	@Test
	public void aPaymentTappedWhileTheNextPageLoadsOpensItsDetails() {
		for (int i = 1; i <= 10; i++) {
			JsonObject t = server.store.find("transactions", "transactionIdentifier", "T3001").deepCopy();
			t.addProperty("id", "T31" + i);
			t.addProperty("transactionIdentifier", "T31" + i);
			t.addProperty("notes", "Lunch " + i);
			server.store.insert("transactions", t);
		}
		MerchantHistoryActivity history = historyFor("112526", "112526"); // a page of ten and "load next"
		ExpandableListView list = (ExpandableListView) history.findViewById(R.id.list);
		list.performItemClick(null, list.getCount() - 1, 0);
		list.performItemClick(null, 1, 0); // before the next page comes
		Wait.until("the next page", () -> days(history).split("Lunch").length - 1 == 11);
		Screens.settle("the payment's details");
		Screens.started(history, TransactionDetailsActivity.class);
	}

	@Test
	public void aPaymentIsVoidedOnlyOnce() {
		MerchantHistoryActivity history = historyFor("112626", "112626");
		assertEquals("Nov 26, 2026:Coffee beans", days(history));
		TransactionDetailsActivity first = details(history, 1);
		TransactionDetailsActivity second = Screens.start(TransactionDetailsActivity.class, detailsIntent);
		assertEquals(View.GONE, first.findViewById(R.id.buttonRefund).getVisibility());

		first.findViewById(R.id.buttonVoid).performClick();
		Screens.settle("the void");
		assertEquals(first.getString(R.string.Transaction_Void_Successful_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		second.findViewById(R.id.buttonVoid).performClick();
		Screens.settle("the second void");
		assertEquals(second.getString(R.string.Network_Error_text), ShadowToast.getTextOfLatestToast());

		assertEquals("no", Store.text(server.store.find("transactions", "transactionIdentifier", "T3002"), "voidable"));
		assertEquals("-30.00", Store.text(server.store.find("transactions", "transactionIdentifier", "T3002-V"), "amount"));
		assertEquals(1, server.store.where("transactions", "notes", "REVERSAL").size());
	}
}

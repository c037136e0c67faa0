package zallenix.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zallenix.android.inbox.Screens.clickRow;
import static zallenix.android.inbox.Screens.next;
import static zallenix.android.inbox.Screens.start;
import static zallenix.android.inbox.Screens.text;
import static zallenix.android.inbox.Screens.value;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;
import zallenix.android.app.pushnotification.InboxManager;
import zallenix.android.base.AppSettings;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ShowInbox;
import zallenix.android.ui.ShowInboxItem;
import zallenix.android.ui.ShowInboxList;
import zallenix.android.ui.ShowPrimaryTabs;
import zallenix.android.ui.ShowTransactions;
import zallenix.android.ui.wallet.SelectFromWallet;

/** The inbox tab, its lists and messages, invitations and payment requests. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

	private BackendServer server;
	private Context app;
	private ActivityController<ShowPrimaryTabs> home;

	@Before
	public void setUp() {
		server = Backend.start();
		app = RuntimeEnvironment.getApplication();
		Screens.cleanCache();
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		if (home != null) {
			home.destroy(); // stops its inbox count timer
		}
	}

	private JsonObject row(String table, String id) {
		return server.store.find(table, "id", id);
	}

	/** Opens one of the inbox tab's lists and waits for its first page (or its closing). */
	private ShowInboxList openList(ShowInbox inbox, int entry) {
		inbox.findViewById(entry).performClick();
		ShowInboxList list = next(inbox, ShowInboxList.class);
		Wait.until("message list", () -> list.lastLoadedCount >= 0 || list.isFinishing());
		return list;
	}

	private ShowInboxItem openItem(ShowInboxList list, int row) {
		clickRow(((PullToRefreshListView) list.findViewById(R.id.listMessage)).getRefreshableView(), row);
		return next(list, ShowInboxItem.class);
	}

	private ShowInboxItem openItem(String user, int entry, int row) {
		Session.login(user, user + "-secret");
		return openItem(openList(start(ShowInbox.class, null), entry), row);
	}

	@Test
	public void inboxTabCountsUnreadAndReadingAMessageMarksItRead() {
		row("inbox", "M501").addProperty("dirty", "YES");
		Session.login("jane", "jane-secret");
		home = Robolectric.buildActivity(ShowPrimaryTabs.class).setup();
		Wait.until("unread counts", () -> InboxManager.getUnreadCount(app, InboxManager.MsgType.INVITATION) == 1);

		ShowInbox inbox = start(ShowInbox.class, null);
		assertEquals("3", text(inbox.findViewById(R.id.layoutInboxAll), R.id.textCount));
		assertEquals("1", text(inbox.findViewById(R.id.layoutInboxMessages), R.id.textCount));
		assertEquals("1", text(inbox.findViewById(R.id.layoutInboxPaymentReq), R.id.textCount));

		ShowInboxList list = openList(inbox, R.id.layoutInboxMessages);
		assertEquals(2, list.Messages.size());
		assertEquals("Maria Lopez", list.Messages.get(0).from); // newest first
		ShowInboxItem item = openItem(list, 0);
		assertEquals("See you at the shelter on Saturday?", value(item, R.id.layoutMessage));
		Wait.until("read mark", () -> "YES".equals(Store.text(row("inbox", "M504"), "dirty")));
		assertEquals(0, InboxManager.getUnreadCount(app, InboxManager.MsgType.INBOX_MSG));

		item.onBackPressed();
		shadowOf(list).receiveResult(item.getIntent(), shadowOf(item).getResultCode(), null);
		assertEquals("YES", list.Messages.get(0).dirty);
		ShowInboxList again = openList(inbox, R.id.layoutInboxAll);
		assertEquals("YES", again.Messages.get(0).dirty); // a message read stays read
		assertEquals(4, again.Messages.size());
	}

	@Test
	public void acceptingAnInvitationJoinsTheInvitingPassion() {
		ShowInboxItem item = openItem("jane", R.id.layoutInboxInvites, 0);
		assertEquals(app.getString(R.string.Pending_text), value(item, R.id.layoutStatus));
		((EditText) item.findViewById(R.id.inviteNotes)).setText("Count me in");
		item.findViewById(R.id.btnInviteAccept).performClick();

		Wait.until("answer", item::isFinishing);
		assertEquals(app.getString(R.string.Invite_Accepted_text), ShadowToast.getTextOfLatestToast());
		JsonObject m = row("inbox", "M502");
		assertNotEquals("", Store.text(m, "accepteddate"));
		assertEquals("Count me in", Store.text(m, "note"));
		assertEquals("Accepted", Store.text(row("invites", "I502"), "status"));
		JsonObject rel = server.store.where("relations", "orgid", "11").stream()
				.filter(r -> "1".equals(Store.text(r, "memberid"))).findFirst().get();
		assertEquals("yes", Store.text(rel, "member"));
	}

	@Test
	public void payingARequestFromAChosenWalletItemMakesATransaction() {
		ShowInboxItem item = openItem("jane", R.id.layoutInboxPaymentReq, 0);
		Wait.until("wallet", () -> item.findViewById(R.id.layoutCard) != null);
		assertEquals("My Visa", value(item, R.id.layoutCard)); // the default item
		assertEquals("18.75", value(item, R.id.layoutAmount));

		item.findViewById(R.id.inbox_pay_goto_wallet).performClick();
		// A spinner tells its selection after layout, as on a device (not at once).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		SelectFromWallet select = next(item, SelectFromWallet.class);
		((Spinner) select.findViewById(R.id.select_wallet_card_spinner)).setSelection(1);
		Wait.until("selection", () -> "XXXXX6789".equals(text(select.getWindow().getDecorView(), R.id.select_wallet_cardholder_value)));
		select.findViewById(R.id.select_wallet_select_btn).performClick();
		shadowOf(item).receiveResult(select.getIntent(), shadowOf(select).getResultCode(),
				shadowOf(select).getResultIntent());
		assertEquals("My Checking", value(item, R.id.layoutCard));

		((EditText) item.findViewById(R.id.reqPayNotes)).setText("Friday catering");
		item.findViewById(R.id.btnPayReqAccept).performClick();
		Wait.until("payment", item::isFinishing);
		assertEquals(app.getString(R.string.Payment_Accepted_text), ShadowToast.getTextOfLatestToast());
		JsonObject m = row("inbox", "M503");
		assertNotEquals("", Store.text(m, "paymentdate"));
		JsonObject tx = row("transactions", Store.text(m, "transactionIdentifier"));
		assertEquals("1", Store.text(tx, "memberid"));
		assertEquals("20", Store.text(tx, "orgid"));
		assertEquals("18.75", Store.text(tx, "amount"));
		assertEquals("CHECK", Store.text(tx, "paymenttype"));
		assertEquals("XXXXX6789", Store.text(tx, "maskedcard"));
		assertEquals("Friday catering", Store.text(tx, "notes"));
		ShowTransactions history = start(ShowTransactions.class, null); // the payment is in the history
		Wait.until("history", () -> history.lastLoadedCount == 3);
	}

	@Test
	public void rejectingOrDecliningRecordsNoPaymentAndAnsweredItemsShowReadOnly() {
		int payments = server.store.table("transactions").size();
		ShowInboxItem pay = openItem("jane", R.id.layoutInboxPaymentReq, 0);
		Wait.until("wallet", () -> pay.findViewById(R.id.btnPayReqReject) != null);
		pay.findViewById(R.id.btnPayReqReject).performClick();
		Wait.until("rejection", pay::isFinishing);
		assertEquals(app.getString(R.string.Payment_Rejected_text), ShadowToast.getTextOfLatestToast());
		assertNotEquals("", Store.text(row("inbox", "M503"), "rejecteddate"));
		assertEquals(payments, server.store.table("transactions").size());

		ShowInbox inbox = start(ShowInbox.class, null);
		ShowInboxItem invite = openItem(openList(inbox, R.id.layoutInboxInvites), 0);
		invite.findViewById(R.id.btnInviteReject).performClick();
		Wait.until("decline", invite::isFinishing);
		assertEquals("Declined", Store.text(row("invites", "I502"), "status"));
		assertTrue(server.store.where("relations", "orgid", "11").isEmpty());

		// Opened again, both show their outcome without the answer buttons.
		ShowInboxItem paid = openItem(openList(inbox, R.id.layoutInboxPaymentReq), 0);
		assertEquals(app.getString(R.string.rejected), text(paid.getWindow().getDecorView(), R.id.textCaption));
		assertNull(paid.findViewById(R.id.btnPayReqAccept));
		ShowInboxItem declined = openItem(openList(inbox, R.id.layoutInboxInvites), 0);
		assertEquals(app.getString(R.string.rejected), text(declined.getWindow().getDecorView(), R.id.textCaption));
		assertNull(declined.findViewById(R.id.btnInviteAccept));
	}

	@Test
	public void aRequestAnsweredElsewhereShowsTheServersReasonAndStaysOpen() {
		int payments = server.store.table("transactions").size();
		ShowInboxItem item = openItem("jane", R.id.layoutInboxPaymentReq, 0);
		Wait.until("wallet", () -> item.findViewById(R.id.btnPayReqAccept) != null);
		row("inbox", "M503").addProperty("paymentdate", "12/6/2026 8:00:00 AM"); // paid on another device
		item.findViewById(R.id.btnPayReqAccept).performClick();
		Wait.until("reply", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("This payment request was already answered", ShadowToast.getTextOfLatestToast());
		assertFalse(item.isFinishing());
		assertEquals(payments, server.store.table("transactions").size());
	}

	@Test
	public void anEmptyListClosesWithItsResultCodeAndTheTabSaysWhichIsEmpty() {
		Session.login("john", "john-secret"); // john has no messages
		ShowInbox inbox = start(ShowInbox.class, null);
		int[] entries = { R.id.layoutInboxAll, R.id.layoutInboxInvites, R.id.layoutInboxMessages,
				R.id.layoutInboxPaymentReq };
		int[] codes = { AppSettings.NO_MESSAGES_AT_ALL, AppSettings.NO_INVITES, AppSettings.NO_MESSAGES,
				AppSettings.NO_PAYMENT_REQUESTS };
		String[] notes = { "You don't any have message(s)", "You don't have invitations",
				"You don't have message(s)", "You don't have payment request(s)" };
		for (int i = 0; i < entries.length; i++) {
			ShowInboxList list = openList(inbox, entries[i]);
			assertTrue(list.isFinishing());
			assertEquals(codes[i], shadowOf(list).getResultCode());
			shadowOf(inbox).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), null);
			AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(notes[i], shadowOf(note).getMessage().toString());
		}
	}

	/** Adds copies of message M501 from "Sender 1" on 11/1/2026 onwards, one day apart. */
	private void addMessages(int count) {
		for (int i = 1; i <= count; i++) {
			JsonObject m = row("inbox", "M501").deepCopy();
			m.addProperty("id", "P" + i);
			m.addProperty("messageId", "P" + i);
			m.addProperty("from", "Sender " + i);
			m.addProperty("senddate", "11/" + i + "/2026 9:00:00 AM");
			server.store.insert("inbox", m);
		}
	}

	@Test
	public void theListPagesTenMessagesAtATime() {
		addMessages(12);
		Session.login("jane", "jane-secret");
		ShowInboxList list = openList(start(ShowInbox.class, null), R.id.layoutInboxMessages);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listMessage)).getRefreshableView();
		assertEquals(10, list.Messages.size());
		assertEquals(11, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());

		clickRow(rows, 10); // "Next 10 messages"
		Wait.until("second page", () -> list.Messages.size() > 10);
		assertEquals(14, list.Messages.size());
		assertEquals("Sender 1", list.Messages.get(13).from); // the oldest last
		assertEquals(14, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
	}

	@Test
	public void anEmptyNextPageAfterAFullOneKeepsTheListOpen() {
		addMessages(8); // with jane's two messages, exactly one page
		Session.login("jane", "jane-secret");
		ShowInboxList list = openList(start(ShowInbox.class, null), R.id.layoutInboxMessages);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listMessage)).getRefreshableView();
		assertEquals(11, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());

		clickRow(rows, 10); // "Next 10 messages"
		Wait.until("second page", () -> list.lastLoadedCount == 0);
		assertFalse(list.isFinishing());
		assertEquals(10, list.Messages.size());
		assertEquals(10, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
	}
}

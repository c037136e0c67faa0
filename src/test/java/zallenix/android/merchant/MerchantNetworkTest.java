package zallenix.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Currency;
import java.util.Locale;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.testing.Backend;
import zallenix.android.testing.MerchantDesk;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.InviteHistoryActivity;
import zallenix.android.ui.InviteHistoryListActivity;
import zallenix.android.ui.MemberDetailActivity;
import zallenix.android.ui.MemberPaymentRequestActivity;
import zallenix.android.ui.MemberSendActivity;
import zallenix.android.ui.MerchantNetworkActivity;
import zallenix.android.ui.MerchantNetworkPaymentRequestHistory;
import zallenix.android.ui.MerchantPaymentReqHistoryReceiptActivity;
import zallenix.android.ui.MerchantRequestPaymentActivity;
import zallenix.android.ui.MyMembersActivity;
import zallenix.android.ui.community.AddMemberActivity;

/** Payment requests, the merchant's network, its members, invites and request history. */
@RunWith(RobolectricTestRunner.class)
public class MerchantNetworkTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		DataCacheEngine.connect().currSymbol = Currency.getInstance(Locale.US).getSymbol();
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	static String count(Activity a, int layout) {
		return ((TextView) a.findViewById(layout).findViewById(R.id.textCount)).getText().toString();
	}

	static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** The Network tile of the dashboard of the member's merchant, as the dashboard opens it. */
	static MerchantNetworkActivity network(String user, int merchant) {
		Session.login(user, user + "-secret");
		MerchantDesk.open(merchant);
		MerchantNetworkActivity.merchant = MerchantDesk.merchant;
		MerchantNetworkActivity.merchantUserRoles = MerchantDesk.roles;
		MerchantNetworkActivity network = Screens.start(MerchantNetworkActivity.class);
		Screens.settle("the network counts");
		return network;
	}

	/** Jane's payment request screen of merchant 20. */
	static MerchantRequestPaymentActivity requestScreen() {
		Session.login("jane", "jane-secret");
		MerchantRequestPaymentActivity.merchant = MerchantDesk.open(20);
		return Screens.start(MerchantRequestPaymentActivity.class);
	}

	/** Jane's payment request screen of merchant 20, filled in for the customer Maria Lopez. */
	static MerchantRequestPaymentActivity requestFromMaria(String description) {
		MerchantRequestPaymentActivity pay = requestScreen();
		((EditText) pay.findViewById(R.id.editMerchantReqFirstName)).setText("Maria");
		((EditText) pay.findViewById(R.id.editMerchantReqLastName)).setText("Lopez");
		((EditText) pay.findViewById(R.id.editMerchantReqMobileNumber)).setText("5550100003");
		((EditText) pay.findViewById(R.id.merchantEditDescription)).setText(description);
		return pay;
	}

	static void type(Activity a, int... keys) {
		for (int key : keys) {
			a.findViewById(key).performClick();
		}
	}

	@Test
	public void requestAPaymentFromACustomer() {
		MerchantRequestPaymentActivity pay = requestFromMaria("Birthday cake");
		type(pay, R.id.n2, R.id.n0, R.id.n0, R.id.n0);
		assertEquals("$20.00", ((TextView) pay.findViewById(R.id.editMerchantReqPayment)).getText().toString());

		pay.findViewById(R.id.buttonAction).performClick();
		Wait.until("the request", pay::isFinishing);
		assertEquals(pay.getString(R.string.Payment_request_sent), ShadowToast.getTextOfLatestToast());
		JsonObject request = server.store.find("inbox", "note", "Birthday cake");
		assertEquals("3", Store.text(request, "memberid"));
		assertEquals("PAYMENT_REQUEST", Store.text(request, "inboxtype"));
		assertEquals("20.00", Store.text(request, "requestAmount"));
		assertEquals("20", Store.text(request, "fromClientNumber"));
		assertEquals("Corner Coffee House", Store.text(request, "from"));
	}

	@Test
	public void aPaymentRequestOfEightDigitsKeepsItsCents() {
		MerchantRequestPaymentActivity pay = requestFromMaria("Wedding catering");
		type(pay, R.id.n9, R.id.n9, R.id.n9, R.id.n9, R.id.n9, R.id.n9, R.id.n9, R.id.n9);
		assertEquals("$999,999.99", ((TextView) pay.findViewById(R.id.editMerchantReqPayment)).getText().toString());

		pay.findViewById(R.id.buttonAction).performClick();
		Wait.until("the request", pay::isFinishing);
		assertEquals("999999.99", Store.text(server.store.find("inbox", "note", "Wedding catering"), "requestAmount"));
	}

	@Test
	public void paymentRequestWaitsForNamesPhoneAndAmount() {
		MerchantRequestPaymentActivity pay = requestScreen();
		((EditText) pay.findViewById(R.id.editMerchantReqFirstName)).setText("Al");
		((EditText) pay.findViewById(R.id.editMerchantReqLastName)).setText("Green");
		((EditText) pay.findViewById(R.id.editMerchantReqMobileNumber)).setText("5550100003");
		type(pay, R.id.n5);
		assertFalse(pay.getActionButton().isEnabled());
		((EditText) pay.findViewById(R.id.editMerchantReqFirstName)).setText("Alan");
		assertTrue(pay.getActionButton().isEnabled());
		type(pay, R.id.num_back);
		assertFalse(pay.getActionButton().isEnabled());
	}

	@Test
	public void networkMembersMessageAndPaymentRequest() {
		MerchantNetworkActivity network = network("jane", 20);
		assertEquals("2", count(network, R.id.layoutMyMembers));
		assertEquals("1", count(network, R.id.layoutInviteHistory));
		assertEquals("2", count(network, R.id.layoutPaymentRequest));

		network.findViewById(R.id.layoutMyMembers).performClick();
		MyMembersActivity members = Screens.next(network, MyMembersActivity.class);
		ListView lv = list(members, R.id.listMyMember);
		Screens.settle("the members");
		assertEquals("Jane Doe|Maria Lopez", Rows.texts(lv, R.id.textName));

		Rows.tap(lv, 1);
		MemberDetailActivity detail = Screens.next(members, MemberDetailActivity.class);
		ListView messages = (ListView) detail.findViewById(R.id.list);
		Screens.settle("the messages");
		assertEquals("Catering deposit", Rows.texts(messages, R.id.textNotes));

		MemberSendActivity send = Screens.sendMessage(detail, MemberSendActivity.class, "Your order is ready", R.id.buttonMail);
		Screens.returnResult(detail, send.getIntent(), send);
		Wait.until("the reloaded messages",
				() -> Rows.texts(messages, R.id.textNotes).equals("Your order is ready|Catering deposit"));
		JsonObject sent = server.store.find("inbox", "message", "Your order is ready");
		assertEquals("3", Store.text(sent, "memberid"));
		assertEquals("20", Store.text(sent, "fromClientNumber"));
		assertEquals("Corner Coffee House", Store.text(sent, "from"));

		detail.findViewById(R.id.layoutRequestPayment).performClick();
		MemberPaymentRequestActivity pay = Screens.next(detail, MemberPaymentRequestActivity.class);
		type(pay, R.id.n5, R.id.n0, R.id.n0);
		pay.findViewById(R.id.btnMebmerPayReqSubmit).performClick();
		Wait.until("the request", pay::isFinishing);
		java.util.List<JsonObject> toMaria = server.store.where("inbox", "memberid", "3");
		JsonObject request = toMaria.get(toMaria.size() - 1);
		assertEquals("PAYMENT_REQUEST", Store.text(request, "inboxtype"));
		assertEquals("5.00", Store.text(request, "requestAmount"));
		assertEquals("20", Store.text(request, "fromClientNumber"));
	}

	@Test
	public void myMembersNeedTheViewMembersRole() {
		MerchantNetworkActivity network = network("john", 21);
		assertEquals("0", count(network, R.id.layoutMyMembers));
		network.findViewById(R.id.layoutMyMembers).performClick();
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(network.getString(R.string.View_Members_Disabled), shadowOf(note).getMessage().toString());
		assertNull(shadowOf(network).getNextStartedActivity());
	}

	@Test
	public void inviteAMemberAndTrackTheInvites() {
		MerchantNetworkActivity network = network("jane", 20);
		network.findViewById(R.id.layoutMyMembers).performClick();
		MyMembersActivity members = Screens.next(network, MyMembersActivity.class);
		Screens.settle("the members");
		members.findViewById(R.id.buttonAction).performClick();
		members.findViewById(R.id.buttonContact).performClick();
		AddMemberActivity add = Screens.next(members, AddMemberActivity.class);
		((EditText) add.findViewById(R.id.editName)).setText("John Roe");
		((EditText) add.findViewById(R.id.editEmailPhone)).setText("5550100002");
		((EditText) add.findViewById(R.id.editMessage)).setText("Join our coffee club");
		add.findViewById(R.id.buttonAction).performClick();
		Wait.until("the invite", add::isFinishing);

		JsonObject invite = server.store.find("invites", "receiverphone", "5550100002");
		assertEquals("20", Store.text(invite, "orgid"));
		JsonObject inbox = server.store.find("inbox", "inviteid", Store.text(invite, "id"));
		assertEquals("2", Store.text(inbox, "memberid"));
		assertEquals("20", Store.text(inbox, "fromClientNumber"));
		assertEquals("Join our coffee club", Store.text(inbox, "message"));

		network.findViewById(R.id.layoutInviteHistory).performClick();
		InviteHistoryActivity history = Screens.next(network, InviteHistoryActivity.class);
		Intent pendingTab = shadowOf(shadowOf(history.getTabHost()).getSpecByTag("pending")).getContentAsIntent();
		InviteHistoryListActivity pending = Screens.start(InviteHistoryListActivity.class, pendingTab);
		ListView lv = list(pending, R.id.listInviteHistory);
		Screens.settle("the invites");
		assertEquals("John Roe(xxx-xxx-0002)|Tom White", Rows.texts(lv, R.id.textTitle));
	}

	@Test
	public void paymentRequestHistoryAndReceipt() {
		MerchantNetworkActivity network = network("jane", 20);
		network.findViewById(R.id.layoutPaymentRequest).performClick();
		MerchantNetworkPaymentRequestHistory history = Screens.next(network, MerchantNetworkPaymentRequestHistory.class);
		ListView lv = list(history, R.id.listMessage);
		Screens.settle("the payment requests");
		assertEquals("Jane Doe|Maria Lopez", Rows.texts(lv, R.id.textName));
		assertEquals("Pending|Accepted", Rows.texts(lv, R.id.textStatus));
		assertEquals("18.75|15.00", Rows.texts(lv, R.id.textPayment));

		Rows.tap(lv, 0);
		assertEquals("Jane Doe", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		Rows.tap(lv, 1);
		MerchantPaymentReqHistoryReceiptActivity receipt = Screens.next(history, MerchantPaymentReqHistoryReceiptActivity.class);
		WebView web = (WebView) receipt.findViewById(R.id.webViewReceiptImage);
		assertEquals(server.url() + "/images/receiptM601.png", shadowOf(web).getLastLoadedUrl());
	}
}

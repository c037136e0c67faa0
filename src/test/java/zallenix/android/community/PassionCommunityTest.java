package zallenix.android.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Currency;
import java.util.Locale;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.testing.Backend;
import zallenix.android.testing.ContactsHost;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.InviteHistoryActivity;
import zallenix.android.ui.InviteHistoryListActivity;
import zallenix.android.ui.MemberPaymentRequestActivity;
import zallenix.android.ui.PassionPickContactDetailsActivity;
import zallenix.android.ui.ShowPassionAddMemberContacts;
import zallenix.android.ui.ShowPassionCommunity;
import zallenix.android.ui.ShowPassionCommunityMemberDetail;
import zallenix.android.ui.ShowPassionCommunityMemberSendActivity;
import zallenix.android.ui.ShowPassionCommunityMembers;

/** A passion's community, its members, messages, payment requests and invites. */
@RunWith(RobolectricTestRunner.class)
public class PassionCommunityTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		ContactsHost.install();
		Session.login("jane", "jane-secret");
		DataCacheEngine.connect().currSymbol = Currency.getInstance(Locale.US).getSymbol();
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	/** The passion community as ShowPassionItem opens it: its list item, carrying the details' clientid. */
	static ShowPassionCommunity shelterCommunity() {
		ShowPassionCommunity.mItem = new Gson().fromJson("{id:'10',name:'Riverside Animal Shelter',clientnumber:'10',"
				+ "clientid:'10',type:'passion',typeid:0,nonprofitindicator:'Yes'}", PassionModel.class);
		ShowPassionCommunity community = Screens.start(ShowPassionCommunity.class);
		Wait.until("the counts", () -> CommunityTest.count(community, R.id.layoutMyMembers).equals("1"));
		assertEquals("1", CommunityTest.count(community, R.id.layoutInviteHistory));
		return community;
	}

	static ShowPassionCommunityMembers members(ShowPassionCommunity community) {
		community.findViewById(R.id.layoutMyMembers).performClick();
		ShowPassionCommunityMembers members = Screens.next(community, ShowPassionCommunityMembers.class);
		CommunityTest.waitForRows(CommunityTest.list(members, R.id.listMyMember));
		return members;
	}

	@Test
	public void browseAPassionsMembersMessageOneAndRequestAPayment() {
		ShowPassionCommunityMembers members = members(shelterCommunity());
		ListView lv = CommunityTest.list(members, R.id.listMyMember);
		assertEquals("John Roe", Rows.texts(lv, R.id.textName));

		Rows.tap(lv, 0);
		ShowPassionCommunityMemberDetail detail = Screens.next(members, ShowPassionCommunityMemberDetail.class);
		ListView messages = (ListView) detail.findViewById(R.id.list);
		Screens.settle("the messages");
		assertEquals("+", Rows.texts(messages, R.id.textNotes));

		ShowPassionCommunityMemberSendActivity send = Screens.sendMessage(detail, ShowPassionCommunityMemberSendActivity.class, "Walk the dogs on Sunday?", R.id.buttonMail);
		assertEquals(send.getString(R.string.Message_Sent_text), ShadowToast.getTextOfLatestToast());
		Screens.returnResult(detail, send.getIntent(), send);
		Wait.until("the reloaded messages", () -> Rows.texts(messages, R.id.textNotes).equals("Walk the dogs on Sunday?"));

		JsonObject sent = server.store.find("inbox", "message", "Walk the dogs on Sunday?");
		assertEquals("2", Store.text(sent, "memberid"));
		assertEquals("1", Store.text(sent, "frommemberid"));
		assertEquals("10", Store.text(sent, "fromClientNumber"));
		assertEquals("Jane Doe", Store.text(sent, "from"));
		assertEquals("EMAIL", Store.text(sent, "type"));

		detail.findViewById(R.id.layoutRequestPayment).performClick();
		MemberPaymentRequestActivity pay = Screens.next(detail, MemberPaymentRequestActivity.class);
		assertFalse(pay.findViewById(R.id.btnMebmerPayReqSubmit).isEnabled());
		for (int key : new int[] { R.id.n1, R.id.n2, R.id.n5, R.id.n0 }) {
			pay.findViewById(key).performClick();
		}
		((EditText) pay.findViewById(R.id.memberPaymentNotes)).setText("Half of the dog food");
		pay.findViewById(R.id.btnMebmerPayReqSubmit).performClick();
		Wait.until("the request", pay::isFinishing);
		assertEquals(pay.getString(R.string.Payment_request_sent), ShadowToast.getTextOfLatestToast());

		JsonObject request = server.store.find("inbox", "note", "Half of the dog food");
		assertEquals("2", Store.text(request, "memberid"));
		assertEquals("PAYMENT_REQUEST", Store.text(request, "inboxtype"));
		assertEquals("12.50", Store.text(request, "requestAmount"));
		assertEquals("10", Store.text(request, "fromClientNumber"));
	}

	@Test
	public void aMembersPaymentRequestOfEightDigitsKeepsItsCents() {
		ShowPassionCommunityMembers members = members(shelterCommunity());
		Rows.tap(CommunityTest.list(members, R.id.listMyMember), 0);
		ShowPassionCommunityMemberDetail detail = Screens.next(members, ShowPassionCommunityMemberDetail.class);
		detail.findViewById(R.id.layoutRequestPayment).performClick();
		MemberPaymentRequestActivity pay = Screens.next(detail, MemberPaymentRequestActivity.class);
		for (int i = 0; i < 8; i++) {
			pay.findViewById(R.id.n9).performClick();
		}
		assertEquals("$999,999.99", ((TextView) pay.findViewById(R.id.editMemberReqPayment)).getText().toString());

		((EditText) pay.findViewById(R.id.memberPaymentNotes)).setText("A year of kennels");
		pay.findViewById(R.id.btnMebmerPayReqSubmit).performClick();
		Wait.until("the request", pay::isFinishing);
		assertEquals("999999.99", Store.text(server.store.find("inbox", "note", "A year of kennels"), "requestAmount"));
	}

	@Test
	public void inviteToAPassionByEmailAndSeeItsHistory() {
		ShowPassionCommunity community = shelterCommunity();
		ShowPassionCommunityMembers members = members(community);
		members.findViewById(R.id.buttonAction).performClick();
		members.findViewById(R.id.buttonEmail).performClick();
		Intent inviteIntent = Screens.started(members, ShowPassionAddMemberContacts.class);
		ShowPassionAddMemberContacts invite = Screens.start(ShowPassionAddMemberContacts.class, inviteIntent);

		android.net.Uri contact = ContactsHost.add("Olga Petrova", new String[] { "5550107777" },
				new String[] { "olga@example.com" });
		invite.findViewById(R.id.buttonContact).performClick();
		shadowOf(invite).receiveResult(shadowOf(invite).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(contact));
		Intent pickIntent = Screens.started(invite, PassionPickContactDetailsActivity.class);
		PassionPickContactDetailsActivity pick = Screens.start(PassionPickContactDetailsActivity.class, pickIntent);
		Screens.returnResult(invite, pickIntent, pick);
		assertEquals("olga@example.com", ((TextView) invite.findViewById(R.id.editName)).getText().toString());

		((EditText) invite.findViewById(R.id.editMessage)).setText("The shelter needs walkers");
		invite.findViewById(R.id.buttonAction).performClick();
		Wait.until("the invite", invite::isFinishing);
		assertEquals(invite.getString(R.string.Invitation_sent_text), ShadowToast.getTextOfLatestToast());
		JsonObject row = server.store.find("invites", "receiveremail", "olga@example.com");
		assertEquals("10", Store.text(row, "orgid"));
		assertEquals("Pending", Store.text(row, "status"));

		community.findViewById(R.id.layoutInviteHistory).performClick();
		InviteHistoryActivity history = Screens.next(community, InviteHistoryActivity.class);
		Intent pendingTab = shadowOf(shadowOf(history.getTabHost()).getSpecByTag("pending")).getContentAsIntent();
		InviteHistoryListActivity pending = Screens.start(InviteHistoryListActivity.class, pendingTab);
		ListView lv = CommunityTest.list(pending, R.id.listInviteHistory);
		CommunityTest.waitForRows(lv);
		assertEquals(" (olga@example.com)", Rows.texts(lv, R.id.textTitle));
	}

	@Test
	public void smsInviteIsKeptAndABadEmailIsRefused() {
		ShowPassionAddMemberContacts.mItem = new Gson().fromJson(
				"{id:'10',clientnumber:'10',clientid:'10',type:'passion',typeid:0}", PassionModel.class);
		ShowPassionAddMemberContacts sms = Screens.start(ShowPassionAddMemberContacts.class,
				new Intent().putExtra("isEmail", false));
		((EditText) sms.findViewById(R.id.editName)).setText("555-010-4444");
		sms.findViewById(R.id.buttonAction).performClick();
		Wait.until("the invite", sms::isFinishing);
		JsonObject row = server.store.find("invites", "receiverphone", "555-010-4444");
		assertEquals("SMS", Store.text(row, "protocol"));
		assertEquals("10", Store.text(row, "orgid"));

		int before = server.store.table("invites").size();
		ShowPassionAddMemberContacts email = Screens.start(ShowPassionAddMemberContacts.class,
				new Intent().putExtra("isEmail", true));
		((EditText) email.findViewById(R.id.editName)).setText("olga.example.com");
		email.findViewById(R.id.buttonAction).performClick();
		Wait.until("the refusal", () -> "Invalid e-mail address".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(email.isFinishing());
		assertEquals(before, server.store.table("invites").size());
	}
}

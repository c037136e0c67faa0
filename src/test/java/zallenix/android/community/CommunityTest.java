package zallenix.android.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.widget.AppInviteDialog;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;
import zallenix.android.testing.Backend;
import zallenix.android.testing.ContactsHost;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ContactDetailsActivity;
import zallenix.android.ui.MyCommunityInviteHistoryActivity;
import zallenix.android.ui.MyCommunityInviteHistoryListActivity;
import zallenix.android.ui.MyCommunitySendActivity;
import zallenix.android.ui.community.AddMemberActivity;
import zallenix.android.ui.community.MyCommunityActivity;
import zallenix.android.ui.community.MyCommunityMemberDetailActivity;
import zallenix.android.ui.community.ShowCommunity;

/** The member's own community, messages to its members, invites and their history. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		ContactsHost.install();
		AppInviteDialog.clearLastShown();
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

	static void waitForRows(ListView lv) {
		Wait.until("the list", () -> Rows.of(lv).getCount() > 0);
	}

	static MyCommunityActivity myCommunity() {
		Session.login("jane", "jane-secret");
		ShowCommunity community = Screens.start(ShowCommunity.class);
		Wait.until("the counts", () -> count(community, R.id.layoutMyCommunity).equals("6"));
		assertEquals("3", count(community, R.id.layoutInviteHistory));
		community.findViewById(R.id.layoutMyCommunity).performClick();
		MyCommunityActivity members = Screens.next(community, MyCommunityActivity.class);
		waitForRows(list(members, R.id.listMyMember));
		return members;
	}

	@Test
	public void browseMyCommunityAndMessageAMember() {
		MyCommunityActivity members = myCommunity();
		ListView lv = list(members, R.id.listMyMember);
		assertEquals("Alex Brown|Beth Carter|Carl Diaz|Dana Evans|John Roe|+", Rows.texts(lv, R.id.textName));

		Rows.tap(lv, 0);
		MyCommunityMemberDetailActivity detail = Screens.next(members, MyCommunityMemberDetailActivity.class);
		ListView messages = (ListView) detail.findViewById(R.id.list);
		Screens.settle("the messages");
		assertEquals("+", Rows.texts(messages, R.id.textNotes));

		MyCommunitySendActivity send = Screens.sendMessage(detail, MyCommunitySendActivity.class, "Coffee on Friday?", R.id.buttonSMS);
		assertEquals("Message Send Successfully", ShadowToast.getTextOfLatestToast());

		JsonObject sent = server.store.find("inbox", "message", "Coffee on Friday?");
		assertEquals("81", Store.text(sent, "memberid"));
		assertEquals("1", Store.text(sent, "frommemberid"));
		assertEquals("SMS", Store.text(sent, "type"));

		Screens.returnResult(detail, send.getIntent(), send);
		Wait.until("the reloaded messages", () -> Rows.texts(messages, R.id.textNotes).equals("Coffee on Friday?"));
		assertEquals("Jane Doe", Rows.texts(messages, R.id.textName));
	}

	@Test
	public void memberListPagesAndSearches() {
		MyCommunityActivity members = myCommunity();
		ListView lv = list(members, R.id.listMyMember);

		Rows.tap(lv, 5);
		Wait.until("the second page", () -> Rows.of(lv).getCount() == 6 && Rows.of(lv).getItem(5) != null);
		assertEquals("Alex Brown|Beth Carter|Carl Diaz|Dana Evans|John Roe|Maria Lopez", Rows.texts(lv, R.id.textName));

		EditText search = (EditText) members.findViewById(R.id.editSearch);
		search.setText("LOP");
		search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		Wait.until("the search", () -> Rows.of(lv).getCount() == 1);
		assertEquals("Maria Lopez", Rows.texts(lv, R.id.textName));

		members.findViewById(R.id.buttonClear).performClick();
		Wait.until("the whole list", () -> Rows.of(lv).getCount() == 6);
		assertEquals("", search.getText().toString());
	}

	@Test
	public void emptyMessageIsRefused() {
		Session.login("jane", "jane-secret");
		MyCommunitySendActivity.member = new com.google.gson.Gson().fromJson(
				"{corpayid:'3',receivername:'Maria Lopez',phone:'5550100003',email:'maria@example.com'}",
				zallenix.android.REST.representations.community.CommunityMember.class);
		MyCommunitySendActivity send = Screens.start(MyCommunitySendActivity.class);
		int before = server.store.table("inbox").size();

		send.findViewById(R.id.buttonAction).performClick();
		send.findViewById(R.id.buttonMail).performClick();
		Wait.until("the refusal", () -> "Message Send Failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(send.isFinishing());
		assertEquals(before, server.store.table("inbox").size());
	}

	@Test
	public void inviteSomeoneAndTrackTheInvites() {
		MyCommunityActivity members = myCommunity();
		members.findViewById(R.id.my_community_add_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent addIntent = Screens.started(members, AddMemberActivity.class);
		AddMemberActivity add = Screens.start(AddMemberActivity.class, addIntent);

		android.net.Uri contact = ContactsHost.add("Nina Park", new String[0], new String[] { "nina@example.com" });
		add.findViewById(R.id.buttonContact).performClick();
		Intent pick = shadowOf(add).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		Intent detailsIntent = Screens.started(add, ContactDetailsActivity.class);
		ContactDetailsActivity details = Screens.start(ContactDetailsActivity.class, detailsIntent);
		assertTrue(details.isFinishing());
		Screens.returnResult(add, detailsIntent, details);
		assertEquals("Nina Park", ((TextView) add.findViewById(R.id.editName)).getText().toString());
		assertEquals("nina@example.com", ((TextView) add.findViewById(R.id.editEmailPhone)).getText().toString());

		((EditText) add.findViewById(R.id.editMessage)).setText("Come along!");
		add.findViewById(R.id.buttonAction).performClick();
		Wait.until("the invite", add::isFinishing);
		assertEquals(add.getString(R.string.Invitation_sent_text), ShadowToast.getTextOfLatestToast());
		JsonObject invite = server.store.find("invites", "receiveremail", "nina@example.com");
		assertEquals("Pending", Store.text(invite, "status"));
		assertEquals("EMAIL", Store.text(invite, "protocol"));
		assertEquals("1", Store.text(invite, "frommemberid"));

		MyCommunityInviteHistoryActivity history = Screens.start(MyCommunityInviteHistoryActivity.class);
		Intent pendingTab = shadowOf(shadowOf(history.getTabHost()).getSpecByTag("pending")).getContentAsIntent();
		MyCommunityInviteHistoryListActivity pending = Screens.start(MyCommunityInviteHistoryListActivity.class, pendingTab);
		ListView lv = list(pending, R.id.listInviteHistory);
		waitForRows(lv);
		assertEquals("Nina Park|Tom White|Paul Green", Rows.texts(lv, R.id.textTitle));

		Intent declinedTab = shadowOf(shadowOf(history.getTabHost()).getSpecByTag("decline")).getContentAsIntent();
		MyCommunityInviteHistoryListActivity declined = Screens.start(MyCommunityInviteHistoryListActivity.class, declinedTab);
		ListView dl = list(declined, R.id.listInviteHistory);
		waitForRows(dl);
		assertEquals(" ", Rows.texts(dl, R.id.textTitle));
	}

	@Test
	public void contactWithSeveralNumbersLetsThePickChooseAndAMemberGetsTheInvite() {
		MyCommunityActivity members = myCommunity();
		members.findViewById(R.id.my_community_add_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent addIntent = Screens.started(members, AddMemberActivity.class);
		AddMemberActivity add = Screens.start(AddMemberActivity.class, addIntent);

		android.net.Uri contact = ContactsHost.add("Maria Lopez", new String[] { "555-010-9999", "555-010-0003" },
				new String[] { "maria@example.com" });
		add.findViewById(R.id.buttonContact).performClick();
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(contact));
		Intent detailsIntent = Screens.started(add, ContactDetailsActivity.class);
		ContactDetailsActivity details = Screens.start(ContactDetailsActivity.class, detailsIntent);
		assertFalse(details.isFinishing());
		android.view.ViewGroup numbers = (android.view.ViewGroup) details.findViewById(R.id.layoutNumbers)
				.findViewById(R.id.layoutItems1);
		assertEquals(3, numbers.getChildCount());
		numbers.getChildAt(2).performClick();
		Screens.returnResult(add, detailsIntent, details);
		assertEquals("555-010-0003", ((TextView) add.findViewById(R.id.editEmailPhone)).getText().toString());

		add.findViewById(R.id.buttonAction).performClick();
		Wait.until("the invite", add::isFinishing);
		JsonObject invite = server.store.find("invites", "receiverphone", "555-010-0003");
		assertEquals("SMS", Store.text(invite, "protocol"));
		JsonObject inbox = server.store.find("inbox", "inviteid", Store.text(invite, "id"));
		assertEquals("3", Store.text(inbox, "memberid"));
		assertEquals("INVITE", Store.text(inbox, "inboxtype"));
		assertEquals("Jane Doe", Store.text(inbox, "from"));

		add = Screens.start(AddMemberActivity.class, addIntent);
		((EditText) add.findViewById(R.id.editEmailPhone)).setText("maria(at)example");
		add.findViewById(R.id.buttonAction).performClick();
		Wait.until("the refusal", () -> "Invalid phone number or e-mail address".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
	}

	@Test
	public void facebookInviteGoesToTheAppInviteDialog() {
		Session.login("beth", "beth-secret");
		MyCommunityActivity members = Screens.start(MyCommunityActivity.class);
		members.findViewById(R.id.my_community_add_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("https://fb.me/APP_LINK_ID", AppInviteDialog.getLastShownContent().getApplinkUrl());
		assertNotNull(members);
	}
}

package zallenix.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zallenix.android.inbox.Screens.clickRow;
import static zallenix.android.inbox.Screens.next;
import static zallenix.android.inbox.Screens.start;
import static zallenix.android.inbox.Screens.text;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import backend.Request;
import backend.Store;
import zallenix.android.R;
import zallenix.android.base.AppSettings;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.testing.Backend;
import zallenix.android.testing.ContactsHost;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.InviteAFriend;
import zallenix.android.ui.MyCommunityInviteHistoryActivity;
import zallenix.android.ui.MyCommunityInviteHistoryListActivity;
import zallenix.android.ui.ShowCampaignAd;
import zallenix.android.ui.ShowCampaignItem;
import zallenix.android.ui.ShowCampaigns;
import zallenix.android.ui.ShowInbox;
import zallenix.android.ui.ShowInboxItem;
import zallenix.android.ui.ShowInboxList;
import zallenix.android.ui.community.ShowCommunity;

/** The campaigns tab, one campaign with its ad, favourite, volunteer and invitations. */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		Screens.cleanCache();
	}

	@After
	public void tearDown() {
		zallenix.android.testing.Screens.closeAll();
	}

	private ShowCampaigns campaigns(String user) {
		Session.login(user, user + "-secret");
		ShowCampaigns tab = start(ShowCampaigns.class, null);
		Wait.until("campaigns", () -> tab.lastLoadedCount >= 0);
		return tab;
	}

	private List<String> names() {
		List<String> out = new ArrayList<String>();
		for (zallenix.android.REST.representations.campaigns.Campaign c : DataCacheEngine.connect().campaigns) {
			out.add(c.name);
		}
		return out;
	}

	private ShowCampaignItem open(ShowCampaigns tab, int row) {
		clickRow(tab.getListView(), row);
		ShowCampaignItem item = next(tab, ShowCampaignItem.class);
		Wait.until("campaign details", () -> ((ViewGroup) item.findViewById(R.id.campaign_menu_actions)).getChildCount() == 3);
		return item;
	}

	/** Taps one of the campaign's actions: 0 favourite, 1 volunteer, 2 invite. */
	private void tapAction(ShowCampaignItem item, int action) {
		((ViewGroup) ((ViewGroup) item.findViewById(R.id.campaign_menu_actions)).getChildAt(action)).getChildAt(0)
				.performClick();
	}

	private JsonObject relation(String member, String org) {
		for (JsonObject r : server.store.where("relations", "memberid", member)) {
			if (org.equals(Store.text(r, "orgid"))) {
				return r;
			}
		}
		return null;
	}

	private int requests(String path) {
		int n = 0;
		for (Request r : server.requests()) {
			n += r.target.contains(path) ? 1 : 0;
		}
		return n;
	}

	/** Pulls the list down past its header and lets go, as a finger would. */
	private void pull(PullToRefreshListView list) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 900; y += 30) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
	}

	@Test
	public void campaignsListSearchClearAndPullToRefresh() {
		ShowCampaigns tab = campaigns("jane");
		assertEquals(Arrays.asList("Clean Rivers Campaign", "Winter Coat Drive"), names());
		ListView list = tab.getListView();
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		assertEquals("Warm coats for winter", text(row, R.id.campaign_slogan));

		EditText search = tab.findViewById(R.id.editSearch);
		search.setText("coat drive");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Wait.until("search", () -> names().size() == 1);
		assertEquals("Winter Coat Drive", names().get(0));
		tab.findViewById(R.id.buttonClear).performClick();
		Wait.until("all again", () -> names().size() == 2);

		JsonObject taken = new JsonObject(); // jane favours a campaign on another device
		taken.addProperty("memberid", "1");
		taken.addProperty("orgid", "30");
		taken.addProperty("favorite", "yes");
		server.store.insert("relations", taken);
		pull((PullToRefreshListView) tab.findViewById(R.id.listCampaign));
		Wait.until("refresh", () -> names().size() == 1);
		assertEquals("Winter Coat Drive", names().get(0));
	}

	@Test
	public void campaignsPageTenAtATime() {
		for (int i = 1; i <= 11; i++) {
			JsonObject org = server.store.find("orgs", "id", "31").deepCopy();
			org.addProperty("id", String.valueOf(300 + i));
			org.addProperty("name", "Campaign " + i);
			server.store.insert("orgs", org);
		}
		ShowCampaigns tab = campaigns("jane");
		ListView list = tab.getListView();
		assertEquals(10, names().size());
		assertEquals(11, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		clickRow(list, 10); // the "load next" row
		Wait.until("second page", () -> names().size() > 10);
		assertEquals(13, names().size());
		assertEquals(13, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void aCampaignShowsItsAdAndCanBeFavouredOrVolunteeredFor() {
		ShowCampaigns tab = campaigns("jane");
		ShowCampaignItem item = open(tab, 0);
		assertEquals("http://rivers.example.com", text(item.getWindow().getDecorView(), R.id.campaign_item_www));
		Wait.until("ad", () -> item.findViewById(R.id.campaign_item_ad_btn).isEnabled());
		assertEquals(1, requests("/images/ad30.png"));

		item.findViewById(R.id.campaign_item_ad_btn).performClick();
		ShowCampaignAd ad = next(item, ShowCampaignAd.class);
		assertEquals("Clean Rivers Campaign", text(ad.getWindow().getDecorView(), R.id.campaign_ad_name));
		assertNotNull(((BitmapDrawable) ((ImageView) ad.findViewById(R.id.campaign_ad_image)).getDrawable()).getBitmap());

		tapAction(item, 0);
		Wait.until("favourite", item::isFinishing);
		assertEquals("yes", Store.text(relation("1", "30"), "favorite"));
		shadowOf(tab).receiveResult(item.getIntent(), shadowOf(item).getResultCode(), null);
		assertEquals(tab.getString(R.string.Campaign_favorite_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Arrays.asList("Winter Coat Drive"), names());

		ShowCampaignItem coats = open(tab, 0);
		tapAction(coats, 1);
		Wait.until("volunteer", coats::isFinishing);
		assertEquals("yes", Store.text(relation("1", "31"), "ambassador"));
		assertEquals("no", Store.text(relation("1", "31"), "favorite"));
		assertEquals(AppSettings.CAMPAIGN_VOLUNTEER, shadowOf(coats).getResultCode());

		Screens.cleanCache(); // opened afresh, the tab offers neither any more
		assertEquals(0, campaigns("jane").lastLoadedCount);
	}

	@Test
	public void aCampaignsAdIsDownloadedOnce() {
		ShowCampaigns tab = campaigns("jane");
		ShowCampaignItem first = open(tab, 0);
		Wait.until("ad", () -> first.findViewById(R.id.campaign_item_ad_btn).isEnabled());
		first.onBackPressed();

		ShowCampaignItem again = open(tab, 0);
		assertTrue(again.findViewById(R.id.campaign_item_ad_btn).isEnabled());
		assertEquals(tab.getString(R.string.Campaign_Ads_text),
				text(again.getWindow().getDecorView(), R.id.campaign_item_ad_btn));
		assertEquals(1, requests("/images/ad30.png"));
	}

	@Test
	public void invitingAFriendPickedFromContactsByEmail() {
		ContactsHost.install();
		Uri contact = ContactsHost.add("John Roe", new String[0], new String[] { "john@example.com" });
		ShowCampaignItem item = open(campaigns("jane"), 0);
		tapAction(item, 2);
		InviteAFriend invite = next(item, InviteAFriend.class);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Email
		Wait.until("e-mail field", () -> invite.findViewById(R.id.invite_email_edit).isShown());

		invite.findViewById(R.id.invite_add_recipient_btn).performClick();
		Intent pick = shadowOf(invite).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(invite).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals("john@example.com", text(invite.getWindow().getDecorView(), R.id.invite_email_edit));
		((EditText) invite.findViewById(R.id.invite_message_edit)).setText("Come clean the river with me");
		invite.findViewById(R.id.invite_send_btn).performClick();
		Wait.until("sent", invite::isFinishing);

		shadowOf(item).receiveResult(invite.getIntent(), shadowOf(invite).getResultCode(), null);
		AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(item.getString(R.string.Invitation_sent_text), shadowOf(thanks).getMessage().toString());
		JsonObject sent = server.store.find("invites", "receiveremail", "john@example.com");
		assertEquals("Pending", Store.text(sent, "status"));
		assertEquals("30", Store.text(sent, "orgid"));
		assertEquals("1", Store.text(sent, "frommemberid"));
		JsonObject inbox = server.store.find("inbox", "id", Store.text(sent, "messageid"));
		assertEquals("2", Store.text(inbox, "memberid"));
		assertEquals("Come clean the river with me", Store.text(inbox, "message"));
	}

	@Test
	public void aCampaignInviteShowsInMyCommunitysPendingInvites() {
		ShowCampaignItem item = open(campaigns("jane"), 0);
		tapAction(item, 2);
		InviteAFriend invite = next(item, InviteAFriend.class);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Email
		Wait.until("e-mail field", () -> invite.findViewById(R.id.invite_email_edit).isShown());
		((EditText) invite.findViewById(R.id.invite_email_edit)).setText("sam@example.com");
		invite.findViewById(R.id.invite_send_btn).performClick();
		Wait.until("sent", invite::isFinishing);

		ShowCommunity community = zallenix.android.testing.Screens.start(ShowCommunity.class);
		Wait.until("the counts", () -> text(community.findViewById(R.id.layoutInviteHistory), R.id.textCount).equals("4"));
		community.findViewById(R.id.layoutInviteHistory).performClick();
		MyCommunityInviteHistoryActivity history = next(community, MyCommunityInviteHistoryActivity.class);
		Intent pendingTab = shadowOf(shadowOf(history.getTabHost()).getSpecByTag("pending")).getContentAsIntent();
		MyCommunityInviteHistoryListActivity pending = start(MyCommunityInviteHistoryListActivity.class, pendingTab);
		ListView lv = ((PullToRefreshListView) pending.findViewById(R.id.listInviteHistory)).getRefreshableView();
		Wait.until("the invites", () -> Rows.of(lv).getCount() > 0);
		assertEquals(" (sam@example.com)|Tom White|Paul Green", Rows.texts(lv, R.id.textTitle));
	}

	@Test
	public void aMemberInvitedBySmsAcceptsInTheInboxAndTheCampaignLeavesTheirList() {
		ShowCampaignItem item = open(campaigns("jane"), 1); // Winter Coat Drive
		tapAction(item, 2);
		InviteAFriend invite = next(item, InviteAFriend.class);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // SMS
		Wait.until("phone field", () -> invite.findViewById(R.id.invite_phone_edit).isShown());
		EditText phone = invite.findViewById(R.id.invite_phone_edit);
		phone.setText("55501");
		assertFalse(invite.findViewById(R.id.invite_send_btn).isEnabled()); // too short
		phone.setText("5550100003"); // maria's
		invite.findViewById(R.id.invite_send_btn).performClick();
		Wait.until("sent", invite::isFinishing);
		assertEquals("SMS", Store.text(server.store.find("invites", "orgid", "31"), "protocol"));

		Screens.cleanCache();
		Session.login("maria", "maria-secret");
		ShowInbox inbox = start(ShowInbox.class, null);
		inbox.findViewById(R.id.layoutInboxInvites).performClick();
		ShowInboxList list = next(inbox, ShowInboxList.class);
		Wait.until("invitation", () -> list.Messages.size() == 1);
		assertEquals("Jane Doe", list.Messages.get(0).from);
		clickRow(((PullToRefreshListView) list.findViewById(R.id.listMessage)).getRefreshableView(), 0);
		ShowInboxItem answer = next(list, ShowInboxItem.class);
		answer.findViewById(R.id.btnInviteAccept).performClick();
		Wait.until("accepted", answer::isFinishing);
		assertEquals("Accepted", Store.text(server.store.find("invites", "orgid", "31"), "status"));

		campaigns("maria");
		assertEquals(Arrays.asList("Clean Rivers Campaign"), names());
	}
}

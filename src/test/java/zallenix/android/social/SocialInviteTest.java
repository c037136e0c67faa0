package zallenix.android.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.testing.Backend;
import zallenix.android.testing.MerchantDesk;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Session;
import zallenix.android.testing.SocialStandIns;
import zallenix.android.testing.Wait;
import zallenix.android.ui.MerchantNetworkActivity;
import zallenix.android.ui.MerchantNetworkTwitterFollowers;
import zallenix.android.ui.MyMembersActivity;
import zallenix.android.ui.ShowPassionCommunityFacebookFriends;
import zallenix.android.ui.ShowPassionCommunityMembers;
import zallenix.android.ui.ShowPassionCommunityTwitterFollowers;
import zallenix.android.ui.community.MyCommunityActivity;
import zallenix.android.ui.merchant.MerchantNetworkFacebookFriends;

/** Inviting Facebook friends and Twitter followers, for a merchant, a passion and one's own community. */
@RunWith(RobolectricTestRunner.class)
public class SocialInviteTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		SocialStandIns.configure(server);
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	/** Jane's own Facebook and Twitter links, as her settings saved them. */
	private void linkJane() {
		JsonObject jane = server.store.find("members", "id", "1");
		jane.addProperty("facebookAccessCode", "EAA-jane-user-token");
		jane.addProperty("twitterAccessCode", "9001-janedoe-access");
		jane.addProperty("twitterAccessSecretCode", "janedoe-token-secret");
	}

	/** Presses the screen's "+" and the invite button, waits for the list, taps the named row; returns the invite made. */
	private JsonObject invite(Activity from, int button, Class<? extends Activity> screen, int list, String rows, int pick) {
		from.findViewById(R.id.buttonAction).performClick();
		from.findViewById(button).performClick();
		Intent opened = Opened.screen(from, screen);
		Activity invite = Screens.start(screen, opened);
		ListView lv = (ListView) invite.findViewById(list);
		Wait.until("the list", () -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows.split("\\|").length);
		assertEquals(rows, Rows.texts(lv, R.id.textName));
		Rows.tap(lv, pick);
		Wait.until("the invite", invite::isFinishing);
		Screens.returnResult(from, opened, invite);
		return server.store.table("invites").get(server.store.table("invites").size() - 1);
	}

	@Test
	public void merchantInvitesItsPagesFanAndItsFollower() {
		Dashboard.link(server);
		MerchantNetworkActivity network = Screens.start(MerchantNetworkActivity.class,
				MerchantDesk.tap(MerchantDesk.dashboard(), "Network", MerchantNetworkActivity.class));
		network.findViewById(R.id.layoutMyMembers).performClick();
		MyMembersActivity members = Screens.start(MyMembersActivity.class, Opened.screen(network, MyMembersActivity.class));
		Screens.settle("the members");

		JsonObject fan = invite(members, R.id.buttonFacebook, MerchantNetworkFacebookFriends.class, R.id.listFacebookFriends,
				"Omar Haddad|Sam Reyes", 1);
		assertEquals("FACEBOOK 100004 Sam Reyes 20", Store.text(fan, "protocol") + " " + Store.text(fan, "facebookId") + " "
				+ Store.text(fan, "receivername") + " " + Store.text(fan, "orgid"));
		JsonObject follower = invite(members, R.id.buttonTwitter, MerchantNetworkTwitterFollowers.class, R.id.listTwitterFollowers,
				"Jane Doe|Sam Reyes|Lena Park", 2);
		assertEquals("TWITTER 9003 lenapark Lena Park 20", Store.text(follower, "protocol") + " " + Store.text(follower, "twitterId")
				+ " " + Store.text(follower, "twitterScreenName") + " " + Store.text(follower, "receivername") + " "
				+ Store.text(follower, "orgid"));
	}

	@Test
	public void memberInvitesFriendsAndFollowersToAPassion() {
		linkJane();
		Session.login("jane", "jane-secret");
		ShowPassionCommunityMembers.mItem = new Gson().fromJson("{id:'10',name:'Riverside Animal Shelter',clientnumber:'10',"
				+ "clientid:'10',type:'passion',typeid:0}", PassionModel.class);
		ShowPassionCommunityMembers members = Screens.start(ShowPassionCommunityMembers.class);
		Screens.settle("the members");

		JsonObject friend = invite(members, R.id.buttonFacebook, ShowPassionCommunityFacebookFriends.class, R.id.listFacebookFriends,
				"Lena Park|Omar Haddad|Sam Reyes", 0);
		assertEquals("FACEBOOK 100002 Lena Park 10 1", Store.text(friend, "protocol") + " " + Store.text(friend, "facebookId") + " "
				+ Store.text(friend, "receivername") + " " + Store.text(friend, "orgid") + " " + Store.text(friend, "frommemberid"));
		JsonObject follower = invite(members, R.id.buttonTwitter, ShowPassionCommunityTwitterFollowers.class, R.id.listTwitterFollowers,
				"Lena Park|Omar Haddad", 1);
		assertEquals("TWITTER omarh 10", Store.text(follower, "protocol") + " " + Store.text(follower, "twitterScreenName") + " "
				+ Store.text(follower, "orgid"));
	}

	@Test
	public void myCommunityTweetsTheInviteOnceTwitterIsLinked() {
		Session.login("jane", "jane-secret");
		MyCommunityActivity community = Screens.start(MyCommunityActivity.class);
		community.findViewById(R.id.my_community_add_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Please enable Twitter in your settings first.", ShadowToast.getTextOfLatestToast());

		linkJane();
		Session.login("jane", "jane-secret");
		community.findViewById(R.id.my_community_add_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Wait.until("the tweet", () -> community.getString(R.string.Invitation_sent_text).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Join my community on Zallenix", Dashboard.posted(server, "tweets", "janedoe"));
	}
}

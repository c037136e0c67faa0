package zallenix.android.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.app.pushnotification.InboxManager;
import zallenix.android.app.pushnotification.InboxManager.MsgType;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ShowInbox;
import zallenix.android.ui.ShowPrimaryTabs;

/**
 * Each poll's counts reach the Inbox tab's badge; other changes reach it only while no
 * inbox screen observes them and the app runs. Each session starts from no unread counts.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxCountTest {

	private BackendServer server;
	private Application app;
	private ActivityController<ShowPrimaryTabs> home;

	@Before
	public void setUp() {
		server = Backend.start();
		app = RuntimeEnvironment.getApplication();
		Session.login("jane", "jane-secret");
		InboxManager.reset(); // drops observers an earlier test's screens left, as logout does
	}

	@After
	public void tearDown() {
		home.destroy(); // stops its inbox count timer
	}

	private TextView badge() {
		return shadowOf(shadowOf(home.get().getTabHost()).getSpecByTag("inbox")).getIndicatorAsView()
				.findViewById(R.id.primary_tab_badge);
	}

	@Test
	public void aChangedCountGoesToTheObservingScreenOrElseToTheRunningTabHost() {
		home = Robolectric.buildActivity(ShowPrimaryTabs.class).setup();
		TextView badge = badge();
		Wait.until("the first count", () -> "4".equals(badge.getText().toString())); // 2 messages, 1 invitation, 1 payment request

		ActivityController<ShowInbox> inbox = Robolectric.buildActivity(ShowInbox.class).setup();
		TextView messages = inbox.get().findViewById(R.id.layoutInboxMessages).findViewById(R.id.textCount);
		InboxManager.updateMessageCount(app, MsgType.INBOX_MSG, false); // a message read
		Wait.until("the inbox screen told", () -> "1".equals(messages.getText().toString()));
		assertEquals("4", badge.getText().toString());

		inbox.pause().stop().destroy();
		InboxManager.updateMessageCount(app, MsgType.INBOX_MSG, false);
		InboxManager.updateMessageCount(app, MsgType.INBOX_MSG, false); // no fewer than none
		Wait.until("the badge told", () -> "2".equals(badge.getText().toString()));
		assertEquals(0, InboxManager.getUnreadCount(app, MsgType.INBOX_MSG));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("APP_RUNNING", false).commit(); // as at logout
		InboxManager.updateMessageCount(app, MsgType.INVITATION, false);
		InboxManager.updateMessageCount(app, MsgType.PAYMENT_REQUEST, false);
		Wait.until("a while", () -> true);
		assertEquals("2", badge.getText().toString());
	}

	@Test
	public void eachPollReachesTheBadgeWhileTheInboxScreenObserves() throws Exception {
		home = Robolectric.buildActivity(ShowPrimaryTabs.class).setup();
		TextView badge = badge();
		Wait.until("the first count", () -> "4".equals(badge.getText().toString()));
		ActivityController<ShowInbox> inbox = Robolectric.buildActivity(ShowInbox.class).setup(); // observes the counts
		server.store.find("inbox", "id", "M501").addProperty("dirty", "YES"); // a message read elsewhere

		Field timer = ShowPrimaryTabs.class.getDeclaredField("mInboxTimer");
		timer.setAccessible(true);
		((TimerTask) timer.get(home.get())).run(); // the next poll, due every 30 seconds
		Wait.until("the badge told", () -> "3".equals(badge.getText().toString()));
		inbox.destroy();
	}

	@Test
	public void theNextMemberStartsFromNoUnreadCounts() {
		home = Robolectric.buildActivity(ShowPrimaryTabs.class).setup();
		Wait.until("jane's count", () -> "4".equals(badge().getText().toString()));
		home.destroy(); // jane logs out
		Session.login("john", "john-secret"); // nothing unread
		home = Robolectric.buildActivity(ShowPrimaryTabs.class).setup();
		Wait.until("no badge", () -> badge().getVisibility() == View.GONE);
		assertEquals(0, InboxManager.getUnreadCount(app, MsgType.INVITATION));
	}
}

package zallenix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;

/** The app starts at Login, and behind the login the home tabs open. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
	}

	@Test
	public void loginRequestReachesReplacementAndStopsAtHiddenSeed() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertNotNull(login.findViewById(R.id.login_register_btn));
		((EditText) login.findViewById(R.id.login_username)).setText("jane");
		((EditText) login.findViewById(R.id.login_password)).setText("jane-secret");
		login.findViewById(R.id.login_login_btn).performClick();

		Wait.until("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(login.getString(R.string.Failure_Reason_text)));
		assertEquals("GET /Vendor.REST.Services/Session.svc/CorMobile/1.0/1?as=json", server.requests().get(0).toString());
		assertEquals(1, server.requests().size());
	}

	@Test
	public void homeTabsOpenBehindTheLogin() {
		ShowPrimaryTabs tabs = Session.home("jane", "jane-secret");

		// Robolectric's TabHost keeps the tab specs rather than views.
		for (String tab : new String[] { "passions", "inbox", "campaigns", "me" }) {
			assertNotNull(tab, shadowOf(tabs.getTabHost()).getSpecByTag(tab));
		}
	}
}

package zallenix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.restkit.RESTkit;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Wait;
import zallenix.android.ui.Login;

/**
 * Login's rules beside the handshake (which StartTest follows to the hidden seed): the fields the
 * login needs, and what a failed reply shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
	}

	@Test
	public void loginNeedsAUserNameAndAPassword() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		EditText user = (EditText) login.findViewById(R.id.login_username);
		EditText password = (EditText) login.findViewById(R.id.login_password);
		assertFalse(login.findViewById(R.id.login_login_btn).isEnabled());
		user.setText("j");
		password.setText("jane-secret");
		assertFalse(login.findViewById(R.id.login_login_btn).isEnabled());
		user.setText("jane");
		assertTrue(login.findViewById(R.id.login_login_btn).isEnabled());

		login.findViewById(R.id.login_password_clear_btn).performClick();
		assertFalse(login.findViewById(R.id.login_login_btn).isEnabled());
		login.findViewById(R.id.login_login_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void failedRepliesShowTheAppsMessages() throws IOException {
		// The replacement knows the app by its name; under another name the handshake is refused.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("appName", "Retired").commit();
		Login login = logIn();
		Wait.until("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(login.getString(R.string.Failure_Reason_text) + "Unknown application",
				ShadowToast.getTextOfLatestToast());

		// A server that does not answer.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("zallenix_server", "http://127.0.0.1:" + closed + "/Vendor.REST.Services").commit();
		RESTkit.initialize();
		login.findViewById(R.id.login_login_btn).performClick();
		Wait.until("the network error",
				() -> login.getString(R.string.Network_Error_text).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static Login logIn() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText("jane");
		((EditText) login.findViewById(R.id.login_password)).setText("jane-secret");
		login.findViewById(R.id.login_login_btn).performClick();
		return login;
	}
}

package zallenix.android.testing;

import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;

import zallenix.android.REST.representations.login.LoginData;
import zallenix.android.REST.representations.login.LoginResponse;
import zallenix.android.REST.representations.settings.Settings;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.ui.ShowPrimaryTabs;

/**
 * Begins behind the login: the login handshake stops at the hidden HMAC seed, so this does what
 * Login does once its login reply has come, with the app's own request classes against the
 * backend replacement.
 */
public final class Session {

	private Session() {
	}

	/** Posts the login and, on success, adopts the session as Login does; returns the reply. */
	public static LoginResponse login(String username, String password) {
		final AtomicInteger status = new AtomicInteger();
		IWebServiceListener listener = new IWebServiceListener() {
			public void onRequestComplete(int aStatus, int aReqId) {
				status.set(aStatus);
			}
		};
		HttpPost<LoginData> post = new HttpPost<LoginData>(RESTkit.resources.get("login") + "?as=json",
				new LoginData(0, password, username, 0), LoginData.class, 1, listener);
		WebServiceEngine.connect().submit(post);
		Wait.until("login reply", () -> status.get() != 0);
		LoginResponse rsp = post.getDataAsInstance(LoginResponse.class);
		RESTkit.setLoginResponse(rsp);
		RESTkit.setCurrentMember(rsp.mUserId);
		RESTkit.setName(rsp.mFirstName);
		RESTkit.sharedClient().setSessionKey(rsp.mSessionKey);
		RESTkit.sharedClient().setMemberId(rsp.mUserId);
		if (rsp.mSrvResponse.getCode().equals("00")) {
			status.set(0);
			HttpGet get = new HttpGet(RESTkit.resources.get("user_settings") + "?as=json", 2, listener);
			WebServiceEngine.connect().submit(get);
			Wait.until("settings reply", () -> status.get() != 0);
			RESTkit.setUserSettings(get.getDataAsInstance(Settings.class));
			DataCacheEngine.connect().mWalletExists = rsp.mWalletExists == 1;
		}
		return rsp;
	}

	/**
	 * Logs in and opens the home tabs, as Login does after its settings reply. HeartBeat is left
	 * to the tests of the inactivity logout, so that no idle timer outlives its test.
	 */
	public static ShowPrimaryTabs home(String username, String password) {
		login(username, password);
		ShowPrimaryTabs tabs = Robolectric.buildActivity(ShowPrimaryTabs.class).setup().get();
		Wait.until("home tabs", () -> true);
		return tabs;
	}
}

package zallenix.android.testing;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import zallenix.android.REST.representations.login.LoginData;
import zallenix.android.REST.representations.login.LoginResponse;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.restkit.RESTkit;

/**
 * Begins a sign-up behind the hidden HMAC seed: SignUp's handshake stops at the seed, so this does
 * what SignUp does once its session key is validated (the credentials POST to members.svc/, the
 * reply's session key, member id and user type adopted, and the user name and password written to
 * the registration prefs for the next screens), with the app's own request classes.
 */
public final class Registration {

	public static final String PREFS = "sharedPrefUserReg";

	private Registration() {
	}

	public static LoginResponse begin(String username, String password) {
		final AtomicInteger status = new AtomicInteger();
		IWebServiceListener listener = new IWebServiceListener() {
			public void onRequestComplete(int aStatus, int aReqId) {
				status.set(aStatus);
			}
		};
		RESTkit.sharedClient().clear();
		String key = RESTkit.sharedClient().getSessionKey();
		HttpPost<LoginData> post = new HttpPost<LoginData>(RESTkit.resources.get("members") + "/?as=json",
				new LoginData(0, SecurityHelper.encryptData(key, password), username, 0), LoginData.class, 3, listener);
		WebServiceEngine.connect().submit(post);
		Wait.until("sign-up reply", () -> status.get() != 0);
		LoginResponse rsp = post.getDataAsInstance(LoginResponse.class);
		RESTkit.sharedClient().setSessionKey(rsp.mSessionKey);
		RESTkit.sharedClient().setMemberId(rsp.mUserId);
		RESTkit.sharedClient().setUserType(rsp.mUserType);
		RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("username", username).putString("password", password).commit();
		return rsp;
	}
}

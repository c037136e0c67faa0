package zallenix.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import zallenix.twitter.PrepareRequestTokenActivity;

/**
 * The Twitter side of a sign-in against the backend replacement's stand-in: points the app's
 * Twitter settings at it (its OAuth URLs and the registered app's consumer key and secret), and
 * does what the user's browser does with the authorize page.
 */
public final class TwitterSignIn {

	public static final String CONSUMER_KEY = "zallenix-consumer-key";
	public static final String CONSUMER_SECRET = "zallenix-consumer-secret";

	private TwitterSignIn() {
	}

	/** Sets the app's default preferences for the Twitter sign-in, as its settings would hold them. */
	public static void configure(BackendServer server) {
		Context ctx = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("twitter_request_token_url", server.url() + "/twitter/oauth/request_token")
				.putString("twitter_access_token_url", server.url() + "/twitter/oauth/access_token")
				.putString("twitter_authorize_url", server.url() + "/twitter/oauth/authorize")
				.putString("twitter_consumer_key", CONSUMER_KEY)
				.putString("twitter_consumer_secret", CONSUMER_SECRET).commit();
	}

	/**
	 * Opens the authorize page the app sent the browser to and submits it, signing in with the
	 * account's name and password (or pressing Cancel when approve is false); returns the browser
	 * intent for the redirect that follows, as the browser hands it to the app.
	 */
	public static Intent browse(Intent view, String screenName, String password, boolean approve) throws Exception {
		Uri page = view.getData();
		HttpURLConnection get = (HttpURLConnection) new URL(page.toString()).openConnection();
		String html = read(get);
		if (get.getResponseCode() != 200 || !html.contains("name=\"oauth_token\"")) {
			throw new AssertionError("no authorize page at " + page + ": " + html);
		}
		String form = "oauth_token=" + enc(page.getQueryParameter("oauth_token"))
				+ "&session%5Busername_or_email%5D=" + enc(screenName) + "&session%5Bpassword%5D=" + enc(password)
				+ (approve ? "" : "&cancel=Cancel");
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(page.toString()), "authorize").openConnection();
		post.setInstanceFollowRedirects(false);
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = post.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		if (post.getResponseCode() != 302) {
			throw new AssertionError("sign-in not accepted: " + read(post));
		}
		return new Intent(Intent.ACTION_VIEW, Uri.parse(post.getHeaderField("Location")))
				.addCategory(Intent.CATEGORY_BROWSABLE);
	}

	/**
	 * Runs the Twitter sign-in that the caller started: PrepareRequestTokenActivity gets its
	 * request token and opens the authorize page, the browser part is done as browse() does, the
	 * redirect goes back to PrepareRequestTokenActivity as the browser hands it on, and its call
	 * back to the caller is returned (to be delivered to the caller as a new intent).
	 */
	public static Intent signIn(Activity caller, String screenName, String password, boolean approve) throws Exception {
		Intent start = shadowOf(caller).getNextStartedActivity();
		if (start == null || !PrepareRequestTokenActivity.class.getName().equals(start.getComponent().getClassName())) {
			throw new AssertionError("the Twitter sign-in was not started: " + start);
		}
		ActivityController<PrepareRequestTokenActivity> c = Robolectric.buildActivity(PrepareRequestTokenActivity.class, start).setup();
		final PrepareRequestTokenActivity oauth = c.get();
		Wait.until("the authorize page opened", () -> shadowOf(oauth).peekNextStartedActivity() != null);
		Intent view = shadowOf(oauth).getNextStartedActivity();
		if (!Intent.ACTION_VIEW.equals(view.getAction())) {
			throw new AssertionError("no browser opened: " + view);
		}
		c.newIntent(browse(view, screenName, password, approve));
		Wait.until("the caller called back", () -> oauth.isFinishing());
		return shadowOf(oauth).getNextStartedActivity();
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String read(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while (in != null && (n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}
}

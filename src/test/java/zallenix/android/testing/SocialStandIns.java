package zallenix.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

/**
 * Facebook and Twitter as the backend replacement's stand-ins serve them: points the app's
 * settings at them (Twitter's sign-in and API, Facebook's login dialog and Graph API), and does
 * what the user does on Facebook's login page in the app's login dialog, whose WebView then hands
 * the redirect to the app as the host's WebView would.
 */
public final class SocialStandIns {

	private SocialStandIns() {
	}

	public static void configure(BackendServer server) {
		TwitterSignIn.configure(server);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("twitter_api_url", server.url() + "/twitter/1.1")
				.putString("facebook_graph_url", server.url() + "/facebook")
				.putString("facebook_dialog_url", server.url() + "/facebook/dialog/oauth")
				.putString("facebook_app_id", "zallenix-app-id").commit();
	}

	/**
	 * Signs in on the login page the app's dialog shows (or presses Cancel when approve is false)
	 * and hands the page's redirect to the dialog's WebView client.
	 */
	public static void facebookSignIn(String email, String password, boolean approve) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = webView(dialog.getWindow().getDecorView());
		String page = shadowOf(web).getLastLoadedUrl();
		HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
		if (get.getResponseCode() != 200 || !read(get).contains("name=\"pass\"")) {
			throw new AssertionError("no login page at " + page);
		}
		Uri asked = Uri.parse(page);
		StringBuilder form = new StringBuilder();
		for (String f : new String[] { "client_id", "redirect_uri", "scope" }) {
			form.append(f).append('=').append(URLEncoder.encode(asked.getQueryParameter(f), "UTF-8")).append('&');
		}
		form.append("email=").append(URLEncoder.encode(email, "UTF-8")).append("&pass=")
				.append(URLEncoder.encode(password, "UTF-8")).append(approve ? "" : "&cancel=Cancel");
		HttpURLConnection post = (HttpURLConnection) new URL(new URL(page), "oauth").openConnection();
		post.setInstanceFollowRedirects(false);
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = post.getOutputStream();
		out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		if (post.getResponseCode() != 302) {
			throw new AssertionError("login not accepted: " + read(post));
		}
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, post.getHeaderField("Location"));
	}

	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	private static String read(HttpURLConnection c) throws Exception {
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}
}

package zallenix.android.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import zallenix.android.R;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;

import java.util.ArrayList;
import java.util.List;

/**
 * Facebook's Graph API and its login dialog, as the app uses them. The addresses and the app id
 * come from the app's settings: facebook_graph_url, facebook_dialog_url and facebook_app_id. The
 * Graph calls block, so they are made off the UI thread.
 */
public class FacebookGraph {

	/** Where the login dialog sends the browser back to, with the access token in the fragment. */
	public static final String REDIRECT_URL = "fbconnect://success";

	public interface AuthListener {
		/** expires is when the token runs out, in milliseconds since 1970, or "0" for never. */
		void onAuthorized(String accessToken, String expires);

		void onFailed();
	}

	public static String url(String path) {
		return AppSettings.settings().getString("facebook_graph_url", "https://graph.facebook.com") + "/" + path;
	}

	public static String pictureUrl(String id) {
		return url(Uri.encode(id) + "/picture");
	}

	/** The JSON Facebook answers to a GET of the path, or null when it refused or could not be reached. */
	public static JSONObject get(String path, String accessToken) {
		return execute(new HttpGet(url(path) + "?access_token=" + Uri.encode(accessToken)));
	}

	/**
	 * The "data" list Facebook answers to a GET of the path (none without a token), handed to reply
	 * on the handler's thread: "me/friends", "me/accounts" (the pages the user manages).
	 */
	public static void data(Handler handler, final String path, final String accessToken, Background.Reply<JSONArray> reply) {
		Background.run(handler, new Background.Call<JSONArray>() {
			public JSONArray call() {
				JSONObject answer = accessToken == null || accessToken.length() == 0 ? null : get(path, accessToken);
				return answer == null ? null : answer.optJSONArray("data");
			}
		}, reply);
	}

	/** Shows the profile's picture in the view, which comes into sight (and its row's progress out) once loaded. */
	public static void showPicture(ImageLoader imageLoader, final ImageView photo, String id) {
		imageLoader.DisplayImage(pictureUrl(id), photo, new ImageLoader.OnImageLoadedListener() {
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				photo.setVisibility(View.VISIBLE);
				((View) photo.getParent()).findViewById(R.id.progress).setVisibility(View.GONE);
			}
		});
	}

	/** Posts the message to the feed at path ("me/feed" is the token's own); true when Facebook took it. */
	public static boolean post(String accessToken, String path, String message) {
		HttpPost post = new HttpPost(url(path));
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("access_token", accessToken));
		form.add(new BasicNameValuePair("message", message));
		try {
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		} catch (Exception e) {
			return false;
		}
		return execute(post) != null;
	}

	private static JSONObject execute(HttpUriRequest request) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(request);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != 200) {
				ZallenixDEBUG.log("Facebook refused " + request.getURI().getPath() + ": " + body);
				return null;
			}
			return new JSONObject(body);
		} catch (Exception e) {
			ZallenixDEBUG.log("Facebook call failed: " + e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * Shows Facebook's login dialog in a WebView, asking for the permissions in scope, and tells
	 * the listener (on the UI thread) the access token it gave, or that the user refused or left.
	 */
	public static void authorize(Context context, String scope, final AuthListener listener) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView web = new WebView(context);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(REDIRECT_URL)) {
					return false;
				}
				dialog.dismiss();
				// The token comes in the fragment, an error in the query.
				Uri reply = Uri.parse(url.replace('#', '?'));
				String token = reply.getQueryParameter("access_token");
				if (token == null) {
					listener.onFailed();
				} else {
					String expiresIn = reply.getQueryParameter("expires_in");
					long expires = expiresIn == null || expiresIn.equals("0") ? 0
							: System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
					listener.onAuthorized(token, String.valueOf(expires));
				}
				return true;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				listener.onFailed();
			}
		});
		dialog.setContentView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		web.loadUrl(AppSettings.settings().getString("facebook_dialog_url", "https://www.facebook.com/dialog/oauth")
				+ "?client_id=" + Uri.encode(AppSettings.settings().getString("facebook_app_id", ""))
				+ "&redirect_uri=" + Uri.encode(REDIRECT_URL) + "&response_type=token&display=touch&scope="
				+ Uri.encode(scope));
		dialog.show();
	}
}

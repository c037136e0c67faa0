package zallenix.twitter;

import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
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
import zallenix.android.helpers.Background;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Twitter's REST API as the app uses it. Each call is signed by OAuth 1.0a with the app's
 * consumer key and secret (the settings PrepareRequestTokenActivity reads) and the account's
 * access token and secret. The address comes from the twitter_api_url setting. The calls block,
 * so they are made off the UI thread; each returns null (or false) when Twitter refused it or
 * could not be reached.
 */
public class TwitterApi {

	public static String url(String path) {
		return AppSettings.settings().getString("twitter_api_url", "https://api.twitter.com/1.1") + "/" + path;
	}

	/** The account's picture, by its screen name; needs no signature. */
	public static String profileImageUrl(String screenName) {
		return url("users/profile_image") + "?screen_name=" + URLEncoder.encode(screenName) + "&size=normal";
	}

	public static boolean tweet(String token, String secret, String status) {
		HttpPost post = new HttpPost(url("statuses/update.json"));
		try {
			post.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("status", status)), "UTF-8"));
		} catch (Exception e) {
			return false;
		}
		return call(token, secret, post) != null;
	}

	/** The account the token belongs to (id, screen_name, name, profile_image_url). */
	public static JSONObject me(String token, String secret) {
		try {
			return new JSONObject(call(token, secret, new HttpGet(url("account/verify_credentials.json"))));
		} catch (Exception e) {
			return null;
		}
	}

	/** The ids of the account's followers. */
	public static ArrayList<Long> followerIds(String token, String secret) {
		try {
			JSONArray ids = new JSONObject(call(token, secret, new HttpGet(url("followers/ids.json")))).getJSONArray("ids");
			ArrayList<Long> out = new ArrayList<Long>();
			for (int i = 0; i < ids.length(); i++) {
				out.add(ids.getLong(i));
			}
			return out;
		} catch (Exception e) {
			return null;
		}
	}

	/** The accounts with the given ids (at most 100). */
	public static JSONArray lookup(String token, String secret, List<Long> ids) {
		StringBuilder list = new StringBuilder();
		for (Long id : ids) {
			list.append(list.length() > 0 ? "," : "").append(id);
		}
		try {
			return new JSONArray(call(token, secret, new HttpGet(url("users/lookup.json") + "?user_id=" + list)));
		} catch (Exception e) {
			return null;
		}
	}

	/** The account the token belongs to, handed to reply on the handler's thread. */
	public static void me(Handler handler, final String token, final String secret, Background.Reply<JSONObject> reply) {
		Background.run(handler, new Background.Call<JSONObject>() {
			public JSONObject call() {
				return me(token, secret);
			}
		}, reply);
	}

	/** The ids of the account's followers (none without a token), handed to reply on the handler's thread. */
	public static void followerIds(Handler handler, final String token, final String secret, Background.Reply<ArrayList<Long>> reply) {
		Background.run(handler, new Background.Call<ArrayList<Long>>() {
			public ArrayList<Long> call() {
				return token == null ? null : followerIds(token, secret);
			}
		}, reply);
	}

	/**
	 * The accounts of one page of the ids (pages of perPage ids, the first is 1), handed to reply
	 * on the handler's thread; a page past the ids asks for nothing.
	 */
	public static void lookupPage(Handler handler, final String token, final String secret, List<Long> ids, int page,
			int perPage, Background.Reply<JSONArray> reply) {
		int from = (page - 1) * perPage;
		if (from >= ids.size())
			return;
		final List<Long> some = new ArrayList<Long>(ids.subList(from, Math.min(from + perPage, ids.size())));
		Background.run(handler, new Background.Call<JSONArray>() {
			public JSONArray call() {
				return lookup(token, secret, some);
			}
		}, reply);
	}

	/** A follower's row in the invite screens' lists: name and @screen name; the picture is the caller's to load. */
	public static View followerRow(LayoutInflater inflater, JSONObject user, ViewGroup parent) {
		View row = inflater.inflate(R.layout.my_member_item, parent, false);
		((TextView) row.findViewById(R.id.textName)).setText(user.optString("name"));
		((TextView) row.findViewById(R.id.textDetails)).setText("@" + user.optString("screen_name"));
		row.findViewById(R.id.progress).setVisibility(View.GONE);
		row.findViewById(R.id.imageProfilePhoto).setVisibility(View.VISIBLE);
		return row;
	}

	private static String call(String token, String secret, HttpUriRequest request) {
		SharedPreferences settings = AppSettings.settings();
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(settings.getString("twitter_consumer_key", ""),
				settings.getString("twitter_consumer_secret", ""));
		consumer.setTokenWithSecret(token, secret);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			consumer.sign(request);
			HttpResponse response = client.execute(request);
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() != 200) {
				ZallenixDEBUG.log("Twitter refused " + request.getURI().getPath() + ": " + body);
				return null;
			}
			return body;
		} catch (Exception e) {
			ZallenixDEBUG.log("Twitter call failed: " + e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}

package zallenix.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import zallenix.android.base.ZallenixDEBUG;

/**
 * Links a Twitter account by OAuth 1.0a: gets a request token, lets the user authorise it in the
 * browser, which calls back to CALLBACK_URL, then trades the verifier for the access token. The
 * outcome goes back to the activity named by the extra "ClassName", which receives it in
 * onNewIntent as "isTwitter", "Status", "oauth_token", "oauth_token_secret" and "screen_name" (the
 * account's, from the access token reply). The OAuth URLs and the consumer key and secret come
 * from the app's settings.
 */
public class PrepareRequestTokenActivity extends Activity {

	public static final String CALLBACK_URL = "zallenix-oauth://twitter";

	private OAuthConsumer mConsumer;
	private OAuthProvider mProvider;
	private String mCaller;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCaller = getIntent().getStringExtra("ClassName");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		mConsumer = new CommonsHttpOAuthConsumer(settings.getString("twitter_consumer_key", ""),
				settings.getString("twitter_consumer_secret", ""));
		mProvider = new CommonsHttpOAuthProvider(
				settings.getString("twitter_request_token_url", "https://api.twitter.com/oauth/request_token"),
				settings.getString("twitter_access_token_url", "https://api.twitter.com/oauth/access_token"),
				settings.getString("twitter_authorize_url", "https://api.twitter.com/oauth/authorize"));
		new Thread(new Runnable() {
			public void run() {
				try {
					final String authUrl = mProvider.retrieveRequestToken(mConsumer, CALLBACK_URL);
					mHandler.post(new Runnable() {
						public void run() {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl))
									.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
						}
					});
				} catch (Exception e) {
					ZallenixDEBUG.log("Twitter request token failed: " + e);
					finishWith(false, null, null);
				}
			}
		}).start();
	}

	/** The browser's callback, carrying the verifier (or "denied" when the user refused). */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL)) {
			return;
		}
		final String verifier = uri.getQueryParameter("oauth_verifier");
		if (verifier == null) {
			finishWith(false, null, null);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					mProvider.retrieveAccessToken(mConsumer, verifier);
					finishWith(true, mConsumer.getToken(), mConsumer.getTokenSecret());
				} catch (Exception e) {
					ZallenixDEBUG.log("Twitter access token failed: " + e);
					finishWith(false, null, null);
				}
			}
		}).start();
	}

	private void finishWith(final boolean status, final String token, final String secret) {
		mHandler.post(new Runnable() {
			public void run() {
				try {
					Intent back = new Intent(PrepareRequestTokenActivity.this, Class.forName(mCaller));
					back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					back.putExtra("isTwitter", true);
					back.putExtra("Status", status);
					back.putExtra("oauth_token", token);
					back.putExtra("oauth_token_secret", secret);
					back.putExtra("screen_name", mProvider.getResponseParameters().getFirst("screen_name"));
					startActivity(back);
				} catch (ClassNotFoundException e) {
					ZallenixDEBUG.log("Twitter: no caller to return to: " + mCaller);
				}
				finish();
			}
		});
	}
}

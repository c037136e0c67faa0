/*
 * Controls Twitter publishing for the user: three toggles plus the OAuth tokens obtained by a
 * separate sign-in activity. Turning on the main toggle starts PrepareRequestTokenActivity, whose
 * outcome returns through onNewIntent and fills the token fields. Saving is two chained requests:
 * a POST of the tokens to the Twitter settings resource, then, after a 200, a PUT of the general
 * settings carrying the toggle states. After that PUT succeeds, onSaveCompleted copies tokens and
 * toggles into the cached RESTkit objects and closes the screen.
 */
package zallenix.android.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.REST.representations.settings.Settings;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.twitter.PrepareRequestTokenActivity;
import zallenix.twitter.TwitterApi;

public class ShowSettingsTwitter extends Activity {

	/**
	 * Distinct ids route responses in onRequestComplete; the load id is only exposed through
	 * getHttpReqLoadSettings.
	 */
	final private static int HTTP_REQ_LOAD_SETTINGS = 10120;

	final private static int AUTHENTICATE_TWITTER = 41254;

	protected static final int HTTP_REQ_SAVE_ACCESS_CODES = 10121;

	final private static int HTTP_REQ_SAVE_SETTINGS = 52795;

	private View layoutEnabled;
	private View layoutPost;
	private View layoutPostAmount;
	private HttpPost<TwitterRequest> mHttpPost;
	private HttpPut<Settings> mHttpPut;

	/**
	 * Hold the tokens and screen name that the save POST sends; empty until taken from the login
	 * response or a successful sign-in.
	 */
	private String twitterAccessCode = "";
	private String twitterAccessSecretCode = "";
	private String twitterUserName = "";

	private ImageLoader imageLoader;

	private ImageView imagePhoto;

	/**
	 * The image loader is created in the constructor, before onCreate runs.
	 */
	public ShowSettingsTwitter() {
		imageLoader = new ImageLoader(this);
	}

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		if (isGlobalVariableExist()) {
			mHandler = new Handler();
			/* Connect to Web Service Engine */
			mWebService = WebServiceEngine.connect();

			setContentView(R.layout.show_settings_twitter);
			setupFields();
		}
	}

	/**
	 * Setup list fields
	 */
	private void setupFields() {
		layoutEnabled = findViewById(R.id.layoutEnabled);
		layoutPost = findViewById(R.id.layoutPost);
		layoutPostAmount = findViewById(R.id.layoutPostAmount);
		imagePhoto = (ImageView) findViewById(R.id.imagePhoto);
		// Each flag is on only when its cached value is exactly "1"; any other string reads as
		// off.
		boolean Enabled = RESTkit.getUserSettings().publishTwitter.equals("1") ? true
				: false;
		boolean Post = RESTkit.getUserSettings().tweetToTwiter.equals("1") ? true
				: false;
		boolean PostAmount = RESTkit.getUserSettings().publishAmountToTwitter
				.equals("1") ? true : false;

		// Cached tokens are used only when publishing is on and a non-empty access code exists;
		// otherwise the fields stay empty until a new sign-in.
		if (RESTkit.getLoginResponse() != null && Enabled
				&& RESTkit.getLoginResponse().twitterAccessCode != null
				&& RESTkit.getLoginResponse().twitterAccessCode.length() > 0) {
			{
				twitterAccessCode = RESTkit.getLoginResponse().twitterAccessCode;
				twitterAccessSecretCode = RESTkit
						.getLoginResponse().twitterAccessSecretCode;
				twitterUserName = RESTkit.getLoginResponse().twitterUserName;

				loadTwitterProfilePhoto();

			}
		}

		// Only the main toggle gets a listener: on, it starts sign-in; off, it shows the default
		// photo.
		setupOnOff(layoutEnabled, Enabled,
				new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							authenticateToTwitter();

						} else {
							imagePhoto.setImageResource(R.drawable.default_user);

						}

					}
				});
		setupOnOff(layoutPost, Post);
		setupOnOff(layoutPostAmount, PostAmount);
	}

	/**
	 * The photo URL is built from the stored screen name, with no load listener.
	 */
	private void loadTwitterProfilePhoto() {
		imageLoader.DisplayImage(TwitterApi.profileImageUrl(twitterUserName), imagePhoto, null);
	}

	private void authenticateToTwitter() {
		Intent intent = new Intent(this, PrepareRequestTokenActivity.class);
		// The class name extra is passed to the sign-in activity, and the result comes back
		// through onNewIntent, not onActivityResult.
		intent.putExtra("ClassName", ShowSettingsTwitter.class.getName());
		startActivityForResult(intent, AUTHENTICATE_TWITTER);
	}

	/**
	 * Makes the whole row a tap target that flips the toggle inside it, found by the shared id
	 * toggleButton.
	 */
	public void setupOnOff(final View view, boolean value) {
		final ToggleButton button = (ToggleButton) view
				.findViewById(R.id.toggleButton);
		button.setChecked(value);

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Change Status
				if (button.isChecked())
					button.setChecked(false);
				else
					button.setChecked(true);
			}
		});

	}// end of setupOnOff()-1-param

	public void setupOnOff(final View view, boolean value,
			CompoundButton.OnCheckedChangeListener aListener) {
		final ToggleButton button = (ToggleButton) view
				.findViewById(R.id.toggleButton);
		// The value is set before the listener is attached, so the initial state does not start
		// sign-in; later changes from the row or the button itself do fire it.
		button.setChecked(value);
		button.setOnCheckedChangeListener(aListener);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Change Status
				if (button.isChecked())
					button.setChecked(false);
				else
					button.setChecked(true);
			}
		});

	}// end of setupOnOff()-2-param

	/**
	 * Setting a different state here also fires any listener attached by the three-argument
	 * setupOnOff.
	 */
	public void setOnOff(View view, boolean isOn) {
		ToggleButton button = (ToggleButton) view
				.findViewById(R.id.toggleButton);
		button.setChecked(isOn);
	}

	public boolean getOnOff(View view) {
		ToggleButton button = (ToggleButton) view
				.findViewById(R.id.toggleButton);
		return button.isChecked();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only intents flagged isTwitter are handled.
		if (intent.getBooleanExtra("isTwitter", false)) {
			// On success the tokens and screen name replace the current ones and the photo
			// reloads; they reach the server only when the user saves.
			if (intent.getBooleanExtra("Status", false)) {
				twitterAccessCode = intent.getStringExtra("oauth_token");
				twitterAccessSecretCode = intent
						.getStringExtra("oauth_token_secret");
				twitterUserName = intent.getStringExtra("screen_name");
				loadTwitterProfilePhoto();
				showToast(getString(R.string.Twitter) + " "
						+ getString(R.string.Authentication_text) + " "
						+ getString(R.string.Success_text));

			} else {
				// Turning the main toggle off on failure fires its listener, which resets the
				// photo to the default image.
				setOnOff(layoutEnabled, false);
				showToast(getString(R.string.Twitter) + " "
						+ getString(R.string.Authentication_text) + " "
						+ getString(R.string.Failed_text));
			}
		}

		super.onNewIntent(intent);
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		// Handling runs on the main thread through mHandler; any non-200 dismisses the dialog and
		// shows a network error.
		mHandler.post(new Runnable() {
			public void run() {
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_LOAD_SETTINGS:
						break;
					// First step of the save chain: the token POST succeeded, so the settings PUT
					// goes out next.
					case HTTP_REQ_SAVE_ACCESS_CODES:
						onSaveSettings();
						break;
					// The settings PUT succeeded, so the cached state is updated and the screen
					// closes.
					case HTTP_REQ_SAVE_SETTINGS:
						onSaveCompleted();
					default:
						break;
					}
				} else {
					mProgressDialog.dismiss();
					showToast(R.string.Network_Error_text);
				}
			}
		});
	}

	public static int getHttpReqLoadSettings() {
		return HTTP_REQ_LOAD_SETTINGS;
	}

	/**
	 * Sends the toggle states inside a modified general settings object; the dialog opened by
	 * onSaveClicked stays up until this PUT completes or fails.
	 */
	protected void onSaveSettings() {
		String uri = null;
		String url = null;

		try {
			uri = RESTkit.resourceFor("user_settings");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			url = uri + "?as=json";
			Settings userSettings = RESTkit.getUserSettings().Clone();
			userSettings.PublishTwitter(getOnOff(layoutEnabled));
			userSettings.TweetToTwitter(getOnOff(layoutPost));
			userSettings.PublishAmountToTwitter(getOnOff(layoutPostAmount));
			// Picture and signature are sent as null from this screen.
			userSettings.picture = null;
			userSettings.signature = null;
	        // PIN, password and answer are read from the cloned settings and sent encrypted with
	        // the session key.
	        userSettings.pin = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), userSettings.pin);
	        userSettings.password = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), userSettings.password);
	        userSettings.security_response = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), userSettings.security_response);
	        
			mHttpPut = new HttpPut<Settings>(url, userSettings,Settings.class,
					HTTP_REQ_SAVE_SETTINGS, this);
			mWebService.submit(mHttpPut);
		}
	}

	/**
	 * Runs only after both requests succeed; it reads the toggles again rather than relying on
	 * earlier values.
	 */
	protected void onSaveCompleted() {
		boolean Enable = getOnOff(layoutEnabled);
		boolean Post = getOnOff(layoutPost);
		boolean PostAmount = getOnOff(layoutPostAmount);

		// Tokens and the "Y"/"N" enabled flag are cached only when a login response exists; the
		// settings flags are always updated.
		if (RESTkit.getLoginResponse() != null) {
			RESTkit.getLoginResponse().twitterAccessCode = twitterAccessCode;
			RESTkit.getLoginResponse().twitterAccessSecretCode = twitterAccessSecretCode;
			RESTkit.getLoginResponse().twitterUserName = twitterUserName;
			RESTkit.getLoginResponse().twitterEnabled = Enable ? "Y" : "N";
		}
		// Stored in the same "1"/"0" form that setupFields reads.
		RESTkit.getUserSettings().publishTwitter = Enable ? "1" : "0";
		RESTkit.getUserSettings().tweetToTwiter = Post ? "1" : "0";
		RESTkit.getUserSettings().publishAmountToTwitter = PostAmount ? "1"
				: "0";

		mProgressDialog.dismiss();
		showToast(R.string.Saved_successfully_text);
		finish();
	}

	/**
	 * Starts the save chain with the token POST; if the resource lookup fails, nothing is sent and
	 * no dialog is shown.
	 */
	public void onSaveClicked(View view) {
		String uri = null;
		String url = null;

		try {
			uri = RESTkit.resourceFor("user_twitter_settings");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			url = uri + "?as=json";

			TwitterRequest save = new TwitterRequest(twitterAccessSecretCode,
					twitterUserName, twitterAccessCode);
			mHttpPost = new HttpPost<TwitterRequest>(url, save, TwitterRequest.class,
					HTTP_REQ_SAVE_ACCESS_CODES, this);
			mWebService.submit(mHttpPost);
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.Saving_text), false);
		}
	}

	/**
	 * Holds the three Twitter flags with "1"/"0" setters matching how setupFields reads them.
	 */
	public class TwitterSettings {

		@SerializedName("publishTwitter")
		public String publishTwitter;

		@SerializedName("tweetToTwiter")
		public String tweetToTwiter;

		@SerializedName("publishAmountToTwitter")
		public String publishAmountToTwitter;

		public void PublishTwitter(boolean value) {
			publishTwitter = value ? "1" : "0";
		}

		public void TweetToTwitter(boolean value) {
			tweetToTwiter = value ? "1" : "0";
		}

		public void PublishAmount(boolean value) {
			publishAmountToTwitter = value ? "1" : "0";
		}
	}

	/**
	 * POST body for the token save; the constructor takes the secret first, then the user name,
	 * then the access code.
	 */
	public class TwitterRequest {

		@SerializedName("twitterOAuthAccessSecretCode")
		public String twitterOAuthAccessSecretCode;

		@SerializedName("twitterUserName")
		public String twitterUserName;

		@SerializedName("twitterOAuthAccessCode")
		public String twitterOAuthAccessCode;

		public TwitterRequest(String twitterOAuthAccessSecretCode,
				String twitterUserName, String twitterOAuthAccessCode) {
			this.twitterOAuthAccessSecretCode = twitterOAuthAccessSecretCode;
			this.twitterUserName = twitterUserName;
			this.twitterOAuthAccessCode = twitterOAuthAccessCode;
		}
	}

}

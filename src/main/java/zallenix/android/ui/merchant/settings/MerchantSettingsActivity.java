/*
 * Lets a merchant view and edit payment and social-posting settings held in a
 * MerchantSettingsOption shared through static fields. On create it uses the settings already on
 * the static merchant, or fetches them with a GET and falls back to defaults on a 400; either way
 * setupFields binds toggle and value rows to the layout. The Twitter and Facebook toggles start
 * sign-in flows whose results arrive through onNewIntent and onActivityResult and write tokens
 * straight into the settings. Save copies the rows back into the settings and PUTs them; on
 * success the merchant receives them, the result is OK and the screen closes.
 */
package zallenix.android.ui.merchant.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import org.json.JSONObject;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.merchants.MerchantSettingsOption;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.Background;
import zallenix.android.helpers.FacebookGraph;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;
import zallenix.twitter.PrepareRequestTokenActivity;
import zallenix.twitter.TwitterApi;

public class MerchantSettingsActivity extends IPhoneHeaderActivity {

	/**
	 * Must be set by the caller before this screen starts; onIsGlobalVariableExist refuses to run
	 * without it, and each loaded, defaulted or saved settings object is written back to it.
	 */
	public static MerchantModel merchant;
	/**
	 * Working copy edited by every row and sign-in callback; onDestroy clears it only when the
	 * activity is finishing.
	 */
	public static MerchantSettingsOption merchantSettings;

	/**
	 * Request ids handed to the web service and passed back to onRequestComplete, where they tell
	 * the load response from the save response.
	 */
	private static final int HTTP_REQ_SAVE_SETTINGS = 5214;
	private static final int HTTP_REQ_MERCHANT_SETTINGS = 2415;

	/**
	 * Request codes for the sign-in screens; only the Facebook one is checked in onActivityResult,
	 * because the Twitter outcome is handled in onNewIntent.
	 */
	private static final int AUTHENTICATE_TWITTER = 9654;
	private static final int AUTHENTICATE_FACEBOOK_PAGES = 9666;

	private HttpPut<MerchantSettingsOption> mHttpPut;
	private HttpGet mHttpGet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaves onCreate before any layout is set when the base check fails or the static
		// merchant is missing.
		if (!isGlobalVariableExist()) {
			return;
		}
		imageLoader = new ImageLoader(this);
		setContentView(R.layout.merchant_settings_layout);
		setTitle("Settings");
		showActionButton();
		setActionText("Save");
		fillMerchantsSettings();
	}

	@Override
	protected boolean onIsGlobalVariableExist() {
		return super.onIsGlobalVariableExist() && merchant != null;
	}

	/**
	 * Load Merchant Settings
	 */
	private void fillMerchantsSettings() {

		// Settings already held by the merchant win; the server is asked only when none exist.
		if (merchant != null) 
			merchantSettings = merchant.getSettings();
		
		if (merchantSettings == null) {
			// Rows stay hidden until settings arrive; if the resource address cannot be found, no
			// request is sent, no dialog appears and the rows stay hidden.
			findViewById(R.id.layoutSettings).setVisibility(View.GONE);
			String Adr = null;
			try {
				Adr = RESTkit.resourceFor("merchant_settings");
			} catch (ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString());
			} catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
			}
			if (Adr != null) {
				// The ?as=json suffix asks for JSON, which onLoadMerchantSettings parses into a
				// MerchantSettingsOption.
				Adr = Adr + "?as=json";
				mHttpGet = new HttpGet(Adr, HTTP_REQ_MERCHANT_SETTINGS, this);
				mHttpGet.setRequiredStatusLine(true);
				mWebService.submit(mHttpGet);
				mProgressDialog = ProgressDialog.show(this, null, "Loading...",
						false);
			}
		} else {
			setupFields();
		}
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {

		// The outcome runs through mHandler before any dialog or view is touched.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Status 200 is routed by request id; a 400 from either request falls back to
				// default settings; any other status dismisses the dialog and shows a toast.
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_MERCHANT_SETTINGS:
						onLoadMerchantSettings();
						break;
					case HTTP_REQ_SAVE_SETTINGS:
						onSaveMerchantSettings();
						break;
					}
				} else if (aStatus == 400) {
					onLoadDefaultSettings();
				} else {
					mProgressDialog.dismiss();
					showToast("--- Networking error ----");
				}
			}
		});
	}

	protected void onLoadDefaultSettings() {
		// Defaults are also stored on the merchant, so reopening the screen uses them and skips
		// the GET.
		merchantSettings = MerchantSettingsOption.getDefaultSettings();
		if (merchant != null) 
			merchant.setSettings(merchantSettings);
		mProgressDialog.dismiss();
		setupFields();
	}

	protected void onSaveMerchantSettings() {
		mProgressDialog.dismiss();
		if (merchant != null) 
			merchant.setSettings(merchantSettings);
		
		Toast.makeText(this, "Save Successfully", Toast.LENGTH_LONG).show();
		// RESULT_OK tells the caller the settings were accepted by the server and stored on the
		// merchant.
		setResult(Activity.RESULT_OK);
		finish();
	}

	protected void onLoadMerchantSettings() {
		//Parse information to merchantSettings object.
		merchantSettings = mHttpGet
				.getDataAsInstance(MerchantSettingsOption.class);
		if (merchant != null) 
			merchant.setSettings(merchantSettings);
		mProgressDialog.dismiss();
		setupFields();
	}

	/**
	 * Setup fields by merchant settings options
	 */
	private void setupFields() {
		// Makes the rows visible again after fillMerchantsSettings hid them during the load.
		findViewById(R.id.layoutSettings).setVisibility(View.VISIBLE);
		layoutRequiredTax = findViewById(R.id.layoutRequiredTax);
		layoutTaxRate = findViewById(R.id.layoutTaxRate);
		layoutRequiredCCV = findViewById(R.id.layoutRequiredCCV);
		layoutAllowTip = findViewById(R.id.layoutAllowTip);
		layoutRequiredZip = findViewById(R.id.layoutRequiredZip);
		layoutConvFee = findViewById(R.id.layoutConvFee);
		layoutRequireSignature = findViewById(R.id.layoutRequiredSignature);
		layoutFacebook = findViewById(R.id.layoutFacebook);
		layoutTwitter = findViewById(R.id.layoutTwitter);
		layoutITakePayment = findViewById(R.id.layoutITakePayment);
		layoutIGetPaid = findViewById(R.id.layoutIGetPaid);
		layoutOthersHelpMe = findViewById(R.id.layoutOthersHelpMe);
		layoutFacebookProfile = findViewById(R.id.layoutFacebookProfile);
		layoutTwitterProfile = findViewById(R.id.layoutTwitterProfile);

		setupOnOff(layoutRequiredTax, merchantSettings.isRequiredTax());
		setupInputDouble(layoutTaxRate, "Tax Rate",
				merchantSettings.getTaxRate());
		setupOnOff(layoutRequiredCCV, merchantSettings.isRequiredCCV());
		setupOnOff(layoutAllowTip, merchantSettings.isAllowTip());
		setupOnOff(layoutRequiredZip, merchantSettings.isRequiredZip());
		// The convenience fee row carries both a toggle and a value, so the same view is bound
		// twice and both are read back in onActionClicked.
		setupOnOff(layoutConvFee, merchantSettings.isConvenienceFeeType());
		setupInputDouble(layoutConvFee, "Conv Fee",
				merchantSettings.getiConvenienceFee());
		setupOnOff(layoutRequireSignature, merchantSettings.isSignature());
		// Only the two social toggles get a change listener, which starts sign-in when switched
		// on.
		setupOnOff(layoutFacebook, merchantSettings.isFacebook(),
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onFaceBookClicked(isChecked);
					}
				});
		setupOnOff(layoutTwitter, merchantSettings.isTwitter(),
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						onTwitterClicked(isChecked);
					}
				});
		setupOnOff(layoutITakePayment, merchantSettings.isITakeAPayment());
		setupOnOff(layoutIGetPaid, merchantSettings.isIGetPaid());
		setupOnOff(layoutOthersHelpMe, merchantSettings.isOthersHelpMe());

		// Profile rows appear only for networks already switched on, loading photos from the
		// stored id or tokens.
		if (merchantSettings.isFacebook())
			loadFacebookProfilePhoto();
		else
			layoutFacebookProfile.setVisibility(View.GONE);

		if (merchantSettings.isTwitter())
			loadTwitterProfilePhoto();
		else
			layoutTwitterProfile.setVisibility(View.GONE);
	}

	private void loadTwitterProfilePhoto() {
		// The picture of the account the tokens belong to, which Twitter tells by the tokens.
		TwitterApi.me(mHandler, merchantSettings.twitterAccessCode, merchantSettings.twitterAccessSecretCode,
				new Background.Reply<JSONObject>() {
					public void onReply(JSONObject me) {
						if (me != null) {
							loadProfilePhoto(layoutTwitterProfile, me.optString("profile_image_url"));
						}
					}
				});
	}

	public void loadFacebookProfilePhoto() {
		loadProfilePhoto(layoutFacebookProfile, FacebookGraph.pictureUrl(merchantSettings.facebookId));
	}

	/**
	 * Shows the row's progress indicator and hides the image until the loader reports the bitmap,
	 * then swaps the two.
	 */
	public void loadProfilePhoto(final View layout,String URL) {
		layout.setVisibility(View.VISIBLE);
		layout.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		final ImageView imagePhoto = (ImageView) layout
				.findViewById(R.id.imagePhoto);
		imagePhoto.setVisibility(View.GONE);

		imageLoader.DisplayImage(URL, imagePhoto,
				new ImageLoader.OnImageLoadedListener() {
					@Override
					public void onImageLoaded(Bitmap bitmap) {
						imagePhoto.setVisibility(View.VISIBLE);
						layout.findViewById(R.id.progress).setVisibility(
								View.GONE);
					}
				});
	}

	protected void onTwitterClicked(boolean isChecked) {
		// Switching on always starts sign-in and leaves the flag as it was until the result
		// returns; switching off clears the flag only when a Twitter token is stored.
		if (isChecked)
			authenticateToTwitter();
		else if (merchantSettings.twitterAccessCode.length() > 0)
			merchantSettings.setTwitter(isChecked);
	}

	private void authenticateToTwitter() {
		Intent intent = new Intent(this, PrepareRequestTokenActivity.class);
		// The ClassName extra carries this class's name; onNewIntent handles the outcome when the
		// incoming intent is marked isTwitter.
		intent.putExtra("ClassName", MerchantSettingsActivity.class.getName());
		startActivityForResult(intent, AUTHENTICATE_TWITTER);
	}

	protected void onFaceBookClicked(boolean isChecked) {
		// Same pattern as Twitter: on starts sign-in, off clears the flag only when a Facebook
		// token is stored.
		if (isChecked)
			authenticateToFacebook();
		else if (merchantSettings.facebookAccessCode.length() > 0)
			merchantSettings.setFacebook(isChecked);
	}

	private void authenticateToFacebook() {
		// The merchant signs in to Facebook, then picks the page to post on, whose token and id
		// come back in onActivityResult.
		FacebookGraph.authorize(this, "manage_pages,publish_pages", new FacebookGraph.AuthListener() {
			@Override
			public void onAuthorized(String accessToken, String expires) {
				Intent intent = new Intent(MerchantSettingsActivity.this, MerchantSettingsFacebookPages.class);
				intent.putExtra("Access_Token", accessToken);
				startActivityForResult(intent, AUTHENTICATE_FACEBOOK_PAGES);
			}

			@Override
			public void onFailed() {
				// setOnOff fires the toggle's change listener, so onFaceBookClicked(false) also
				// runs after the flag is cleared.
				merchantSettings.setFacebook(false);
				setOnOff(layoutFacebook, false);
				Toast.makeText(MerchantSettingsActivity.this, "Authenticated Failed", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Binds a row that shows a text value and opens a number dialog on tap; the value stays a
	 * string and is read back by getInputDouble.
	 */
	public void setupInputDouble(View view, final String Title, String value) {
		final TextView textValue = (TextView) view.findViewById(R.id.textValue);
		textValue.setText(value);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number class with the decimal flag lets the keyboard enter digits and one
				// decimal point, such as 8.25.
				showDialog(InputType.TYPE_CLASS_NUMBER
						| InputType.TYPE_NUMBER_FLAG_DECIMAL, textValue, Title);
			}
		});
	}

	public void showDialog(int inputType, final TextView textValue,
			String Title) {
		View view = getLayoutInflater().inflate(
				R.layout.settings_text_dialog_layout, null, false);
		final EditText editValue = (EditText) view
				.findViewById(R.id.editValue);
		editValue.setInputType(inputType);
		editValue.setText(textValue.getText());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Title)
				.setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An empty entry leaves the shown value as it was, so OK on a blank field
						// acts like Cancel.
						if(editValue.getText().length()!=0)
							textValue.setText(editValue.getText());
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * A tap anywhere on the row flips its toggle; the state is only read back on save.
	 */
	public void setupOnOff(View view, boolean value) {
		final ToggleButton button = (ToggleButton) view
				.findViewById(R.id.toggleButton);
		button.setChecked(value);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (button.isChecked())
					button.setChecked(false);
				else
					button.setChecked(true);
			}
		});
	}

	/**
	 * Like the two-argument form but with a change listener, so both row taps and direct toggle
	 * taps reach it; switching off by a row tap also resets the row's photo to the default image.
	 */
	public void setupOnOff(View view, boolean value,
			final CompoundButton.OnCheckedChangeListener listener) {
		final ToggleButton button = (ToggleButton) view
				.findViewById(R.id.toggleButton);
		button.setChecked(value);
		button.setOnCheckedChangeListener(listener);

		final ImageView imgProfile = (ImageView) view
				.findViewById(R.id.imagePhoto);

		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (button.isChecked()) {
					button.setChecked(false);
					imgProfile.setImageResource(R.drawable.default_user);
				} else
					button.setChecked(true);
			}
		});
	}

	/**
	 * setChecked fires any change listener set by setupOnOff when the state actually changes.
	 */
	public void setOnOff(View view, boolean isOn) {
		final ToggleButton button = (ToggleButton) view
				.findViewById(R.id.toggleButton);
		button.setChecked(isOn);
	}

	public boolean getOnOff(View view) {
		final ToggleButton button = (ToggleButton) view
				.findViewById(R.id.toggleButton);
		return button.isChecked();
	}

	public String getInputDouble(View view) {
		final TextView textValue = (TextView) view.findViewById(R.id.textValue);
		// 0.0 is returned only if reading the text throws; an empty field yields an empty string.
		String s = "0.0";
		try {
			s = textValue.getText().toString();
		} catch (Exception e) {
		}
		return s;
	}

	@Override
	protected void onDestroy() {
		// isFinishing is false when the activity is only being recreated, such as on rotation, so
		// the edits survive that case.
		if (isFinishing())
			merchantSettings = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The Facebook page picked after authenticateToFacebook, as MerchantSettingsSocial takes it.
		if (requestCode == AUTHENTICATE_FACEBOOK_PAGES) {
			// Stores the chosen page's own token and id, not the user token from sign-in; any
			// other result, including backing out, turns Facebook off.
			if (resultCode == Activity.RESULT_OK) {
				merchantSettings.facebookAccessCode = data.getStringExtra("FbPageAccessToken");
				merchantSettings.facebookId = data.getStringExtra("FbPageID");
				merchantSettings.setFacebook(true);
				loadFacebookProfilePhoto();
				Toast.makeText(this, "Authenticated Successfully", Toast.LENGTH_LONG).show();
			} else {
				merchantSettings.setFacebook(false);
				setOnOff(layoutFacebook, false);
				Toast.makeText(this, "Authenticated Failed", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActionClicked() {

		// Toggles and values are copied into the shared settings; the Facebook and Twitter flags
		// are not read from their toggles but were set by the sign-in callbacks, and a network
		// that is off has its stored tokens blanked before the PUT.
		merchantSettings.setRequiredTax(getOnOff(layoutRequiredTax));
		merchantSettings.setTaxRate(getInputDouble(layoutTaxRate));
		merchantSettings.setRequiredCCV(getOnOff(layoutRequiredCCV));
		merchantSettings.setAllowTip(getOnOff(layoutAllowTip));
		merchantSettings.setRequiredZip(getOnOff(layoutRequiredZip));
		merchantSettings.setConvenienceFeeType(getOnOff(layoutConvFee));
		merchantSettings.setiConvenienceFee(getInputDouble(layoutConvFee));
		merchantSettings.setiSignature(getOnOff(layoutRequireSignature));

		if (!merchantSettings.isFacebook())
			merchantSettings.facebookAccessCode = "";

		if (!merchantSettings.isTwitter()) {
			merchantSettings.twitterAccessCode = "";
			merchantSettings.twitterAccessSecretCode = "";
		}

		merchantSettings.setITakeAPayment(getOnOff(layoutITakePayment));
		merchantSettings.setIGetPaid(getOnOff(layoutIGetPaid));
		merchantSettings.setOthersHelpMe(getOnOff(layoutOthersHelpMe));
		saveMerchantSettings();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Twitter sign-in lands here as a new intent marked isTwitter, with Status telling success
		// and carrying the OAuth token and secret on success.
		if (intent.getBooleanExtra("isTwitter", false)) {
			if (intent.getBooleanExtra("Status", false)) {
				merchantSettings.twitterAccessCode = intent
						.getStringExtra("oauth_token");
				merchantSettings.twitterAccessSecretCode = intent
						.getStringExtra("oauth_token_secret");
				merchantSettings.setTwitter(true);
				loadTwitterProfilePhoto();
				Toast.makeText(this, "Authenticated Successfully",
						Toast.LENGTH_LONG).show();
			} else {
				merchantSettings.setTwitter(false);
				setOnOff(layoutTwitter, false);
				Toast.makeText(this, "Authenticated Failed", Toast.LENGTH_LONG)
						.show();
			}

		}
		super.onNewIntent(intent);
	}

	/**
	 * Sending merchant settings to the server
	 */
	private void saveMerchantSettings() {
		// A null request means the resource address was not found; then nothing is sent and no
		// dialog is shown.
		mHttpPut = saveMerchantSettings(merchantSettings, MerchantSettingsActivity.this);
		if (mHttpPut != null) {
			mProgressDialog = ProgressDialog.show(this, null, "Saving...",
					false);
		}
	}

	public interface OnValueChangedListener {
		public void onValueChange(String value);
	}

	/* -------------------- Setting Options -------------------- */

	private ImageLoader imageLoader;

	/**
	 * Row views found in setupFields and read back in onActionClicked.
	 */
	private View layoutRequiredTax;
	private View layoutTaxRate;
	private View layoutRequiredCCV;
	private View layoutAllowTip;
	private View layoutRequiredZip;
	private View layoutConvFee;
	private View layoutRequireSignature;
	private View layoutFacebook;
	private View layoutTwitter;
	private View layoutITakePayment;
	private View layoutIGetPaid;
	private View layoutOthersHelpMe;
	private View layoutFacebookProfile;
	private View layoutTwitterProfile;
	
	/**
	 * Builds and submits the PUT using only its arguments, so the reply reaches
	 * listener.onRequestComplete with HTTP_REQ_SAVE_SETTINGS. Returns null, with nothing sent,
	 * when the resource address cannot be found.
	 */
	public static HttpPut<MerchantSettingsOption> saveMerchantSettings(MerchantSettingsOption merchantSettings, IWebServiceListener listener){
		String Adr = null;
		HttpPut<MerchantSettingsOption> mHttpPut = null;
		WebServiceEngine mWebService = WebServiceEngine.connect();
		try {
			Adr = RESTkit.resourceFor("merchant_settings");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if (Adr == null)
			return null;

		Adr = Adr + "?as=json";
		mHttpPut = new HttpPut<MerchantSettingsOption>(Adr, merchantSettings,
				MerchantSettingsOption.class, HTTP_REQ_SAVE_SETTINGS, listener);
		mWebService.submit(mHttpPut);
		
		return mHttpPut;
	}
}

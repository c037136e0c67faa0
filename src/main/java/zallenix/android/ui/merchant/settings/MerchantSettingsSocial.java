/*
 * Edits a merchant's social settings: Facebook and Twitter switches with their tokens, several
 * on/off options and a post action text. The settings come from the cached merchant, or from an
 * HTTP GET that falls back to defaults on a 400, and setupFields then binds them to toggle rows.
 * Turning Facebook or Twitter on starts a sign-in whose result writes tokens into the shared
 * merchantSettings object: onActivityResult handles Facebook pages and onNewIntent handles
 * Twitter. Save copies the other rows into that object and PUTs it. On success the cached merchant
 * gets the settings and the screen closes with RESULT_OK.
 */
package zallenix.android.ui.merchant.settings;

import java.net.HttpURLConnection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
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
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;
import zallenix.twitter.PrepareRequestTokenActivity;
import zallenix.twitter.TwitterApi;

public class MerchantSettingsSocial extends IPhoneHeaderActivity {

	/**
	 * Holds the data cache's merchant object itself, so setSettings on it also updates the cache.
	 * It may be null, and then loaded settings are kept only in merchantSettings.
	 */
	private MerchantModel mMerchant = null;
	/**
	 * The single working copy of the settings, written by the sign-in callbacks, the toggles and
	 * Save. It is null until loaded, so setupFields and the click handlers need it set first.
	 */
	private MerchantSettingsOption merchantSettings;

	/**
	 * Request ids that onRequestComplete switches on. The static saveMerchantSettings also submits
	 * with the save id.
	 */
	private static final int HTTP_REQ_MERCHANT_SETTINGS 	= 2415;
	private static final int HTTP_REQ_SAVE_SETTINGS      	= 5214;
	/**
	 * Only AUTHENTICATE_FACEBOOK_PAGES is checked in onActivityResult, because the Twitter outcome
	 * is read in onNewIntent.
	 */
	private static final int AUTHENTICATE_TWITTER = 9654;
	private static final int AUTHENTICATE_FACEBOOK_PAGES = 9666;
	
	/**
	 * These row views are found in setupFields and stay null before it runs, so setOnOff, getOnOff
	 * and Save need it to have run.
	 */
	private View layoutFacebook;
	private View layoutTwitter;
	private View layoutITakePayment;
	private View layoutIGetPaid;
	private View layoutOthersHelpMe;
	private View layoutActionText;
	private View layoutPostAmount;
	private View layoutPostName;
	private View layoutFacebookProfile;
	private View layoutTwitterProfile;
	
	private ImageLoader imageLoader;
	
	
    /**
     * Kept so onLoadMerchantSettings can parse the body of the GET that just finished.
     */
    private HttpGet mHttpGet;
    /**
     * Only tested for null, to decide whether a save was submitted.
     */
    private HttpPut<MerchantSettingsOption> mHttpPut;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = new ImageLoader(this);
		setContentView(R.layout.merchant_settings_social);
		mDataCache = DataCacheEngine.connect();
		mMerchant = mDataCache.merchant;

		setTitle(R.string.Social);
    
		showActionButton();
	    setActionText(getString(R.string.Save_text));
    	
		fillMerchantsSettings();
	}

	
	private void fillMerchantsSettings() {
		if (  mMerchant != null )
		{
			merchantSettings = mMerchant.getSettings();
		}
		
		// With no cached settings the form stays hidden until the GET returns. If the resource URI
		// cannot be resolved, no request is made and the form stays hidden with no message.
		if ( merchantSettings == null )
		{
			findViewById(R.id.layoutSettings).setVisibility(View.GONE);
	        String uri = null;
	        try {
	            uri = RESTkit.resourceFor("merchant_settings");
	        } catch (ResourceNotFoundException e) {
	            ZallenixDEBUG.log(e.toString());
	        } catch (Exception e) {
	            ZallenixDEBUG.log(e.toString());
	        }
	        
	        if (uri != null) {

	            // Asks for a JSON body, which getDataAsInstance parses in onLoadMerchantSettings.
	            uri = uri + "?as=json";

	            mHttpGet = new HttpGet( uri, HTTP_REQ_MERCHANT_SETTINGS, this );
	            mHttpGet.setRequiredStatusLine( true );
	            mWebService.submit( mHttpGet );

	            // The progress dialog is non-cancelable; each outcome handled in onRequestComplete
	            // dismisses it.
	            mProgressDialog = ProgressDialog.show( this,
	                    null, getString( R.string.Loading_text ), false );
	        }
		}
		else
		{
			setupFields();
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
    public void onRequestComplete( final int aStatus , final int aReqId ) {


        // Handling is posted to mHandler, so the dialog and view work runs on that handler's
        // thread instead of the caller's.
        mHandler.post( new Runnable() {

            @Override
            @SuppressWarnings("rawtypes")
			public void run() {
                if ( aStatus == HttpURLConnection.HTTP_OK ) {
                    switch( aReqId ) {
                        case HTTP_REQ_MERCHANT_SETTINGS : 	onLoadMerchantSettings();
                        									break;
                        case HTTP_REQ_SAVE_SETTINGS :		onSaveMerchantSettings();
                        									break;
                    }
                } else if ( aStatus == HttpURLConnection.HTTP_BAD_REQUEST ) {
                	onLoadDefaultSettings();
                } else {
                	mProgressDialog.dismiss();
                    showToast( getString( R.string.Network_Error_text ) );
                }
            }
        });
    }
    
    /**
     * The defaults are also attached to the cached merchant, so a later visit finds them in
     * fillMerchantsSettings and skips the GET.
     */
    protected void onLoadDefaultSettings() {
    	merchantSettings = MerchantSettingsOption.getDefaultSettings();
    	if (mMerchant != null){
    		mMerchant.setSettings(merchantSettings);
    	}
    	mProgressDialog.dismiss();
    	setupFields();
	}
	/**
	 * Runs after a successful PUT. The sent object becomes the cached merchant's settings, and
	 * RESULT_OK is set before the screen closes.
	 */
	protected void onSaveMerchantSettings() {
        mProgressDialog.dismiss();
        if (mDataCache.merchant != null)
        	mDataCache.merchant.setSettings(merchantSettings);
        showToast(getString(R.string.Saved_successfully_text));
        setResult(Activity.RESULT_OK);
        finish();
	}


	/**
	 * Parses the GET body into settings and attaches them to the cached merchant, so later visits
	 * skip the request.
	 */
	protected void onLoadMerchantSettings() {
        merchantSettings = mHttpGet.getDataAsInstance( MerchantSettingsOption.class );
        if (mMerchant != null)
        	mMerchant.setSettings(merchantSettings);
    	mProgressDialog.dismiss();
		setupFields();
	}


	/**
	 * Binds merchantSettings to the rows, so it must be non-null here. Only the Facebook and
	 * Twitter toggles get listeners; the other toggles and the action text are read back when Save
	 * is pressed. A photo row shows only for an enabled network: with Facebook on and Twitter off,
	 * the page picture loads and the Twitter row is hidden.
	 */
	private void setupFields() {
		findViewById(R.id.layoutSettings).setVisibility(View.VISIBLE);

		layoutFacebook = findViewById(R.id.layoutFacebook);
		layoutTwitter = findViewById(R.id.layoutTwitter);
		layoutITakePayment = findViewById(R.id.layoutITakePayment);
		layoutIGetPaid = findViewById(R.id.layoutIGetPaid);
		layoutOthersHelpMe = findViewById(R.id.layoutOthersHelpMe);
		layoutActionText = findViewById(R.id.layoutActionText);
		layoutPostAmount = findViewById(R.id.layoutPostAmount);
		layoutPostName = findViewById(R.id.layoutPostName);
		layoutFacebookProfile = findViewById(R.id.layoutFacebookProfile);
		layoutTwitterProfile = findViewById(R.id.layoutTwitterProfile);
		
		// The initial state is set before the listener is attached (see setupOnOff), so filling
		// the form never starts a sign-in.
		setupOnOff(layoutFacebook, merchantSettings.isFacebook(), new OnCheckedChangeListener() {public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {onFaceBookClicked(isChecked);}});
		setupOnOff(layoutTwitter, merchantSettings.isTwitter(), new OnCheckedChangeListener() {public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {onTwitterClicked(isChecked);}});
		setupOnOff(layoutITakePayment, merchantSettings.isITakeAPayment());
		setupOnOff(layoutIGetPaid, merchantSettings.isIGetPaid());
		setupOnOff(layoutOthersHelpMe, merchantSettings.isOthersHelpMe());

		setupInputDouble(layoutActionText, getString( R.string.Action_Text ), merchantSettings.getPostActionText());
		setupOnOff(layoutPostAmount, merchantSettings.isPostAmount());
		setupOnOff(layoutPostName, merchantSettings.isPostName());
		if (merchantSettings.isFacebook())
		{
			loadFacebookProfilePhoto();
		}else{
			layoutFacebookProfile.setVisibility(View.GONE);
		}
		
		if (merchantSettings.isTwitter())
		{
			loadTwitterProfilePhoto();
		}else{
			layoutTwitterProfile.setVisibility(View.GONE);
		}
			
		
	}

	private void loadTwitterProfilePhoto() {
		// The picture of the account the tokens belong to, which Twitter tells by the tokens.
		TwitterApi.me(mHandler, merchantSettings.twitterAccessCode, merchantSettings.twitterAccessSecretCode,
				new Background.Reply<JSONObject>() {
					// A null reply leaves the Twitter photo row as it was, with no error shown.
					public void onReply(JSONObject me) {
						if (me != null) {
							loadProfilePhoto(layoutTwitterProfile, me.optString("profile_image_url"));
						}
					}
				});
	}

	public void loadFacebookProfilePhoto() {
		// Uses the page id stored by the Facebook pages result.
		loadProfilePhoto(layoutFacebookProfile, FacebookGraph.pictureUrl(merchantSettings.facebookId));
	}

	//
	// generic method to load a profile photo
	//
	public void loadProfilePhoto(final View layout, String URL)
	{
		// Shows the row with its spinner and hides the image until the loader calls back. If the
		// callback never fires, the spinner stays.
		layout.setVisibility(View.VISIBLE);
		layout.findViewById(R.id.progress).setVisibility(View.VISIBLE);
		final ImageView imagePhoto = (ImageView) layout.findViewById(R.id.imagePhoto);
		imagePhoto.setVisibility(View.GONE);
		imageLoader.DisplayImage(URL, imagePhoto, new ImageLoader.OnImageLoadedListener() {
			@Override
			public void onImageLoaded(Bitmap bitmap) {
				imagePhoto.setVisibility(View.VISIBLE);
				layout.findViewById(R.id.progress).setVisibility(View.GONE);
				
			}
		});
	}
	
	
	/**
	 * Checking starts the Twitter sign-in but does not set the flag; setTwitter(true) happens only
	 * in onNewIntent after success. Unchecking clears the flag only when a token is stored, so
	 * with an empty token the flag is left as it was.
	 */
	protected void onTwitterClicked(boolean isChecked) {
		if ( isChecked )
		{
			authenticateToTwitter();
		}
		else
		{
			if (merchantSettings.twitterAccessCode.length() > 0)
			{
				merchantSettings.setTwitter(isChecked);
			}
		}
	}

	/**
	 * The outcome is not read in onActivityResult but arrives through onNewIntent with the
	 * isTwitter extras.
	 */
	private void authenticateToTwitter() 
	{
		Intent intent = new Intent(this, PrepareRequestTokenActivity.class);
		intent.putExtra("ClassName", MerchantSettingsSocial.class.getName());
		startActivityForResult(intent, AUTHENTICATE_TWITTER);
	}

	/**
	 * Works like onTwitterClicked: the flag turns on only in onActivityResult after a page is
	 * chosen, and turns off only when a Facebook token is stored.
	 */
	protected void onFaceBookClicked(boolean isChecked) {
		if ( isChecked )
		{
			authenticateToFacebook();
		}
		else
		{
			if (merchantSettings.facebookAccessCode.length() > 0){
				merchantSettings.setFacebook(isChecked);
			}
		}
	}


	private void authenticateToFacebook() {
		// The merchant signs in to Facebook, then picks the page to post on, whose token and id
		// come back in onActivityResult.
		FacebookGraph.authorize(this, "manage_pages,publish_pages", new FacebookGraph.AuthListener() {
			@Override
			public void onAuthorized(String accessToken, String expires) {
				Intent intent = new Intent(MerchantSettingsSocial.this, MerchantSettingsFacebookPages.class);
				intent.putExtra("Access_Token", accessToken);
				startActivityForResult(intent, AUTHENTICATE_FACEBOOK_PAGES);
			}

			@Override
			public void onFailed() {
				// Turning the toggle off in the next line fires onFaceBookClicked(false) through
				// its checked-change listener.
				merchantSettings.setFacebook(false);
				setOnOff(layoutFacebook, false);
				showToast(getString(R.string.Authentication_text) + " " +  getString(R.string.Failed_text));
			}
		});
	}

	public interface OnValueChangedListener {
		public void onValueChange(String value);
	}

	/**
	 * The edited text lives only in the row's textValue until onActionClicked reads it back
	 * through getInputDouble.
	 */
	public void setupInputDouble(View view, final String Title, String value) {
		final TextView textValue = (TextView) view.findViewById(R.id.textValue); 
		textValue.setText(value);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, textValue, Title);
			}
		});
	}


	/**
	 * Edits a copy of the TextView's text. OK writes it back, while Cancel or dismissing leaves it
	 * unchanged; nothing reaches merchantSettings here.
	 */
	public void showDialog(int inputType,final TextView textValue, final String Title) {
		LayoutInflater factory = getLayoutInflater();
		View theview = factory.inflate(R.layout.settings_text_dialog_layout, null, false);

		final EditText editValue = (EditText) theview.findViewById(R.id.editValue); 
		editValue.setInputType(inputType);
		editValue.setText(textValue.getText());
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(Title).setView(theview)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				textValue.setText(editValue.getText());
				
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});


		alert.create().show();
	}


	/**
	 * A row click flips the toggle too, so the whole row acts as the switch; the state is read
	 * only on Save through getOnOff.
	 */
	public void setupOnOff(final View view, final boolean value) {
		final ToggleButton button = ((ToggleButton) view.findViewById(R.id.toggleButton));
		button.setChecked(value);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (button.isChecked()){
					button.setChecked(false);
				}else{
					button.setChecked(true);
				}
			}
		});
	}

    /**
     * The checked state is set before the listener is attached, so the initial value does not call
     * it, but later setChecked calls from a row click or setOnOff do. Turning the toggle off from
     * the row also resets the row's imagePhoto to the default user picture.
     */
    public void setupOnOff(final View view, final boolean value, OnCheckedChangeListener listener) {
        final ToggleButton button = ((ToggleButton) view.findViewById(R.id.toggleButton));
        button.setChecked(value);
        button.setOnCheckedChangeListener(listener);
        
         
     	final ImageView imgProfile = ((ImageView) view.findViewById(R.id.imagePhoto));
    	view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (button.isChecked()){
					button.setChecked(false);
					imgProfile.setImageResource(R.drawable.default_user);
				}else{
					button.setChecked(true);
				}
			}
		});
    }

	/**
	 * CompoundButton fires its listener only when the state changes. So setOnOff(layoutFacebook,
	 * false) on a checked toggle also runs onFaceBookClicked(false), while on an unchecked one it
	 * does nothing.
	 */
	public void setOnOff(View view, boolean isOn) {
		final ToggleButton button = ((ToggleButton) view.findViewById(R.id.toggleButton));
		button.setChecked(isOn);
	}
	
	public boolean getOnOff(View view) {
		final ToggleButton button = ((ToggleButton) view.findViewById(R.id.toggleButton));
		return button.isChecked();
	}

	/**
	 * Returns the row's text as entered, possibly empty; "0.0" is returned only if reading the
	 * text throws.
	 */
	public String getInputDouble(View view) {
		final TextView textValue = (TextView) view.findViewById(R.id.textValue); 
		String value = "0.0";
		try{
			value = (textValue.getText()).toString();
		}catch (Exception e){
			
		}
		return value;
	}
	
	
	@Override
	protected void onDestroy() {
		// Drops the settings only when the activity is finishing; the cached merchant keeps its
		// own reference to them.
		if (isFinishing())
		{
			this.merchantSettings = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// On success, the returned page token and id replace the stored Facebook values and the
		// photo reloads. On any other result the flag and toggle go off. In both cases the
		// settings are attached to the cached merchant before any Save.
		if ( requestCode == AUTHENTICATE_FACEBOOK_PAGES )
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				merchantSettings.facebookAccessCode = data.getStringExtra("FbPageAccessToken");
				merchantSettings.facebookId = data.getStringExtra("FbPageID");
		        merchantSettings.setFacebook(true);
				showToast(getString(R.string.Authentication_text) + " " +  getString(R.string.Success_text));
				loadFacebookProfilePhoto();
			}else{
		        merchantSettings.setFacebook(false);
		        setOnOff(layoutFacebook, false);
				showToast(getString(R.string.Authentication_text) + " " +  getString(R.string.Failed_text));
			}
			if (mDataCache.merchant != null)
				mDataCache.merchant.setSettings(merchantSettings);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears the tokens of networks switched off, copies the remaining rows into merchantSettings,
	 * then PUTs it. The Facebook and Twitter flags are not read from the toggles here, since the
	 * sign-in callbacks set them. For example, with Twitter off both Twitter tokens are sent as
	 * empty strings, while facebookId is always kept.
	 */
	@Override
	protected void onActionClicked() 
	{
        if ( !merchantSettings.isFacebook() )
        {
        	merchantSettings.facebookAccessCode = "";
        }
        
        if ( !merchantSettings.isTwitter() )
        {
        	merchantSettings.twitterAccessCode = "";
        	merchantSettings.twitterAccessSecretCode = "";
        }

        merchantSettings.setITakeAPayment(getOnOff(layoutITakePayment));
        merchantSettings.setIGetPaid(getOnOff(layoutIGetPaid));
        merchantSettings.setOthersHelpMe(getOnOff(layoutOthersHelpMe));
        merchantSettings.setPostActionText(getInputDouble(layoutActionText));
        merchantSettings.setPostAmount(getOnOff(layoutPostAmount));
        merchantSettings.setPostName(getOnOff(layoutPostName));
		
		saveMerchantSettings();
	}
    

	
    /**
     * On Status true the OAuth token pair is stored, the flag is set and the photo loads.
     * Otherwise the flag and toggle go off, which also fires onTwitterClicked(false). Intents
     * without isTwitter are only passed on.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if ( intent.getBooleanExtra( "isTwitter" , false ) ) {
            if ( intent.getBooleanExtra( "Status" , false ) ) {
    	        merchantSettings.twitterAccessCode = intent.getStringExtra( "oauth_token" );
    	        merchantSettings.twitterAccessSecretCode = intent.getStringExtra( "oauth_token_secret" );
    	        merchantSettings.setTwitter(true);
    			loadTwitterProfilePhoto();
				showToast(getString(R.string.Authentication_text) + " " +  getString(R.string.Success_text));
        	} else {
        		merchantSettings.setTwitter(false);
    	        setOnOff(layoutTwitter, false);
				showToast(getString(R.string.Authentication_text) + " " +  getString(R.string.Failed_text));
            }
        	
        }
        
		super.onNewIntent(intent);
    }
    
    
	/**
	 * The progress dialog appears only when a PUT was submitted. If the resource URI cannot be
	 * resolved, Save does nothing visible.
	 */
	private void saveMerchantSettings()
	{
        mHttpPut = saveMerchantSettings(merchantSettings, this);
        if ( mHttpPut != null )
        {
            mProgressDialog = ProgressDialog.show( this, null, getString( R.string.Saving_text ), false );
        }
        
	}

    /**
     * Being static, it needs no activity instance. It resolves the merchant_settings resource,
     * appends the JSON format and member id, and submits the PUT with id HTTP_REQ_SAVE_SETTINGS to
     * the given listener; resource u and member id 42 give u?as=json&memberid=42. It returns null
     * and sends nothing when the URI cannot be resolved.
     */
    public static HttpPut<MerchantSettingsOption> saveMerchantSettings( 
    		MerchantSettingsOption merchantSettings,
            IWebServiceListener listener) 
    {
    	HttpPut<MerchantSettingsOption> aHttpPut;
        String uri = null;
        WebServiceEngine mWebService = WebServiceEngine.connect();
        
        try {
            uri = RESTkit.resourceFor("merchant_settings");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        
        if (uri == null) {
        	aHttpPut = null;
        } else {
        	uri = uri + "?as=json";
        	uri += "&memberid=" + RESTkit.getMemberId();
            aHttpPut = new HttpPut<MerchantSettingsOption>(uri, merchantSettings, MerchantSettingsOption.class, HTTP_REQ_SAVE_SETTINGS, listener);
            mWebService.submit(aHttpPut);
        }
        return aHttpPut;
    }

}

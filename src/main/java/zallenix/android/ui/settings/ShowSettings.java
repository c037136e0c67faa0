/*
 * Shows the settings menu and, on creation, fetches privacy and activity settings as JSON into a
 * static field that the sub-screens read. A GET request is submitted with a progress dialog open,
 * and onRequestComplete moves the reply onto the UI thread, where onLoadPrivacySettings parses it
 * into privacyAndActivitySettings and closes the dialog. onResume refreshes the Facebook and
 * Twitter status labels from the user settings. Each row's click handler plays a click animation
 * and opens its sub-screen 300 ms later, using a distinct request code.
 */
package zallenix.android.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.settings.PrivacyActivity;
import zallenix.android.app.cardswipe.CardSwipe;
import zallenix.android.app.cardswipe.CardSwipeService;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class ShowSettings extends Activity {

	/**
	 * Holds the arrow view of the row clicked last; each click handler reassigns it before
	 * animating it.
	 */
	TextView			mNext			= null;
	static final int	PERSONAL_SETT	= 10;
	static final int	ADDRESS_SETT	= 11;
	static final int	PRIVACY_SETT	= 12;
	static final int	ACTIVITY_SETT	= 13;
	static final int	SECURITY_SETT	= 14;
	static final int	DEVICE_SETT		= 15;
	protected static final int FACEBOOK_SETT = 17;
	protected static final int TWITTER_SETT = 16;

	/**
	 * Shared with the sub-screens, which read it. It stays null until the load succeeds, and
	 * onDestroy clears it when this screen finishes.
	 */
	public static PrivacyActivity privacyAndActivitySettings;
	/**
	 * Request id passed to HttpGet and matched in onRequestComplete to route the reply to
	 * onLoadPrivacySettings.
	 */
	private static final int HTTP_REQ_LOAD_PRIVACY_ACTIVITY = 5241;
	
	private HttpGet mHttpGet;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// When the base-class check fails, onCreate returns before any layout, web service or
		// handler is set up, so no load is started.
		if( !isGlobalVariableExist() )
			return;

		setContentView(R.layout.show_settings);
		mWebService= WebServiceEngine.connect();
		mHandler= new Handler();
		loadPrivacyAndActivitySettings();
	}
	
	@Override
	protected void onResume()
	{
		// Runs on every return to this screen, including after a sub-screen closes, so the status
		// labels are re-read from RESTkit.getUserSettings() each time. A flag shows as enabled
		// only when it is exactly "1".
		loadSocialEnableStatus();
		super.onResume();
	}

	private void loadSocialEnableStatus() 
	{
		((TextView)findViewById(R.id.textFacebookEnabled)).setText(RESTkit.getUserSettings().publishFacebook.equals("1")? getString(R.string.enabled) : getString(R.string.Disabled));
		((TextView)findViewById(R.id.textTwitterEnabled)).setText(RESTkit.getUserSettings().publishTwitter.equals("1")? getString(R.string.enabled) : getString(R.string.Disabled));
	}

	private void loadPrivacyAndActivitySettings() 
	{
		String path= null;
		try
		{
			// A lookup failure of any kind is only logged; path then stays null and the guard
			// below skips the request and the progress dialog.
			path= RESTkit.resourceFor("privacy_settings");
		}
		catch(ResourceNotFoundException ex)
		{
			ZallenixDEBUG.log(ex.toString());
		}
		catch(Exception ex)
		{
			ZallenixDEBUG.log(ex.toString());
		}
		if (path != null) 
		{
			// Asks the resource for a JSON reply, which getDataAsInstance later parses into
			// PrivacyActivity.
			path+= "?as=json";
			mHttpGet = new HttpGet(path, HTTP_REQ_LOAD_PRIVACY_ACTIVITY, this);
			mWebService.submit(mHttpGet);
			// The dialog is not cancelable, so it stays up until onRequestComplete dismisses it on
			// either outcome.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// The shared settings are cleared only when the screen is really closing, so a
		// destroy-and-recreate keeps them. The next ShowSettings then loads them again.
		if(isFinishing())
			privacyAndActivitySettings = null;
		super.onDestroy();
	}
	
	@Override
	public void onRequestComplete( final int aStatus, final int aReqId ) 
	{
		super.onRequestComplete(aStatus, aReqId);
		// The completion callback may come off the UI thread, so dialog and toast work is posted
		// to the handler created in onCreate.
		mHandler.post(new Runnable() 
		{
			public void run() 
			{
				// Only status 200 counts as success. Any other status dismisses the dialog and
				// shows a network error toast instead.
				if( aStatus == 200 )
				{
					switch( aReqId )
        			{
        			case HTTP_REQ_LOAD_PRIVACY_ACTIVITY: onLoadPrivacySettings(); break;
        			}
					return;
				}
				mProgressDialog.dismiss();
				showToast(R.string.Network_Error_text);
			}
		});
	}
	
	protected void onLoadPrivacySettings()
	{
		// Replaces the shared object with the parsed reply. For example, a later
		// ShowSettingsActivity reads its toggle states from this instance.
		privacyAndActivitySettings= mHttpGet.getDataAsInstance(PrivacyActivity.class); 
		mProgressDialog.dismiss();
	}

	public void onPersonalClick(View aView) 
	{
		mNext = (TextView)findViewById(R.id.show_settings_personal_next);
		mNext.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
		// The 300 ms delay lets the image_click animation play before the sub-screen opens. The
		// same pattern repeats in every row handler below.
		new Handler().postDelayed(new Runnable() 
		{
			public void run() 
			{
				startActivityForResult(new Intent(ShowSettings.this, ShowSettingsPersonal.class), PERSONAL_SETT);
			}
		}, 300);
	}

	public void onAddressClick(View aView) 
	{
		mNext = (TextView)findViewById(R.id.show_settings_address_next);
		mNext.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
		new Handler().postDelayed(new Runnable() 
		{
			public void run() 
			{
				startActivityForResult(new Intent(ShowSettings.this, ShowSettingsAddress.class), ADDRESS_SETT);
			}
		}, 300);
	}

	public void onPrivacyClick(View aView) 
	{
		mNext = (TextView)findViewById(R.id.show_settings_privacy_next);
		mNext.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
		new Handler().postDelayed(new Runnable() 
		{
			public void run() 
			{
				startActivityForResult(new Intent(ShowSettings.this, ShowSettingsPrivacy.class), PRIVACY_SETT);
			}
		}, 300);
	}

	public void onActivityClick(View aView) 
	{
		mNext = (TextView)findViewById(R.id.show_settings_activity_next);
		mNext.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
		new Handler().postDelayed(new Runnable() 
		{
			public void run() 
			{
				startActivityForResult(new Intent(ShowSettings.this, ShowSettingsActivity.class), ACTIVITY_SETT);
			}
		}, 300);
	}

	public void onSecurityClick(View aView) 
	{
		mNext = (TextView)findViewById(R.id.show_settings_security_next);
		mNext.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
		new Handler().postDelayed(new Runnable() 
		{
			public void run() 
			{
				startActivityForResult(new Intent(ShowSettings.this, ShowSettingsSecurity.class), SECURITY_SETT);
			}
		}, 300);
	}
	
	public void onFacebookClick(View aView) 
	{
		mNext = (TextView) findViewById(R.id.show_settings_facebook_next);
		mNext.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivityForResult(new Intent(ShowSettings.this,ShowSettingsFacebook.class), FACEBOOK_SETT);
			}
		}, 300);
	}
	
	public void onTwitterClick(View aView) 
	{
		mNext = (TextView) findViewById(R.id.show_settings_twitter_next);
		mNext.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startActivityForResult(new Intent(ShowSettings.this,ShowSettingsTwitter.class), TWITTER_SETT);
			}
		}, 300);
	}

	public void onDeviceClick(View aView) 
	{
		// When the card reader is reported as NOT_SUPPORTED, a note with an OK button is shown
		// instead of opening the device screen.
		if(CardSwipe.readerState() == CardSwipeService.State.NOT_SUPPORTED )
		{
			showNoteWithOK(R.string.Info_text, R.string.Unimag_not_supported_text);
			return;
		}
		mNext = (TextView)findViewById(R.id.show_settings_device_next);
		mNext.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click));
		new Handler().postDelayed(new Runnable() 
		{
			public void run() 
			{
				startActivityForResult(new Intent(ShowSettings.this, ShowSettingsDevice.class), DEVICE_SETT);
			}
		}, 300);
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent data) 
	{
		// Cancelled results, such as those set by ShowSettingsActivity's back handling, return
		// here without reaching the base class. Any other result is passed to super.
		if( aResultCode != RESULT_CANCELED )
		{
			if( aResultCode == RESULT_OK )
			{
				switch(aRequestCode)
				{
					case PRIVACY_SETT:
					break;
				}
			}
			super.onActivityResult(aRequestCode, aResultCode, data);
		}
	}
}

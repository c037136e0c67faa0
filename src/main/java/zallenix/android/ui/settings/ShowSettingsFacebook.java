/*
 * Runs a settings screen with three Facebook toggles, a Facebook sign-in and a two-step save.
 * onCreate presets the toggles from the cached user settings and reuses a stored token from the
 * login response. Turning the first toggle on runs authenticateFacebook, which fetches the profile
 * off the UI thread and posts the result back through mHandler. A save first POSTs the token,
 * expiry and id, then, on status 200, PUTs a settings copy. Only after that second 200 does
 * onSaveCompleted copy the toggle states into the cached RESTkit objects and close the screen.
 * FBAccessCode, FBAccessExpirationDate and userId carry the credentials between these steps.
 */
package zallenix.android.ui.settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.REST.representations.settings.Settings;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.FacebookGraph;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import org.json.JSONObject;

public class ShowSettingsFacebook extends Activity
{
	/**
	 * Holds the three publishing flags as the strings "1" or "0". Each setter maps true to "1" and
	 * false to "0".
	 */
	public class FacebookSettings
	{
		@SerializedName("publishFacebook")
		public String publishFacebook;

		@SerializedName("postToFacebookWall")
		public String postToFacebookWall;
		
		@SerializedName("publishAmountToFacebook")
		public String publishAmountToFacebook;

		public void PublishFacebook(boolean value)
		{
			publishFacebook = value ? "1" : "0";
		}

		public void PostToFacebookWall(boolean value)
		{
			postToFacebookWall = value ? "1" : "0";
		}

		public void PublishAmount(boolean value)
		{
			publishAmountToFacebook = value ? "1" : "0";
		}
	}

	/**
	 * Request body for the credential POST, with Gson names set by SerializedName. It is static so
	 * saveFacebookCredentials can build it without an activity instance.
	 */
	public static class FacebookRequest
	{
		@SerializedName("faceBookAccessCode")
		public String faceBookAccessCode;
		
		@SerializedName("facebookExpiredDate")
		public String facebookExpiredDate;
		
		@SerializedName("faceBookId")
		public String faceBookId;

		public FacebookRequest(String FB, String exp, String id)
		{
			faceBookAccessCode = FB;
			facebookExpiredDate = exp;
			faceBookId = id;
		}
	}

	/**
	 * Request ids passed with each request and switched on in onRequestComplete to pick the next
	 * step.
	 */
	protected static final int HTTP_REQ_SAVE_ACCESS_CODES 			= 10121;

	protected static final int HTTP_REQ_SAVE_FB_SETTINGS 			= 4033;
		
	private HttpPut<Settings> mHttpPut;
	
	private HttpPost<FacebookRequest> mHttpPost;

	private View mLayoutEnabled, mLayoutPost, mLayoutPostAmount;
	
	private ImageView imagePhoto;
	
	private ImageLoader imageLoader = new ImageLoader(this);
	
	JSONObject json = null;
	/**
	 * These start empty and are filled either from the login response or by a successful
	 * authorization. Saving without either sends the empty strings.
	 */
	String FBAccessCode = "";
	String FBAccessExpirationDate = "";
	String userId = "";
	
	@Override
	protected void onCreate(Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);
		
		// When isGlobalVariableExist returns false, no handler, web service or views are set up
		// here.
		if(isGlobalVariableExist()) 
		{
			mHandler							= new Handler();
			mWebService 	    				= WebServiceEngine.connect();

			// Android requires window features to be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.show_settings_facebook);
			
			
			mLayoutEnabled = findViewById(R.id.layoutEnabled);
			mLayoutPost = findViewById(R.id.layoutPost);
			mLayoutPostAmount = findViewById(R.id.layoutPostAmount);		
			imagePhoto =  (ImageView)findViewById(R.id.imagePhoto);
			
			boolean Enabled = false, Post = false, PostAmount = false;
		
			// A flag counts as on only when its value equals "1"; "0" or any other value leaves
			// the toggle off.
			if (RESTkit.getUserSettings().publishFacebook.equals("1")) Enabled = true;
			if (RESTkit.getUserSettings().postToFacebookWall.equals("1")) Post = true;
			if (RESTkit.getUserSettings().publishAmountToFacebook.equals("1")) PostAmount = true;
			
			
			// A stored token is reused only when a login response exists, publishing is on and the
			// access code is non-empty.
			if (RESTkit.getLoginResponse() != null && Enabled && RESTkit.getLoginResponse().facebookAccessCode != null && RESTkit.getLoginResponse().facebookAccessCode.length() > 0)
			{
				FBAccessCode = RESTkit.getLoginResponse().facebookAccessCode;
				FBAccessExpirationDate = RESTkit.getLoginResponse().facebookExpirationDate;
				userId = RESTkit.getLoginResponse().facebookId;
			}
								
			// Turning this toggle on starts Facebook sign-in, and turning it off resets the photo
			// to the default image.
			setupOnOff(mLayoutEnabled, Enabled, new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
					{
						ZallenixDEBUG.log("--- FB enabled ->  invoke authenticateFacebook() ---");
						authenticateFacebook();
					}
					else
					{
						imagePhoto.setImageResource(R.drawable.default_user);
					}					
				}
			}, R.id.toggleButtonEnabled);
			
			setupOnOff(mLayoutPost, Post, R.id.toggleButtonPost);
			setupOnOff(mLayoutPostAmount, PostAmount, R.id.toggleButtonPostAmount);
		}
	}
	
	public void authenticateFacebook()
	{
		ZallenixDEBUG.log("--- ShowSettingsFacebook::authenticateFacebook() IN: ---");
		// The member signs in to Facebook; the token, its expiry and the member's Facebook id are
		// kept for the save, and the Facebook profile photo is shown.
		FacebookGraph.authorize(this, "publish_actions", new FacebookGraph.AuthListener() {
			@Override
			public void onAuthorized(final String accessToken, final String expires) {
				mProgressDialog = ProgressDialog.show(ShowSettingsFacebook.this, null, getString(R.string.Loading_text), false);
				// The Graph fetch runs on its own thread; the result is posted to mHandler so the
				// dialog and views are touched on the UI thread.
				new Thread(new Runnable() {
					public void run() {
						final JSONObject me = FacebookGraph.get("me", accessToken);
						mHandler.post(new Runnable() {
							public void run() {
								mProgressDialog.dismiss();
								// A null profile is treated like a failed sign-in, so onFailed
								// switches the toggle back off and shows the failure toast.
								if (me == null) {
									onFailed();
									return;
								}
								json = me;
								FBAccessCode = accessToken;
								FBAccessExpirationDate = expires;
								// optString yields "" when the profile has no "id", and that empty
								// id is then used for the picture URL.
								userId = me.optString("id");
								imageLoader.DisplayImage(FacebookGraph.pictureUrl(userId), imagePhoto, null);
								showToast(getString(R.string.Authentication_text) + " " + getString(R.string.Success_text));
							}
						});
					}
				}).start();
			}

			@Override
			public void onFailed() {
				// Setting the toggle to false fires its change listener, which also resets the
				// photo to the default image.
				setOnOff(mLayoutEnabled, false, R.id.toggleButtonEnabled);
				showToast(getString(R.string.Authentication_text) + " " + getString(R.string.Failed_text));
			}
		});
		ZallenixDEBUG.log("--- ShowSettingsFacebook::authenticateFacebook() OUT. ---"); 		
	}	
	
	/**
	 * Makes the whole row clickable: a click flips the button, so a checked button becomes
	 * unchecked and an unchecked one becomes checked.
	 */
	public void setupOnOff(View view, boolean value, int aRid)	{
		final ToggleButton button = (ToggleButton)view.findViewById(aRid);

		button.setChecked(value);
		view.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					if (button.isChecked()) button.setChecked(false); else  button.setChecked(true);
				}
			});
	}
	
	public void setupOnOff(View view, boolean value, android.widget.CompoundButton.OnCheckedChangeListener listener, int aRid)	{
		final ToggleButton button = (ToggleButton)view.findViewById(aRid);

		button.setChecked(value);
		// The listener is attached after setChecked, so presetting the initial state does not
		// start a sign-in.
		button.setOnCheckedChangeListener(listener);
		view.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					if (button.isChecked()) button.setChecked(false); else  button.setChecked(true);
				}
			});

	}
	
	/**
	 * setChecked notifies any listener already attached, such as the one on the enable toggle.
	 */
	public void setOnOff(View view, boolean isOn, int aRid)	{
		final ToggleButton button = (ToggleButton)view.findViewById(aRid);
		button.setChecked(isOn);
	}	
	
	public boolean getOnOff(View view, int aRid){
		final ToggleButton button = (ToggleButton)view.findViewById(aRid);
		return button.isChecked();
	}		
	
	public void onFBSaveClicked(View view)
	{
		// Every save starts with the credential POST, even when the token has not changed. The
		// progress dialog is shown only when a request was actually submitted.
		mHttpPost = ShowSettingsFacebook.saveFacebookCredentials(FBAccessCode, FBAccessExpirationDate, userId, this);
		
		if(mHttpPost != null)
		{
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
		}
	}
	
	/**
	 * Both exception types are logged and swallowed. If "user_facebook_settings" cannot be
	 * resolved, null is returned and nothing is sent. Otherwise the request is submitted on a
	 * fresh engine connection, and listener later gets HTTP_REQ_SAVE_ACCESS_CODES.
	 */
	public static HttpPost<FacebookRequest> saveFacebookCredentials(String FBAccessCode, String FBAccessExpirationDate, String userId, IWebServiceListener listener)
	{
		HttpPost<FacebookRequest> mHttpPost;
		
		WebServiceEngine mWebService 	    				= WebServiceEngine.connect();

		String uri = null;
		
		try {
			uri = RESTkit.resourceFor("user_facebook_settings");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		
		if (uri == null)
		{
			mHttpPost = null;
		}
		else
		{
			uri += "?as=json";

	        FacebookRequest request = new FacebookRequest(FBAccessCode, FBAccessExpirationDate, userId);		
	
			mHttpPost = new HttpPost<FacebookRequest>(uri, request, FacebookRequest.class, HTTP_REQ_SAVE_ACCESS_CODES, listener);
			mWebService.submit(mHttpPost);
		}
		
		return mHttpPost;
		
	}
	
	@Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
        mHandler.post(new Runnable() 
        {
                @Override
                public void run() 
                {
                        if (aStatus == 200) 
                        {
                        	switch (aReqId)
                        	{
                        		case HTTP_REQ_SAVE_ACCESS_CODES:
                        			onSaveSettings();
                        			break;
                        		case HTTP_REQ_SAVE_FB_SETTINGS:
                        			onSaveCompleted();
                                	break;
                        	}
                        } 
                        else 
                        {
                    		mProgressDialog.dismiss();
                            showToast(R.string.Network_Error_text);
                         }
                }
        });
	}
	
	/**
	 * This is the second step of the save, run only after the credential POST returned 200. If
	 * "user_settings" cannot be resolved, nothing is submitted.
	 */
	protected void onSaveSettings() 
	{
		
		String uri = null;
		
		try {
			uri = RESTkit.resourceFor("user_settings");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		
		if (uri != null)
		{
			uri += "?as=json";
	
	        // The changes are made on a clone, so the cached settings are updated only after the
	        // server confirms, in onSaveCompleted.
	        Settings s = RESTkit.getUserSettings().Clone();
	        s.PublishFacebook(getOnOff(mLayoutEnabled,R.id.toggleButtonEnabled));
	        s.PostToFacebookWall(getOnOff(mLayoutPost,R.id.toggleButtonPost));
	        s.PublishAmount(getOnOff(mLayoutPostAmount,R.id.toggleButtonPostAmount));
	        
	        //Do not save the picture in this case
	        s.picture = null;
	        s.signature = null;
	        
	        // The pin, password and security response are encrypted with the current session key
	        // before the settings are sent.
	        s.pin = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), s.pin);
	        s.password = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), s.password);
			s.security_response =  SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), s.security_response);
	        
	        mHttpPut = new HttpPut<Settings>(uri, s, Settings.class, HTTP_REQ_SAVE_FB_SETTINGS, this);
			mWebService.submit(mHttpPut);
		}
	}
	
    protected void onSaveCompleted() 
    {
		// The toggles are read again at completion time, and their states are mirrored into the
		// cached login response and user settings.
		boolean Enable = getOnOff(mLayoutEnabled,R.id.toggleButtonEnabled);
        boolean Post = getOnOff(mLayoutPost,R.id.toggleButtonPost);
        boolean PostAmount = getOnOff(mLayoutPostAmount,R.id.toggleButtonPostAmount);
        
        if (RESTkit.getLoginResponse()!=null)
        {
	        RESTkit.getLoginResponse().facebookAccessCode = FBAccessCode;
	        RESTkit.getLoginResponse().facebookExpirationDate = FBAccessExpirationDate;
	    	RESTkit.getLoginResponse().facebookId = userId;
	    	// The login response records the enabled state as "Y" or "N", while the settings use
	    	// "1" or "0".
	    	RESTkit.getLoginResponse().facebookEnabled = Enable ? "Y" : "N";
        }
    	
        RESTkit.getUserSettings().publishFacebook = Enable ? "1" : "0";
        RESTkit.getUserSettings().postToFacebookWall = Post ? "1" : "0";
        RESTkit.getUserSettings().publishAmountToFacebook = PostAmount ? "1" : "0";
         
		mProgressDialog.dismiss();
        showToast(R.string.Saved_successfully_text); 
        // The screen closes only after both requests have succeeded.
        finish();
    }	
	
}

/*
 * Posts a message to a merchant's Facebook and Twitter accounts. The caller sets the static
 * merchant before opening the screen; onCreate then uses the merchant's settings, fetching them
 * with an HTTP GET if the merchant has none and storing the result on the merchant. setupFields
 * sets one toggle per network from those settings. The action button posts the message on a worker
 * thread to each network that is both toggled on and enabled, shows each result as a toast, and
 * finishes with RESULT_OK.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.merchants.MerchantSettingsOption;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.FacebookGraph;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.twitter.TwitterApi;

public class SocialPostActivity extends IPhoneHeaderActivity {
	
	/**
	 * Request id that identifies the settings reply in onRequestComplete.
	 */
	private static final int HTTP_REQ_MERCHANT_SETTINGS = 214;
	
	/**
	 * Static hand-off from the caller; onIsGlobalVariableExist requires it to be non-null, and
	 * settings fetched here stay cached on it.
	 */
	public static MerchantModel merchant;

	private View layoutFacebook;
	private View layoutTwitter;
	private EditText editMessage;
	private HttpGet mHttpGet;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// check if the global variable exist and initialize the communication
		if (isGlobalVariableExist()) {
			if (merchant == null) {
				showToast(getString(R.string.No_Merchant_Selected_text));
				finish();
			} else {
				setContentView(R.layout.social_post_layout);
				setTitle(getString(R.string.Social) + " " + getString(R.string.post));
				showActionButton();
				setActionText(getString(R.string.post));
				
				fillMerchantsSettings();
			}
		}	
	}

	@Override
	protected boolean onIsGlobalVariableExist() {
		 return super.onIsGlobalVariableExist() && merchant != null;
	}
	
	private void fillMerchantsSettings() {
		// Settings already on the merchant skip the network call; if the resource cannot be
		// resolved, nothing is fetched, the fields are never set up, editMessage stays null and
		// the post action does nothing.
		if (merchant.getSettings() == null) {
			//
			// do the merchant settings communication here
			//
			String uri = null;

	        try {
	          uri = RESTkit.resourceFor("merchant_settings");
	        } catch (ResourceNotFoundException e) {
	          ZallenixDEBUG.log(e.toString());
	        } catch (Exception e2) {
	          ZallenixDEBUG.log(e2.toString());
	        }

	        if (uri != null) {
	          uri += "?as=json";
	          mHttpGet = new HttpGet(uri, HTTP_REQ_MERCHANT_SETTINGS , this);
	          mWebService.submit(mHttpGet);
	          mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
	         }
		} else {
			setupFields();
		}
	}
	
	@Override
	public void onRequestComplete(final int aStatus,final int aReqId) {
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				if (aStatus == 200){
					// Only the settings request id is handled; a 200 reply with another id leaves
					// the progress dialog open.
					switch (aReqId) {
	                  case HTTP_REQ_MERCHANT_SETTINGS:
	                	  onLoadMerchantSettings();
	                    break;
					}
				} else {
					mProgressDialog.dismiss();
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});	
	}
	
	protected void onLoadMerchantSettings(){
		// Storing the parsed settings on the merchant means later openings go straight to
		// setupFields.
		MerchantSettingsOption merchantSettings = mHttpGet.getDataAsInstance(MerchantSettingsOption.class);
		merchant.setSettings(merchantSettings);
		
		mProgressDialog.dismiss();
		setupFields();
	}
	
	private void setupFields() {
		layoutFacebook = findViewById(R.id.layoutFacebook);
		layoutTwitter = findViewById(R.id.layoutTwitter);
		
		setupOnOff(layoutFacebook, merchant.getSettings().isFacebook());
		setupOnOff(layoutTwitter, merchant.getSettings().isTwitter());
		
		editMessage = (EditText) findViewById(R.id.editMessage);
	}
	
	/**
	 * A row whose setting is off gets an unchecked, disabled toggle; when it is on, tapping
	 * anywhere on the row flips the toggle.
	 */
	public void setupOnOff( View view, boolean value) {
		final ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
		button.setChecked(value);
		
		if (value==false) {
			button.setEnabled(false);
		} else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ( button.isChecked() ) {
						button.setChecked(false);
					} else {
						button.setChecked(true);
					}
				}
			});
		}
	}
	
	public boolean getOnOff( View view) {
		ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
		return button.isChecked();
	}
	
	protected void onCompletePost(){
		mProgressDialog.dismiss();
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	protected void onActionClicked() {
		// Fields exist only after the settings have loaded, so a null editMessage means the screen
		// is not ready to post.
		if (editMessage == null) {
			return;
		}
		mProgressDialog = ProgressDialog.show(this, null,
				getString(R.string.Posting_text), false);
		
		// Posting runs off the main thread; Twitter is tried before Facebook, and onCompletePost
		// is posted to mHandler only after both calls return.
		new Thread( new Runnable() {
			public void run() {
				String Message = editMessage.getText().toString();

				// Each network needs its toggle checked and its merchant setting enabled.
				if ( getOnOff(layoutTwitter) && merchant.getSettings().isTwitter()) {
					twitterPost( merchant.getSettings().twitterAccessCode,
							merchant.getSettings().twitterAccessSecretCode, Message);
				}
				
				if ( getOnOff(layoutFacebook) && merchant.getSettings().isFacebook() ) {
					facebookPost( merchant.getSettings().facebookAccessCode, Message);
				}
						
				mHandler.post( new Runnable() {
					public void run() {			
						onCompletePost();
					}
				});
			}
		}).start();
	}
	
	public void facebookPost( String AccessCode, String Message) {
		// Posts to the "me/feed" path using the merchant's Facebook access code.
		boolean posted = FacebookGraph.post(AccessCode, "me/feed", Message);
		showResult("Facebook " + getString(posted ? R.string.Success_text : R.string.Failed_text));
	}
	
	public void twitterPost( String AccessCode, String AccessSecretKey, String Message) {
		boolean posted = TwitterApi.tweet(AccessCode, AccessSecretKey, Message);
		showResult(getString(R.string.Twitter) + " " + getString(posted ? R.string.Success_text : R.string.Failed_text));
	}
	
	/**
	 * Called from the posting thread, so the toast is posted to mHandler rather than shown
	 * directly.
	 */
	public void showResult(final String aMessage) {
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				showToast(aMessage);
			}
		});
	}
}

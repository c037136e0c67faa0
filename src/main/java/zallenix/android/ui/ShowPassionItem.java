/*
 * Shows one passion, or one favorite, picked from the shared data cache by an index passed in the
 * intent. It fills the header views and then either uses cached details or fetches them from the
 * web service. On a first visit it also fetches the wallet if it has not been read, and the action
 * menu is built only once both replies have been handled. Each menu tile plays a click animation,
 * waits 400 ms, then starts a child activity or sends a REST request. Replies arrive in
 * onRequestComplete, are posted to the UI handler, and are dispatched by request id. The favorite,
 * join and volunteer toggles choose the HTTP verb from the "yes"/"no" flags in the details, and
 * flip that flag and the tile background when the server confirms.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantSettingsOption;
import zallenix.android.REST.representations.passions.PassionDetailsModel;
import zallenix.android.REST.representations.passions.PassionJoinModel;
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.REST.representations.passions.PassionSettingsModel;
import zallenix.android.REST.representations.wallet.WalletItem;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import zallenix.android.app.webservice.HttpDelete;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.payment.PassionCheckOut;
import zallenix.android.ui.payment.PassionPay;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ShowPassionItem extends Activity {

	/**
	 * Each request method first resets this through getUri and then appends its own path, so it
	 * only holds the URI of the request being built.
	 */
	String					mUri = null;
	
	/**
	 * Replaced in onCreate by the cache entry being shown; its id keys the details and settings
	 * caches and appears in every request path.
	 */
	PassionModel			mItem = new PassionModel();
	/**
	 * Stays -1 when the intent has no PASSION_INDEX extra, which selects the favorites list
	 * instead.
	 */
	private int				mIndex = -1;
	/**
	 * False when the screen was opened from the favorites list; removing the favorite then closes
	 * the screen instead of showing a note.
	 */
	boolean					mThisIsPassion = true;
	
  	TextView    			mWww = null;
  	ImageView   			mLogo = null;
 	TextView    			mDesc = null;
 		
 	/**
 	 * Shared by the details GET and the settings GET, so each response handler reads whichever of
 	 * the two was submitted last.
 	 */
 	HttpGet     			mGetPassReq = null;
 	/**
 	 * Stays null unless loadWallet built a URI; onDetailsResponse reads null as "no wallet reply
 	 * to wait for".
 	 */
 	HttpGet     			mGetWalletReq = null;
 	/**
 	 * Null until details come from the cache or the server; createMenu and every action handler
 	 * read its flags and merchant settings.
 	 */
 	PassionDetailsModel		mDetails = null;
 	/**
 	 * Container from the layout that createMenu appends the action tiles to.
 	 */
 	LinearLayout   			mMenu = null;
	
	/**
	 * Left null when the details say "makes" is "no", which makes addMenuItem render the checkout
	 * tile grey and not clickable.
	 */
	View.OnClickListener	mCheckoutListener = null;

	/**
	 * Shared by the favorite and volunteer PUT requests; onVolunteerResponse reads its reply from
	 * here.
	 */
	private	HttpPut<MerchantSettingsOption>	mPutReq = null;
	private	HttpPost<PassionJoinModel>		mJoinReq = null;
	
	View.OnClickListener 	mFavoriteListener = null;
	/**
	 * Shared DELETE request for removing a favorite, leaving, and stopping volunteering.
	 */
	HttpDelete              mUndoReq = null;
	View.OnClickListener 	mInviteListener = null;
	/**
	 * Like the checkout listener, the accept and pay listeners stay null when "gives" is "no",
	 * which disables those tiles.
	 */
	View.OnClickListener 	mPayListener = null;
	View.OnClickListener 	mJoinListener = null;
	View.OnClickListener 	mSettingsListener = null;
	View.OnClickListener 	mAcceptListener = null;
	View.OnClickListener 	mVolunteerListener = null;
	View.OnClickListener 	mHistoryListener = null;
	View.OnClickListener 	mCommunityListener = null;
		
	/**
	 * Intent most recently built by a tile or by the settings flow; overwritten on each use.
	 */
	Intent 					go = null;

 	/**
 	 * Tile layout of the last tapped favorite, join or volunteer tile. It is set in the click
 	 * handler so the reply handler can repaint that tile; null until such a tap.
 	 */
 	LinearLayout            mParentView = null;
	
// Response items

	final static int	HTTP_REQ_GET_DETAILS = 3;
	/**
	 * Request ids passed to each Http request and returned as aReqId in onRequestComplete. JOIN
	 * and REJOIN share one reply handler, and so do VOLUNTEER and UNVOLUNTEER.
	 */
	final static int    HTTP_REQ_GET_WALLET = 4;
	final static int	HTTP_REQ_MAKE_FAVORITE = 5;
	final static int	HTTP_REQ_UNDO_FAVORITE = 6;
	final static int	HTTP_REQ_JOIN = 7;
	final static int	HTTP_REQ_REJOIN = 8;
	final static int    HTTP_REQ_VOLUNTEER = 9;
	final static int	HTTP_REQ_UNVOLUNTEER = 10;
	final static int	HTTP_REQ_SETTINGS = 11;
	
// Passion actions activities
	
	final static int    PASSION_CHECKOUT = 0;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. SETTINGS, HISTORY and
	 * COMMUNITY have no case there, so their results show no note.
	 */
	final static int 	PASSION_PAY = 1;
	final static int 	PASSION_INVITE = 2;
	final static int 	PASSION_SETTINGS = 3;
	final static int	PASSION_ACCEPT = 4;
	final static int	PASSION_HISTORY = 5;
	final static int	PASSION_COMMUNITY = 6;

//-----------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
//-----------------------------------------------------------------
		super.onCreate(savedInstanceState);


		// Everything below runs only when isGlobalVariableExist returns true; otherwise only the
		// superclass setup has run.
		if(isGlobalVariableExist()) {

	        setContentView(R.layout.show_passion_item);
	        
	    	mMenu = (LinearLayout)this.findViewById(R.id.passion_menu_actions);
	        // These base-class fields are assigned here. The Handler is created on the UI thread,
	        // so the runnables posted in onRequestComplete run there.
	        mDataCache = DataCacheEngine.connect();
	        mHandler = new Handler();
	        mWebService = WebServiceEngine.connect();
			
	        // check which item is to be displayed

	        mIndex = this.getIntent().getIntExtra("PASSION_INDEX", -1);
	        
	        // Without PASSION_INDEX the favorites list is used, with FAVORITE_INDEX defaulting to
	        // 0. For example, FAVORITE_INDEX=2 loads favorites.get(2) and marks the screen as not
	        // a passion.
	        if(mIndex == -1) {
	            mIndex = this.getIntent().getIntExtra("FAVORITE_INDEX", 0);
	            mItem = mDataCache.favorites.get(mIndex);
	            mThisIsPassion = false;
	        } else {
	            mItem = mDataCache.passions.get(mIndex);
	        }
	        
	        TextView headline = (TextView)this.findViewById(R.id.passion_item_headline);
	        headline.setText(mItem.name);
	        
	        TextView name = (TextView)this.findViewById(R.id.passion_item_name);
	        name.setText(mItem.name);
	
	        TextView slogan = (TextView)this.findViewById(R.id.passion_item_slogan);
	        slogan.setText(mItem.slogan);
	        
	        mLogo = (ImageView)this.findViewById(R.id.passion_item_logo);
	        mWww = (TextView)this.findViewById(R.id.passion_item_www);
	        mDesc = (TextView)this.findViewById(R.id.passion_item_description);
			 
	        // Loads the logo asynchronously, showing the placeholder meanwhile; the last argument
	        // is the cache duration, 1000*60*2 = 120000 ms, or two minutes.
	        UrlImageViewHelper.setUrlDrawable(mLogo, mItem.uri, R.drawable.placeholder, 1000*60*2);
	        
	// Check for existing passion's details
	        
	        mDetails = mDataCache.passionDetails.get(mItem.id);
	        // Details are cached by item id. On a cache hit no request is sent and the menu is
	        // built at once, without checking or loading the wallet.
	        if(mDetails == null) {
	        	getPassionDetails();
	        } else {
	            mWww.setText(mDetails.site);
	            Linkify.addLinks(mWww, Linkify.WEB_URLS);
	            mDesc.setText(mDetails.description);
	            createMenu();
	        }
		}	
    }
 
	@Override
	public boolean onKeyDown(int key_code, KeyEvent event)
	{
    
	boolean rsp;
	
    	// Back finishes with RESULT_CANCELED and consumes the event; any other key goes to the
    	// superclass.
    	if(key_code == KeyEvent.KEYCODE_BACK) {
    		setResult(Activity.RESULT_CANCELED);
    		finish();	 
    		rsp = true;
	    }	else {
	    	rsp = super.onKeyDown(key_code, event);
	    }
		return rsp;
	}
	
//
// ---------------
// WEBSERVICE calls
// ---------------
//
	
	private void getUri(String aUri) {
		
		// Both exceptions are only logged, and mUri is assigned only when resourceFor returns;
		// callers then test mUri for null before building a request.
		try {
			mUri = RESTkit.resourceFor(aUri);
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e1) {
			ZallenixDEBUG.log(e1.toString());
		}
		
	}
		
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent data) {
	//-------------------------------------------------------------------------

		// Result code -999 requests a logout

		if(aResultCode == AppSettings.TIMEOUT) {
			super.onLogout();
		} else if(aResultCode != Activity.RESULT_CANCELED) {
		
		    // A child reporting OK_SUMMARY_NEXT opens ShowSummary with the merchant payment
		    // fields. It uses the PASSION_ACCEPT code, so a later RESULT_OK from the summary shows
		    // the payment-accepted note. The amount is sent as a string by concatenating it with
		    // "".
		    if(aResultCode == AppSettings.OK_SUMMARY_NEXT) {
		    	
			    Intent data1 = new Intent(this, ShowSummary.class);
			    MerchantSettingsOption settings = mDetails.merchantsettings;
			    data1.putExtra("EVENT", settings.paymentEvent);
			    data1.putExtra("EVENT_AMOUNT", "" + settings.paymentEventValue);
			    data1.putExtra("DEPARTMENT", settings.paymentDepartment);
			    data1.putExtra("TEAM", settings.paymentTeam);
			    data1.putExtra("CAMPAIGN", settings.paymentCampaign);
			    this.startActivityForResult(data1, PASSION_ACCEPT);
	
		    } else if(aResultCode == Activity.RESULT_OK) {
			    
			    // On RESULT_OK the three payment codes show the payment note and an invite shows a
			    // thank-you; the other codes fall through silently.
			    switch(aRequestCode) {
			    case PASSION_CHECKOUT:
			    case PASSION_PAY:
			    case PASSION_ACCEPT:
			        showNoteWithOK(R.string.Payment_Accepted_text, R.string.Payment_was_accepted_text);
		   	    	break;
			    case PASSION_INVITE:
			        showNoteWithOK(R.string.Thank_You_text, R.string.Invitation_sent_text);
			    	break;
			    }
		   }  else if(aResultCode == AppSettings.DONE) {	
		        // DONE shows the thank-you title with the payment-accepted text, whatever the
		        // request code.
		        showNoteWithOK(R.string.Thank_You_text, R.string.Payment_was_accepted_text);
		    }
		    
		}
		// The superclass is always called last, including after a logout.
		super.onActivityResult(aRequestCode, aResultCode, data);
	}

//-------------------------------	
	private void getPassionDetails() {
	//-------------------------------	

		getUri("members");

		if(mUri != null) {
			
	        // Builds, for example, "<members>/42/passions/7?as=json" for member 42 and item 7.
	        mUri = mUri + "/" + RESTkit.sharedClient().getMemberId() + 
					"/passions/" + mItem.id + "?as=json";
			
	        mGetPassReq = new HttpGet(mUri, HTTP_REQ_GET_DETAILS, this);
			mWebService.submit(mGetPassReq);
	
			// The dialog stays up until the error branch dismisses it or until the reply that
			// builds the menu does.
			mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.Loading_text), false);
		
			// The wallet is requested only if the cache has not read it yet; it is sent after the
			// details, so both requests are in flight together.
			if(!mDataCache.mIsWalletRead) {
				this.loadWallet();
			}
		}
	}

//--------------------------------------------------------------------------------
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
	//--------------------------------------------------------------------------------

		ZallenixDEBUG.log("-------- ShowPassionItem::onRequestComplete() : ID = " + aReqId +
			" ,status =  " + aStatus + " -----");
		
		final Object dummy = new Object();
		
		synchronized(dummy) {
	        // The result is handled on the UI thread through mHandler, so views and dialogs are
	        // only touched there.
	        mHandler.post(new Runnable() {
	            public void run() {
	            	// Any status other than 200, for any request id, dismisses the dialog and
	            	// shows a network error. A 200 with an id not listed below is ignored.
	            	if(aStatus == HttpURLConnection.HTTP_OK) {
	            		switch(aReqId) {
	            		case HTTP_REQ_GET_DETAILS:
	            			onDetailsResponse();
	            			break;
	            			
	            		case HTTP_REQ_GET_WALLET:
	            			onWalletResponse();
	   	                	break;
	
	            		case HTTP_REQ_SETTINGS:
	            			onSettingsResponse();
	   	                	break;
	
	            		case HTTP_REQ_MAKE_FAVORITE:
	            			onDoFavoriteResponse();
	   	                	break;
	
	            		case HTTP_REQ_UNDO_FAVORITE:
	            			onUndoFavoriteResponse();
	   	                	break;
	
	 	                case HTTP_REQ_JOIN:
	            		case HTTP_REQ_REJOIN:
	            			onJoinResponse();
	   	                	break;
	
	            		case HTTP_REQ_VOLUNTEER:
	            		case HTTP_REQ_UNVOLUNTEER:
	            			onVolunteerResponse();
	   	                	break;
	   	 	                			   
	            		}
	            	} else {
	            	    mProgressDialog.dismiss();
	            		showToast(R.string.Network_Error_text);
	            	}	            	
	            }
	        });
		}
	}
	
	//--------------------------------------------------------------------------------
	private void onDetailsResponse() {
		//--------------------------------------------------------------------------------

		mDetails = mGetPassReq.getDataAsInstance(PassionDetailsModel.class);
		// Null means the reply body could not be read as a PassionDetailsModel; the dialog is
		// closed and no menu is built.
		if(mDetails == null) {
			mProgressDialog.dismiss();
			showToast(R.string.Internal_Server_error_text);
		} else {
			
			// save passions details
		
			mDataCache.passionDetails.put(mItem.id, mDetails);	
            // Linkify makes the site text a clickable web link, the same as on the cache-hit path
            // in onCreate.
            mWww.setText(mDetails.site);
            Linkify.addLinks(mWww, Linkify.WEB_URLS);
            mDesc.setText(mDetails.description);

	        ZallenixDEBUG.log("----- OK, WE HAVE PASSIONS DETAILS DATA NOW -----");
				
			// Build the menu only if no wallet request was made or its reply has been handled.
			// onWalletResponse makes the matching check on the details, so exactly one of them
			// builds the menu.
			if(mGetWalletReq == null) {
				mProgressDialog.dismiss();
	        	createMenu();
			} else if(mDataCache.mIsWalletRead) {
				mProgressDialog.dismiss();
	        	createMenu();
			}
		}
	}
		
	
// ---------------
// wallet
// ---------------
	
	private void loadWallet() {
	//-------------------------	

		String uri = null;
	
		try {
			uri = RESTkit.resourceFor("members");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		
		// When the resource lookup fails no request is made, and mGetWalletReq stays null.
		if(uri != null) {
			uri = uri + "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/wallet?as=json";
			mGetWalletReq = new HttpGet(uri, HTTP_REQ_GET_WALLET, this);
			mWebService.submit(mGetWalletReq);
		}
	}

	private void onWalletResponse() {
		
		// The TypeToken keeps the generic type ArrayList<WalletItem>, so the reply can be parsed
		// into typed wallet items rather than untyped objects.
		Type WalletList = new TypeToken<ArrayList<WalletItem>>(){}.getType();
		mDataCache.wallet = (ArrayList<WalletItem>)mGetWalletReq.getDataAsArrayList(WalletList);// Read the Wallet
		// Marking the wallet as read stops later getPassionDetails calls from requesting it again.
		mDataCache.mIsWalletRead = true;
	
        ZallenixDEBUG.log("----- OK, WE HAVE WALLET DATA NOW -----");
			
		// loadWallet is only called from getPassionDetails, which runs while mDetails is null, so
		// mDetails is set here once the details reply has been handled.
		if(mDetails != null) {
			mProgressDialog.dismiss();
        	createMenu();
		}
	}
	
// -------------------
// Add/Remove as favorite
// --------------------

	private void favorite() {
	//--------------------------------	

		getUri("members");

		if(mUri != null) {
	        // Builds, for example, "<members>/42/favorites/7?as=json"; the same URI serves both
	        // the PUT and the DELETE.
	        mUri = mUri + "/" + RESTkit.sharedClient().getMemberId() + 
					"/favorites/" + mItem.id + "?as=json";
	
			mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.Processing_text), false);

			// "no" sends a PUT with no body to add the favorite; any other value sends a DELETE to
			// remove it.
			if(mDetails.favorite.equalsIgnoreCase("no")) {
				mPutReq = new HttpPut<MerchantSettingsOption>(mUri, HTTP_REQ_MAKE_FAVORITE, this);
				mWebService.submit(mPutReq);
			}  else {
				mUndoReq = new HttpDelete(mUri, HTTP_REQ_UNDO_FAVORITE, this);
				mWebService.submit(mUndoReq);
			}	
	    }
	}
	
	//--------------------------------	
	private void onDoFavoriteResponse() {
	//--------------------------------	

		mProgressDialog.dismiss();

		// The note names the passion through the formatted string, and the tile turns to its "on"
		// background if one was recorded.
		showNoteWithOK(this.getString(R.string.Success_text), this.getString(R.string.You_Have_Made_XXX_as_Your_Favorite_text, mDetails.name));
		if(mParentView != null) {
			mParentView.setBackgroundResource(R.drawable.btn_keyboard_key_trans_normal_on);
		}
		// The flag is updated locally so the next tap sends the opposite request. The cached
		// favorites list is cleared because it no longer matches.
		mDetails.favorite = "yes";
		mDataCache.favorites.clear();
	}

	private void onUndoFavoriteResponse() {
	//------------------	

		mProgressDialog.dismiss();

		if(mParentView != null) {
			mParentView.setBackgroundResource(R.drawable.btn_keyboard_key_trans_normal_off);
		}
		mDetails.favorite = "no";
		mDataCache.favorites.clear();
		
		// When opened from the favorites list the entry is no longer a favorite, so the screen
		// closes with RESULT_CANCELED instead of showing a note.
		if(!mThisIsPassion) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			showNoteWithOK(this.getString(R.string.Passion_text), this.getString(R.string.You_Have_Removed_XXX_as_Your_Favorite_text, mDetails.name));
		}

	}
	
	// -------------------
	// Join
	// --------------------

	private void join() {
	//--------------------------------	
		
		getUri("members");

		if(mUri != null) {
	        // Builds, for example, "<members>/42/join/7?as=json" for both the join and the leave
	        // request.
	        mUri = mUri + "/" + RESTkit.sharedClient().getMemberId() + 
					"/join/" + mItem.id + "?as=json";
	
			mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.Processing_text), false);

			// Not a member sends a POST carrying a PassionJoinModel for the item; a member sends a
			// DELETE with the REJOIN id.
			if(mDetails.member.equalsIgnoreCase("no")) {

				PassionJoinModel out = new PassionJoinModel(mItem.id);
				
				mJoinReq = new HttpPost<PassionJoinModel>(mUri, out,
								PassionJoinModel.class, HTTP_REQ_JOIN, this);
				
				mWebService.submit(mJoinReq);

			} else {
				mUndoReq = new HttpDelete(mUri, HTTP_REQ_REJOIN, this);
				mWebService.submit(mUndoReq);
			}
			
	    }
	}
	
	private void onJoinResponse() {
	//----------------------------	
	
		ServerResponse rsp;
		
		mProgressDialog.dismiss();

		// The member flag has not changed since the request was sent, so this branch reads the
		// reply from the same object that was submitted: mJoinReq for a join, mUndoReq for a
		// leave.
		if(mDetails.member.equalsIgnoreCase("no")) {
			
			rsp = mJoinReq.getDataAsInstance(ServerResponse.class);
			if(rsp == null) {
				showToast(R.string.Internal_Server_error_text);
				return;
			}

			// Code "00" means success and flips the flag and tile; any other code shows the
			// server's own message.
			if(rsp.getCode().equalsIgnoreCase("00")) {
				
				showNoteWithOK(this.getString(R.string.Success_text), this.getString(R.string.You_Have_Joined_with_XXX_text, mDetails.name));
				
				if(mParentView != null) {
					mParentView.setBackgroundResource(R.drawable.btn_keyboard_key_trans_normal_on);
				}
				mDetails.member = "yes";
				
			} else {
				showToast(rsp.getMessage());
			}
		} else {	
			rsp = mUndoReq.getDataAsInstance(ServerResponse.class);
			if(rsp == null) {
				showToast(R.string.Internal_Server_error_text);
				return;
			}
			if(rsp.getCode().equalsIgnoreCase("00")) {
				
				// Leaving shows only a short toast, unlike joining, which shows a note with the
				// passion name.
				showToast(R.string.Success_text);	
				
				if(mParentView != null) {
					mParentView.setBackgroundResource(R.drawable.btn_keyboard_key_trans_normal_off);
				}
				mDetails.member = "no";
				
			} else {
				showToast(rsp.getMessage());
			}

		}
	}

	// -------------------
	// Become or remove as volunteer
	// --------------------

	private void volunteer() {
	//--------------------------------	

		getUri("campaigns");

		if(mUri != null) {
	        // Campaign paths put the item id before the member id, for example
	        // "<campaigns>/7/volunteer/42?as=json".
	        mUri = mUri + "/" + mItem.id + "/volunteer/" +
	        		RESTkit.sharedClient().getMemberId() + "?as=json";
	
			mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.Processing_text), false);

			// The ambassador flag chooses a PUT to volunteer or a DELETE to stop;
			// onVolunteerResponse branches on the same unchanged flag.
			if(mDetails.ambassador.equalsIgnoreCase("no")) {
				mPutReq = new HttpPut<MerchantSettingsOption>(mUri, HTTP_REQ_VOLUNTEER, this);
				mWebService.submit(mPutReq);
			} else {
				mUndoReq = new HttpDelete(mUri, HTTP_REQ_UNVOLUNTEER, this);
				mWebService.submit(mUndoReq);
			}		
		
	    }
	}
	
	private void onVolunteerResponse() {
	//----------------------------	
	
		ServerResponse rsp;
		
		mProgressDialog.dismiss();

		// Reads the PUT reply when becoming a volunteer and the DELETE reply when stopping, each
		// checked for code "00".
		if(mDetails.ambassador.equalsIgnoreCase("no")) {
			
			rsp = mPutReq.getDataAsInstance(ServerResponse.class);
			if(rsp == null) {
				showToast(R.string.Internal_Server_error_text);
				return;
			}

			if(rsp.getCode().equalsIgnoreCase("00")) {
				
				showNoteWithOK(this.getString(R.string.Success_text), this.getString(R.string.You_Have_Joined_as_a_Volunteer_for_XXX_text, mDetails.name));
				
				if(mParentView != null) {
					mParentView.setBackgroundResource(R.drawable.btn_keyboard_key_trans_normal_on);
				}
				mDetails.ambassador = "yes";
				
			} else {
				showToast(rsp.getMessage());
			}
		} else {	
			rsp = mUndoReq.getDataAsInstance(ServerResponse.class);
			if(rsp == null) {
				showToast(R.string.Internal_Server_error_text);
				return;
			}
			if(rsp.getCode().equalsIgnoreCase("00")) {
				
				showNoteWithOK(this.getString(R.string.Passion_text), this.getString(R.string.You_Have_Been_Removed_as_a_Volunteer_for_XXX_text, mDetails.name));
				
				if(mParentView != null) {
					mParentView.setBackgroundResource(R.drawable.btn_keyboard_key_trans_normal_off);
				}
				mDetails.ambassador = "no";
				
			} else {
				showToast(rsp.getMessage());
			}

		}
	}

// -------------------
// Settings
// -----------------------	

	private void getSettings() {

		
		// Cached settings open the settings screen directly; otherwise they are fetched first and
		// the screen opens from onSettingsResponse.
		if(mDataCache.passionSettings.containsKey(mItem.id)) {
			
			go = new Intent(this, PassionSettings.class);
			go.putExtra("PASSION_ID", mItem.id);
			this.startActivityForResult(go, PASSION_SETTINGS); 	
		} else {
		
		getUri("members");

			if(mUri != null) {
		        // Builds, for example, "<members>/42/merchants/7/privacy?as=json"; this reuses
		        // mGetPassReq, which onSettingsResponse then reads.
		        mUri = mUri + "/" + RESTkit.sharedClient().getMemberId() +
						"/merchants/" + mItem.id + "/privacy?as=json";

		        mGetPassReq = new HttpGet(mUri, HTTP_REQ_SETTINGS, this);
				mWebService.submit(mGetPassReq);
		
				mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.Loading_text), false);

		    }
		}
	}

	private void onSettingsResponse() {
	//--------------------------------	

		mProgressDialog.dismiss();

		ZallenixDEBUG.log(" ShowPassionItem::onSettingsResponse() : Server response msg = " + mGetPassReq.getResponseMessage());

		// This exact server message, compared without case, means no stored settings. The cache
		// entry is removed and the screen still opens.
		if(mGetPassReq.getResponseMessage().equalsIgnoreCase("membersprivacy records not found")) {	// Settings not found
			mDataCache.passionSettings.remove(mItem.id);
		} else {
// Process DATA settings
			PassionSettingsModel settings = mGetPassReq.getDataAsInstance(PassionSettingsModel.class);
			// An unreadable settings body shows an error and does not open the settings screen.
			if(settings == null) {
				showToast(R.string.Internal_Server_error_text);
				return;
			} else {
				mDataCache.passionSettings.put(mItem.id, settings);
			}
		}
		
		// Only the id is passed to the settings screen; when settings were found they are now
		// stored in mDataCache.passionSettings under that id.
		go = new Intent(this, PassionSettings.class);
		go.putExtra("PASSION_ID", mItem.id);
		this.startActivityForResult(go, PASSION_SETTINGS); 
	}
	
	
	// ---Menu ---
	
    //
    // ------------------
    // CREATE MENU 
    // ------------------
    //
		 	
 	private void createMenu() {
 		
		Bitmap		raw;
		Bitmap		scaled;
		
		// Icon size comes from the cached screen size with integer division; for example, 1920 px
		// high and 1080 px wide gives 1920/12+15 = 175 by 1080/7+15 = 169.
		int iSize = mDataCache.deviceScreenHeight/12+15;
		int iWidth = mDataCache.deviceScreenWidth/7+15;
		
		
	// Accept

		if(mDetails.gives.equalsIgnoreCase("no")) {
				raw = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.menu_accept);
			} else {	
				raw = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.menu_accept);
 				mAcceptListener = new View.OnClickListener() {
           		 @Override
	             public void onClick(View v) {
           			 
           		    // The 400 ms delay lets the click animation play before the next activity
           		    // starts; every tile below uses the same pattern.
           		    v.startAnimation(AnimationUtils.loadAnimation(ShowPassionItem.this, R.anim.image_click));
           		    Handler handler = new Handler();
           		    handler.postDelayed(new Runnable() {
           		    public void run() {
           			    	
           			    	// Defaults apply when a merchant setting is null: tax "0.0", and CVV,
           			    	// zip and tip off. Each flag turns on only for "yes", compared without
           			    	// case.
           			    	Boolean show = false;
           			    	String tax = "0.0";
           			    	Boolean cvv = false;
           			    	Boolean zip  = false;
           			    	go = new Intent(ShowPassionItem.this, PassionAccept.class);
           			    	
           			    	go.putExtra("CATEGORY","passions");
           			    	if(mDetails.merchantsettings.taxRate != null) {
           			    		tax = mDetails.merchantsettings.taxRate;
           			    	}
           			    	go.putExtra("TAX_RATE", tax);
           			    	if(mDetails.merchantsettings.requiredCCV != null) {
           			    		cvv = mDetails.merchantsettings.requiredCCV.equalsIgnoreCase("yes");
           			    	}
           			    	go.putExtra("CVV_REQ", cvv);
           			    	if(mDetails.merchantsettings.requiredZip != null) {
           			    		zip = mDetails.merchantsettings.requiredZip.equalsIgnoreCase("yes");
           			    	}
           			    	go.putExtra("ZIP_REQ", zip);
           			    	go.putExtra("ID", mItem.id);
           			    	if(mDetails.merchantsettings.allowTip != null) {
           			    		show = mDetails.merchantsettings.allowTip.equalsIgnoreCase("yes");
           			    	}
           			    	go.putExtra("SHOW_TIP", show);
           			    	go.putExtra("NON_PROFIT",mDetails.isNonProfit());
           			    	go.putExtra("NAME",mDetails.name);
           			    	go.putExtra("LOGO_URL",mDetails.uri);
           			    	go.putExtra("WWW",mDetails.site);
           					go.putExtra("CAN_ACCEPT_AMEX", mDetails.CanAcceptAMEX());
           					go.putExtra("CAN_ACCEPT_CASH", mDetails.CanAcceptCash());
           					go.putExtra("CAN_ACCEPT_CHECK", mDetails.CanAcceptCheck());
           					go.putExtra("CAN_ACCEPT_DISCOVER", mDetails.CanAcceptDiscover());
           					go.putExtra("CAN_ACCEPT_MASTERCARD", mDetails.CanAcceptMasterCard());
           					go.putExtra("CAN_ACCEPT_VISA", mDetails.CanAcceptVISA());

           			    	startActivityForResult(go, PASSION_ACCEPT);
           		    	    }
           		    		}, 400L);       		    
	               }
	         };
	     }
		
		// The full-size decoded bitmap is recycled after scaling. Only this first tile gets a left
		// margin of 5; every tile after it uses 0.
		scaled = raw.createScaledBitmap(raw, iWidth, iSize, true);
		raw.recycle();
		mMenu.addView(addMenuItem(scaled,R.drawable.btn_keyboard_key_trans_normal,R.string.accept, mAcceptListener,5));
		
	// Pay
		if(mDetails.gives.equalsIgnoreCase("no")) {
			raw = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.menu_card);
		} else {
	
			raw = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.menu_card);
			
			mPayListener = new View.OnClickListener() {
           		 @Override
	             public void onClick(View v) {
           			 
           		    v.startAnimation(AnimationUtils.loadAnimation(ShowPassionItem.this, R.anim.image_click));
           		    Handler handler = new Handler();
           		    handler.postDelayed(new Runnable() {
           		    public void run() {
			    	
					    go = new Intent(ShowPassionItem.this, PassionPay.class);
					    go.putExtra("PASSION_NAME", mItem.name);
					    go.putExtra("PASSION_ID", mItem.id);
					    go.putExtra("TAX_RATE", mDetails.merchantsettings.taxRate);
					    go.putExtra("IMAGE_URI", mItem.uri);
					    go.putExtra("WWW", mDetails.site);
					    // forProfit is true unless the item's nonprofit indicator is "yes",
					    // compared without case.
					    go.putExtra("forProfit",!mItem.nonprofitindicator.equalsIgnoreCase("yes"));
					    startActivityForResult(go, PASSION_PAY);
           		    	    }
           		    		}, 400L);        		    
	               }
	         };

		}
		scaled = raw.createScaledBitmap(raw, iWidth, iSize, true);
		raw.recycle();
		mMenu.addView(addMenuItem(scaled,R.drawable.btn_keyboard_key_trans_normal,R.string.Pay_text, mPayListener,0));

		
		// Checkout
		
 		if(mDetails.makes.equalsIgnoreCase("no")) {
 				raw = BitmapFactory.decodeResource(this.getResources(),
 						R.drawable.menu_cart);
 			} else {	
 				raw = BitmapFactory.decodeResource(this.getResources(),
 						R.drawable.menu_cart);
 				mCheckoutListener = new View.OnClickListener() {
            		 @Override
 	             public void onClick(View v) {
            			 
            		    v.startAnimation(AnimationUtils.loadAnimation(ShowPassionItem.this, R.anim.image_click));
            		    Handler handler = new Handler();
            		    handler.postDelayed(new Runnable() {
            		    public void run() {
            			    	
            			    	
            			    	go = new Intent(ShowPassionItem.this, PassionCheckOut.class);
                			    go.putExtra("TAX_RATE",mDetails.merchantsettings.taxRate);
                			    go.putExtra("PASSION_ID", mItem.id);
                			    go.putExtra("PASSION_NAME", mItem.name);
                				// To show profile picture
                			    go.putExtra("IMAGE_URI", mItem.uri);
                			    go.putExtra("WWW", mDetails.site);
                			    go.putExtra("forProfit",!mItem.nonprofitindicator.equalsIgnoreCase("yes"));
                				
 
            			    	startActivityForResult(go, PASSION_CHECKOUT);

            		    	    }
            		    		}, 400L);       		    
  	               }
  	         };
  	     }
 		
 		scaled = raw.createScaledBitmap(raw, iWidth, iSize, true);
 		raw.recycle();
 		mMenu.addView(addMenuItem(scaled,R.drawable.btn_keyboard_key_trans_normal,R.string.Checkout_text, mCheckoutListener,0));
 		
 		
 	// Community	
 		
	        raw = BitmapFactory.decodeResource(this.getResources(),
 						R.drawable.menu_network);
 			
	        scaled = raw.createScaledBitmap(raw, iWidth, iSize, true);
 	        raw.recycle();
	        
	  		// The community and history tiles are always enabled.
	  		mCommunityListener = new View.OnClickListener() {
            		 	@Override
            		 	public void onClick(View v) {
            			 
            		    	v.startAnimation(AnimationUtils.loadAnimation(ShowPassionItem.this, R.anim.image_click));
            		    	Handler handler = new Handler();
            		    	handler.postDelayed(new Runnable() {
            		    		public void run() {
            			    	
            			    		go = new Intent(ShowPassionItem.this, ShowPassionCommunity.class);
            			    		// The item goes to the community screen through a static field
            			    		// rather than intent extras, after its clientid is copied from
            			    		// the details.
            			    		mItem.clientid = mDetails.clientid;
            			    		ShowPassionCommunity.mItem = mItem;
            			    		startActivityForResult(go, PASSION_COMMUNITY);
					    
            			    }
            		    	}, 400L);
     	              }
     	         };
 		
	   		mMenu.addView(addMenuItem(scaled,R.drawable.btn_keyboard_key_trans_normal, R.string.community, mCommunityListener, 0));


 	// History	
 		
	        raw = BitmapFactory.decodeResource(this.getResources(),
 						R.drawable.menu_history);
 			
	        scaled = raw.createScaledBitmap(raw, iWidth, iSize, true);
 	        raw.recycle();
	        
	  		mHistoryListener = new View.OnClickListener() {
            		 	@Override
            		 	public void onClick(View v) {
            			 
            		    	v.startAnimation(AnimationUtils.loadAnimation(ShowPassionItem.this, R.anim.image_click));
            		    	Handler handler = new Handler();
            		    	handler.postDelayed(new Runnable() {
            		    		public void run() {
            			    	
            			    		go = new Intent(ShowPassionItem.this, ShowPassionHistory.class);
        						    // History receives the details clientid under the key
        						    // "passionID".
        						    go.putExtra("passionID", mDetails.clientid);
        						    startActivityForResult(go, PASSION_HISTORY);
					    
            			    }
            		    	}, 400L);
     	              }
     	         };
 		
	   		mMenu.addView(addMenuItem(scaled,R.drawable.btn_keyboard_key_trans_normal, R.string.history, mHistoryListener, 0));

 	// Settings-
 		
 		raw = BitmapFactory.decodeResource(this.getResources(),
 					R.drawable.menu_settings);
 		
        scaled = raw.createScaledBitmap(raw, iWidth, iSize, true);
        raw.recycle();

 		mSettingsListener = new View.OnClickListener() {
        		 	@Override
        		 	public void onClick(View v) {
        			 
        		    	v.startAnimation(AnimationUtils.loadAnimation(ShowPassionItem.this, R.anim.image_click));
        		    	Handler handler = new Handler();
        		    	handler.postDelayed(new Runnable() {
            		    public void run() {
											// Opens cached settings directly, or fetches them
											// first.
											getSettings();	
        		    	    }
        		    		}, 400L);
 	              }
 	         };
	
   		mMenu.addView(addMenuItem(scaled,R.drawable.btn_keyboard_key_trans_normal, R.string.Settings_text, mSettingsListener, 0));
		
 	// Favorite
 		
		int background;
		// The favorite tile starts "on" only when the flag is "yes"; the response handlers repaint
		// it later through mParentView.
		if(mDetails.favorite.equalsIgnoreCase("yes")) {
			background = R.drawable.btn_keyboard_key_trans_normal_on;
		} else {
			background = R.drawable.btn_keyboard_key_trans_normal_off;	
		}

        raw = BitmapFactory.decodeResource(this.getResources(),
 						R.drawable.menu_star);
 			
        scaled = raw.createScaledBitmap(raw, iWidth, iSize, true);
 	        raw.recycle();
	        
  		mFavoriteListener = new View.OnClickListener() {

     			 @Override
 	             public void onClick(View v) {
           
					// The clicked view is the image, and its parent is the tile layout from
					// addMenuItem. It is recorded before the delayed request so the reply handler
					// can repaint it.
					mParentView = (LinearLayout) v.getParent();
					
    		    	v.startAnimation(AnimationUtils.loadAnimation(ShowPassionItem.this, R.anim.image_click));
    		    	Handler handler = new Handler();
    		    	handler.postDelayed(new Runnable() {
        		    public void run() {
 
    		    			favorite();
					    
    		    	    }
    		    		}, 400L);        		    
 	              }
 	         };
 		
	   		mMenu.addView(addMenuItem(scaled, background, R.string.favorite, mFavoriteListener, 0));

	   		
	 // Join
	   		
	 		  if(mDetails.member.equalsIgnoreCase("yes")) {
	 			  // The join tile's starting background follows the member flag.
	 			  background = R.drawable.btn_keyboard_key_trans_normal_on;
	 		  } else {
	 			  background = R.drawable.btn_keyboard_key_trans_normal_off;	
	 		  }

	 		  raw = BitmapFactory.decodeResource(this.getResources(),
	 						R.drawable.menu_people);
 	
	  		mJoinListener = new View.OnClickListener() {

	     			 @Override
	 	             public void onClick(View v) {
	           
						mParentView = (LinearLayout) v.getParent();
						
	    		    	v.startAnimation(AnimationUtils.loadAnimation(ShowPassionItem.this, R.anim.image_click));
	    		    	Handler handler = new Handler();
	    		    	handler.postDelayed(new Runnable() {
	        		    public void run() {
	 
	    		    			join();
						    
	    		    	    }
	    		    		}, 400L);        		    
	 	              }
	 	         };

		 		scaled = raw.createScaledBitmap(raw, iWidth, iSize, true);
		 	    raw.recycle();
	        
		   		mMenu.addView(addMenuItem(scaled, background, R.string.Join_text, mJoinListener, 0));
	 		  
		   		
	// Volunteer

    		if(mDetails.ambassador.equalsIgnoreCase("yes")) {
    		    // The volunteer tile's starting background follows the ambassador flag.
    		    background = R.drawable.btn_keyboard_key_trans_normal_on;
    		} else {
    		    background = R.drawable.btn_keyboard_key_trans_normal_off;	
    		}

            raw = BitmapFactory.decodeResource(this.getResources(),
     						R.drawable.menu_handshake);
     			
	  		mVolunteerListener = new View.OnClickListener() {

     			 @Override
 	             public void onClick(View v) {
           
					mParentView = (LinearLayout) v.getParent();
					
    		    	v.startAnimation(AnimationUtils.loadAnimation(ShowPassionItem.this, R.anim.image_click));
    		    	Handler handler = new Handler();
    		    	handler.postDelayed(new Runnable() {
        		    public void run() {
 
        		    	volunteer();
					    
    		    	    }
    		    		}, 400L);        		    
 	              }
 	         };

	   		scaled = raw.createScaledBitmap(raw, iWidth, iSize, true);
	 	    raw.recycle();
	        
    		// This is the last of the nine tiles appended, in the order accept, pay, checkout,
    		// community, history, settings, favorite, join, volunteer.
    		mMenu.addView(addMenuItem(scaled, background, R.string.volunteer, mVolunteerListener, 0));

    		
		}
 	
 	/**
 	 * Builds a vertical tile with the icon above the label on the given background. The margins
 	 * are left aLeftMargin, top 5, right 5, bottom 10.
 	 */
 	private View addMenuItem(Bitmap aBm, int aLayoutId, int aTxtId, View.OnClickListener aOnClickListener, int aLeftMargin) {
 		
		LinearLayout.LayoutParams lp;
		
 		// The Linear Layout to return
 		
 			LinearLayout l = new LinearLayout(this.getApplicationContext());
 		
 			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
 					LinearLayout.LayoutParams.WRAP_CONTENT);
 			lp.setMargins(aLeftMargin, 5, 5, 10);
 			
 			l.setLayoutParams(lp);
 			l.setBackgroundResource(aLayoutId);
 			l.setGravity(Gravity.CENTER);
 			l.setOrientation(LinearLayout.VERTICAL);
 			l.setPadding(10, 7, 10, 7);

 		// The image
 		
 			ImageView iv = new ImageView(this.getApplicationContext());
 		
 			lp = new LinearLayout.LayoutParams(
 					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
 			iv.setLayoutParams(lp);
 			iv.setImageBitmap(aBm);
 		
 			// Only the image gets the listener, so the label is not clickable; a null listener
 			// leaves the whole tile inert.
 			if(aOnClickListener != null) {
 				iv.setOnClickListener(aOnClickListener);
 			}
 		
 			l.addView(iv);
 			
 		// The label
 			
 			TextView txt = new TextView(this.getApplicationContext());
 			
 			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
 					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
 			txt.setLayoutParams(lp);
 			txt.setGravity(Gravity.CENTER);
 			txt.setText(aTxtId);
 			
 			// A white label marks a tile that can be pressed and grey marks a disabled one; the
 			// text size is fixed at 10 dip.
 			if(aOnClickListener != null) {	// OK to press

 				txt.setTextColor(this.getResources().getColor(R.color.white));
 			} else {						// Disable
	 			txt.setTextColor(this.getResources().getColor(R.color.grey_disabled));
 			}
 			
 			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
 			
 			l.addView(txt);
 			
 	return l;
  	}
}

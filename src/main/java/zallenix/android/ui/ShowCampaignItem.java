/*
 * Shows one campaign taken from the cached campaign list at the position passed in the intent,
 * fills in its details, and offers favorite, volunteer, invite and ad-viewing actions. Details
 * come from mDataCache when present; otherwise getCampaignDetails submits a GET, and
 * onRequestComplete hands the reply to onDetailsResponse, which builds the action menu and calls
 * checkCampaignAd, just as onCreate does on a cache hit. Favorite and volunteer both go through
 * doFavorite, which posts to the member's passions and, on success, removes the campaign from the
 * cached list and finishes with a result code for the caller. mUri is shared scratch state,
 * rebuilt by getUri before each request.
 */
package zallenix.android.ui;

import java.net.HttpURLConnection;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.campaigns.Campaign;
import zallenix.android.REST.representations.campaigns.CampaignAction;
import zallenix.android.REST.representations.campaigns.CampaignDetails;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpGetBitmap;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class ShowCampaignItem extends Activity {
    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    final static int SHOW_CAMPAIGN_AD = 1; 
    /////////////////////////////////////////////////////////////////////////////////////////////////
    final static int HTTP_REQ_MAKE_FAVORITE = 1;
    /**
     * Web-service request ids, matched in onRequestComplete to decide how a reply is handled.
     */
    final static int HTTP_REQ_MAKE_VOLUNTEER = 2;
    final static int HTTP_REQ_GET_DETAILS = 3;
    final static int HTTP_REQ_GET_CAMPAIGN_AD = 4;
    /////////////////////////////////////////////////////////////////////////////////////////////////
    final static int CAMPAIGN_INVITE = 0;
    /////////////////////////////////////////////////////////////////////////////////////////////////
    static Campaign mItem = null;
    /**
     * Both fields are static, so they hold the values set by the most recent ShowCampaignItem
     * instance; mDetails stays null until details are found in the cache or parsed from a reply.
     */
    static CampaignDetails mDetails = null;
    Button mAdBtn = null;
    LinearLayout mMenu = null;
    View.OnClickListener mFavoriteListener = null;
    View.OnClickListener mVolunteerListener = null;
    View.OnClickListener mInviteListener = null;
    /**
     * Position of mItem in mDataCache.campaigns; the favorite and volunteer handlers remove that
     * exact index, so it must still match the cached list when the reply arrives.
     */
    int mIndex = 0;
    TextView mName = null;
    TextView mSlogan = null;
    TextView mWww = null;    
    ImageView mLogo = null;
    TextView mDesc = null;
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private String mUri = null;    
    /////////////////////////////////////////////////////////////////////////////////////////////////
    HttpPost<CampaignAction> mPostReq = null;
    HttpGet mGetReq = null;
    HttpGetBitmap mGetBitmap = null;
    /////////////////////////////////////////////////////////////////////////////////////////////////
    
    //======================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The screen is built only when the inherited check passes; otherwise no view or field is
        // set up.
        if(isGlobalVariableExist()) {            
            
            setContentView(R.layout.show_campaign_item);    
                    
            mMenu = (LinearLayout)findViewById(R.id.campaign_menu_actions);
            
            // mDataCache, mHandler and mWebService are inherited fields. mHandler is created here
            // on the main thread, so runnables posted to it from onRequestComplete run on the UI
            // thread.
            mDataCache = DataCacheEngine.connect();
            mHandler = new Handler();
            mWebService = WebServiceEngine.connect();        
                    
            // Falls back to position 0 when the caller sent no LIST_POSITION.
            mIndex = getIntent().getIntExtra("LIST_POSITION", 0);        
            mItem = mDataCache.campaigns.get(mIndex);
            
            mAdBtn = (Button)findViewById(R.id.campaign_item_ad_btn);
            // Kept disabled until checkCampaignAd or the ad download enables it, and both of those
            // run only once mDetails is set, so the click handler's use of mDetails has a value.
            mAdBtn.setEnabled(false);
                      
            mAdBtn.setOnClickListener(new View.OnClickListener() {        
                @Override
                public void onClick(View v) {
                    
                    Intent i = new Intent(ShowCampaignItem.this, ShowCampaignAd.class);
                    
                    i.putExtra("ID", mDetails.id);
                    i.putExtra("NAME", mDetails.name);
                    
                    startActivityForResult(i, SHOW_CAMPAIGN_AD);                    
                }
            });
            
            mName = (TextView)findViewById(R.id.campaign_item_name);
            mName.setText(mItem.name);
            mSlogan = (TextView)findViewById(R.id.campaign_item_slogan);        
            mSlogan.setText(mItem.slogan);
            mWww = (TextView)findViewById(R.id.campaign_item_www);
            mLogo = (ImageView)findViewById(R.id.campaign_item_logo);
            mDesc = (TextView)findViewById(R.id.campaign_item_description);
            
            String imgURL = mItem.uri.replaceAll("(.*):\\/([^\\/].*)", mDataCache.currSymbol + "1://" + mDataCache.currSymbol + "2");
            
            // Set the campaign logo from its url, with a placeholder until it is loaded:
            UrlImageViewHelper.setUrlDrawable(mLogo, imgURL, R.drawable.placeholder, 120000);
            
            // The details cache is keyed by campaign id. A miss starts a network fetch; a hit
            // fills the fields at once.
            mDetails = mDataCache.campaignDetails.get(mItem.id);
            
            if(mDetails == null){
                getCampaignDetails();
            }
            else{    
                mWww.setText(mDetails.site);
                Linkify.addLinks(mWww, Linkify.WEB_URLS);
                
                mDesc.setText(mDetails.description);
                
                // The menu depends on mDetails (the invite action reads its id and client number),
                // so it is built only after details exist, here or in onDetailsResponse.
                createMenu();
                
                checkCampaignAd(); 
            }    
        }        
    }
   
    //==================================================================
    private void getUri(String aUri){
        
        // Looks up the base address for a named resource. On either exception mUri becomes null,
        // and callers check for null and skip the request.
        try {                        
            mUri = RESTkit.resourceFor(aUri);
            
        } catch (ResourceNotFoundException e) {
          mUri = null;
          ZallenixDEBUG.log(e.toString());
        }
        catch (Exception e) {
          ZallenixDEBUG.log(e.toString());
          mUri = null;
        }               
    }

    //======================================================================================================================
    @Override
    public void onBackPressed(){
        
        // Reports cancellation to the caller so it can tell a plain back press apart from the
        // favorite or volunteer result codes.
        setResult(RESULT_CANCELED);        
        finish();        
    }
    
    //======================================================================================================================
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent data) {        
      
        // A timeout result from any child activity logs the user out; only an OK from the invite
        // screen produces visible feedback here.
        if(aResultCode == AppSettings.TIMEOUT)
            super.onLogout();
        
        else if(aResultCode == RESULT_CANCELED){
            // Do Nothing.
        }
        else if(aResultCode == RESULT_OK){
            
            switch(aRequestCode){
                case SHOW_CAMPAIGN_AD:
                    break;
                case CAMPAIGN_INVITE:
                    showNoteWithOK(R.string.Thank_You_text, R.string.Invitation_sent_text);
                    break;
                default: break;
            }
        }
    }
            
    //======================================================================
    private void doFavorite(boolean aMakeFavorite){
                                    
        // With no argument the method defaults to the volunteer request; true switches the flags,
        // request id and progress text to the favorite case.
        ZallenixDEBUG.log("---- doFavorite() IN: ------");
        
        // Only one request at a time; a second tap while the dialog is showing does nothing.
        if(mProgressDialog != null && mProgressDialog.isShowing())
            return;
        
        // fav and ambas always get opposite values: favorite sends "yes"/"no", and volunteer sends
        // "no"/"yes".
        String fav = "no";
        int reqID = HTTP_REQ_MAKE_VOLUNTEER;
        String progText = getString(R.string.Saving_Volunteer_text);        
        String ambas = "yes";
        
        // If the members resource cannot be resolved, the method ends without sending a request or
        // showing a dialog.
        getUri("members");
        
        if(mUri != null){        
            // For example, with member id 42 the address becomes the members base followed by
            // "/42/passions?as=json".
            mUri += "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/passions?as=json";
            
            ZallenixDEBUG.log("---- uri : " + mUri);
            
            if(aMakeFavorite){
                fav = "yes";
                reqID = HTTP_REQ_MAKE_FAVORITE;
                progText = getString(R.string.Saving_Favorite_text);
                ambas = "no";
            }
            
            CampaignAction out = new CampaignAction("campaign", mItem.id, fav, "no", mItem.nonprofitindicator, ambas);
                                                                
            // reqID tells onRequestComplete which success branch to run; this activity is passed
            // as the completion listener.
            mPostReq = new HttpPost<CampaignAction>(mUri, out, CampaignAction.class, reqID, this);
            mWebService.submit(mPostReq);
           
            // The dialog is not cancelable, and the guard above uses it to block a second submit
            // until the reply dismisses it.
            mProgressDialog = ProgressDialog.show(this, null, progText, false);
            
            ZallenixDEBUG.log("---- doFavorite() OUT. ------");
        }
    }

    //===============================================================================
    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
        
        ZallenixDEBUG.log("-------- ShowCampaignItem::onRequestComplete() : ID = " + aReqId + " ,status =  " +  aStatus + " -----");                    

        // The callback may arrive off the UI thread, so all view and dialog work is posted to
        // mHandler.
        mHandler.post(new Runnable() {
            public void run() {
              
                if(aStatus == HttpURLConnection.HTTP_OK){
                    
                    switch(aReqId){
                    
                    case HTTP_REQ_MAKE_FAVORITE:
                       
                        // A successful favorite drops the campaign from the cached list at mIndex
                        // and clears the cached passions and favorites, so the next screens that
                        // read them reload.
                        ZallenixDEBUG.log("---- MADE FAVORITE : remove next at list index " + mIndex);
                        
                        mProgressDialog.dismiss();
                        
                        mDataCache.campaigns.remove(mIndex);
                        
                        if(!mDataCache.passions.isEmpty())
                            mDataCache.passions.clear();                        
                        
                        if(!mDataCache.favorites.isEmpty())
                            mDataCache.favorites.clear();
                        
                        // The caller receives CAMPAIGN_FAVORITE instead of RESULT_OK, so it can
                        // tell which action removed the item.
                        setResult(AppSettings.CAMPAIGN_FAVORITE);               
                        finish();                  
                        
                        break;
                        
                    case HTTP_REQ_MAKE_VOLUNTEER:                                                
                        
                        ZallenixDEBUG.log("---- MADE VOLUNTEER : remove next at list index " + mIndex);     
                        
                        mProgressDialog.dismiss();               
                        
                        // Volunteering clears only the cached passions, not the favorites.
                        mDataCache.campaigns.remove(mIndex);
                        
                        if(!mDataCache.passions.isEmpty())
                            mDataCache.passions.clear();
              
                        setResult(AppSettings.CAMPAIGN_VOLUNTEER);                                      
                        
                        finish();                       
                        
                        break;
                    // The details request was the one shown with the loading dialog in
                    // getCampaignDetails.
                    case HTTP_REQ_GET_DETAILS:
                        mProgressDialog.dismiss();
                        onDetailsResponse();
                        break; 
                        
                    // The ad download runs without a dialog; success only makes the ad button
                    // usable.
                    case HTTP_REQ_GET_CAMPAIGN_AD:
                        mAdBtn.setEnabled(true);
                        mAdBtn.setText(R.string.Campaign_Ads_text);                        
                        break;
                    default: break;
                    }                    
                }                
                else {
                    // Requests other than the ad download were shown with a progress dialog:
                    if(aReqId != HTTP_REQ_GET_CAMPAIGN_AD && mProgressDialog != null)
                        mProgressDialog.dismiss();
                    // A non-OK status gives only a toast; the activity stays open and the ad
                    // button keeps its loading text.
                    showToast(R.string.Network_Error_text);
                }
            }
          }); 
    }
  
    //===============================================================================
    private void getCampaignDetails() {        
      
        // Builds "<campaigns base>/<id>/WithAdImage?as=json"; if the base cannot be resolved, no
        // request is sent and the fields stay empty.
        getUri("campaigns");        
        
        if(mUri != null){        
            mUri += "/" + mItem.id + "/WithAdImage?as=json";
            
            ZallenixDEBUG.log("---- uri : " + mUri);
                                                                
            mGetReq = new HttpGet(mUri, HTTP_REQ_GET_DETAILS, this);
            mWebService.submit(mGetReq);
                    
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
        }
    }
    
    //=================================
    private void onDetailsResponse() {
        
        // Parses the body of the finished GET; a null result, such as from an unparsable reply,
        // leaves the menu unbuilt and the ad button disabled.
        mDetails = mGetReq.getDataAsInstance(CampaignDetails.class);
        
        if(mDetails == null)
            showToast(R.string.Network_Error_text);        
        else{              
            // The menu is built before the cache write, and both need the parsed mDetails.
            createMenu();            
            
            // Store the Campaign Details in the cache:
            mDataCache.campaignDetails.put(mItem.id, mDetails);            
            
            mWww.setText(mDetails.site);               
            Linkify.addLinks(mWww, Linkify.WEB_URLS);
            mDesc.setText(mDetails.description);
            
            // Runs last because it reads mDetails.id and mDetails.uri.
            checkCampaignAd();
        }        
    }
    
    //========================
    private void checkCampaignAd(){
        
        ZallenixDEBUG.log("--- checkCampaignAd() IN: ----");        
        
        // Used only for the debug log below.
        int max = mDataCache.campaignAds.size();
        
        ZallenixDEBUG.log("mDataCache.campaignAds size = " + max);
        
        ZallenixDEBUG.log("mDetails.id = " + mDetails.id);
                
        // campaignAds is keyed by the details id; an entry means the ad can be opened at once.
        if(mDataCache.campaignAds.containsKey(mDetails.id)){            
            mAdBtn.setVisibility(View.VISIBLE);
            mAdBtn.setEnabled(true);            
            mAdBtn.setText(R.string.Campaign_Ads_text);
        }
        else{
            mAdBtn.setVisibility(View.VISIBLE);
            mAdBtn.setEnabled(false);            
            // Shows a loading label until the HTTP_REQ_GET_CAMPAIGN_AD reply enables the button.
            mAdBtn.setText(R.string.Ad_loading_text);

            // Downloads the ad from mDetails.uri under mDetails.id; the reply is handled in
            // onRequestComplete.
            mGetBitmap = new HttpGetBitmap(HTTP_REQ_GET_CAMPAIGN_AD, mDetails.uri, mDetails.id, this);
            mWebService.submit(mGetBitmap);
        }
    }

    //=========================
    @Override
    protected void onDestroy() {     
        
        // A pending ad download keeps this activity as its listener, so resetListener is called on
        // it before the base teardown.
        if(mGetBitmap != null)
          mGetBitmap.resetListener();          
        
        super.onDestroy();
    }
  
    //===================================  
    private void createMenu(){
       
        Bitmap bm, scaled;
        
        // Icons scale with the screen: at 800x480, h = 800/12 + 15 = 81 and w = 480/7 + 15 = 83
        // pixels, since integer division drops the remainder.
        int h = mDataCache.deviceScreenHeight/12 + 15;
        int w = mDataCache.deviceScreenWidth/7 + 15;

        /// menu_star.png:
        bm = BitmapFactory.decodeResource(getResources(), R.drawable.menu_star);
        scaled = Bitmap.createScaledBitmap(bm, w, h, true);
        // Only the scaled copy is kept for display; the decoded source is recycled after each
        // scale.
        bm.recycle();
        
        mFavoriteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                v.startAnimation(AnimationUtils.loadAnimation(ShowCampaignItem.this, R.anim.image_click));                
                
                // The 400 ms delay lets the click animation play before the request starts and its
                // dialog appears.
                new Handler().postDelayed(new Runnable(){
                    public void run() { 
                        doFavorite(true);                         
                    }
                }, 400); 
            }
        };
       
        // createMenu appends views each time it runs, so it is called once per screen, after
        // details are available.
        mMenu.addView(addMenuItem(scaled, R.drawable.btn_keyboard_key_trans_normal_off, R.string.favorite, mFavoriteListener, 5));
        
        bm = BitmapFactory.decodeResource(getResources(), R.drawable.menu_handshake);
                
        mVolunteerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                v.startAnimation(AnimationUtils.loadAnimation(ShowCampaignItem.this, R.anim.image_click));                
                
                new Handler().postDelayed(new Runnable(){
                    public void run() { 
                        doFavorite(false);                        
                    }
                }, 400);
            }
        };

        // This source bitmap is decoded before its listener is created, so it is scaled and
        // recycled only here.
        scaled = Bitmap.createScaledBitmap(bm, w, h, true);
        bm.recycle();
        mMenu.addView(addMenuItem(scaled, R.drawable.btn_keyboard_key_trans_normal_off, R.string.volunteer, mVolunteerListener, 0));
        
        bm = BitmapFactory.decodeResource(getResources(), R.drawable.menu_envelope);
        scaled = Bitmap.createScaledBitmap(bm, w, h, true);
        bm.recycle();
        
        mInviteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                v.startAnimation(AnimationUtils.loadAnimation(ShowCampaignItem.this, R.anim.image_click));  
                
                new Handler().postDelayed(new Runnable(){
                    public void run() { 
                        Intent i = new Intent(ShowCampaignItem.this, InviteAFriend.class);                    
                        i.putExtra("TYPE", "campaign");
                        // Reads mDetails when the delayed runnable fires; the thank-you note comes
                        // from onActivityResult under CAMPAIGN_INVITE.
                        i.putExtra("CAMPAIGN_ID", mDetails.id);
                        i.putExtra("CLIENT_NUM", mDetails.clientnumber);
                        startActivityForResult(i, CAMPAIGN_INVITE);
                    }
                }, 400);
            }
        };
        // The invite item uses a different background than the other two, and only the favorite
        // item gets a left margin of 5.
        mMenu.addView(addMenuItem(scaled, R.drawable.btn_keyboard_key_trans_normal, R.string.Invite_text, mInviteListener, 0));        
    }
    
    //==============================================================================================
    private View addMenuItem(Bitmap aBm, int aLayoutId, int aTxtId, final View.OnClickListener aOnClickListener, int aLeftMargin){
        
        // Builds one vertical tile (orientation 1) with the icon above a centered label, both with
        // weight 1 inside the tile.
        LinearLayout layout = new LinearLayout(getApplicationContext());        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
        // Margins are left, top, right, bottom in pixels; only the left margin differs between
        // tiles.
        layoutParams.setMargins(aLeftMargin, 5, 5, 10);
        layout.setLayoutParams(layoutParams);        
        layout.setBackgroundResource(aLayoutId);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(1);
        layout.setPadding(7, 7, 7, 7);
        
        ImageView imageView = new ImageView(getApplicationContext());        
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        imageView.setImageBitmap(aBm);
        // The listener is attached to the icon only, so taps on the label or the tile padding do
        // nothing.
        imageView.setOnClickListener(aOnClickListener);
        
        layout.addView(imageView);
              
        TextView textView = new TextView(getApplicationContext());        
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        textView.setGravity(Gravity.CENTER);            
        textView.setText(aTxtId);
        textView.setTextColor(getResources().getColor(R.color.white));
        // The label size is in dip, so it keeps the same physical size across screen densities,
        // unlike the pixel-sized icons.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);       
        
        layout.addView(textView); 
        
        // The caller adds the returned tile to mMenu.
        return layout;
    }
}

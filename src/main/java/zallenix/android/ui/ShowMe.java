/*
 * Screen of image buttons that open offers, wallet, merchants, transactions, settings, community
 * and support screens, plus a logout button. onCreate connects the shared data cache, starts the
 * heartbeat, finds and sizes the buttons, then checks whether a wallet exists. Without a wallet,
 * every button is disabled and an overlay offers to add a card or a check. Wallet and settings
 * first go through EnterPincode, and onActivityResult opens the real screen only when that returns
 * RESULT_OK. Timeout and PIN-reset results from any child screen stop shared services and return
 * to Login.
 */
package zallenix.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import zallenix.android.R;
import zallenix.android.app.cardswipe.CardSwipe;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.app.pushnotification.InboxManager;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.ImageDownloader;
import zallenix.android.ui.community.ShowCommunity;
import zallenix.android.ui.merchant.ShowMerchantsList;
import zallenix.android.ui.offers.ShowOffers;
import zallenix.android.ui.settings.ShowSettings;
import zallenix.android.ui.wallet.AddCard;
import zallenix.android.ui.wallet.AddCheck;
import zallenix.android.ui.wallet.ShowWallet;

public class ShowMe extends Activity
{
    /**
     * Button views found in onCreate; setButtonsClickable touches all eight, so it must not run
     * before onCreate has found every one of them.
     */
    ImageView mOffersBtn = null;
    ImageView mWalletBtn = null;
    ImageView mMerchantBtn = null;
    ImageView mTransactionsBtn = null;
    ImageView mSettingsBtn = null;
    ImageView mCommunityBtn = null;
    Button mLogoutBtn = null;
    ImageView mInfoBtn = null;
   
    /**
     * Request codes for startActivityForResult. Only CREATE_USERPROFILE, SHOW_WALLET,
     * SHOW_MERCHANTS, SHOW_USER_SETTINGS, ADD_CARD and ADD_CHECK have switch cases in
     * onActivityResult, so an OK result for any other code does nothing.
     */
    static final int CREATE_USERPROFILE = 1;
    static final int APP_INFO = 2;
    static final int SHOW_WALLET = 3;
    static final int SHOW_USER_SETTINGS = 4;
    static final int SHOW_MERCHANTS = 5;
    static final int SHOW_TRANSACTIONS = 6;
    static final int SHOW_OFFERS = 7;
    static final int SHOW_COMMUNITY = 8;
   	static final int ADD_CARD = 9;
   	static final int ADD_CHECK = 10;
    /**
     * Checked only in the NO_DATA branch of onActivityResult, where it triggers the
     * select-favorites toast.
     */
    static final int SHOW_FAVORITES = 11;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When this check fails onCreate returns at once, so no layout is set and none of the
        // fields below are assigned.
        if ( isGlobalVariableExist() == false ) return;
        
        setContentView(R.layout.show_me);
        /* 
         * Connect the data bank from global mDataCache reference
         */
        mDataCache = DataCacheEngine.connect(); 
        
        mHandler = new Handler();    
        /*
         * Start heart beat
         */
        HeartBeat.start();          
        
        // The logout button is found here but gets its listener only after tuneLayout; it must be
        // found before hasWallet runs, since that may disable it.
        mLogoutBtn = (Button) findViewById(R.id.me_logout_btn);
        mOffersBtn = (ImageView) findViewById(R.id.me_favorites_btn);
        mOffersBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                v.startAnimation( AnimationUtils.loadAnimation(ShowMe.this, R.anim.image_click) );
                Handler handler=new Handler();
                // The launch is posted 300 ms later on a new Handler, so the click animation plays
                // before ShowOffers starts; the wallet, merchant and transaction buttons do the
                // same with 100, 400 and 400 ms.
                handler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startActivityForResult(new Intent(ShowMe.this,ShowOffers.class), SHOW_OFFERS);
                    }
                }, 300);
            }   
        });   
        mWalletBtn = (ImageView) findViewById(R.id.me_wallet_btn);
        mWalletBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                v.startAnimation( AnimationUtils.loadAnimation(ShowMe.this, R.anim.image_click) );
                Handler handler=new Handler();
                handler.postDelayed( new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        // Opens the PIN screen, not the wallet; onActivityResult starts ShowWallet
                        // only if EnterPincode returns RESULT_OK for SHOW_WALLET.
                        startActivityForResult(new Intent(ShowMe.this,EnterPincode.class), SHOW_WALLET);
                    }
                }, 100);
            }   
        });
        mMerchantBtn = (ImageView) findViewById(R.id.me_merchant_btn);
        mMerchantBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                v.startAnimation( AnimationUtils.loadAnimation(ShowMe.this, R.anim.image_click) );
                Handler handler=new Handler();
                handler.postDelayed( new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        startActivityForResult(new Intent(ShowMe.this,ShowMerchantsList.class), SHOW_MERCHANTS);
                    }
                }, 400);
            }   
        });  
        mTransactionsBtn = (ImageView) findViewById(R.id.me_transactions_btn);
        mTransactionsBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                v.startAnimation( AnimationUtils.loadAnimation(ShowMe.this, R.anim.image_click) );
                Handler handler=new Handler();
                handler.postDelayed( new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        startActivityForResult(new Intent(ShowMe.this,ShowTransactions.class), SHOW_TRANSACTIONS);
                    }
                }, 400);
            }   
        });  
        mSettingsBtn = (ImageView) findViewById(R.id.me_settings_btn);
        mSettingsBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                v.startAnimation( AnimationUtils.loadAnimation(ShowMe.this, R.anim.image_click) );
                // Launched at once, with no delayed post; a RESULT_OK from EnterPincode under
                // SHOW_USER_SETTINGS makes onActivityResult open ShowSettings.
                startActivityForResult(new Intent(ShowMe.this,EnterPincode.class), SHOW_USER_SETTINGS);
            }   
        });  
        mCommunityBtn = (ImageView) findViewById(R.id.me_community_btn);
        mCommunityBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                v.startAnimation( AnimationUtils.loadAnimation(ShowMe.this, R.anim.image_click) );
                startActivityForResult(new Intent(ShowMe.this,ShowCommunity.class), SHOW_COMMUNITY);
            }   
        }); 
        
        // Must run after mDataCache is connected and the six image buttons above are found,
        // because it reads the screen size from the cache and sets bitmaps on those buttons.
        tuneLayout();
        
        // User logout: it cleans the cache but keeps the mDataCache reference, leaves the web
        // service, image downloader and inbox alone, and starts Login with the LOGOUT extra and
        // without FLAG_ACTIVITY_CLEAR_TOP, unlike onLogout.
        mLogoutBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                v.startAnimation( AnimationUtils.loadAnimation(ShowMe.this, R.anim.image_click) );
                mDataCache.clean( ShowMe.this );
                /*
                 * Stop the inactivity heart beat
                 */
                HeartBeat.stop();
                CardSwipe.stop();
                LocationEngine.requestStop();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // commit() writes synchronously, so APP_RUNNING is already false in storage before
                // this activity finishes.
                prefs.edit().putBoolean("APP_RUNNING", false).commit();
                startActivity( new Intent(ShowMe.this,Login.class).putExtra("LOGOUT", true));
                finish();
            }
        });
        
        mInfoBtn = (ImageView) findViewById(R.id.me_info_btn);
        mInfoBtn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                v.startAnimation( AnimationUtils.loadAnimation(ShowMe.this, R.anim.image_click) );
                startActivityForResult(new Intent(ShowMe.this,CustomerSupport.class), APP_INFO);
            }   
        }); 
        
        CardSwipe.init(getApplicationContext());
        
        // Called last because it may disable all eight buttons, including the info button found
        // just above.
        hasWallet();
    }    
        
    /*
     * Scales the logo bitmap and the button images according to the screen size
     */
    private void tuneLayout()
    {
        ImageView iv;
        Bitmap srcBitmap;
        Bitmap scaledBitmap;
        // Default button size in pixels, used unless one of the first two branches below applies.
        int wh = 180;
        int hh = 180;
        // Screen size comes from the data cache, so this relies on mDataCache having been
        // connected in onCreate.
        int h = mDataCache.deviceScreenHeight;
        int w = mDataCache.deviceScreenWidth;
        
        iv = (ImageView) findViewById(R.id.me_headline_logo);
        srcBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.navbar_logo);
        // Worked cases: 1080x1776 takes this branch, giving a 410x95 logo and 400 px buttons.
        // 1080x1920 takes the next branch, giving 400x85 and 425 px. 720x1280 falls to the
        // default, giving 270x50 and 180 px. A height of exactly 1700 also falls to the default.
        if ( w>1000 && h>1700 && h<=1800 )
        {
            scaledBitmap = Bitmap.createScaledBitmap(srcBitmap,w/3+50,95, true);
            wh = 400;
            hh = 400;
        }
        else if ( w>1000 && h>1800 )
        {
            scaledBitmap = Bitmap.createScaledBitmap(srcBitmap,w/3+40,85, true);
            wh = 425;
            hh = 425;
        }
        else
        {
            scaledBitmap = Bitmap.createScaledBitmap(srcBitmap,w/3+30,50, true);
        }
        iv.setImageBitmap(scaledBitmap);
        srcBitmap.recycle();
        
        // Each button image is decoded, scaled to the same wh by hh square and set on its view,
        // and its decoded source is then recycled.
        srcBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.offers_white);
        scaledBitmap = Bitmap.createScaledBitmap(srcBitmap,wh,hh, true);
        mOffersBtn.setImageBitmap(scaledBitmap);
        srcBitmap.recycle();

        srcBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.wallet_white);
        scaledBitmap = Bitmap.createScaledBitmap(srcBitmap,wh,hh, true);
        mWalletBtn.setImageBitmap(scaledBitmap);
        srcBitmap.recycle();

        srcBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.merchant_white);
        scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, wh,hh, true);
        mMerchantBtn.setImageBitmap(scaledBitmap);   
        srcBitmap.recycle();

        srcBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.receipts_white);
        scaledBitmap=Bitmap.createScaledBitmap(srcBitmap, wh,hh, true);
        mTransactionsBtn.setImageBitmap(scaledBitmap);   
        srcBitmap.recycle();
        
        srcBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.settings_white);
        scaledBitmap=Bitmap.createScaledBitmap(srcBitmap, wh,hh, true);
        mSettingsBtn.setImageBitmap(scaledBitmap);   
        srcBitmap.recycle();
        
        srcBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.community_white);
        scaledBitmap=Bitmap.createScaledBitmap(srcBitmap, wh,hh, true);
        mCommunityBtn.setImageBitmap(scaledBitmap);   
        srcBitmap.recycle();
    }
    
    /**
     * Empty body with no call to super, so the back key does nothing on this screen.
     */
    public void onBackPressed() 
    {
    }
 
    @Override
    protected void onActivityResult( int aRequestCode, int aResultCode,Intent data) 
    { 
        // TIMEOUT and RESET_PIN_OK are handled before the request code is looked at, so any child
        // screen can end the session this way.
        if ( aResultCode == AppSettings.TIMEOUT )
        {
            onLogout();
            return;
        }
        if ( aResultCode == AppSettings.RESET_PIN_OK )
        {
            onResetPin();
            return;
        }
        // A zero result, which is Activity.RESULT_CANCELED, is ignored for every request.
        if ( aResultCode == 0 ) return;
        if ( aResultCode == AppSettings.NO_DATA ) 
        {
            if ( aRequestCode == SHOW_FAVORITES ) showToast(R.string.Select_Favorites_First_text); 
            return;
        }
        // Any other result that is not RESULT_OK stops here; a code of -12 also shows the
        // failed-attempts note.
        if ( aResultCode != Activity.RESULT_OK )
        {
            if ( aResultCode == -12 ) 
            {
                showNoteWithOK(R.string.Error_text, R.string.Failed_attempts_text);
            }
            return;
        }
        switch( aRequestCode ) 
        { 
            case CREATE_USERPROFILE:
                showNoteWithOK(R.string.Thank_You_text, R.string.Profile_Saved_text);
                break;
            case SHOW_WALLET: 
                // The PIN check has passed, so the wallet itself is opened now.
                startActivityForResult( new Intent(this,ShowWallet.class),SHOW_WALLET);
                break;
            case SHOW_MERCHANTS: 
                break;
            case SHOW_USER_SETTINGS: 
                // ShowSettings is launched under CREATE_USERPROFILE, so its OK result shows the
                // profile-saved note.
                startActivityForResult( new Intent(this,ShowSettings.class),CREATE_USERPROFILE);
                break;
            // Both overlay paths for adding a payment method end here: the cache records that a
            // wallet exists and the overlay is hidden.
            case ADD_CARD: 
            case ADD_CHECK:
                mDataCache.mWalletExists = true;
                setButtonsClickable(true);
                showNoteWithOK(R.string.Thank_You_text,R.string.Your_wallet_is_established);
                break;
       }
    }
    
    /**
     * Full teardown on timeout: the cache is cleaned and dropped, the image downloader, web
     * service, inbox, heartbeat, card swipe and location engine are stopped or reset, and Login
     * starts with the TIMEOUT extra and FLAG_ACTIVITY_CLEAR_TOP.
     */
    @Override
    public void onLogout()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("APP_RUNNING", false).commit();
        LocationEngine.requestStop();
        // The null check makes a second call skip cleaning, because the first call sets mDataCache
        // to null.
        if (mDataCache != null) {
            mDataCache.clean(this);
            mDataCache = null;
        }
        ImageDownloader.disconnect();
        WebServiceEngine.requestStop();
        mWebService = null;
        InboxManager.reset();
        HeartBeat.stop();
        CardSwipe.stop();
        startActivity( new Intent(this,Login.class).putExtra("TIMEOUT", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
    
    /**
     * Lighter than onLogout: only the APP_RUNNING flag and the location engine are touched before
     * returning to Login with RESET_PIN_OK.
     */
    private void onResetPin()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("APP_RUNNING", false).commit();
        LocationEngine.requestStop();
        startActivity( new Intent(this,Login.class).putExtra("RESET_PIN_OK", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }   
    
    /**
     * Shows the create-wallet overlay when the cache says no wallet exists; the card and check
     * buttons start AddCard and AddCheck, whose RESULT_OK is handled in onActivityResult. If a
     * wallet exists, nothing changes.
     */
    private void hasWallet()
    {
        if ( !mDataCache.mWalletExists )
        {
            setButtonsClickable(false);
            Button cancel_btn = (Button) findViewById(R.id.show_me_wallet_cancel_btn);
			cancel_btn.setOnClickListener( new View.OnClickListener() 
			{
	    	    public void onClick(View v) 
                {
	    	        // Cancel re-enables the screen and broadcasts "zallenix.android.ui.show.tabs".
	    	        // It does not set mWalletExists, so the overlay returns the next time this
	    	        // activity is created.
	    	        setButtonsClickable(true);
	    	        Intent broadcastIntent = new Intent();
	    	        broadcastIntent.setAction("zallenix.android.ui.show.tabs");
                    sendBroadcast(broadcastIntent);
                }   	
            });
			Button card_btn = (Button) findViewById(R.id.show_me_wallet_card_btn);
            card_btn.setOnClickListener( new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                	startActivityForResult( new Intent(ShowMe.this,AddCard.class),ADD_CARD );
                }       
            });
            Button check_btn = (Button) findViewById(R.id.show_me_wallet_check_btn);
            check_btn.setOnClickListener( new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    startActivityForResult( new Intent(ShowMe.this,AddCheck.class),ADD_CHECK );
                }   
            });
        }
    }    
    
    /**
     * Enables or disables all eight buttons together and shows or hides the overlay to match; GONE
     * is used when hiding, so the overlay takes no layout space.
     */
    private void setButtonsClickable( boolean aCanClick )
    {
        mLogoutBtn.setEnabled(aCanClick);  
        mOffersBtn.setEnabled(aCanClick);
        mWalletBtn.setEnabled(aCanClick);
        mMerchantBtn.setEnabled(aCanClick);
        mTransactionsBtn.setEnabled(aCanClick);
        mSettingsBtn.setEnabled(aCanClick);
        mCommunityBtn.setEnabled(aCanClick);
        mInfoBtn.setEnabled(aCanClick); 
        if ( !aCanClick )
        {
            findViewById(R.id.show_me_create_wallet_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.show_me_create_wallet_grey_overlay).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.show_me_create_wallet_layout).setVisibility(View.GONE);
            findViewById(R.id.show_me_create_wallet_grey_overlay).setVisibility(View.GONE);
        }
    }
}

/*
 * Shows a paged list of offers near the device, backed by the shared DataCacheEngine list
 * mNearMeOffers. When the activity is created it either reuses cached offers or asks the REST
 * service for a begin/end range in NEARME mode with the current latitude and longitude. The web
 * service callback appends the returned page to the cache and rebuilds the adapter. Clicking an
 * offer row opens ShowOfferItem with the row index, first generating a CODE_39 barcode on a
 * background thread when the offer has a nonzero id without a cached barcode. Clicking the extra
 * row after a full page of ten fetches the next ten.
 */
package zallenix.android.ui.offers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;

import zallenix.android.R;
import zallenix.android.REST.representations.offers.OfferModel;
import zallenix.android.app.inactivity.ILogoutListener;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.Utility;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class NearMeTab extends ListFragment implements AdapterView.OnItemClickListener, View.OnTouchListener, IWebServiceListener {

	/**
	 * Request id given to HttpGet and checked again in onRequestComplete to recognise the offers
	 * response.
	 */
	private static final int HTTP_REQ_GET_OFFERS = 1;
	/**
	 * Request code for ShowOfferItem; onActivityResult acts only on the result code, not on this
	 * value.
	 */
	private static final int SHOW_OFFER_ITEM     = 1;
	
	Context 		   mCtx;
	LocationEngine     mLocEngine;
	/**
	 * Holds only the latest page returned by the service; the list the user sees is the
	 * accumulated mDataCache.mNearMeOffers.
	 */
	private ArrayList<OfferModel> mOffers = new ArrayList<OfferModel>();
	OfferAdapter       mAdapter = null;
	HttpGet			   mGetReq = null;
	/**
	 * List position whose barcode is being generated; read by mHandler to open the offer and by
	 * the barcode thread's failure path.
	 */
	int				   mListPosition = -1;
	DataCacheEngine    mDataCache = null;
	WebServiceEngine   mWebService = null;
	ProgressDialog     mProgressDialog = null;
	
	/**
	 * ShowOfferItem compares this case-insensitively with "NEAR_ME_TAB" to choose the near-me
	 * cache list.
	 */
	final String NEAR_ME_TAB = new String("NEAR_ME_TAB");
    
	/**
	 * Built without a Looper argument, so it runs on the thread that created the fragment
	 * (ShowOffers.onCreate). It receives the barcode thread's message and opens the offer at
	 * mListPosition; the status bundle in msg.obj is not read here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// Closes the dialog that showDetails opened before starting the barcode thread.
			mProgressDialog.dismiss();
			
    		Intent i = new Intent(getActivity(), ShowOfferItem.class);
    		i.putExtra("OFFER_INDEX", mListPosition);
    		i.putExtra("INVOKED_FROM", NEAR_ME_TAB);
            startActivityForResult(i, SHOW_OFFER_ITEM);
		}
	};

	@Override
	public void onAttach(Activity aActivity) {
		ZallenixDEBUG.log("NearMeTab::onAttach()");
		mCtx = aActivity.getApplicationContext();
		// The host activity must implement ILogoutListener or this cast throws ClassCastException;
		// it is used for timeout logout.
		mHostActivity = (ILogoutListener)aActivity;
		mDataCache = DataCacheEngine.connect();
		
		// Large screens get a 1000x300 barcode instead of the default 500x150 set at the wh and hh
		// fields.
		if (mDataCache.deviceScreenWidth > 1000 && mDataCache.deviceScreenHeight > 1800) {
			wh = 1000;
			hh = 300;
		}

	
		// Every attach restarts paging at records 1 through 10.
		mBegin=1; mEnd=10;
		super.onAttach(aActivity);
	}
	
	ILogoutListener mHostActivity = null;
	
	  @Override
	  public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) {
	    ZallenixDEBUG.log("NearMeTab::onCreateView()");
	    // Display listview
	    return aInflater.inflate(R.layout.offers_near_me, aContainer, false);
	   }
	  
	@Override
	  public void onActivityCreated(Bundle savedInstanceState) {
	  
	    super.onActivityCreated(savedInstanceState);
	    ZallenixDEBUG.log("NearMeTab::onActivityCreated()");
	    // The cache is cleared only in ShowOffers.onDestroy, so switching back to this tab reuses
	    // the offers without a new request.
	    if (mDataCache.mNearMeOffers.isEmpty()) {
	    	
			// Now grab offers from REST svc
	    	getOffers();
	
	    } else {
	    	addDataToList();
	    }
	}
	
	private void addDataToList() {
		
		ZallenixDEBUG.log("--- NearMeTab::addDataToList() :  NEW ADAPTER ----");
    	// Only the empty case sets the empty view's text; this assumes that view is a TextView.
    	if (mDataCache.mNearMeOffers.isEmpty()) {
    		((TextView)getListView().getEmptyView()).setText(R.string.Sorry_No_Offers_Near_You);
    	} else {
    		mAdapter = new OfferAdapter(mCtx, R.layout.offers_list_item, mDataCache.mNearMeOffers);
    		setListAdapter(mAdapter);  
    		// Set visibility of list view
    		getListView().setVisibility(View.VISIBLE);
    		// Click and touch listeners are attached only once there is data, so an empty list
    		// never reaches onItemClick.
    		getListView().setOnItemClickListener(this);
    		getListView().setOnTouchListener(this);
    	}

	}
	
	@Override
	public void onItemClick(AdapterView aAdapter, View aView, int aPos, long aID) {
		ZallenixDEBUG.log("NearMeTab::onItemClick() position =" + aPos);	
		// The adapter adds one "load next" row when the count is a multiple of ten. With 20 offers
		// that row is position 20: mod is 0 and aPos equals len, so the next page loads. Position
		// 10 or 0 has mod 0 but is not len, so it falls through to showDetails.
		int mod = aPos % 10;
		int len = mDataCache.mNearMeOffers.size();
		
        if (mod != 0) {
        	// show details of clicked offer
        	showDetails(aPos);
        } else if ((mod == 0) && (aPos == len)){
        	ZallenixDEBUG.log("NearMeTab --- Load more was clicked ...");
        	// this means that the last item is clicked, so load next 10 items 
        	mBegin = len + 1; mEnd = len + 10;
        	getOffers();     	
        } else {
        	// show details of clicked offer
        	showDetails(aPos);
        }
	}
	int mBegin, mEnd;
	
	private void getOffers() {
		
		ZallenixDEBUG.log("-------- NearMeTab::getOffers() index BEGIN= " + mBegin + " ,END= " + mEnd);
		String 		  uri = null;

		// Create uri string
		try {
			// If the resource lookup fails, uri stays null and nothing is requested or shown.
			uri=RESTkit.resourceFor("offers");
		} catch(ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch(Exception e) {
			ZallenixDEBUG.log(e.toString());
		} 
		
		// The query is appended directly to the resource string, with no separator added here.
		if (uri != null){
			// append query parameters
			uri = uri 
				   + "begin=" 
				   + Integer.toString(mBegin)
          		   + "&end="
                   + Integer.toString(mEnd)
                   + "&mode=NEARME&";
			
			// When no location is available, latitude and longitude are sent with empty values.
			String lat       = new String("");
			String lon       = new String(""); 
			
			mLocEngine = LocationEngine.connect(mCtx);

			if (mLocEngine != null) {
				Location loc = mLocEngine.getCurrentLocation();
				if (loc != null) {
					lat = Double.toString(loc.getLatitude());
					lon = Double.toString(loc.getLongitude());
				} 
			} 

			uri = uri + "latitude=" + lat + "&longitude=" + lon ; 
			mWebService = WebServiceEngine.connect();
			mGetReq = new HttpGet(uri, HTTP_REQ_GET_OFFERS, this);
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.Loading_text), false);
			// Asynchronous; the response arrives in onRequestComplete, which dismisses this
			// dialog.
			mWebService.submit(mGetReq);
		} 
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		ZallenixDEBUG.log("-------- NearMeTab::onRequestComplete() status =  " + aStatus + " -----");
		// A non-OK status dismisses and toasts on the calling thread. An OK status posts to
		// mHandler so parsing and list updates run on the fragment's thread.
		if (aStatus != HttpURLConnection.HTTP_OK) {
			mProgressDialog.dismiss();
			showToast(getString(R.string.Network_Error_text));
			
		} else {
			mHandler.post(new Runnable() {
				@Override public void run() {
					
				if (aReqId == HTTP_REQ_GET_OFFERS) {
					Type offerList = new TypeToken<ArrayList<OfferModel>>() {}.getType();
					// The previous page is dropped before the new one replaces it.
					if (mOffers != null)
						mOffers.clear();
					// Gson parses with the type token; a null result shows the "no records" toast
					// instead.
					mOffers = (ArrayList<OfferModel>) mGetReq.getDataAsArrayList(offerList);
					
					if (mOffers != null) {
						ZallenixDEBUG.log("-------- NearMeTab::onRequestComplete(): num of new Offers  " + mOffers.size() + " -----");
						// Update data list
						for (OfferModel newItem : mOffers) {
							// The page is appended to the shared cache, so list positions match
							// the OFFER_INDEX that ShowOfferItem reads.
							mDataCache.mNearMeOffers.add(newItem);
						}
						addDataToList();
						mProgressDialog.dismiss();
						
					} else {
						mProgressDialog.dismiss();
						showToast(getString(R.string.No_Records_Found_text));
					} 
					
				}
			}});
		}
	}
	
	
	
	// Convenience method to show toast
	private void showToast(String aMsg) {
		Toast.makeText(mCtx, aMsg, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ShowOfferItem reported a timeout, so the host is logged out; ShowOffers.onLogout
		// finishes with the same TIMEOUT code.
		if (resultCode == AppSettings.TIMEOUT) {
			ZallenixDEBUG.log("--- NearMeTab::onActivityResult() : TIMEOUT ----");
			mHostActivity.onLogout();

		} else if (resultCode == Activity.RESULT_CANCELED || resultCode == Activity.RESULT_OK) {
			// Do nothing. Somebody has handled it
		} else {
	  	    super.onActivityResult(requestCode, resultCode, data);
		}
	  }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Any touch on the list records user activity; returning false leaves the event to the
		// list's normal handling.
		AppSettings.setUserActivity(true);
		return false;
	}

	//--------------------------------------------------
	// offerid (if not 0) will be used to generate barcode
	//	 utility routine to generate barcode in background and show it in agreed format
	//--------------------------------------------------
	int wh = 500;
	/**
	 * Barcode height in pixels, passed with width wh to the encoder.
	 */
	int hh = 150;
	/**
	 * aOfferID is a list position, not an offer id: it indexes mNearMeOffers and is sent as
	 * OFFER_INDEX.
	 */
	void showDetails(int aOfferID) {

		int offerID = mDataCache.mNearMeOffers.get(aOfferID).offerid;		
		final String offerid = Integer.toString(offerID);
		
		// Barcodes are cached by the id as a string. An id of 0, or one already cached, skips
		// generation and opens the offer directly.
		if ((offerID != 0) && (!mDataCache.mOfferBarcodes.containsKey(offerid))) {
			
			// Generate barcode in background and show the offer only when
			// barcode has been generated and memory cache has been updated.
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.Loading_text), false);
			mListPosition=aOfferID;
			Thread t = new Thread() {
				public void run() {
					Message 	 myMessage = new Message();
					Bundle  	 resBundle = new Bundle();
					try {
						Bitmap barcode = Utility.encodeAsBitmap(offerid, BarcodeFormat.CODE_39, wh, hh);
						if (barcode != null) {
							mDataCache.mOfferBarcodes.put(offerid, barcode);
							resBundle.putString("status", "SUCCESS");
						} else {
							resBundle.putString("status", "FAILED");
						}
					} catch (Exception ee) {
						ZallenixDEBUG.log("--- NearMe tab: Barcode generation failed: " + ee.toString());
						// On failure the cached offer's id becomes 0, so ShowOfferItem hides the
						// barcode and later clicks skip generation.
						mDataCache.mNearMeOffers.get(mListPosition).offerid = 0;
						resBundle.putString("status", "FAILED");
					}
					myMessage.obj = resBundle;
					// Hands control back to mHandler, which dismisses the dialog and starts
					// ShowOfferItem.
					mHandler.sendMessage(myMessage);
				}
			};
			t.start();
		
    	} else {
    		// view details of offer
    		Intent i = new Intent(getActivity(), ShowOfferItem.class);
    		i.putExtra("INVOKED_FROM", NEAR_ME_TAB);
    		i.putExtra("OFFER_INDEX", aOfferID);
            startActivityForResult(i, SHOW_OFFER_ITEM);
    	}
			
	}
}

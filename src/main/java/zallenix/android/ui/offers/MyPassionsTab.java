/*
 * Shows the offers that match the user's passions in a paged list and opens a detail screen for a
 * tapped offer. Pages of ten come from the offers resource in PASSION mode and are appended to the
 * shared mDataCache.mMyPassionsOffers list, which is reused when the tab is created again. Before
 * an offer opens, a CODE_39 barcode of its id is built on a worker thread unless it is cached or
 * the id is 0. The worker then messages mHandler, which starts ShowOfferItem with the saved
 * position.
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
import java.util.ArrayList;

public class MyPassionsTab extends ListFragment implements AdapterView.OnItemClickListener, View.OnTouchListener, IWebServiceListener 
{
    /**
     * Request id passed to HttpGet and matched in onRequestComplete.
     */
    private static final int	HTTP_REQ_GET_PASSIONS = 1;
    /**
     * Request code for ShowOfferItem; its equality with the HTTP id does not matter because they
     * are compared in separate places.
     */
    private static final int	SHOW_MY_PASSION_ITEM = 1;
    
    Context		    mCtx;
    LocationEngine  mLocEngine;
    
    /**
     * Holds just the latest parsed page; the adapter shows mDataCache.mMyPassionsOffers.
     */
    private ArrayList<OfferModel>     mOffers = new ArrayList<OfferModel>();
    
    OfferAdapter	mAdapter = null;
    DataCacheEngine	mDataCache = null; 
    WebServiceEngine        mWebService = null;
    ProgressDialog	        mProgressDialog = null;
    ILogoutListener         mHostActivity = null;
    HttpGet  		        mGetReq = null;
    /**
     * Position of the offer whose barcode is being built, shared by showDetails, the worker thread
     * and mHandler.
     */
    int			        mListPosition = -1;
    
    /**
     * Passed as INVOKED_FROM so the OFFER_INDEX extra can be read against the passions list.
     */
    final String            MY_PASSIONS_TAB = new String ("MY_PASSIONS_TAB");

    /**
     * Bound to the thread that created the fragment; it closes the progress dialog and opens the
     * offer at mListPosition.
     */
    private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg)
    	{
    		mProgressDialog.dismiss();
    		
    		Intent i = new Intent(getActivity(), ShowOfferItem.class);
    		i.putExtra("INVOKED_FROM", MY_PASSIONS_TAB);
    		i.putExtra("OFFER_INDEX", mListPosition);
			startActivityForResult(i, SHOW_MY_PASSION_ITEM);
    	}
    };
    /**
     * Barcode bitmap size, raised to 1000 by 300 in onAttach when the screen exceeds 1000 by 1800.
     */
    int     wh = 500;
    int     hh = 150;
    /**
     * Bounds of the next page request, reset to 1 and 10 on each attach.
     */
    int     mBegin = 0;
    int     mEnd = 0;

    // ---------------------------------------------------------------------------------------
	// My Passions Tab Create
	// ---------------------------------------------------------------------------------------
    @Override
    public void onAttach(Activity aActivity)
    {
    	ZallenixDEBUG.log("MyPassionsTab::onAttach()");
        // --- Application context ---
        mCtx = aActivity.getApplicationContext();
        // --- Delegate the logout ---
        mHostActivity = (ILogoutListener)aActivity;
		// --- Data Cache ---
        mDataCache = DataCacheEngine.connect();

        // Both dimensions must exceed their limits; a 1200 by 1700 screen keeps the small barcode.
        if (mDataCache.deviceScreenWidth > 1000 &&  
        	mDataCache.deviceScreenHeight > 1800)
        {
        	wh = 1000;
        	hh = 300;
        }
        // The first page covers items 1 to 10. Each Load More asks for the ten after the cached offers.
        mBegin = 1;
        mEnd = 10;
    	super.onAttach(aActivity);
		
    }
    
    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState)
    {
    	ZallenixDEBUG.log("MyPassionsTab::onCreateView()");
		return (aInflater.inflate(R.layout.offers_my_passions, aContainer, false));
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	super.onActivityCreated(savedInstanceState);
    	ZallenixDEBUG.log("MyPassionsTab::onActivityCreated()");
    	// Cached passion offers are shown again without a new request.
    	if (mDataCache.mMyPassionsOffers.isEmpty() == false)
    	{
    		addDataToList();
    	}
    	else
    	{
    		getOffers();
    	}
    }
    
 	// ---------------------------------------------------------------------------------------
 	// Web Service
 	// ---------------------------------------------------------------------------------------
	// --- Post the passion offers request to the web service
	private void getOffers()
	{
		ZallenixDEBUG.log("-------- MyPassionsTab::getOffers() index BEGIN= "+mBegin+" ,END= "+mEnd);
		String  uri;
		try
		{
			// Any failure to resolve the resource leaves uri null, so no request is sent and no
			// dialog opens.
			uri = RESTkit.resourceFor("offers");
		}
		catch(ResourceNotFoundException  e )
		{
			ZallenixDEBUG.log( e.toString() );
			uri = null;
		}
		catch(Exception e)
		{
			ZallenixDEBUG.log(e.toString());
			uri = null;
		}
    	
    	if (uri != null)
    	{
    		// --- Add any request parameters hear ---
    	    uri = uri + "begin=" + Integer.toString(mBegin) + "&" +
    	    			"end=" + Integer.toString(mEnd) +
    	    					 "&mode=PASSION&";
    	    // Latitude and longitude stay empty when there is no location engine or no current
    	    // fix.
    	    String  lat = new String("");
    	    String  lon = new String("");
    	    mLocEngine = LocationEngine.connect(mCtx);
    	    if (mLocEngine != null)
    	    {
    	        Location    loc = mLocEngine.getCurrentLocation();
    	        if (loc != null)
    	        {
    	            lat = Double.toString(loc.getLatitude());
                    lon = Double.toString(loc.getLongitude());
    	        }
    	    }
    	    uri = uri + "latitude=" + lat + "&longitude=" + lon;

    		mWebService = WebServiceEngine.connect();
            mGetReq = new HttpGet(uri, HTTP_REQ_GET_PASSIONS, this);
            // The dialog shown next is closed in onRequestComplete on every path.
            mWebService.submit(mGetReq);
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.Loading_text), false);
    	}
    }

	/**
     * This method is called back when a web request returns. 
     * When the request id is HTTP_REQ_GET_PASSIONS and the status was successful, the 
     * received offers are appended to the cached list.
     */
    @Override
	public void onRequestComplete(final int aStatus, final int aReqId)
	{
    	ZallenixDEBUG.log("-------- MyPassionsTab::onRequestComplete() status =  " + aStatus + " -----");
    	// Only status 200 counts as success; anything else closes the dialog and shows a network
    	// error toast.
    	if(aStatus != 200)
    	{
    		mProgressDialog.dismiss();
    		showToast(getString(R.string.Network_Error_text));
    	}
		else
		{
			// The list and adapter are updated on mHandler's thread rather than the callback
			// thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (aReqId == HTTP_REQ_GET_PASSIONS) {
						Type offerList = new TypeToken<ArrayList<OfferModel>>(){}.getType();
						if (mOffers != null)
							mOffers.clear();
						// A null parse result leads to the No Records toast, and nothing is added
						// to the cache.
						mOffers = (ArrayList<OfferModel>)mGetReq.getDataAsArrayList(offerList);
						ZallenixDEBUG.log("-------- MyPassionsTab::onRequestComplete(): num of new Offers  "+(mOffers != null ? mOffers.size() : 0) + " -----");
						if (mOffers != null) {
							// Appending keeps earlier pages, so positions stay valid and the next
							// Load More offset is the cache size.
							for(OfferModel newItem: mOffers)
								mDataCache.mMyPassionsOffers.add(newItem);
							addDataToList();
							mProgressDialog.dismiss();
						}
						else {
							mProgressDialog.dismiss();
			            	showToast(getString(R.string.No_Records_Found_text));
						}
					}
				}
			});
		}
	}
	// --- Any touch on the list counts as user activity ---
    @Override
    public boolean onTouch(View arg0, MotionEvent arg1)
    {
    	AppSettings.setUserActivity(true);
		// Returning false lets the list handle the touch as usual after user activity is recorded.
		return false;
    }
    
	
    // ---------------------------------------------------------------------------------------
 	// Events
 	// ---------------------------------------------------------------------------------------
    @Override
    public void onItemClick(AdapterView aAdapter, View view, int position, long id)
    {
    	// With 10 cached offers, position 10 loads the next page and any other position opens
    	// details. With 20 cached, position 10 opens an offer.
    	int mod = position % 10;
    	int len = mDataCache.mMyPassionsOffers.size();
    	if (mod != 0)
    	{
    		showDetails(position);
    		
    	}
    	else if (mod == 0 && position == len)
    	{
    		// --- Load More was clicked --- 
    		ZallenixDEBUG.log("MyPassionsTab --- Load more was clicked ...");
			// For 10 cached offers this requests items 11 to 20.
			mBegin = len + 1;
			mEnd = len + 10;
    		getOffers();
    	}
    	else
        	showDetails(position);
    }
    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with, 
     * the resultCode it returned, and any additional data from it. The resultCode will be RESULT_CANCELED 
     * if the activity explicitly returned that, didn't return any result, or crashed during its operation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// A TIMEOUT result logs out through the host; OK and CANCELED are absorbed, and other
    	// codes reach the superclass.
    	if(resultCode == AppSettings.TIMEOUT)
    	{
    		ZallenixDEBUG.log("--- MyPassionsTab::onActivityResult() : TIMEOUT ----");
    		// --- Logout here ---
    		mHostActivity.onLogout();
    	}
    	else if ((resultCode != Activity.RESULT_CANCELED) &&
    			 (resultCode != Activity.RESULT_OK))
    	{
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }
    
	private void showToast(String aMsg)
    {
    	Toast.makeText(mCtx, aMsg, Toast.LENGTH_LONG).show();
    }

	private void addDataToList()
	{
		// This text shows only after a successful request returns an empty list; the layout's
		// empty view is cast to TextView.
		if (mDataCache.mMyPassionsOffers.isEmpty())
		{
			((TextView)getListView().getEmptyView()).setText(R.string.No_Passions_Selected);
		}
		else
		{
			// The adapter is rebuilt over the whole cached list each time a page arrives.
			mAdapter = new OfferAdapter(mCtx, R.layout.offers_list_item, mDataCache.mMyPassionsOffers);
			setListAdapter(mAdapter);
			
			getListView().setVisibility(View.VISIBLE);
			getListView().setOnItemClickListener(this);
			getListView().setOnTouchListener(this);
		}
	}
	
	private void showDetails(int position)
	{
		// An id of 0, which the catch block below writes after a failed build, skips barcode
		// generation and opens the offer directly.
		int offerID = mDataCache.mMyPassionsOffers.get(position).offerid;
		String offerid = Integer.toString(offerID); 
		
		// --- Generate the barcode unless the offer has none or it is cached already ---
		if (offerID != 0 && !mDataCache.mOfferBarcodes.containsKey(offerid))
		{
		    mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.Loading_text), false);
			
			// Saved so the worker's catch block and mHandler refer to the tapped offer.
			mListPosition = position;
			Thread t =  new Thread()
			{
				@Override
				public void run()
				{
					Message myMessage = new Message();
					Bundle resBundle = new Bundle();
					
					try
					{
						// The decimal id is both the encoded text and the cache key; for offer 7
						// with default sizes the bitmap is 500 by 150.
						Bitmap barcode = Utility.encodeAsBitmap(offerid, BarcodeFormat.CODE_39, wh, hh);
						if (barcode != null)
						{
							mDataCache.mOfferBarcodes.put(offerid, barcode);
							resBundle.putString("status","SUCCESS");
						}
						else
							resBundle.putString("status","FAILED");
					}
					catch (Exception e)
					{
						ZallenixDEBUG.log("--- MyPassionsTab: Barcode generation failed: "+e.toString());
						// Zeroing the id makes later taps on this offer skip generation through
						// the check at the top of this method.
						mDataCache.mMyPassionsOffers.get(mListPosition).offerid = 0;
						resBundle.putString("status","FAILED");
					}
					myMessage.obj = resBundle;
					// One message per thread, success or failure, so the progress dialog is always
					// closed.
					mHandler.sendMessage(myMessage);
				}
			};
			
			t.start();
		}
		else
		{
    		// Reached on a cached barcode or an id of 0; it opens the detail screen at once
    		// without a dialog.
    		Intent i = new Intent(getActivity(), ShowOfferItem.class);
    		i.putExtra("INVOKED_FROM", MY_PASSIONS_TAB);
    		i.putExtra("OFFER_INDEX", position);
			startActivityForResult(i, SHOW_MY_PASSION_ITEM);
		}
	
	}
}

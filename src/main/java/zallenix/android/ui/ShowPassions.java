/*
 * Shows the member's passions grouped by category in a pull-to-refresh list, where a tap opens a
 * passion and a horizontal fling toggles its delete button. onResume reuses the grouped list
 * cached in mDataCache.passions or calls getPassions, which submits an HttpGet; onRequestComplete
 * parses the reply on the UI handler, reGroup orders it into mGrouped, and addDataToList binds or
 * refreshes the adapter. Deleting runs through showConfirmation, delete and the delete branch of
 * onRequestComplete, which clears the caches and reloads. mPosition carries the chosen row between
 * the gesture, click and delete steps, and isPullRefreshing decides whether a progress dialog is
 * shown and dismissed.
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.campaigns.CampaignDeleteModel;
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.base.ListActivity;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.PassionAdapter;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

public class ShowPassions extends ListActivity {
	
	/**
	 * Request code for PassionAddActivity; onActivityResult matches it to show the success dialog.
	 */
	public static final int ADD_PASSION = 4154;
	
	/**
	 * Request ids handed to HttpGet and HttpPost and returned as aReqId, so onRequestComplete can
	 * tell a delete reply from a list reply.
	 */
	private static final int HTTP_REQ_GET_PASSIONS = 1;
	private static final int HTTP_REQ_DELETE = 2;
	
	private static final int SHOW_PASSION_ITEM = 1;
	
	/**
	 * Swipe thresholds in pixels, computed from screen density in onCreate; they stay 0 until
	 * then.
	 */
	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH;
	private int REL_SWIPE_THRESHOLD_VELOCITY;
	
	private PullToRefreshListView mPullRefreshListView;
	
	/**
	 * mPassions is the raw server list; mGrouped is the grouped order the adapter shows, and after
	 * a load it is the same list object as mDataCache.passions.
	 */
	private ArrayList<PassionModel> mPassions = new ArrayList<PassionModel>();
	private ArrayList<PassionModel> mGrouped = new ArrayList<PassionModel>();
	
	HttpGet mGetReq = null;
	HttpPost<CampaignDeleteModel> mPostReq = null;
	Button mAddBtn = null;
	PassionAdapter mAdapter = null;
	TextView mNext = null;
	
	/**
	 * Index into mGrouped of the row last flung or whose delete button was pressed; delete() and
	 * the delete reply both read it.
	 */
	int mPosition = -1;
	private boolean isPullRefreshing = false;
	
	View.OnClickListener mClickListener = null;
	
	/**
	 * Only the positive button starts a delete; the negative button just lets the dialog close.
	 */
	DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
            	delete();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                //No button clicked
                break;
            }
        }		
	};
	
	/**
	 * Attached to the list view's touch events: a single tap opens a row and a horizontal fling
	 * toggles its delete button.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			ListView lv = mPullRefreshListView.getRefreshableView();
			// Positions count the list header as 0; a point outside any row gives
			// ListView.INVALID_POSITION, which myOnItemClick rejects.
			final int pos = lv.pointToPosition( (int)e.getX(), (int) e.getY() );
			
			myOnItemClick(pos);
			
			// Returning false leaves the touch event unconsumed, so the list still handles it.
			return false;
		} // end of onSingleTapUp() method
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
			// Too much vertical drift means this was a scroll, not a swipe; at 240 dpi the limit
			// is (int)(250*240/160+0.5) = 375 px.
			if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH) {
				return false;
			}
			// right to left swipe
			if(e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				ListView lv = mPullRefreshListView.getRefreshableView();
				mPosition = lv.pointToPosition( (int)e1.getX(), (int) e1.getY() );
				// After the shift the header becomes -1 and a miss becomes -2, and onListItemFling
				// ignores both.
				mPosition = mPosition-1;	// -1 added because passion list has a column header taking its first position
				onListItemFling();
			}
			else
			// left to right swipe
			if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				ListView lv = mPullRefreshListView.getRefreshableView();
				mPosition = lv.pointToPosition( (int)e2.getX(), (int) e2.getY() );
				mPosition = mPosition-1;	// -1 added because passion list has a column header taking its first position
				onListItemFling();
			}
			
			return false;
		}
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// Views, handler, thresholds and cache are set up only when isGlobalVariableExist()
		// returns true.
		if (isGlobalVariableExist()) {
			setContentView( R.layout.show_passions );
			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
			
			// scale swipe thresholds to the screen density
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// Converts dp to px with rounding: 120 dp at 320 dpi gives 240.5, truncated to 240 px.
			REL_SWIPE_MIN_DISTANCE = (int)(120.0f * dm.densityDpi / 160.0f + 0.5);
			REL_SWIPE_MAX_OFF_PATH = (int)(250.0f * dm.densityDpi / 160.0f + 0.5);
			REL_SWIPE_THRESHOLD_VELOCITY = (int)(200.0f * dm.densityDpi / 160.0f + 0.5);
			
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listPassion);
			mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
			// Clearing mDataCache.passions also empties mGrouped, because they are the same list,
			// so notifyDataSetChanged shows an empty list until the reload fills it. The flag
			// stops getPassions from opening a progress dialog.
			mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				public void onRefresh(PullToRefreshBase refreshView) {
					// Do work to refresh the list here.
					isPullRefreshing = true;
					mDataCache.favorites.clear();	
					mDataCache.passions.clear();	
					mDataCache.campaigns.clear();	
					if (mAdapter != null)
						mAdapter.notifyDataSetChanged();
					getPassions();
				}
			});
			
			ListView lv = mPullRefreshListView.getRefreshableView();
	    	// Every touch on the list is forwarded to the detector, so taps are also handled
	    	// through it.
	    	final GestureDetector gestureDetector = new GestureDetector( new MyGestureDetector() );
	    	View.OnTouchListener gestureListener = new View.OnTouchListener() {
	    	    public boolean onTouch(View v, MotionEvent event) {
	    	        return gestureDetector.onTouchEvent(event);
	    	    }
	    	};
	    	lv.setOnTouchListener( gestureListener );
			
			mAddBtn = ( Button ) findViewById( R.id.showPassions_add_btn );
			mAddBtn.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
	    	    	v.startAnimation( AnimationUtils.loadAnimation( ShowPassions.this, R.anim.image_click ));

	    	    	// The 300 ms delay lets the click animation play before PassionAddActivity
	    	    	// starts.
	    	    	new Handler().postDelayed( new Runnable() {
	    	    		@Override
	    	    		public void run() {
	    	    				Intent intent = new Intent( ShowPassions.this, PassionAddActivity.class );
	    	    				startActivityForResult( intent, ADD_PASSION );
	    	    		}
	    	    	}, 300);
				}
			});
			mDataCache = DataCacheEngine.connect();
		}
    } // end of onCreate() method
	
	protected void onResume() {
		// An empty cache means nothing has been loaded yet, so the list comes from the server;
		// otherwise the cached grouped list is shown again.
		if( mDataCache.passions.isEmpty() ) {
			ZallenixDEBUG.log( "--- ShowPassions::onResume() : No Passions data in DataCache yet, get from server next :" );
			getPassions();
		}
		else {
			ZallenixDEBUG.log( "--- ShowPassions::onResume() : Passions data found from DataCache." );
			mGrouped = mDataCache.passions;
			addDataToList();
		}
		super.onResume();
	}
	
	/**
	 * Back returns to ShowPrimaryTabs with location_permission_ask set to false and finishes this
	 * screen; other keys keep their default handling.
	 */
	public boolean onKeyDown( int key_code, KeyEvent event ) {
		boolean result;
	    switch( key_code ) {
	        case KeyEvent.KEYCODE_BACK:     //  go back to Home page in the group
	        {
				startActivity( new Intent( this, ShowPrimaryTabs.class ).putExtra( "location_permission_ask", false ));
	        	finish();
	             result = true;
	             break;
	        }
	        default:
	        	result = super.onKeyDown( key_code, event );
	        	break;
	    }
	    
	    return result;
	}
	
	/**
	 * Inserts into mGrouped from index 0, so mGrouped must be empty first. Each category's first
	 * passion is followed by the later ones whose category matches it ignoring case, and those
	 * later ones are renamed "HIDE". Example: categories [A, B, a, B] give p0(A), p2(HIDE), p1(B),
	 * p3(HIDE). An empty mPassions adds nothing.
	 */
	private void reGroup() {
		
		int max = mPassions.size();
		int index = 0;
		
		if (max == 1) {		
			mGrouped.add(0, mPassions.get(0));		
		}
		else {
			// used[j] marks passions already placed under an earlier category so the outer loop
			// skips them.
			Boolean[] used = new Boolean[max];
			Arrays.fill(used, Boolean.FALSE);

			// each category's first passion is followed by the rest of that category, marked "HIDE"
			for (int i=0; i<max; i++) {
				String tag = mPassions.get(i).category;
				if (!used[i]) {
					mGrouped.add(index, mPassions.get(i));
					for (int j = i+1; j<max; j++) {
						PassionModel passion = mPassions.get(j);
						if (passion.category.equalsIgnoreCase(tag)) {
							index++;
							passion.category = "HIDE";
							mGrouped.add(index, passion);
							used[j] = true;
						}
					}
					index++;
				}
			}
		}
    } // end of reGroup() method
	
	/**
	 * Builds members/<memberId>/passions?as=json; if the "members" resource can't be resolved, it
	 * only logs and no request is sent.
	 */
	private void getPassions() {
		String member_url = null;
		try {
			member_url = RESTkit.resourceFor("members");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if(member_url != null) {
			member_url += "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/passions?as=json";
			mWebService = WebServiceEngine.connect();
			mGetReq = new HttpGet(member_url, HTTP_REQ_GET_PASSIONS, this);
			mHandler = new Handler();
			mWebService.submit(mGetReq);
			// The dialog is shown only when not pull-refreshing, matching the dismiss calls in
			// onRequestComplete.
			if (!isPullRefreshing)
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
		}
	} // end of getPassions() method
	
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		ZallenixDEBUG.log( "-------- ShowPassions::onRequestComplete() status =  " + aStatus + " -----" );
		// A non-200 status only ends the loading state and shows no error.
		if (aStatus != 200) {
			// TODO: Handle abnormal network situation
			if (!isPullRefreshing)
				mProgressDialog.dismiss();
	    	mPullRefreshListView.onRefreshComplete();
	    	isPullRefreshing = false;
		}
		else {				
			// A 200 reply is handled on mHandler, so list and adapter changes run on the UI
			// thread.
			mHandler.post(new Runnable() {
				public void run() {
					if (aReqId == HTTP_REQ_DELETE) {
						ZallenixDEBUG.log("---- PASSION DELETED, RELOAD PASSIONS LIST ...---");
						// The deleted row's favorite flag is read before the cache is cleared,
						// because clearing passions also empties mGrouped.
						if (mGrouped.get(mPosition).favorite.equalsIgnoreCase("yes"))
							mDataCache.favorites.clear();
						mDataCache.passions.clear();
						mDataCache.campaigns.clear();
						if (!isPullRefreshing)
							mProgressDialog.dismiss();
				    	mPullRefreshListView.onRefreshComplete();
				    	isPullRefreshing = false;
						getPassions();
					}
					else {
						Type type = new TypeToken<ArrayList<PassionModel>>(){}.getType();				
						// Gson parses the body as a list of PassionModel; null is treated as a
						// server error and a toast is shown.
						mPassions = (ArrayList<PassionModel>) mGetReq.getDataAsArrayList(type);
						if(mPassions != null) {
							reGroup();
							// The cache now holds the mGrouped object itself, so later clears of
							// either list affect both.
							mDataCache.passions = mGrouped;
							if (!isPullRefreshing)
								mProgressDialog.dismiss();
					    	mPullRefreshListView.onRefreshComplete();
					    	isPullRefreshing = false;
							addDataToList();
						}
						else {
							if (!isPullRefreshing)
								mProgressDialog.dismiss();
					    	mPullRefreshListView.onRefreshComplete();
					    	isPullRefreshing = false;
							showToast(getString(R.string.Internal_Server_error_text));
						}
					}
				}
			});
		}
	}
	
	/**
	 * The first call binds the adapter to the current mGrouped object; later calls only notify it,
	 * so mGrouped has to stay that same object.
	 */
	private void addDataToList() {
		if (mAdapter == null) {
			ZallenixDEBUG.log("--- ShowPassions::addDataToList() :  NEW ADAPTER ----");
			mClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(ShowPassions.this, R.anim.image_click));
			    	
					// The delete button's tag is used directly as the mGrouped index, with no
					// header offset.
					mPosition = (Integer)v.getTag();
		    		showConfirmation();
				}
			};
							
			mAdapter = new PassionAdapter(this, R.layout.passion_list, mGrouped, mClickListener,
										  mDataCache.deviceScreenHeight, mDataCache.deviceScreenWidth);
			setListAdapter(mAdapter);
		}
		else {
			ZallenixDEBUG.log("--- ShowPassions::addDataToList() : REFRESH ADAPTER DATA ----");
			mAdapter.notifyDataSetChanged();
		}
	}
	// end of addDataToList() method
	
	public void showAddDialog( int request ) {
		
		String msg = null;
		
		switch( request ) {
			case PassionAddMerchantDetails.HTTP_REQ_JOIN :
				msg = getString(R.string.You_Have_Successfully_Joined_With_This_Merchant_text);
				break;
			case PassionAddMerchantDetails.HTTP_REQ_VOLUNTEER :
				msg = getString(R.string.You_Have_Successfully_Volunteered_With_This_Merchant_text);
				break;
			case PassionAddMerchantDetails.HTTP_REQ_FAVOURITE :
				msg = getString(R.string.This_Merchant_is_Successfully_Added_as_Your_Favorite_text);
			default : 
				break;
		}
		
		if( msg != null ) {
			AlertDialog dialog = new AlertDialog.Builder(this)
							.setCancelable( false )
							.setMessage( msg )
							.setPositiveButton( "OK", new DialogInterface.OnClickListener() {					
								@Override
								public void onClick( DialogInterface dialog, int which ) {
									if( mPassions != null )
										mPassions.clear();
									if( mGrouped != null)
										mGrouped.clear();
									getPassions();
								}
							}).create();
			dialog.show();
		}
	}
	
	private void onListItemFling()
	{
		// A negative position is a fling on the header or outside any row, so nothing changes.
		if (mPosition >= 0) {
			if (mGrouped.get(mPosition).showDelete)
				mGrouped.get(mPosition).showDelete = false;
			else
				mGrouped.get(mPosition).showDelete = true;
			mAdapter.notifyDataSetChanged(); 
		}
	}

	/**
	 * Position 0 is the header, so rows run from 1 to mGrouped.size() and are shifted down by one.
	 * A row whose delete button is showing doesn't open.
	 */
	private void myOnItemClick( int position ) {
		
		// ignore taps on the header or outside of the list items
		if (position < 1 || position > mGrouped.size())
			return;
		
		if (!mGrouped.get(position - 1).showDelete) {	// -1 added because passion list has a column header taking its first position
			Intent i = new Intent( this, ShowPassionItem.class );
	    	i.putExtra( "PASSION_INDEX", position - 1);  	
	    	startActivityForResult( i, SHOW_PASSION_ITEM );
		}
		
		
	} // end of myOnItemClick () method
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A missing "Request" extra gives 0.
		if (resultCode == RESULT_OK && requestCode == ShowPassions.ADD_PASSION) {
			int request = data.getIntExtra("Request", 0);
			showAddDialog(request);
		}
		
		//Application Idle Timeout
		if(resultCode==AppSettings.TIMEOUT){ //Session Expired
			startActivity( new Intent( this,Login.class ).putExtra( "TIMEOUT", true ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		}
	}// end of onActivityResult() method
	
	private void showConfirmation() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( R.string.delete ).
		setMessage( R.string.Are_you_sure_text )
		.setPositiveButton( R.string.Yes_text, mDialogClickListener )
		.setNegativeButton( R.string.No_text, mDialogClickListener )
		.show();
	} // end of showConfirmation() method
	
	/**
	 * Posts to members/<memberId>/deletepassion/<passionId>?as=json with a CampaignDeleteModel
	 * carrying the passion id and 0, using mPosition from the row's delete button; the reply
	 * arrives with HTTP_REQ_DELETE.
	 */
	private void delete() {
		
		String deletePassion_url =  null;
		
		try {
			deletePassion_url = RESTkit.resourceFor("members");
		} catch (ResourceNotFoundException e1) {
			ZallenixDEBUG.log(e1.toString());
		} catch (Exception e1) {
			ZallenixDEBUG.log(e1.toString());
		}
		
		if (deletePassion_url != null) {
			deletePassion_url += "/" + Integer.toString( RESTkit.sharedClient().getMemberId() );
			deletePassion_url += "/deletepassion/"+mGrouped.get(mPosition).id+"?as=json";
		
		CampaignDeleteModel out = new CampaignDeleteModel(mGrouped.get(mPosition).id, 0);
		
			mPostReq = new HttpPost<CampaignDeleteModel>(deletePassion_url, out, CampaignDeleteModel.class, HTTP_REQ_DELETE, this);
		
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Deleting_text), false);
			mWebService.submit(mPostReq);
		}
    } // end of delete () method
	
	@Override
    public void onLogout() {
		// Leaves the same way as a session timeout: Login with TIMEOUT set, activities above it
		// cleared.
		startActivity(new Intent(this, Login.class).putExtra("TIMEOUT", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    	finish();
    }
	
}

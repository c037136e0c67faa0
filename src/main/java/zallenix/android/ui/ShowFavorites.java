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
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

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

/**
 *	ShowFavorites() : Favorites list 
 *
 */
public class ShowFavorites extends ListActivity{

//--- Private data --------------
	private static final int HTTP_REQ_GET_FAVORITES = 1;
	private static final int HTTP_REQ_DELETE_FAVORITE = 2;

	private static final int SHOW_PASSION_ITEM	=	1;

	private ArrayList<PassionModel> mFavorites = new ArrayList<PassionModel>();
	private ArrayList<PassionModel> mGrouped = new ArrayList<PassionModel>();
	private int REL_SWIPE_MIN_DISTANCE;// px
	private int REL_SWIPE_MAX_OFF_PATH;// px
	private int REL_SWIPE_THRESHOLD_VELOCITY;// px

	HttpGet mGetReq	=	null;
	HttpPost<CampaignDeleteModel> mPostReq = null;

	PassionAdapter mAdapter = null;
	String mUri = null;
	TextView mNext = null;
	
	int mPosition = -1;
	
	//-------------------------------------------------------------
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (isGlobalVariableExist() == false) {
			return;
		}// sanity check

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.show_favorites);

		mWebService	=	WebServiceEngine.connect();
		mHandler = new Handler();

		mDataCache = DataCacheEngine.connect();

		// for Fling detection
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		REL_SWIPE_MIN_DISTANCE = (int)(120.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_MAX_OFF_PATH = (int)(250.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_THRESHOLD_VELOCITY = (int)(200.0f * dm.densityDpi / 160.0f + 0.5);
		ListView lv = getListView();
		final GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
		
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        return gestureDetector.onTouchEvent(event);
		    }
		};
		lv.setOnTouchListener(gestureListener);

//--- Add data to List View ---------------------------
		if (mDataCache.favorites.isEmpty()) {
			ZallenixDEBUG.log("--- No Favorites data in DataCache yet, get from server next :");
			getFavorites();  // get from server
		} else {
			ZallenixDEBUG.log("--- Favorites data found from DataCache.");
			mGrouped = mDataCache.favorites;  // set group again in case the ArryList has been clear
			addDataToList();
		}

	}

	@Override
	public boolean onKeyDown(int key_code, KeyEvent event) {
	    switch (key_code) {
	        case KeyEvent.KEYCODE_BACK:
	        	setResult(RESULT_CANCELED);
	        	finish();
	            return true;
	    }
	    return super.onKeyDown(key_code, event);

	}
	
	/*
	 * Orders the favorites so that items of the same category follow each other;
	 * every item after the first of its category is marked "HIDE".
	 */
	private void reGroup() {
		
		int count = mFavorites.size();
		if (count == 1) {
//--- Only one item, nothing to group ---------
			mGrouped.add(0,mFavorites.get(0));
			return;
		}
		Boolean[] checked = new Boolean[count];
		Arrays.fill(checked,false);
//--- Group Favorites -------------------
		int  j = 0;
		for (int i = 0; i < count; ++i) {
			PassionModel passion = null;
			String saveCatName = mFavorites.get(i).category;
			
			if (checked[i]) {
				continue;  // already grouped
			}
			
			mGrouped.add(j++,mFavorites.get(i));
			for (int k = i+1; k < count; ++k) {
				
				passion = mFavorites.get(k);
				if (passion.category.equalsIgnoreCase(saveCatName)) {
					passion.category = "HIDE";// display it as HIDE
					mGrouped.add(j++,passion);
					checked[k] = true;
				}
			}
		}
	}

	private void getFavorites() {

		if (mUri == null) {
			try {
				mUri = RESTkit.resourceFor("members");
			} catch (ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString());
				mUri = null;
			} catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
				mUri = null;
			}
			if (mUri == null) {
				return;
			}
			mUri += "/"
					+ Integer.toString(RESTkit.sharedClient().getMemberId())
					+ "/favorites?as=json";
		}

		mProgressDialog = ProgressDialog.show(ShowFavorites.this, null,
				getString(R.string.Loading_text), false);

		mGetReq = new HttpGet(mUri, HTTP_REQ_GET_FAVORITES, this);
		mWebService.submit(mGetReq);
	}

	public void onRequestComplete(final int aStatus,final int aReqId) {

		ZallenixDEBUG.log("-------- ShowFavorites::onRequestComplete() status =  " + aStatus + " -----");

		mProgressDialog.dismiss();
		
		mHandler.post(new Runnable(){

			public void run() {
				if (aStatus != 200) {
					showToast(getString(R.string.Network_Error_text));
					return;
				}
				if (aReqId == HTTP_REQ_DELETE_FAVORITE) {  // delete favorite next ...
					ZallenixDEBUG.log("---- FAVORITE DELETED, RELOAD FAVORITES LIST ...---");
					String favId = mGrouped.get(mPosition).id;
					if (mDataCache.passionDetails.containsKey(favId)) {  // if the list ever got full details
						mDataCache.passionDetails.get(favId).favorite = "no";
					}
					mDataCache.favorites.clear();  // remove favorite list, then reload
					getFavorites();
				} else {
					ZallenixDEBUG.log("---- FAVORITES DATA LOADED ...---");
					Type listType 
						= new TypeToken<ArrayList<PassionModel>>(){}.getType();
					mFavorites = mGetReq.getDataAsArrayList(listType);
					if (mFavorites != null) {
						if (mFavorites.size() == 0) {
							setResult(AppSettings.NO_DATA); 
							finish();
						} else {
							reGroup();
							mDataCache.favorites = mGrouped;  // save favorites data to DataCache
							addDataToList();
						}
					} else {
						setResult(AppSettings.NO_DATA);
						finish();
					}
					
				}
			}
		});
	}

	View.OnClickListener mClickListener = null;
	private void addDataToList() {

		if (mAdapter == null) {
			ZallenixDEBUG.log("--- ShowFavorites::addDataToList() :  NEW ADAPTER ----");
			mClickListener = new View.OnClickListener() {
								public void onClick(View v) {
		    						v.startAnimation(AnimationUtils.loadAnimation(ShowFavorites.this, R.anim.image_click));
		    						mPosition= (Integer) v.getTag();
		    						showConfirmation();
								}};
			mAdapter = new PassionAdapter(ShowFavorites.this,
											R.layout.passion_list,
											mGrouped,
											mClickListener,
											mDataCache.deviceScreenHeight,  mDataCache.deviceScreenWidth);
			setListAdapter(mAdapter);   // Initially set in code
		} else {
			ZallenixDEBUG.log("--- ShowFavorites::addDataToList() : REFRESH ADAPTER DATA ----");		
			mAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == AppSettings.TIMEOUT) {
			setResult(AppSettings.TIMEOUT);
			finish();
		} else {
			if (resultCode == RESULT_CANCELED && mDataCache.favorites.isEmpty()) {
				ZallenixDEBUG.log("--- ShowFavorites::onActivityResult() : No Favorites data in DataCache yet, get from server again :");
				getFavorites();
			} 
		}
	}

	/*
	 *  Detects taps and horizontal swipes on list items
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		public boolean onSingleTapUp(MotionEvent e) {
			boolean retValue = false;
			int position = getListView().pointToPosition((int) e.getX(),	(int) e.getY());
			if (position <= mAdapter.getCount() && position >= 0) {
				myOnItemClick(position);
				retValue = true;
			}
			return retValue;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean retValue = false;

	        if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH) {
	            return false;
	        }

	        // right to left swipe
	        if(e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
	        	int position = getListView().pointToPosition((int) e1.getX(),	(int) e1.getY());
	        	if (position <= mAdapter.getCount() && position >= 0) {
	        		mPosition = position;
	        		onListItemFling();
	        		retValue = true;
	        	}
	        }  else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
	        	int position = getListView().pointToPosition((int) e2.getX(),	(int) e2.getY());
	        	if (position <= mAdapter.getCount() && position >= 0) {
	        		mPosition = position;
	        		onListItemFling();
	        		retValue = true;
	        	}
	        }

			return retValue;
		}
	}
	
	private void onListItemFling() {

		if (mGrouped.get(mPosition).showDelete) {
			mGrouped.get(mPosition).showDelete = false;
		} else {
			mGrouped.get(mPosition).showDelete = true;

		}
		mAdapter.notifyDataSetChanged();
	}

	private void myOnItemClick(int position) {
		if (mGrouped.get(position).showDelete) {
			return;  // do nothing, it's doing delete
		}
		Intent i = new Intent(this,ShowPassionItem.class);
		i.putExtra("FAVORITE_INDEX",position);
		startActivityForResult(i, SHOW_PASSION_ITEM);
		return;
	}

	DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which){
	        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            // "Delete Favorite "
		        	delete();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
	        		break;
		    }
		}
	};

    private void showConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Delete_Favorite_text)
        	.setMessage(R.string.Are_you_sure_text)
        	.setPositiveButton(R.string.Yes_text, mDialogClickListener)
            .setNegativeButton(R.string.No_text, mDialogClickListener).show();
    }
    
    private void delete() {
    	String uri = null;
		try {
			uri = RESTkit.resourceFor("members");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
    	uri += "/" + Integer.toString(RESTkit.sharedClient().getMemberId())
    			+ "/deletefavorite/"
    			+ mGrouped.get(mPosition).id
    			+ "?as=json";
    	
    	mProgressDialog = ProgressDialog.show(ShowFavorites.this, null,
				getString(R.string.Deleting_text), false);
    	
        CampaignDeleteModel out = new CampaignDeleteModel(mGrouped.get(mPosition).id,0);
            
		mPostReq = new HttpPost<CampaignDeleteModel>(uri, out, CampaignDeleteModel.class, HTTP_REQ_DELETE_FAVORITE, this);

		mWebService.submit(mPostReq);
    	}
    }

}

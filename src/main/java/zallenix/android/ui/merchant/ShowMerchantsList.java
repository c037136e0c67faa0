/*
 * Fetches the merchant list from the "merchant_list" resource and shows it in a pull-to-refresh
 * list. A horizontal swipe toggles a row's delete button, and tapping that button sends a delete
 * for the row's merchant. Both requests go through mWebService and come back in onRequestComplete,
 * which switches on status and request id on the handler thread. mMerchants is shared by the
 * adapter, the gesture detector and the reply handlers. isRefreshing tells whether a progress
 * dialog was opened and needs dismissing. Taps are read by the gesture detector, which opens
 * ShowMerchantDetails through the data cache; a successful add or delete reloads the list.
 */
package zallenix.android.ui.merchant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import zallenix.android.app.webservice.HttpDelete;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ShowMerchantsList extends Activity implements AdapterView.OnItemClickListener {
	
	
	private List<MerchantModel> mMerchants												= new ArrayList<MerchantModel>();
	
	private final static int HTTP_REQ_MERCHANT_LIST										= 4121;
	private final static int HTTP_REQ_DELETE_MERCHANT									= 6325;
	/**
	 * Request codes for child screens; only a RESULT_OK from the add-merchant screen triggers a
	 * reload.
	 */
	private final static int ADD_MERCHANT 												= 4124;
	private final static int MERCHANT_DETAILS 											= 5214;
	
	private HttpGet mHttpGet;
	private HttpDelete mHttpDelete;
	private MerchantAdapter adapter;
	/**
	 * True while a pull-to-refresh reload is running; no progress dialog is opened then, so each
	 * reply handler skips the dismiss.
	 */
	private Boolean isRefreshing														= false;
	/**
	 * These three swipe thresholds are filled in setupListView by scaling the commented dp values
	 * to pixels.
	 */
	private int REL_SWIPE_MIN_DISTANCE													; // 120
	private int REL_SWIPE_MAX_OFF_PATH													; // 250
	private int REL_SWIPE_THRESHOLD_VELOCITY											; // 200
	PullToRefreshListView mlist															;
	/**
	 * Index into mMerchants of the last swiped row, already shifted past the list's header
	 * position by onFling.
	 */
	int mPosition																		= 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_layout);
		// The engines and handler must exist before fillMerchantList submits the first request.
		mDataCache = DataCacheEngine.connect();
		mWebService = WebServiceEngine.connect();
		mHandler = new Handler();
		setupListView();
		fillMerchantList();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}


	
	/*
	 * UIListView Pull_refresh
	 * Web Service
	 */
	private void setupListView() {
		
		// Setup UI
		mlist = (PullToRefreshListView) findViewById(R.id.listMerchant);
		adapter = new MerchantAdapter();
		mlist.setDisableScrollingWhileRefreshing(true);
		mlist.getRefreshableView().setAdapter(adapter);
		mlist.getRefreshableView().setOnItemClickListener(this);
		mlist.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener(){
			@Override
			public void onRefresh(PullToRefreshBase refreshView){
				isRefreshing = true;
				fillMerchantList();
			}
		});

		ListView lv = mlist.getRefreshableView();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Converts dp to pixels with rounding; on a 320 dpi screen, 120 * 320 / 160 + 0.5 = 240.5,
		// truncated to 240 px.
		REL_SWIPE_MIN_DISTANCE = (int) (120.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_MAX_OFF_PATH = (int) (250.0f * dm.densityDpi / 160.0f + 0.5);
		REL_SWIPE_THRESHOLD_VELOCITY = (int) (200.0f * dm.densityDpi / 160.0f + 0.5);
		
		// Touches on the inner ListView go to this detector, which reads both taps and swipes.
		final GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
		View.OnTouchListener gestureListener = new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				return gestureDetector.onTouchEvent(event);
			}

		};
		lv.setOnTouchListener(gestureListener);

	}

	
	/**
	 * Web Service call
	 */        
	private void fillMerchantList() {
		Object resource = null;
		String uri;
		try {
			resource = RESTkit.resourceFor("merchant_list");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		// If the lookup threw, resource stays null and no request is sent.
		uri = (String) resource;
		if(uri!=null)
		{			
			uri+="?as=json"; 
			mHttpGet = new HttpGet(uri, HTTP_REQ_MERCHANT_LIST, this);
			mHttpGet.setRequiredStatusLine(true);
			mWebService.submit(mHttpGet);
			// A pull refresh shows its own indicator, so the blocking dialog is opened only for
			// other loads.
			if(!isRefreshing){
				mProgressDialog = ProgressDialog.show(this,null,getString(R.string.Loading_text),false);
			}
		}

	}
	
	private void deleteMerchant(MerchantModel merchant) {
		Object resource = null;
		String uri;
		try {
			resource = RESTkit.resourceFor("delete_merchant");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		uri = (String) resource;
		if(uri!=null)
		{						
			// The account id is appended directly after the resource path, e.g. base + "42" +
			// "?as=json".
			uri += merchant.ProvisionAccountID + "?as=json";
			mHttpDelete = new HttpDelete(uri, HTTP_REQ_DELETE_MERCHANT, this);
			mWebService.submit(mHttpDelete);
			mProgressDialog = ProgressDialog.show(this,null,getString(R.string.Deleting_text),false);
		}

	}
	
	@Override
	public void onRequestComplete(final int aStatus,final int aReqId){
		// Runs on mHandler; every branch ends by stopping the pull indicator and clearing
		// isRefreshing.
		mHandler.post(new Runnable(){
			@Override
			public void run(){
					// 200 OK
					if (aStatus == 200){
						switch (aReqId){
							case HTTP_REQ_MERCHANT_LIST:
								onLoadMerchants();
								break;
							case HTTP_REQ_DELETE_MERCHANT:
								onDeleteMerchant();
								break;
							}
						} // 400 Bad Request or 204 No Content
					else if (aStatus == 400 || aStatus == 204){
						switch (aReqId){
							case HTTP_REQ_MERCHANT_LIST:
								onFailedLoadMerchantList();
								break;
						}
					} // network error occur
					else {
						if(!isRefreshing)
						mProgressDialog.dismiss();
						showToast(R.string.Network_Error_text);
					}

				mlist.onRefreshComplete();
				isRefreshing = false;
			}
		});
	}


	/*
	 * Called when the merchant list could not be loaded
	 */
	protected void onFailedLoadMerchantList(){
		if(!isRefreshing)
		mProgressDialog.dismiss();
		showToast(R.string.No_Records_Found_text);
		// The list is cleared so rows from an earlier load do not stay on screen.
		mMerchants.clear();
		adapter.notifyDataSetInvalidated();
	}
	
	protected void onDeleteMerchant(){
		if(!isRefreshing)
		mProgressDialog.dismiss();
		showToast(getString(R.string.Merchant_text) + " " + getString(R.string.Deleted_Successfully_text));
		// This reload opens a loading dialog unless a pull refresh is in progress.
		fillMerchantList();
		
	}
	
	
	/*
	 * Called when the merchant list was loaded
	 */
	@SuppressWarnings("unchecked")
	protected void onLoadMerchants(){
		Type list = new TypeToken<ArrayList<MerchantModel>>() {
        }.getType();
		// Replaces the list reference; the adapter reads mMerchants on every call, so the
		// invalidate below shows the new rows.
		mMerchants = (List<MerchantModel>) mHttpGet.getDataAsArrayList(list); 
		if(!isRefreshing)
		mProgressDialog.dismiss();
		adapter.notifyDataSetInvalidated();
		
	}

	public void onAddClicked(View aView) {
		Intent intent = new Intent(this, AddMerchantActivity.class);
		startActivityForResult(intent,ADD_MERCHANT);
	}
	
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent data){
		if (aResultCode == RESULT_OK){
			if (aRequestCode == ADD_MERCHANT){
				fillMerchantList();
			}
		} else if (aResultCode == AppSettings.TIMEOUT) {
			// A TIMEOUT result from any child screen logs the user out.
			super.onLogout();
		}
		super.onActivityResult(aRequestCode, aResultCode, data);
	}
	
	
	/**
	 * Left empty; taps reach myOnItemClick through MyGestureDetector.onSingleTapUp instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
		
	}
	
	/**
	 * Takes a ListView position in which 0 is treated as the header, so the data index is position
	 * - 1; tapping the first merchant gives 1 and then index 0.
	 */
	private void myOnItemClick(final int position) {
		// While a row's delete button is showing, tapping the row does not open its details.
		if(mMerchants .get((position-1)).showDelete){
			/*
			 * Delete button is shown; ignore the tap
			 */
			
		}else{
			// The details screen reads the chosen merchant from the shared data cache, not from
			// the intent.
			mDataCache.merchant = (MerchantModel) adapter.getItem(position-1);
		
			Intent intent = new Intent(this, ShowMerchantDetails.class);
			startActivityForResult(intent,MERCHANT_DETAILS);
		}
	}
	
	private void onListItemFling() {
		if(mMerchants.get(mPosition).showDelete){
			mMerchants.get(mPosition).showDelete = false;
		}else{
			mMerchants.get(mPosition).showDelete = true;
		}
		// Redraws the rows so the delete button's visibility follows the toggled flag.
		adapter.notifyDataSetChanged();
	}
	
	
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			ListView lv = mlist.getRefreshableView();
			int pos = lv.pointToPosition((int) e.getX(), (int) e.getY());

			// pointToPosition gives -1 off the items and 0 on the header, so only positive
			// positions open a merchant.
			if (pos > 0) {
				myOnItemClick(pos);
			}

			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// A move that drifts too far vertically counts as a scroll, not a swipe.
			if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
				return false;

			// right to left swipe
			if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				ListView lv = mlist.getRefreshableView();

				mPosition = lv.pointToPosition((int) e1.getX(), (int) e1.getY());
				mPosition -= 1;
				
				/*
				 *  this will prevent fling if user swipe on top of list else position will be -1
				 */
				if(mPosition  >= 0)
					onListItemFling();

			}

			else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
				ListView lv = mlist.getRefreshableView();
				mPosition = lv.pointToPosition((int) e2.getX(), (int) e2.getY());
				mPosition -=1;			
				/*
				 *  this will prevent fling if user swipe on top of list else position will be -1
				 */
				if(mPosition  >= 0)
					onListItemFling();

			}
			// Returning false leaves the touch unconsumed, so the list still scrolls and pulls.
			return false;
		}
	}
	
	

	private class MerchantAdapter extends BaseAdapter implements View.OnClickListener{

		@Override
		public int getCount() {
			return mMerchants.size();
		}

		@Override
		public Object getItem(final int i){
			return mMerchants.get(i);
		}

		@Override
		public long getItemId(final int i){
			return i;
		}

		@Override
		public View getView(final int position,View view,final ViewGroup parent){
			// Rows are recycled, so every view state below, including both visibilities, is set on
			// each call.
			if(view==null){
				view = getLayoutInflater().inflate(R.layout.merchant_list_item,parent,false);
			}
			
			MerchantModel m = (MerchantModel) this.getItem(position);
			TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
			TextView textDescription = (TextView) view.findViewById(R.id.textDescription);
			ImageView imageLogo = (ImageView) view.findViewById(R.id.imageLogo);
			
			TextView buttonDelete = (TextView) view.findViewById(R.id.buttonDelete);
			
			
			
			textTitle.setText(m.getName());
			// The placeholder shows until the logo at LogoURI has loaded.
			UrlImageViewHelper.setUrlDrawable(imageLogo, m.LogoURI, R.drawable.placeholder, 120000L);
			if (m.getDescription().length() == 0) {
				textDescription.setVisibility(View.GONE);
			} else {
				textDescription.setText(m.getDescription());
				textDescription.setVisibility(View.VISIBLE);
			}


			// The tag is the adapter index with no header offset, so onClick can look up the
			// merchant directly.
			buttonDelete.setTag(Integer.valueOf(position));
			buttonDelete.setOnClickListener(this);

			if(m.showDelete){
				buttonDelete.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE rather than GONE keeps the button's space, so the row layout stays the
				// same when the button is toggled.
				buttonDelete.setVisibility(View.INVISIBLE);
			}
			
			return view;
		}

		@Override
		public void onClick(View v) {
			Integer position = (Integer) v.getTag();
			if (position != null) {
				MerchantModel merchant = (MerchantModel) this.getItem(position);
				deleteMerchant(merchant);
			}
		}

	}

}

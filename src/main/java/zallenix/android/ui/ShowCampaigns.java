package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.campaigns.Campaign;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.Remove_IBitmapDownloadListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.base.ListActivity;
import zallenix.android.helpers.CampaignAdapter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ShowCampaigns extends ListActivity implements Remove_IBitmapDownloadListener,
												   		   CampaignAdapter.LoadListener
{

	private ArrayList<Campaign> 		mCampaigns 		  = new ArrayList<Campaign>();;
	HttpGet								mGetReq 		  = null;
    ProgressDialog						mProgressDialog   = null;
    /**
     * Integer.MIN_VALUE is used as a page-number flag for "reload every page loaded so far". Real
     * page numbers start at 1, so it can never match one.
     */
    public final static int 			REFRESH_PAGE      = -2147483648;
    public static final int 			TOTAL_ITEM_IN_PAGE= 10;
    private final static int 			SHOW_CAMPAIGN_ITEM= 1;
    private static int 					mIndex 			  = -1;
    private Handler 					mHandler 		  = null;
    private PullToRefreshListView		mPullRefreshListView;
    
    public int		currentLoadedPage = 0;
    public int		lastLoadedCount   = -1;
	
	private boolean 					isLoadingNext	  = false;
	private boolean						isSearch 		  = false; 
	
    private EditText 									editSearch;
	private ImageButton									buttonClear;
    private String 										search = "";
    
    private boolean 									isRefreshing 	 = false;
    private boolean 									isPullRefreshing = false;
    
    CampaignAdapter 									mAdapter = null;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// If the global state is missing, setup stops here, before the layout and services are
		// created.
		if(!isGlobalVariableExist()) return;
		
		setContentView(R.layout.show_campaigns);
		
		mDataCache = DataCacheEngine.connect();
		mHandler   = new Handler();
		mWebService= WebServiceEngine.connect();
		
		
		// Pull to refresh
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listCampaign);
	    mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
	    
	    mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshBase refreshView) 
			{
				isPullRefreshing = true;
				loadOrRefresh();
			}	        
	     });
	    
		setupFields();
		
	}// EOF onCreate()
    
	////////////////////////////////////////////////////////////
	// SEARCH
	private void setupFields()
	{
		editSearch = (EditText) findViewById(R.id.editSearch);
		buttonClear= (ImageButton)findViewById(R.id.buttonClear);
		editSearch.addTextChangedListener(new TextWatcher()
	       {
	    		@Override
	    		public void onTextChanged(CharSequence s, int start,int before, int count) {}
	    		
	    		@Override
	    		public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
	           @Override
	           public void afterTextChanged(Editable s)
	    	   {
	           	// While a search is active, the clear button stays visible even with an empty
	           	// field, so the user can still leave search mode.
	           	if(s.length() <= 0 && !isSearch) 
	           		buttonClear.setVisibility(View.INVISIBLE);
	           	else
	           		buttonClear.setVisibility(View.VISIBLE);
	           }
	    });
	 
		editSearch.setText("");
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		   {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				boolean handled = false;
	    	    if (actionId == EditorInfo.IME_ACTION_SEARCH ) 
	    	    {
	    	    	search();
	    	        handled = true;					
	    	    }
	    	    return handled;
	    	}
		});
		
		editSearch.setOnKeyListener(new View.OnKeyListener()
	    	 {
	 			@Override
				public boolean onKey(View v, int keyCode, android.view.KeyEvent event) 
	 			{
					boolean handled = false;
	 				
	 				// Acting only on ACTION_DOWN means one Enter press starts one search, not two.
	 				if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
	 				{
	 					search();
	 					handled = true;	
	 				} 
	 				return handled;
				}
	    	});
	    	
		buttonClear.setOnClickListener(new View.OnClickListener() 
	    	 {
				@Override
				public void onClick(View v) 
				{
					editSearch.setText("");
					buttonClear.setVisibility(View.INVISIBLE);	
					// Clearing the field only reloads the full list if a search was applied.
					// Clearing unsent text makes no request.
					if(isSearch)
					{
						isSearch = false;
						load();
					}
				}
			});
	}// EOF 
	
	private void search()
	{
		isSearch 		 = true;
		search 	 	 	 = editSearch.getText().toString();
		currentLoadedPage= 0;	// a new search starts again from the first page
		
		// The cache is emptied first so the new query's results replace the previous ones instead
		// of being appended.
		if(mDataCache.campaigns != null) mDataCache.campaigns.clear();
		load(search, currentLoadedPage+1);
	}
	
	/////////////////////////////////////////////////////////////
	protected void onResume() 
	{
		// Read data from cache if it is already fetched.
		if(mDataCache.hasCampaigns())
		{
			ZallenixDEBUG.log("---Campaigns data is cached already: ----");

			// This uses the cached list itself, and no request is made.
			mCampaigns = mDataCache.campaigns;
			if(currentLoadedPage == 0)
				currentLoadedPage = (mCampaigns.size() + TOTAL_ITEM_IN_PAGE - 1) / TOTAL_ITEM_IN_PAGE;
			addDataToList(-1);
		}
		else
		{
			ZallenixDEBUG.log("--- Get Campaigns data from server: ----");
			loadOrRefresh();
		}
		super.onResume();
	}
	
	private void loadOrRefresh()
	{
		if(mDataCache.campaigns != null) mDataCache.campaigns.clear();
		// This resets the last-loaded count for the reload, so it no longer reflects the earlier
		// response.
		lastLoadedCount = -1;
										
		// If pages are already shown, all of them are reloaded in one request so the list keeps
		// its length. Otherwise the first page is loaded.
		if(currentLoadedPage > 0)		// pages are already loaded: reload all of them
		{								// in refresh mode, keeping the page count
			if(search == null) 			
				search = "";			
			load(search, REFRESH_PAGE);
		}
		else 
			load(search, currentLoadedPage + 1);
	}
	
	private void load()
	{
		// Need to clear all previous load messages (as if the search is for the first time)
		if(mDataCache.campaigns != null) 
							mDataCache.campaigns.clear();
		search 			 = "";
		isSearch 	     = false;
		currentLoadedPage= 0;	// start again from the first page
		lastLoadedCount  = -1;

		load(search, currentLoadedPage + 1);	
		// Reset lastLoadedCount, as when loading new page items, should display the footbar
	}
	
	private void load(String search_name, int pageNumber)
	{
		// A new page request is dropped while another is still in flight. A refresh always goes
		// through, even while a page is loading.
		if(isLoadingNext && pageNumber != REFRESH_PAGE )
			return;
		isLoadingNext = true;
		// Pull-to-refresh stays off while a request is pending. It is turned back on when the
		// response is handled.
		mPullRefreshListView.setPullToRefreshEnabled(false);
		
		String uri = null;
		try {
			uri = RESTkit.resourceFor("campaigns");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		}catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}		
		if(uri != null)
		{
			uri += "?as=json"
				 + "&memberID=" + Integer.toString(RESTkit.sharedClient().getMemberId())
				 + "&name=" + URLEncoder.encode(search_name);
			
			int begin = 1;  	// default value range[from 1]
			int end   = 10; 	// default value range[to 10]
			
			// 1st time to load campaigns into list
			if(pageNumber == 1 || pageNumber == REFRESH_PAGE) 
			{	
				if(pageNumber == REFRESH_PAGE)
				{		
					// refresh all pages loaded so far
					begin = 1;
					// The refresh covers items 1 to currentLoadedPage * 10 in one request. With 3
					// pages loaded, that is begin=1 and end=30.
					end   = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
					isRefreshing = true;
				}
				else
				{	// if this is the 1st time loading 					
					// For page 2 this gives begin=11 and end=20.
					begin = (pageNumber-1) * TOTAL_ITEM_IN_PAGE + 1;  
					end   = pageNumber * TOTAL_ITEM_IN_PAGE;
					isRefreshing = false;
				}
			}// EO 1ST LOAD
			else
			{			
				// 2nd -> last time loading 
				begin = (pageNumber-1) * TOTAL_ITEM_IN_PAGE + 1;
				end   = pageNumber * TOTAL_ITEM_IN_PAGE;
				isRefreshing = false;
			}
			uri += "&begin=" + begin;
			uri += "&end="   + end;
			
			// The blocking dialog is shown for a first load or a refresh, but not for later pages
			// or pull-triggered loads; it is shown before the request goes out, because the reply
			// dismisses it on the worker thread.
			if(pageNumber == 1 || pageNumber == REFRESH_PAGE)
			{	
				// show processing dialog when loading for 1st time.
				if(!isPullRefreshing)
					mProgressDialog = ProgressDialog.show(ShowCampaigns.this, null, getString(R.string.Loading_text), false);
			}
			
			mGetReq = new HttpGet(uri, this);
			mWebService.submit(mGetReq);
			
			if(mAdapter != null) mAdapter.notifyDataSetChanged();
		} 
	}// EOF LOAD()
	
	
	//-----------------------------
	// HANDLE CLICK	
	//-----------------------------
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Footbar item always appending at the end of list, if when it is clicked,
		// means Next View Button is clicked
    	if(l.getItemAtPosition(position) != null)
    	{
    		mIndex = position;
			Intent i = new Intent(this, ShowCampaignItem.class);
			// The index passed to ShowCampaignItem is one less than the list position.
			i.putExtra("LIST_POSITION", position - 1);
			startActivityForResult(i, SHOW_CAMPAIGN_ITEM);
    	}
    	else
		{	// footbar is clicked, means Next View Button is clicked
    		load(search, currentLoadedPage + 1);
			mAdapter.notifyDataSetChanged();	
    	}
	}// EOF ONLICK

	
	// Back key returns to the primary tabs screen.
	@Override
	public boolean onKeyDown(int key_code, KeyEvent event) 
	{
		// Back always opens the primary tabs screen and closes this one, instead of the default
		// back behaviour.
		if(key_code == KeyEvent.KEYCODE_BACK) 
	    {
	    	startActivity(new Intent(this, ShowPrimaryTabs.class)
			.putExtra("location_permission_ask", false));
			finish();
	    	
	    	return true;
	    }
		return super.onKeyDown(key_code, event);	    
	}
	
	@Override
	public void onRequestComplete(int aStatus, int aReqId) 
	{
		ZallenixDEBUG.log("-------- ShowCampaings::onRequestComplete() status =  " + aStatus + " -----");
		if(!isPullRefreshing)
			mProgressDialog.dismiss();

		if(aStatus != 200)
		{
			mHandler.post(new Runnable(){

				@Override
				public void run() 
				{
					isLoadingNext = false;
					mPullRefreshListView.setPullToRefreshEnabled(true);
					showToast(getString(R.string.Network_Error_text));
					mPullRefreshListView.onRefreshComplete();
				}
			});
		}
		else
		{
			// The result is handled through mHandler, which was created in onCreate, so the list,
			// adapter and toasts are updated on the UI thread.
			mHandler.post(new Runnable(){

				@Override
				public void run() 
				{
					mPullRefreshListView.setPullToRefreshEnabled(true);
					
					Type CampaignList = new TypeToken<ArrayList<Campaign>>() {
					}.getType();
					mCampaigns = (ArrayList) mGetReq.getDataAsArrayList(CampaignList);
					// The adapter reads this through getLastLoadedCount(). A value of -1 means no
					// response has arrived yet for the current list.
					lastLoadedCount = mCampaigns.size();
					isLoadingNext = false;
					
					// A refresh re-fetches the same range, so the cache is emptied and refilled,
					// and the page count stays the same. Only a normal page load that returns items
					// advances it.
					if(isRefreshing)   
					{ 
						// Clear the previous cached campaigns.
						if(mDataCache.campaigns != null) 
							mDataCache.campaigns.clear();
					}
					else if(mCampaigns.size() > 0)
						currentLoadedPage++;
					
					isRefreshing = false;
					
					if(mCampaigns.size() > 0)
					{
						// Cache campaigns locally
						if(mDataCache.campaigns == null)
							mDataCache.campaigns = new ArrayList<Campaign>();
						
						// Add downloaded data to local cache
						mDataCache.campaigns.addAll(mCampaigns);
						addDataToList(-1);
					}
					else
					{	// No more campaigns is found for this request
						if(currentLoadedPage == 0)
							showToast(getString(R.string.No_Campaigns_text));
						else
							showToast(getString(R.string.No_More_Campaigns_text));

						if(mAdapter != null) mAdapter.notifyDataSetChanged();
					}
					 
					if(isPullRefreshing)
					{
						isPullRefreshing = false;
						mPullRefreshListView.onRefreshComplete();
					}
				}
					
			});
		}
	}// EOF onRequestComplete()

	@Override
	public void onLogout() {
		// CLEAR_TOP drops the activities above Login, and TIMEOUT tells Login why it was opened.
		startActivity(new Intent(this, Login.class).putExtra("TIMEOUT", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
	
	private void addDataToList(int aIndex)
	{
			if(mAdapter == null)
			{
				ZallenixDEBUG.log("--- ShowCampaigns::addDataToList() :  NEW ADAPTER ----");
				mAdapter = new CampaignAdapter(this, R.layout.campaign_list, this);
				setListAdapter(mAdapter);
			}
			else
			{
				ZallenixDEBUG.log("--- ShowCampaigns::addDataToList() : REFRESH ADAPTER DATA ----");
				mAdapter.notifyDataSetChanged();
			}
	}

	// Handle Bitmap Downloaded
    @Override
	public void onBitmapDownloaded() 
    {
		ZallenixDEBUG.log("--- ShowCampaigns::onBitmapDownloaded()");
	}
    
	
	@Override
	protected void onDestroy() {
		// This detaches the bitmap listener so the cache no longer calls back into this activity
		// once it is destroyed.
		mDataCache.setBitmapDownloadListener(null);
		super.onDestroy();
	}
	
	// If there are any changes from the child Activitys, update this List screen.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(resultCode == AppSettings.TIMEOUT)
		{	// Add TimeOut flag to tell Login screen to create Alert dialog
			startActivity(new Intent(this, Login.class)
					.putExtra("TIMEOUT", true));
			finish();
		}
		else if(resultCode != RESULT_CANCELED && resultCode != RESULT_OK)
		{
			if(resultCode == AppSettings.CAMPAIGN_FAVORITE)
			{	// Got response from favorite
				showNoteWithOK(R.string.Congratulations_text, R.string.Campaign_favorite_text);	
				addDataToList(mIndex);
			}
			else if(resultCode == AppSettings.CAMPAIGN_VOLUNTEER)
			{	// Got response from volunteer
				showNoteWithOK(R.string.Congratulations_text, R.string.Campaign_volunteer_text);	
				addDataToList(mIndex);
			}
		}
	}// EOF onActivityResult

    
    ///////////////////////////////
    // Pagination for List
	@Override
	public int getLastLoadedCount() 
	{
		return lastLoadedCount;
	}
	
	@Override
	public boolean isLoadingNext() 
	{
		return isLoadingNext;
	}
}// EOC

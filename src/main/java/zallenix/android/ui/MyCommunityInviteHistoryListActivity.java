/*
 * Shows one status of community invites in a pull-to-refresh list, fetched from the server in
 * pages of 10. loadAllInvites resets the list and asks for page 1; loadList builds the begin, end
 * and status URL and submits a GET; onRequestComplete sends the reply to onLoadInvite or
 * onFailedLoadInviteList on the UI thread. isLoadingNext lets only one page load run at a time. A
 * refresh asked for during a load is held in isRefreshPending and run once that load ends. When
 * the last page came back full, the adapter adds a "load next" row, and tapping it loads the
 * following page.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.InviteMember;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MyCommunityInviteHistoryListActivity  extends Activity  implements AdapterView.OnItemClickListener{
	
	public static final String PENDING = "P";
	public static final String ACCEPTED = "A";
	public static final String DECLINE = "D";
	public static final String LIST = "List";
	/**
	 * Passed to loadList in place of a page number to reload every page loaded so far in a single
	 * request.
	 */
	public static final int REFRESH_PAGE = Integer.MIN_VALUE;
	
	public static final int TOTAL_ITEM_IN_PAGE = 10;
	public int currentLoadedPage = 0;
	/**
	 * Starts at -1 so no "load next" row is shown before the first reply; after that it holds the
	 * size of the last page.
	 */
	public int lastLoadedCount = -1;
	private boolean isLoadingNext = false;
	private boolean isRefreshPending = false;
	
	public ArrayList<InviteMember> mInviteList = new ArrayList<InviteMember>();
	
	private InviteItemAdapter mAdapter;
	
	
	private PullToRefreshListView mPullRefreshListView;
	
	private boolean isPullRefreshing = false;
	
	private final static int HTTP_REQ_INVITE_HISTORY_LIST = 4124;
	
	private HttpGet mHttpGet;
	
	public Intent mResultData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isGlobalVariableExist()){
			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
			setContentView(R.layout.invite_history_add_tab_item);
			setupViews();
			loadAllInvites();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The pull-to-refresh header takes list position 0, so positions are shifted by one to
		// index the adapter. A null item is the trailing "load next" row.
		InviteMember iMember = (InviteMember) mAdapter.getItem(position-1);//Header take position 0
        if(iMember==null){ // load next button clicked
        	loadList(currentLoadedPage + 1);
        	mAdapter.notifyDataSetChanged();
        }
	}
	
	private void setupViews(){
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.listInviteHistory); 
	    
		mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				
				// Marks the load as started by the pull gesture, so no progress dialog is shown or
				// dismissed for it.
				isPullRefreshing = true;

				loadAllInvites();
			}
		});
		
		mAdapter = new InviteItemAdapter();
		mPullRefreshListView.getRefreshableView().setAdapter(mAdapter);
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);
	}
	
	
	private void loadList(int page){
		// A new page is requested only when no load is running; REFRESH_PAGE bypasses that check.
		if(!isLoadingNext || page == REFRESH_PAGE){
			isLoadingNext = true;
			String url = null;
			int startIndex, endIndex;
			String status = "Pending";
	    	try {
	    		// The status defaults to "Pending". Any code other than PENDING or ACCEPTED
	    		// selects "Decline".
	    		String incomingString = getIntent().getStringExtra(LIST);
	    		url = RESTkit.resourceFor("my_community_member_invite_history");
	    		
	    		if(incomingString.equals(PENDING)){
	    			status = "Pending";
	    		}
	    		else if(incomingString.equals(ACCEPTED)){
	    			status = "Accepted";
	    		}
	    		else{
	    			status = "Decline";	
	    		}
	    		
	    		
	    	} catch (ResourceNotFoundException e) {
	    		ZallenixDEBUG.log(e.toString());
	    	} catch (Exception e) {
	    		ZallenixDEBUG.log(e.toString());
	    	}
	    	
	    	//TODO add proper error message if request not found
	  		if(url != null)	{
	  			
	  			if(page != REFRESH_PAGE){
		  			// Indexes are 1-based and inclusive: page 2 asks for begin 11, end 20. A
		  			// refresh asks for 1 through currentLoadedPage * 10, for example 1 to 30 after
		  			// three pages.
		  			startIndex = (page - 1) * TOTAL_ITEM_IN_PAGE + 1;
		  			endIndex = page * TOTAL_ITEM_IN_PAGE;
	  			}
	  			else{
	  				startIndex = 1;
	  				endIndex = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
	  			}
	  			
	  			url += "begin/" + startIndex;
	  			url += "/end/"+endIndex;
	  			url += "/status/"+status;
  				url += "/invites?as="+"json"+"&passionid=";
	    		Log.d("COMMUNITY INVITE HISTORY URI", url);
	  			mHttpGet = new HttpGet(url, HTTP_REQ_INVITE_HISTORY_LIST, this);
		  		// The status line is requested along with the body.
		  		mHttpGet.setRequiredStatusLine(true);
				
		  		mWebService.submit(mHttpGet);
		  		
		  		// A blocking dialog appears only for the first page or a full refresh, and never
		  		// during a pull refresh, which shows its own indicator.
		  		if((page == 1 || page == REFRESH_PAGE) && !isPullRefreshing){
		  			mProgressDialog = ProgressDialog.show(MyCommunityInviteHistoryListActivity.this, null, getString(R.string.Loading_text), false);
		  		}
	  		}
		}
	}
	
	 @Override
		public void onRequestComplete(final int aStatus, final int aReqId){
		 
			mHandler.post(new Runnable() { 
		        public void run() { 
		        	if ((aStatus == 200))
		        	{
		        		switch (aReqId) {
						case HTTP_REQ_INVITE_HISTORY_LIST:
					    	onLoadInvite();
							break;
						default:
							break;
						}
		        	} 
		        	else if (aStatus == 400 || aStatus == 204){
		        		switch (aReqId) {
		        			case HTTP_REQ_INVITE_HISTORY_LIST:
		        				onFailedLoadInviteList();
		        				break;
		        			default:
		        				break;
						}
		        	} else{
						//TODO more detailed data
		        		isLoadingNext = false;
		        		if(!isPullRefreshing)
		        			mProgressDialog.dismiss();
		        		isPullRefreshing = false;
		        		mPullRefreshListView.onRefreshComplete();
		        		showToast(R.string.Network_Error_text);
					}
		        	// A refresh that arrived while this request was running is started now that
		        	// isLoadingNext has been cleared.
		        	if(isRefreshPending){
		        		isRefreshPending = false;
		        		loadAllInvites();
		        	}
		        }
			});
		}
	 
	 /**
	  * If a load is running, the reload is deferred through isRefreshPending rather than dropped.
	  * Otherwise the page counter and list are reset and page 1 is requested.
	  */
	 protected void loadAllInvites(){
			if(isLoadingNext){
				isRefreshPending = true;
				return;
			}
			currentLoadedPage = 0;
			
			mInviteList = new ArrayList<InviteMember>();
			
			loadList(currentLoadedPage + 1);
			
		}
	 
	 protected void onLoadInvite(){
		 isLoadingNext = false;
		 // The page count rises by one whatever page was requested, and the new items are appended
		 // after those already held.
		 currentLoadedPage++;
			
		 Type list = new TypeToken<ArrayList<InviteMember>>(){}.getType();
		 ArrayList<InviteMember> NewList = (ArrayList<InviteMember>) mHttpGet.getDataAsArrayList(list);
		 lastLoadedCount = NewList.size();
		 mInviteList.addAll(NewList);

		if(!isPullRefreshing)
			mProgressDialog.dismiss();
		isPullRefreshing = false;
			
		mPullRefreshListView.onRefreshComplete();
		mAdapter.notifyDataSetInvalidated();
	 }
	 
	 protected void onFailedLoadInviteList() {
		 isLoadingNext = false;
		 if(!isPullRefreshing)
			 mProgressDialog.dismiss();
		 isPullRefreshing = false;
		 
		 mPullRefreshListView.onRefreshComplete();
		 // "No records" is shown and the list cleared only when nothing has loaded yet. A failed
		 // later page keeps the items already shown.
		 if(currentLoadedPage == 0){
			 Toast.makeText(MyCommunityInviteHistoryListActivity.this, getString(R.string.No_Records_Found_text), Toast.LENGTH_LONG).show();
			 mInviteList.clear();
		 }
		 // Setting the count to 0 hides the "load next" row.
		 lastLoadedCount = 0;
		 mAdapter.notifyDataSetInvalidated();
	 }
	 
	 public class InviteItemAdapter extends BaseAdapter {
		 	
			@Override
			public int getCount() {
				int count = mInviteList.size();
				// One extra row is added when the last page was full (10 items), since more may
				// exist. A short page or a failure leaves no extra row.
				count += (lastLoadedCount < TOTAL_ITEM_IN_PAGE)?0:1;
				return count;
			}
			
			@Override
			public Object getItem(int position) {
				// Positions past the loaded invites return null, which marks the "load next" row.
				return position < mInviteList.size()?mInviteList.get(position):null;
			}
			
			@Override
			public long getItemId(int position){
				return position;
			}
	
			@Override
			public View getView(int position, View convertView, ViewGroup parent) { 
				
				InviteMember inMember = (InviteMember)getItem(position);
				View view;
				if(inMember != null){
					// A recycled view is reused only if it is an invite row, recognised by its
					// title view; a recycled "load next" row is inflated anew.
					if (convertView != null && convertView.findViewById(R.id.textTitle) != null)
					{
						view = convertView;
					}
					else{
						view = getLayoutInflater().inflate(R.layout.invite_member_item, parent, false);
					}
					
					TextView textTitle = (TextView)view.findViewById(R.id.textTitle);
					TextView textDescription = (TextView)view.findViewById(R.id.textDescription);
					
					InviteMember member = (InviteMember)getItem(position);
					String Text="";					
					
					//Title
					Text = member.ReceiverName.length() > 0?member.ReceiverName:" "+(member.ReceiverEmailID.length() > 0?"("+member.ReceiverEmailID+")":"");
					textTitle.setText(Text);
					
					Text = member.CreatedDate.length() > 0?member.CreatedDate:"";
					textDescription.setText(Text);
				}else{ // load next
					
					view = getLayoutInflater().inflate(R.layout.invite_history_load_next_layout, parent, false);
					// The "load next" row shows its spinner while a page request is running.
					if(isLoadingNext){
						view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
					}else{
						view.findViewById(R.id.progress).setVisibility(View.GONE);
					}
				}
				return view;
			}
	 }
}

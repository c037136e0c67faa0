/*
 * Shows a paged, pull-to-refresh list of invites fetched as JSON from a REST resource, filtered by
 * a status taken from the launching intent. onCreate builds the views and asks for page one;
 * loadList builds the URL and submits an HttpGet; onRequestComplete moves the result onto the UI
 * thread and routes it to onLoadInvite or onFailedLoadInviteList, which update InviteList and
 * redraw the adapter. The adapter adds a trailing "load next" row while the last page came back
 * full, and tapping that row requests the next page. The flags isLoadingNext, isRefreshPending and
 * isPullRefreshing are shared by these steps to keep page requests from overlapping and to decide
 * whether a progress dialog is shown or dismissed.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import java.text.MessageFormat;
import java.util.ArrayList;

public class InviteHistoryListActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final int HTTP_REQ_INVITE_HISTORY_LIST = 4124 ;
	public static final int TOTAL_ITEM_IN_PAGE = 10 ;
	/**
	 * Sentinel page number: loadList skips its in-flight guard for it and requests items 1 through
	 * currentLoadedPage * 10 in one call.
	 */
	public static final int REFRESH_PAGE = Integer.MIN_VALUE ;
	public static final String LIST = "List" ;
	public static final String PENDING = "P";
	public static final String ACCEPTED = "A";
	public static final String DECLINE = "D";
	
	private HttpGet mHttpGet;
	public int currentLoadedPage = 0 ;
	/**
	 * Starts at -1 so the adapter shows no load-next row before the first response; a failed later
	 * page sets it to 0 for the same effect.
	 */
	public int lastLoadedCount = -1 ; // < 10 ? done load all : need to load more.
	private boolean isLoadingNext = false;
	/**
	 * Set when a full reload is asked for while a page request is still out, so that request's
	 * response is dropped and page one is requested instead.
	 */
	private boolean isRefreshPending = false;
	public ArrayList<InviteMember> InviteList = new ArrayList<InviteMember>();
	private InviteItemAdapter adapter;
	public Intent mResultData;
	private PullToRefreshListView mPullRefreshListView;
	private boolean isPullRefreshing = false; 
	private String passionID = null ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		if (isGlobalVariableExist()) {
			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
			setContentView(R.layout.invite_history_add_tab_item);
			Bundle inBund = this.getIntent().getExtras();
			if( inBund != null )
                passionID = inBund.getString( "passionID" );
			setupViews();
			loadAllInvites();
		}
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		InviteMember iMember = (InviteMember)adapter.getItem(position - 1);// need to deduct 1 because of the load next cell in listView.
		if(iMember == null){
			// Only null items, the trailing load-next row, trigger anything; the redraw lets that
			// row show its spinner now that loading is under way.
			loadList(currentLoadedPage + 1 );
			adapter.notifyDataSetChanged();
		}
	}
	
	private void setupViews() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listInviteHistory);
		mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                // Marking a pull refresh keeps loadList from opening a progress dialog over the
                // pull indicator, and the completion handlers from dismissing one.
                isPullRefreshing = true ;
            	loadAllInvites();
            }        
        });
		
		adapter = new InviteItemAdapter(); 
		mPullRefreshListView.getRefreshableView().setAdapter(adapter);
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);
	}
	
	/**
	 * Pages are 1-based, so page 3 asks for items 21 to 30; any call made while a page is loading
	 * returns at once unless it is REFRESH_PAGE.
	 */
	private void loadList( int page ){
		if(isLoadingNext && page != REFRESH_PAGE)
			return;
		isLoadingNext = true;
		String status = "Pending" ;
		String resource = null ;
		try {
			String list = getIntent().getStringExtra(LIST) ;
			if(passionID != null){
				resource = RESTkit.resourceFor("current.member");
				resource += "/" ;
			}else{
				resource = RESTkit.resourceFor("merchant_invite_history");
			}
			// Any list value other than P or A is treated as declined.
			if(list.equals(PENDING)){
				status = "Pending" ;
			}else if(list.equals(ACCEPTED)){
				status = "Accepted" ;
			}else{// declined
				status = "Declined" ;
			}
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		
		// A null resource means the lookup failed, so no request is sent.
		if(resource != null){
			int begin ;
			int end ;
			if(page != REFRESH_PAGE){
				begin = (page - 1) * TOTAL_ITEM_IN_PAGE + 1 ;
				end = page * TOTAL_ITEM_IN_PAGE ;
			}else{
				begin = 1 ;
				// With two pages loaded this reloads items 1 to 20.
				end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
			}
			resource += "begin/";
			resource += begin ;
			resource += "/end/";
			resource += end ;
			resource += "/status/";
			resource += status ;
			// The path ends up as begin/1/end/10/status/Pending/invites?as=json, plus the
			// passionid parameter when present.
			resource += "/invites?";
			resource += "as=json";
			if(passionID != null){
				resource += "&passionid=" + passionID ;
			}
			mHttpGet = new HttpGet(resource, HTTP_REQ_INVITE_HISTORY_LIST, this);
			mHttpGet.setRequiredStatusLine(true);
			mWebService.submit(mHttpGet);
			// dialogbox
			if ((page == 1 || page == REFRESH_PAGE) && !isPullRefreshing) {
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
			}
		}
	}
	
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
   	 // The handler was created in onCreate, so the response is handled on the thread that owns the
   	 // views.
   	 mHandler.post(new Runnable() {
         @Override
         public void run() {
             if (aReqId == HTTP_REQ_INVITE_HISTORY_LIST && isRefreshPending) {
            	// The response belongs to a page requested before the refresh, so it is discarded
            	// and the refresh is requested now.
            	isRefreshPending = false;
            	isLoadingNext = false;
            	// loadAllInvites has reset currentLoadedPage to 0 by now, so this requests page
            	// one.
            	loadList(currentLoadedPage + 1);
            	return;
             }
             if (aStatus == 200) { 
             	switch(aReqId){
                 	case HTTP_REQ_INVITE_HISTORY_LIST:
                 		onLoadInvite();
                 	break;
             	}
             }else if(aStatus == 400 || aStatus == 204 ){
            	switch(aReqId){
            		case HTTP_REQ_INVITE_HISTORY_LIST:
                		onFailedLoadInviteList();
                  	break;
         		}
             }else {
            	// On other statuses the loaded rows are kept, and only the loading state and
            	// indicators are reset before the toast.
            	isLoadingNext = false;
            	if (!isPullRefreshing) {
					mProgressDialog.dismiss();
				}
				isPullRefreshing = false;
				mPullRefreshListView.onRefreshComplete();
            	showToast(R.string.Network_Error_text);
             }
         }
     });
	}
		
	/**
	 * The counter and list are reset even when the request is deferred, so the adapter sees an
	 * empty list until page one arrives.
	 */
	protected void loadAllInvites() {
		currentLoadedPage = 0 ;
		InviteList = new ArrayList<InviteMember>();
		if (isLoadingNext) {
			isRefreshPending = true;
			return;
		}
		loadList(currentLoadedPage + 1);
	}
	protected void onLoadInvite(){
		isLoadingNext = false ;
		// The page counter only advances on success, so the next page number always follows the
		// last page that actually loaded.
		currentLoadedPage++ ;
		Type list = new TypeToken<ArrayList<InviteMember>>() {}.getType();
		ArrayList<InviteMember> NewList = (ArrayList<InviteMember>) mHttpGet.getDataAsArrayList(list);
		// A full page of 10 keeps the load-next row; a short one such as 7 removes it.
		lastLoadedCount = NewList.size();
		InviteList.addAll(NewList);
		if (!isPullRefreshing) {
			mProgressDialog.dismiss();
		}
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		adapter.notifyDataSetInvalidated();
	}
	protected void onFailedLoadInviteList() {
		isLoadingNext = false ;
		if (!isPullRefreshing) {
			mProgressDialog.dismiss();
		}
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		// A failure after some pages only hides the load-next row; on the first page the list is
		// emptied and a toast shown.
		if (currentLoadedPage > 0) {
			lastLoadedCount = 0;
		} else {
			Toast.makeText(this, getString(R.string.No_Records_Found_text), Toast.LENGTH_LONG).show();
			InviteList.clear();
		}
		adapter.notifyDataSetInvalidated();
	}
	
	public class InviteItemAdapter extends BaseAdapter{
				
		@Override
		public int getCount() {
			int size = InviteList.size();			
			// With 20 invites and a last page of 10 this returns 21, the extra row being the
			// load-next cell.
			int countMore = (lastLoadedCount < TOTAL_ITEM_IN_PAGE)? 0 : 1;
			return size + countMore;
		}

		@Override
		public Object getItem(int position) {
			return (position < InviteList.size() )? InviteList.get(position): null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InviteMember inMember = (InviteMember)getItem(position);
			View lLayoutView;
			if(inMember != null){
				// A recycled view may be a load-next row, which has no textTitle, so a fresh item
				// layout is inflated in that case.
				if(convertView == null || convertView.findViewById(R.id.textTitle) == null ){
					lLayoutView = getLayoutInflater().inflate(R.layout.invite_member_item, parent, false);
				}else{
					lLayoutView =  convertView ;
				}
				TextView textTitle = (TextView) lLayoutView.findViewById(R.id.textTitle);
				TextView textDescription = (TextView) lLayoutView.findViewById(R.id.textDescription);
				InviteMember member = (InviteMember)getItem(position);
				// e-mail is only shown when there is no receiver name
				String title = member.ReceiverName.length() > 0 ? member.ReceiverName
						: " " + (member.ReceiverEmailID.length() > 0 ? ("(" + member.ReceiverEmailID + ")") : "");
				// The masked phone number is appended straight after the name or e-mail.
				textTitle.setText(title + phoneXConvert(member.Phone));
				textDescription.setText(member.CreatedDate.length() > 0 ? member.CreatedDate : "" );
			}else{
				// The load-next row is inflated afresh each time, and its spinner shows only while
				// a page is loading.
				lLayoutView = getLayoutInflater().inflate(R.layout.invite_history_load_next_layout, parent, false);
				if(isLoadingNext){
					lLayoutView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
				}else{
					lLayoutView.findViewById(R.id.progress).setVisibility(View.GONE);
				}
			}
			return lLayoutView;
		}
		
	}
	
	/**
	 * Numbers of 10 or more characters become, for instance, "1234567890" to "(xxx-xxx-7890)": the
	 * first six characters have their digits masked, and the rest stays as is. Shorter numbers, or
	 * any exception while formatting, give an empty string.
	 */
	public String phoneXConvert(String number){
		String ret = "";
		if (number.length() > 9) {
			// sample: "(xxx-xxx-1234)"
			try {
				final MessageFormat phoneMsgFmt = new MessageFormat("{0}-{1}-{2}");
				String[] phoneNumArr = {
						number.substring(0, 3).replaceAll("[0-9]", "x"),
						number.substring(3, 6).replaceAll("[0-9]", "x"),
						number.substring(6)
						};
			
				ret = "(" + phoneMsgFmt.format(phoneNumArr)+")";
			}catch(Exception e){
				ret = "";
			}
		}
		return ret ;
	}
}

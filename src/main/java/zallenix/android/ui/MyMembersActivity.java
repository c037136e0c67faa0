/*
 * Shows a paged, searchable list of a merchant's members with pull-to-refresh, opens a member's
 * details on tap, and offers invite screens from a bottom button bar. The static merchant and
 * merchantUserRoles must be set by the caller before launch. loadAllMembers and search reset the
 * list and call loadList, which builds a begin/end/count URI for the requested page and lets only
 * one request run at a time, guarded by isLoadingNext. onRequestComplete appends the returned page
 * in onLoadMyMembers, and MemberAdapter adds a trailing load-next row whenever the last page came
 * back full; tapping that row asks loadList for the following page.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.Member;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.merchants.MerchantUserRoles;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.community.AddMemberActivity;
import zallenix.android.ui.merchant.MerchantNetworkFacebookFriends;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class MyMembersActivity extends IPhoneHeaderActivity
	implements AdapterView.OnItemClickListener
{
	/**
	 * Request code for every invite screen started from the bottom buttons.
	 */
	private static final int ADD_MEMBER = 3254;
	/**
	 * Same value as HTTP_REQ_MY_MEMBER_LIST; loadList submits with this id and onRequestComplete
	 * matches it under the other name.
	 */
	private static final int HTTP_REQ_FACEBOOK_LIST = 8547;

	/**
	 * Replaced rather than cleared on every reset, and the adapter always reads the current field.
	 */
	public List<Member> Members = new ArrayList<Member>(); 
	
	private MemberAdapter adapter;
	private ImageLoader imageLoader;
	private PullToRefreshListView mPullRefreshListView;
	
	/**
	 * Page size used both for the range maths in loadList and for the full-page check in
	 * MemberAdapter.getCount.
	 */
	public static final int TOTAL_ITEM_IN_PAGE = 5;
	private EditText editSearch;
	private ImageButton buttonClear;
	
	private Button buttonFacebook;
	private Button buttonTwitter;
	private Button buttonContacts;
	
	private View layoutButtons;
	private Button buttonCancel;
	
	
	/**
	 * Search text of the current listing, empty for the full list; later pages reuse it, so they
	 * stay within the same search.
	 */
	private String search;
	
	
	// number of pages loaded so far; 0 means nothing loaded yet
	public int currentLoadedPage = 0;
	// size of the last loaded page; a full page (TOTAL_ITEM_IN_PAGE) means more can be loaded
	// -1 before the first load
	public int lastLoadedCount = -1; 
	/**
	 * Sentinel page number: loadList then bypasses the isLoadingNext guard and requests rows 1 to
	 * currentLoadedPage times the page size in one request.
	 */
	public static final int REFRESH_PAGE = Integer.MIN_VALUE;
	
	/**
	 * Set when a request is submitted and cleared when it completes. While set, new page loads
	 * are ignored and the load-next row shows its spinner.
	 */
	private boolean isLoadingNext = false;
	/**
	 * Set when the list restarts while a request is in flight; that reply is dropped and page 1
	 * is requested in its place.
	 */
	private boolean isReloadPending = false;
	/**
	 * True while the listed members come from a typed search; it keeps the clear button visible
	 * even with an empty field, so clearing can restore the full list.
	 */
	private boolean isSearch = false;
	/**
	 * Set by a pull gesture; while true, the modal loading dialog is neither shown nor dismissed,
	 * because the list's own refresh indicator is in use.
	 */
	private boolean isPullRefreshing = false;
	
	/**
	 * Static handover from the caller, read in setupViews and passed on to the invite and detail
	 * screens; cleared in onDestroy on finish.
	 */
	public static MerchantModel merchant;
	public static MerchantUserRoles merchantUserRoles;
	
	private static final int HTTP_REQ_MY_MEMBER_LIST = 8547;
	private HttpGet mHttpGet;
	
	protected static final int SHOW_MEMBER_DETAILS = 4125;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (isGlobalVariableExist())
		{
			setContentView(R.layout.my_members_layout);
			  	
		  	setTitle("My Members");
		  	showActionButton();
		  	setActionText(" + ");
		  	
		  	imageLoader = new ImageLoader(this);
		  	
		  	setupViews();
		  	loadAllMembers();
		}
	}
	
	
	private void setupViews()
	{
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listMyMember);
		// disable scrolling while refreshing
		mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
		    @Override
		    public void onRefresh(PullToRefreshBase refreshView) {
		    	isPullRefreshing = true;
		    	loadAllMembers();
		    }
		});
		
		adapter = new MemberAdapter();
		mPullRefreshListView.getRefreshableView().setAdapter(adapter);
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);
		
		editSearch = (EditText) findViewById(R.id.editSearch);
		buttonClear = (ImageButton) findViewById(R.id.buttonClear);
		
		editSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear button stays visible with an empty field while a search is active, so
				// it can still be used to leave the search.
				if (s.length() <= 0 && !isSearch)
					buttonClear.setVisibility(View.INVISIBLE);
				else
					buttonClear.setVisibility(View.VISIBLE);
			}
		});
		
		editSearch.setText("");
		
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
	            	
	        		search();
	        		handled = true;
	            }
	            return handled;
	        }
	    });
		
		editSearch.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					search();
					// Returning true consumes the Enter key-down, so the key is not handled again
					// elsewhere.
					return true;
				}
				return false;
			}
		});
		
		buttonClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				editSearch.setText("");
				buttonClear.setVisibility(View.INVISIBLE);
				
				// Only a finished search reloads the full list; clearing text that was never
				// searched just empties the field.
				if (isSearch)
				{
					isSearch = false;
					loadAllMembers();
				}
			}
		});
		
		
		layoutButtons = findViewById(R.id.layoutButtons);
		layoutButtons.setVisibility(View.GONE);
		
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideBottomButtons();
			}
		});
		
		buttonFacebook = (Button) findViewById(R.id.buttonFacebook);
		buttonTwitter = (Button) findViewById(R.id.buttonTwitter);
		buttonContacts = (Button) findViewById(R.id.buttonContact);
		
		buttonFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MerchantNetworkFacebookFriends.merchant = merchant;
				startActivityForResult(new Intent(MyMembersActivity.this, MerchantNetworkFacebookFriends.class), ADD_MEMBER);
				hideBottomButtons();
			}
		});
		
		buttonTwitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MerchantNetworkTwitterFollowers.merchant = merchant;
				startActivityForResult(new Intent(MyMembersActivity.this, MerchantNetworkTwitterFollowers.class), ADD_MEMBER);
				hideBottomButtons();
			}
		});
		
		// Unlike the social buttons, this one leaves the bottom bar open.
		buttonContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent iContact = new Intent(MyMembersActivity.this, AddMemberActivity.class);
				startActivityForResult(iContact, ADD_MEMBER);
			}
		});
		
		// The social invite buttons are hidden unless the user is an admin, a social inviter or a
		// social admin.
		if (!merchantUserRoles.isAdmin() && !merchantUserRoles.isSocialInvite() && !merchantUserRoles.isSocialAdmin())
		{
			buttonFacebook.setVisibility(View.INVISIBLE);
			if (buttonTwitter != null)
				buttonTwitter.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * Resets paging and search, then requests page 1. If a request is already in flight, loadList
	 * ignores this call, so isReloadPending makes onRequestComplete drop the stale reply and
	 * request page 1 instead.
	 */
	private void loadAllMembers()
	{
		currentLoadedPage = 0;
		search = "";
		Members = new ArrayList<Member>(); 
		if (isLoadingNext)
			isReloadPending = true;
		loadList(search, currentLoadedPage + 1);
	}
	
	
	/**
	 * Same reset as loadAllMembers, but it uses the field's text as the search term and sets
	 * isSearch.
	 */
	private void search()
	{
		isSearch = true;
		search = editSearch.getText().toString();
		currentLoadedPage = 0;
		Members = new ArrayList<Member>(); 
		if (isLoadingNext)
			isReloadPending = true;
		loadList(search, currentLoadedPage + 1);
	}
	
	
	private void loadList(String search, int page)
	{
		// A normal page request is dropped while another is in flight; only REFRESH_PAGE passes.
		if (isLoadingNext && page != REFRESH_PAGE)
			;
		else
		{
			isLoadingNext = true;
			String uri = null;
			try {
				uri = RESTkit.resourceFor("my_member_list");
		    } catch (ResourceNotFoundException e) {
		    	
		    	ZallenixDEBUG.log(e.toString());
		    } catch(Exception e) { 
		    	ZallenixDEBUG.log(e.toString());
		    }
		
			if (uri != null)
			{
				int begin;
				int end;
				int count;
				
				if (page != REFRESH_PAGE)
				{
					// Rows are 1-based and inclusive: page 3 with five per page gives begin 11 and
					// end 15.
					begin = (page - 1) * TOTAL_ITEM_IN_PAGE + 1;
					end = page * TOTAL_ITEM_IN_PAGE;
					count = 0;
				}
				else
				{
					begin = 1;
					// Covers every row loaded so far: with currentLoadedPage 3, rows 1 to 15.
					end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
					count = 0;
				}
				
				uri += "/begin/" + begin;
				uri += "/end/" + end;
				uri += "/count/" + count;
				// URLEncoder.encode without a charset argument uses the platform's default
				// encoding.
				uri += "/members?as=json&search=" + URLEncoder.encode(search); 
		    
				
	      		
		    	mHttpGet = new HttpGet(uri,
		    			HTTP_REQ_FACEBOOK_LIST,
		    			this);
	      		
	      		mHttpGet.setRequiredStatusLine(true);
	      		mWebService.submit(mHttpGet);
	      		
	      		// Only the first page or a refresh shows the modal dialog; later pages show the
	      		// spinner in the load-next row, which notifyDataSetChanged redraws now that
	      		// isLoadingNext is true.
	      		if ((page == 1 || page == REFRESH_PAGE) && !isPullRefreshing)
	      			mProgressDialog = ProgressDialog.show(this, null, "Loading...", false);
	      		
	      		adapter.notifyDataSetChanged();
			}
		}
	}
	
	
	
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// Runs before the status check, so a reply from before a reset is never appended;
				// currentLoadedPage is 0 after the reset, so page 1 is requested.
				if (aReqId == HTTP_REQ_MY_MEMBER_LIST && isReloadPending) {
					isReloadPending = false;
					isLoadingNext = false;
					loadList(search, currentLoadedPage + 1);
					return;
				}
				// A 200 reply appends the page; 204 or 400 end loading with a no-records toast;
				// any other status ends loading with a network toast.
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_MY_MEMBER_LIST:
				    	
						onLoadMyMembers();
						break;
					default:
						break;
					}
				}
				else if(aStatus == 204 || aStatus == 400)
				{

					switch (aReqId) {
					case HTTP_REQ_MY_MEMBER_LIST:
						onFailedLoadMyMember();
						break;
					default:
						break;
					}
				} else {
					// Clears every loading flag, so the load-next row can be tapped again after a
					// network error.
					isLoadingNext = false;
					if (!isPullRefreshing)
						mProgressDialog.dismiss();
					
					isPullRefreshing = false;
					mPullRefreshListView.onRefreshComplete();
					showToast("--- Networking error ----");
				}
			}
		});
	}

	
	
	protected void onLoadMyMembers()
	{
		isLoadingNext = false;
		// currentLoadedPage counts only successful pages, so the next load-next tap asks for the
		// page after this one.
		currentLoadedPage++;
		Type list = new TypeToken<ArrayList<Member>>(){}.getType();  

		@SuppressWarnings("unchecked")
		ArrayList<Member> NewList  = (ArrayList<Member>) mHttpGet.getDataAsArrayList(list);
		// Decides whether the load-next row appears: a page of fewer than five members ends
		// paging.
		lastLoadedCount = NewList.size();
		Members.addAll(NewList);
		
		if (!isPullRefreshing)
			mProgressDialog.dismiss();
		
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		adapter.notifyDataSetInvalidated();
	}
	
	
	/**
	 * Members is left as is, so a failed later page keeps the rows already shown.
	 */
	protected void onFailedLoadMyMember()
	{
		isLoadingNext = false;
		if (!isPullRefreshing)
			mProgressDialog.dismiss();
		
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		 
		Toast.makeText(this, "No Records Found", Toast.LENGTH_LONG).show();
		adapter.notifyDataSetInvalidated();
	}
	
	
	protected void showMemberDetail(Member member)
	{
		// The details screen receives the member and merchant through its static fields, which are
		// set before launch.
		Intent intent = new Intent(getBaseContext(), MemberDetailActivity.class);
		MemberDetailActivity.member = member;
		MemberDetailActivity.merchant = merchant;
		startActivityForResult(intent, SHOW_MEMBER_DETAILS);
	}
	
	
	@Override
	protected void onActionClicked() {
		showBottomButtons();
	}
	
	
	@Override
	protected void onDestroy() {
		// The static handover fields are cleared only on a real finish.
		if (isFinishing())
		{
			merchant = null;
			merchantUserRoles = null;
		}
		
		super.onDestroy();
	}
	
	
	//////////// Inner Class //////////////
	
 	public  class  MemberAdapter  extends BaseAdapter{

		@Override
		public int getCount() {
			// With 12 members loaded over 3 pages and lastLoadedCount 2, this returns 12; had the
			// last page held 5 members, it would return 13, the extra row being the load-next row.
			int size = Members.size();
			// a full last page adds one extra row for the load next button
			return size + ((currentLoadedPage != 0 && lastLoadedCount >= TOTAL_ITEM_IN_PAGE) ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			// Positions past the member list return null, which getView and onItemClick treat as
			// the load-next row.
			return position < Members.size() ? Members.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Member member = (Member) getItem(position);
			
			View view;
			if (member != null)
			{
				// A recycled view is reused only when it contains layoutMerchant; otherwise, as
				// with a recycled load-next row, a fresh member row is inflated.
				if (convertView == null || convertView.findViewById(R.id.layoutMerchant) == null)
					view = getLayoutInflater().inflate(R.layout.my_member_item, parent, false);
				else 
					view = convertView;
				
				TextView text = (TextView)view.findViewById(R.id.textName);
				text.setText(member.getFullName());
				
				text = (TextView)view.findViewById(R.id.textDetails);
				text.setText(Html.fromHtml("<b>Member Since: </b>" + member.invitedate));
				
				final View progress = view.findViewById(R.id.progress);
				final ImageView logo = (ImageView)view.findViewById(R.id.imageProfilePhoto);
				// The spinner stays visible until the image loader's callback swaps in the photo.
				progress.setVisibility(View.VISIBLE);
				logo.setVisibility(View.GONE);
				
				logo.setTag(member.picture);
				imageLoader.DisplayImage(member.picture, logo, new ImageLoader.OnImageLoadedListener() {
					
					@Override
					public void onImageLoaded(Bitmap bitmap) {
						progress.setVisibility(View.GONE);
						logo.setVisibility(View.VISIBLE);
					}
				});
				
			}
			// for load next
			else
			{
				// The load-next row is inflated fresh every time instead of reusing convertView.
				view = getLayoutInflater().inflate(R.layout.member_load_next_layout, parent, false);
				
				// The spinner shows whether a page request is in flight.
				if (MyMembersActivity.this.isLoadingNext)
					view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
				else
					view.findViewById(R.id.progress).setVisibility(View.GONE);
				
			}
			
			return view;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position is reduced by one before lookup, so position p reads member index
		// p-1; a null result means the load-next row was tapped.
		final Member member = (Member) adapter.getItem(position - 1);
		
		if (member == null)
		{
			// Requests the next page; loadList ignores it while a request is already in flight.
			loadList(search, currentLoadedPage + 1);
			adapter.notifyDataSetChanged();
		}
		else
			showMemberDetail(member);
	}
	
	
	public void showBottomButtons()
	{
		layoutButtons.setVisibility(View.VISIBLE);
	}
	
	
	public void hideBottomButtons()
	{
		layoutButtons.setVisibility(View.GONE);
	}
}

/*
 * Shows the members of one passion's community as a paged, pull-to-refresh, searchable list,
 * driven by the static mItem. loadAllMembers and search reset the paging state and call loadList,
 * which builds a begin/end range URL and submits a GET. onRequestComplete then routes the reply on
 * the handler to onLoadMyMembers or onFailedLoadMyMember. The isLoadingNext and isReloadPending
 * flags keep one request in flight and replay a reset that arrived while it ran. MemberAdapter
 * reads Members and adds a load-next row, and the + action reveals buttons that pass mItem on to
 * the Facebook, Twitter, SMS and email invite screens.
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
import android.view.LayoutInflater;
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
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ShowPassionCommunityMembers extends IPhoneHeaderActivity implements AdapterView.OnItemClickListener {

	/**
	 * Read in onCreate to decide whether to load; onDestroy clears it only once the activity is
	 * finishing, so it survives recreation.
	 */
	public static PassionModel mItem = null;
	/**
	 * Members loaded so far across all pages, in page order; each reload or search replaces it
	 * with a new empty list.
	 */
	public List<Member> Members = new ArrayList<Member>();

	private static final int HTTP_REQ_MY_MEMBER_LIST 	= 8547;
	private static final int HTTP_REQ_FACEBOOK_LIST 	= 8547;
	
    /**
     * Rows asked for per page: page n covers rows (n-1)*5+1 to n*5, so page 2 is rows 6 to 10.
     */
    public static final int TOTAL_ITEM_IN_PAGE=5;
	protected static final int SHOW_MEMBER_DETAILS = 4125;
	private static final int ADD_MEMBER = 3254;

	/**
	 * Sentinel page number that lets loadList run even while a request is in flight and ask for
	 * every row loaded so far.
	 */
	public static final int REFRESH_PAGE   = Integer.MIN_VALUE;

	private PullToRefreshListView mPullRefreshListView;
	private MemberAdapter adapter;
	private ImageLoader imageLoader;
	private HttpGet mHttpGet;
	private EditText editSearch;
	private ImageButton buttonClear;

	/**
	 * Set when loadList submits a request and cleared when its reply is handled; loadList ignores
	 * ordinary page requests while it is set.
	 */
	private boolean isLoadingNext=false;
	/**
	 * Set when a reload or search starts while a request is in flight; the next member-list reply
	 * is then dropped and the request reissued.
	 */
	private boolean isReloadPending=false;
	/**
	 * Counts pages appended to Members; 0 means nothing is loaded, so the next request is for page
	 * currentLoadedPage+1.
	 */
	public int currentLoadedPage=0; // 1st page numbered 1
	private String search;
	private View layoutButtons;
	private Button buttonCancel, buttonFacebook, buttonTwitter,
			buttonSms, buttonEmail;
	/**
	 * True while a pull gesture drives the load, so no progress dialog is shown or dismissed for
	 * it.
	 */
	private boolean isPullRefreshing=false;
	/**
	 * Size of the last page received, -1 before any; a full page of 5 tells the adapter to offer a
	 * load-next row.
	 */
	public int lastLoadedCount=-1;
	/**
	 * True once a search has run, keeping the clear button visible even with an empty box so the
	 * full list can be brought back.
	 */
	private boolean isSearch=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	      // The screen is built and the first page requested only when isGlobalVariableExist()
	      // returns true.
	      if (isGlobalVariableExist())
	      {
		    setContentView(R.layout.passion_community_members_layout);
			setTitle(R.string.community);

			showActionButton();
			setActionText(" + ");
		   
			imageLoader	= new ImageLoader(this);

			setupViews();			

			// Without a passion there is no id for the query's passionid, so nothing is loaded.
			if(mItem!=null)
				loadAllMembers();
	      } 
	}

	private void setupViews() {

		mPullRefreshListView=(PullToRefreshListView)findViewById(R.id.listMyMember);
		mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
		
	    mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() 
	    {
	        @Override
	        public void onRefresh(PullToRefreshBase refreshView) 
	        {
	        	// Marks the load as pull-driven before reloading, so loadList skips its dialog and
	        	// the reply handlers end the pull animation instead.
	        	isPullRefreshing=true;
	        	loadAllMembers();
	        }
	    });
		
		adapter			= new MemberAdapter();
		mPullRefreshListView.getRefreshableView().setAdapter(adapter);
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);
		
		editSearch=(EditText)findViewById(R.id.editSearch);
		buttonClear=(ImageButton)findViewById(R.id.buttonClear);
		
		editSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length()>0 || isSearch)
					buttonClear.setVisibility(View.VISIBLE);
				else
					buttonClear.setVisibility(View.INVISIBLE);
			}
		});
		// Setting empty text runs afterTextChanged once, which hides the clear button at start
		// because no search has run yet.
		editSearch.setText("");
		editSearch.setOnEditorActionListener(new EditText.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret=false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) 
				{
					search();
					ret=true;
				}
				return ret;

			}
		});
		editSearch.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret=false;
				// The hardware Enter key searches too, matched on key-down only so one press runs
				// one search.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)  &&(keyCode == KeyEvent.KEYCODE_ENTER))  
				{ 
					search();
					ret=true;
				}
				return ret;
			}
		});
		buttonClear.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				editSearch.setText("");
				buttonClear.setVisibility(View.INVISIBLE);
				// Only a search that actually ran needs the full list reloaded; clearing text that
				// was never submitted just empties the box.
				if(isSearch)
				{
					isSearch=false;
					loadAllMembers();
				}					
			}
		});
		layoutButtons=findViewById(R.id.layoutButtons);
		// The invite buttons stay hidden until the + action shows them.
		layoutButtons.setVisibility(View.GONE);

		buttonCancel=(Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				hideBottomButtons();
			}
		});
		
		buttonFacebook=(Button)findViewById(R.id.buttonFacebook);
		buttonFacebook.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The target activity reads the passion from its own static field, so it is set
				// before the activity starts.
				ShowPassionCommunityFacebookFriends.mItem=mItem;
				startActivityForResult(new Intent(ShowPassionCommunityMembers.this, ShowPassionCommunityFacebookFriends.class), ADD_CONTACTS);
				hideBottomButtons();
			}
		});
		buttonTwitter=(Button)findViewById(R.id.buttonTwitter);
		buttonTwitter.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ShowPassionCommunityTwitterFollowers.mItem=mItem;
				startActivityForResult(new Intent(ShowPassionCommunityMembers.this, ShowPassionCommunityTwitterFollowers.class), ADD_CONTACTS);
				hideBottomButtons();
			}
		});
		buttonSms=(Button)findViewById(R.id.buttonSMS);
		buttonSms.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent iSMS	= new Intent(ShowPassionCommunityMembers.this, ShowPassionAddMemberContacts.class);
				ShowPassionAddMemberContacts.mItem=mItem;
				// The SMS and email buttons start the same activity and differ only in this flag,
				// false here and true for email.
				iSMS.putExtra("isEmail", false);

				startActivityForResult(iSMS, ADD_CONTACTS);
				hideBottomButtons();
			}
		});
		buttonEmail=(Button)findViewById(R.id.buttonEmail);
		buttonEmail.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent iEmail	= new Intent(ShowPassionCommunityMembers.this, ShowPassionAddMemberContacts.class);
				ShowPassionAddMemberContacts.mItem=mItem;
				iEmail.putExtra("isEmail", true);

				startActivityForResult(iEmail, ADD_CONTACTS);
				hideBottomButtons();
			}
		});

	}
	
	private static final int ADD_CONTACTS = 3333;
	
	private void loadAllMembers() {
		// Resetting the page to 0 makes loadList ask for page 1, rows 1 to 5, with an empty
		// search.
		currentLoadedPage = 0;
		search="";
		Members = new ArrayList<Member>();
		// If a request is already running, the loadList call below is ignored; the pending flag
		// makes onRequestComplete reissue it for page 1 when that reply lands.
		if(isLoadingNext)
			isReloadPending=true;
		loadList(search, currentLoadedPage+1);
	}

	private void search() {
			isSearch=true;
			search		= editSearch.getText().toString();
			currentLoadedPage=0;
			Members = new ArrayList<Member>();
			if(isLoadingNext)
				isReloadPending=true;
			loadList(search, currentLoadedPage+1);

	}
	/**
	 * While a request is in flight, later calls are ignored unless page is REFRESH_PAGE.
	 * isLoadingNext is cleared when a member list reply arrives.
	 */
	private void loadList(String search, int page) {
		// REFRESH_PAGE passes this guard even mid-request, and the flag is set before the URL is
		// known.
		if(!isLoadingNext || page==REFRESH_PAGE)		
		{
			isLoadingNext = true;
			String uri = null;
			try {
				// If the base URL cannot be resolved, the error is only logged and no request is
				// sent.
				uri = RESTkit.resourceFor("current.member");
			} catch (ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString());
			} catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
			}

			if (uri != null) {
				int begin, end, count;
				if(page!=REFRESH_PAGE)
				{
					// For page 3: begin = 2*5+1 = 11 and end = 3*5 = 15.
					begin = (((page-1)* TOTAL_ITEM_IN_PAGE)+1);
					end = (page) * TOTAL_ITEM_IN_PAGE;
					count = 0;
				}
				else
				{
					begin = 1;
					// A refresh asks for every loaded row at once: with 3 pages loaded, rows 1 to
					// 15.
					end = (currentLoadedPage) * TOTAL_ITEM_IN_PAGE;
					count = 0;
				}

				uri += "/" + "begin/" + begin;
				uri += "/" + "end/" + end;
				uri += "/" + "count/" + count;
				uri += "/" + "mynetwork";
				uri += "?as=json&search=" + URLEncoder.encode(search);
				uri += "&passionid=" + mItem.id;

				mHttpGet = new HttpGet(uri, HTTP_REQ_MY_MEMBER_LIST, this);
				mHttpGet.setRequiredStatusLine(true);
				mWebService.submit(mHttpGet);
				// A blocking dialog covers only first-page and refresh loads that no pull gesture
				// started; later pages show the spinner in the load-next row instead.
				if((page==1 || page==REFRESH_PAGE) && !isPullRefreshing)
					mProgressDialog = ProgressDialog.show(
							this, null,
							getString(R.string.Loading_text), false);

				
				
				// Redraws so the load-next row shows its spinner now that isLoadingNext is set.
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {

		// The reply is handled through mHandler, so list and dialog updates run on the handler's
		// thread.
		mHandler.post(new Runnable() {
			public void run() {
				// A reload or search that arrived mid-request wins: this reply is dropped whatever
				// its status, and loadList runs again with the reset search and page.
				if(aReqId==HTTP_REQ_MY_MEMBER_LIST && isReloadPending)
				{
					isReloadPending=false;
					isLoadingNext=false;
					if(mProgressDialog!=null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					loadList(search, currentLoadedPage+1);
					return;
				}
				if(aStatus==HttpURLConnection.HTTP_OK)
				{
					switch (aReqId) {

					case HTTP_REQ_MY_MEMBER_LIST:
						onLoadMyMembers();
						break;
						
					default:
						break;
					}
				}
				
				else
				if(aStatus==HttpURLConnection.HTTP_BAD_REQUEST || aStatus==204) 
				{
					switch (aReqId) {

					case HTTP_REQ_MY_MEMBER_LIST:
						onFailedLoadMyMember(); 
						break;
						
					default:
						break;
					}
				}
				else 
				{
					if (!isPullRefreshing)
					{
						mProgressDialog.dismiss();					
					}
					isPullRefreshing=false;
					isLoadingNext=false;
					mPullRefreshListView.onRefreshComplete();
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});


	}

	protected void onLoadMyMembers() {
		isLoadingNext = false;
		// The page counter moves only on success, so a failed page is asked for again on the next
		// load-next tap.
		currentLoadedPage++;

		// Gson needs a TypeToken to keep the element type Member when parsing the JSON array.
		java.lang.reflect.Type list = new TypeToken<ArrayList<Member>>() {} .getType();
		ArrayList<Member> NewList	= (ArrayList) mHttpGet.getDataAsArrayList(list);
		// A page shorter than 5 hides the load-next row from then on, until a reload resets the
		// list.
		lastLoadedCount=NewList.size();
		Members.addAll(NewList);

		if (!isPullRefreshing)
		{
			mProgressDialog.dismiss();	
			
		}
		isPullRefreshing=false;
		mPullRefreshListView.onRefreshComplete();

		adapter.notifyDataSetInvalidated();
	}
	protected void onFailedLoadMyMember() {
		isLoadingNext = false;
		if(!isPullRefreshing)
			mProgressDialog.dismiss();
		isPullRefreshing=false;
		mPullRefreshListView.onRefreshComplete();
		Toast.makeText(this, R.string.No_Records_Found_text,  Toast.LENGTH_LONG).show();

		adapter.notifyDataSetInvalidated();
	}

	protected void showMemberDetail(Member member) {
		
		Intent intent = new Intent(getBaseContext(), ShowPassionCommunityMemberDetail.class);
		ShowPassionCommunityMemberDetail.member=member;
		ShowPassionCommunityMemberDetail.mItem=mItem;
		startActivityForResult(intent,SHOW_MEMBER_DETAILS);


	}

	@Override
	protected void onActionClicked() {
		showBottomButtons();
	}


	@Override
	protected void onDestroy() {
	      // isFinishing is false when the activity is destroyed only to be recreated, so the
	      // passion survives a rotation and is cleared on a real exit.
	      if(isFinishing())
	    	  mItem=null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Positions are shifted down by one, so list position 1 is Members[0]; a null item means
		// the tapped row was the load-next row.
		Member item=(Member)adapter.getItem(pos-1);
		if(item==null)
		{
			loadList(search,currentLoadedPage+1);
			adapter.notifyDataSetChanged();
		}
		else
			showMemberDetail(item);
	}
	
	public class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// one extra "load next" row when the last loaded page was full
			return Members.size() + ((currentLoadedPage!=0 && lastLoadedCount>=TOTAL_ITEM_IN_PAGE)?1:0);
		}

		@Override
		public Object getItem(int position) {
			// Any position at or past the end of Members, which is the load-next row, yields null.
			return position<Members.size()?Members.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view;
			Member m=(Member)getItem(pos);
			if(m==null)
			{
				// The load-next row is inflated fresh each time, and its spinner follows
				// isLoadingNext.
				view=getLayoutInflater().inflate(R.layout.member_load_next_layout, parent, false);
				if(isLoadingNext)
					view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
				else
					view.findViewById(R.id.progress).setVisibility(View.GONE);
			}
			else
			{
				// A recycled view is reused only if it holds layoutMerchant, meaning it was a
				// member row and not the load-next row.
				if(convertView!=null && convertView.findViewById(R.id.layoutMerchant)!=null)
					view = convertView;
				else
				{
					LayoutInflater mInflater = getLayoutInflater();
					view = mInflater.inflate(R.layout.my_member_item, parent, false);
				}
    
				TextView text	= (TextView)view.findViewById(R.id.textName);
				text.setText(m.getFullName());

				text	= (TextView)view.findViewById(R.id.textDetails);
		    	text.setText(Html.fromHtml("<b>Member Since: </b>" + m.invitedate));

		    	final View progress=view.findViewById(R.id.progress);
				final ImageView logo=(ImageView)view.findViewById(R.id.imageProfilePhoto);
				// The spinner shows until ImageLoader reports the photo loaded, then the photo
				// replaces it.
				progress.setVisibility(View.VISIBLE);
				logo.setVisibility(View.GONE);
				logo.setTag(m.picture);

				imageLoader.DisplayImage(m.picture, logo, 
						new ImageLoader.OnImageLoadedListener() 
				{
					@Override
					public void onImageLoaded(Bitmap b) {
						progress.setVisibility(View.GONE);
						logo.setVisibility(View.VISIBLE);
					}
				});
			}

			return view;
		} 
	}

    public void showBottomButtons() {
		layoutButtons.setVisibility(View.VISIBLE);		
	}

	public void hideBottomButtons() {
		layoutButtons.setVisibility(View.GONE);		
	}

}

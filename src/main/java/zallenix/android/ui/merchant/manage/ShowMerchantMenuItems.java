/*
 * Shows a merchant's inventory menus in a pull-to-refresh list that loads ten at a time, with
 * search, swipe-to-reveal delete and an add screen. loadAllMenus and search reset the paging state
 * and call loadList, which builds a begin/end range query and submits an HttpGet.
 * onRequestComplete moves each reply onto the UI thread and routes it by request id and status to
 * onloadAllMenus, which appends the page, or to the failure handlers. The adapter draws mMenus
 * plus a trailing load-more row, and clicking that row asks for the next page. isLoadingNext and
 * reloadPending keep one list request in flight at a time, and flinging a row toggles its delete
 * button, which sends a PUT and reloads on success.
 */
package zallenix.android.ui.merchant.manage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.InventoryMenu;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.ViewHolderMap;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ShowMerchantMenuItems extends Activity implements AdapterView.OnItemClickListener{

	/**
	 * Request code for the add screen; onActivityResult reloads the list from page one when that
	 * screen returns RESULT_OK.
	 */
	private static final int ADD_MENU = 3278;
	private PullToRefreshListView mPullRefreshListView;


	/**
	 * Counts the pages appended to mMenus since the last reset and rises only on a successful
	 * reply. Zero means nothing has loaded yet, which both the adapter and onFailedLoadMenuList
	 * check.
	 */
	public int currentLoadedPage = 0;
	/**
	 * Size of the last page received, or -1 before any reply; the adapter shows the load-more row
	 * only when this is at least TOTAL_ITEM_IN_PAGE.
	 */
	public int lastLoadedCount = -1;

	public static final int TOTAL_ITEM_IN_PAGE=10;

	/**
	 * Sentinel page number: loadList skips its busy guard for it and asks for every loaded item at
	 * once, rows 1 to currentLoadedPage*10.
	 */
	public static final int REFRESH_PAGE=Integer.MIN_VALUE;

	/**
	 * True from submitting a list request until its reply is handled. It blocks other loads and
	 * drives the spinner in the load-more row.
	 */
	private boolean isLoadingNext = false;
	private boolean reloadPending = false;

	/**
	 * Resets replace this list instead of clearing it; the adapter reads the field on every call,
	 * so it always sees the current list.
	 */
	private ArrayList<InventoryMenu> mMenus = new ArrayList<InventoryMenu>();
	private EditText mEditSearch;
	/**
	 * While a search is applied, the clear button stays visible even with empty text, and clearing
	 * reloads the full list.
	 */
	private boolean isSearch = false;
	private ImageButton mButtonClear;
	/**
	 * Last query sent. Load-more pages and the reissue after reloadPending reuse it so later pages
	 * match the first.
	 */
	private String search;

	private static final int MENU_DETAILS = 2011;

	/**
	 * Set while a pull gesture drives the load: no progress dialog is shown, and the handlers skip
	 * dismissing one.
	 */
	private boolean isPullRefreshing = false;

	/**
	 * onloadAllMenus reads its data from this field, so it must still hold the request whose reply
	 * is being handled; the busy guard in loadList keeps ordinary page loads from replacing it
	 * early.
	 */
	private HttpGet mHttpGet;

	private InventoryItemAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		mWebService = WebServiceEngine.connect();
		// onRequestComplete posts through this handler, so it must exist before the first request
		// is submitted below.
		mHandler = new Handler();

		setContentView(R.layout.merchant_inventory_menu_list);

		setupViews();
		
		loadAllMenus();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are one ahead of the adapter index, the same offset the fling code subtracts;
		// list position 1 is menu 0. A null item is the trailing load-more row.
		InventoryMenu item = mAdapter.getItem(position-1);
		if (item == null){
			// With two pages loaded this asks for page 3, items 21–30; if a load is already
			// running, loadList returns at once. The notify redraws the row so its spinner follows
			// isLoadingNext.
			loadList(search, currentLoadedPage+1);
			mAdapter.notifyDataSetChanged();
		}else{
		  showInventoryDetails(item);
		}
	}

	private void setupViews() {
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.listMenu);
		mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				// Marks the load as pull-driven so no dialog appears, then restarts from page one
				// with an empty search.
				isPullRefreshing = true;
				loadAllMenus();
			}


		});

		mAdapter = new InventoryItemAdapter();
		mPullRefreshListView.getRefreshableView().setAdapter(mAdapter);
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);

		mEditSearch = (EditText) findViewById(R.id.editSearch);
		mButtonClear = (ImageButton) findViewById(R.id.buttonClear);

		mEditSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The button hides only when the text is empty and no search is applied; with a
				// search active it stays visible so the user can clear it.
				if (s.length() <= 0 && !isSearch) {
					mButtonClear.setVisibility(View.INVISIBLE);
				} else {
					mButtonClear.setVisibility(View.VISIBLE);
				}
			}
		});

		// Setting empty text fires the watcher once, which hides the clear button at start since
		// isSearch is still false.
		mEditSearch.setText("");
		mEditSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The IME search action and an Enter key-down both run search(); returning true
				// consumes the event so the key is not handled twice.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();

					return true;
				} else {
					return false;
				}
			}
		});

		mEditSearch.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					search();

					return true;
				} else {
					return false;
				}
			}
		});


		mButtonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEditSearch.setText("");
				mButtonClear.setVisibility(View.INVISIBLE);

				// Without an applied search, clearing only empties the field; the list already
				// shows everything.
				if (isSearch) {
					isSearch = false;
					loadAllMenus();
				}
			}
		});
		
		
		    ListView lv = mPullRefreshListView.getRefreshableView();
		    
		 // Swipe thresholds scaled from dp to pixels
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Worked example at densityDpi 240: 120*240/160 + 0.5 = 180.5, truncated to 180 px;
            // the other two give 375 and 300 px.
            REL_SWIPE_MIN_DISTANCE = (int)(120.0f * dm.densityDpi / 160.0f + 0.5);
            REL_SWIPE_MAX_OFF_PATH = (int)(250.0f * dm.densityDpi / 160.0f + 0.5);
            REL_SWIPE_THRESHOLD_VELOCITY = (int)(200.0f * dm.densityDpi / 160.0f + 0.5);
            
           // The detector sees every touch on the list. Both overrides return false, so the list's
           // own scrolling and clicks still get the events.
           final GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
            View.OnTouchListener gestureListener = new  View.OnTouchListener() {
                         @Override
                         public boolean onTouch(View v, MotionEvent event) {          
                               return gestureDetector.onTouchEvent(event);
                      }
                  };

                  lv.setOnTouchListener(gestureListener);        
		

	}

	private void search() {
		// An empty query still counts as a search, so the clear button stays visible and clearing
		// reloads the full list.
		isSearch = true;

		search = mEditSearch.getText().toString();

		currentLoadedPage = 0;
		mMenus = new ArrayList<InventoryMenu>();

		loadList(search, currentLoadedPage+1);
	}
	private void showInventoryDetails(InventoryMenu aItem) {
		Intent intent = new Intent(this, MerchantInventoryMenuList.class);
		// The chosen menu goes to the details screen as the MENU_ITEM extra. onActivityResult
		// reloads only for ADD_MENU results, so returning from details does not refresh the list.
		intent.putExtra("MENU_ITEM", aItem);
		startActivityForResult(intent, MENU_DETAILS);
	}
	private void loadList(String search, int page){

		// REFRESH_PAGE passes even while busy; every other page is dropped here, except that page
		// one is remembered for later.
		if (isLoadingNext && page!=REFRESH_PAGE) {
			// A new list asked for meanwhile is loaded once the pending reply is in.
			if (page == 1)
				reloadPending = true;
			return;
		}

		String uri = null;
		isLoadingNext = true;

		try {
			// A failed lookup is logged and leaves uri null, in which case no request is built or
			// sent.
			uri = RESTkit.resourceFor("merchant_inventory_menus");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		}catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if (uri != null)
		{
			uri += "?as=json";
			int begin;
			int end;

			if(page != REFRESH_PAGE){
				// Page 3 gives begin 21 and end 30; for REFRESH_PAGE with three pages loaded the
				// range is 1 to 30.
				begin= (page-1)*TOTAL_ITEM_IN_PAGE + 1;
				end = page * TOTAL_ITEM_IN_PAGE;
			}else{
				begin=1;
				end=currentLoadedPage*TOTAL_ITEM_IN_PAGE;
			}

			uri += "&begin=" + begin;
			uri += "&end=" + end + "&categoryid=0";
			// search must be non-null here; loadAllMenus sets it to an empty string during
			// onCreate, before any other caller runs.
			uri += "&search=" + URLEncoder.encode(search);
			mHttpGet = new HttpGet(uri, HTTP_REQ_INVENTORY_MENU, this);
			mHttpGet.setRequiredStatusLine(true);
			mWebService.submit(mHttpGet);
			// Only page one or a refresh shows a blocking dialog, and never during a pull or while
			// one is already showing; later pages show only the row spinner.
			if ((page==1 || page==REFRESH_PAGE) && !isPullRefreshing && (mProgressDialog==null || !mProgressDialog.isShowing())){
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
			}

		}

	}
	/**
	 * Request ids let onRequestComplete tell list replies from delete replies.
	 */
	private static final int HTTP_REQ_INVENTORY_MENU= 4124;
	private static final int HTTP_REQ_INVENTORY_MENU_DELETE= 4125;

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		// Replies may arrive on another thread; posting through the handler made in onCreate runs
		// all list and view updates on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A page-one request arrived while this reply was pending. The reply is thrown
				// away whatever its status, the guard is cleared and page one is sent again with
				// the current query; the dialog stays up until that reply.
				if (aReqId == HTTP_REQ_INVENTORY_MENU && reloadPending) {
					reloadPending = false;
					isLoadingNext = false;
					loadList(search, 1);
					return;
				}
				// 200 carries data, 400 and 204 count as no records or a failed delete, and any
				// other status is reported as a network error.
				if (aStatus == 200) {

					switch (aReqId) {
					case HTTP_REQ_INVENTORY_MENU:
						onloadAllMenus();
						break;
					case HTTP_REQ_INVENTORY_MENU_DELETE:
						onDeleteCategory();
						break;
					default:
						break;
					}
				} else if(aStatus == 400 || aStatus == 204){
					switch (aReqId) {
					case HTTP_REQ_INVENTORY_MENU:
						onFailedLoadMenuList();
						break;
					case HTTP_REQ_INVENTORY_MENU_DELETE:
						onFailedDeleteCategory();
						break;
					default:
						break;
					}
				}else{
					if(!isPullRefreshing){
						mProgressDialog.dismiss();	
					}
					// Clearing both flags lets the next load proceed; leaving isLoadingNext set
					// would block every later page.
					isPullRefreshing = false;
					isLoadingNext = false;
					mPullRefreshListView.onRefreshComplete();
					showToast(R.string.Network_Error_text);
				}

			}
		});

	}

	protected void loadAllMenus() {

		// A full reset that drops any query and the page count; currentLoadedPage 0 also keeps the
		// load-more row hidden until a reply arrives.
		currentLoadedPage = 0;
		search = "";
		mMenus = new ArrayList<InventoryMenu>();


		loadList(search, currentLoadedPage+1);
	}

	protected void onloadAllMenus() {
		isLoadingNext = false;
		// Counting only on success means the next load-more asks for the page after the last one
		// actually received.
		currentLoadedPage++;

		// The TypeToken keeps the generic element type, which Gson needs to build InventoryMenu
		// objects instead of untyped maps.
		Type list = new TypeToken<ArrayList<InventoryMenu>>() {}.getType();

		ArrayList<InventoryMenu> NewList = mHttpGet.getDataAsArrayList(list);
		// A page of 10 keeps the load-more row; a page of 7 removes it, since the server had no
		// more.
		lastLoadedCount=NewList.size();
		mMenus.addAll(NewList);

		if(!isPullRefreshing){
			mProgressDialog.dismiss();	
		}
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		mAdapter.notifyDataSetInvalidated();

	}
	

	protected void onDeleteCategory() {

		if(!isPullRefreshing){
			// Only the delete dialog shown by deleteMenuItem is closed; the list then reloads from
			// page one with an empty query.
			mProgressDialog.dismiss();	
		}
		showToast(R.string.Deleted_Successfully_text);

		loadAllMenus();

	}
	
	protected void onFailedDeleteCategory() {

		if(!isPullRefreshing){
			mProgressDialog.dismiss();	
		}
		showToast(R.string.Delete_Unsuccessful_text);
	}

	/**
	 * The adapter holds no data of its own; it reads mMenus, lastLoadedCount and currentLoadedPage
	 * from the activity on every call.
	 */
	public class InventoryItemAdapter extends BaseAdapter implements View.OnClickListener{

		private final int ITEM = 0;
		private final int LOAD_MORE = 1;

		public InventoryItemAdapter() {

		}

		@Override
		public int getCount() {
			int size = mMenus.size();
			// extra row for "load more" when the last page was full
			if (lastLoadedCount>=TOTAL_ITEM_IN_PAGE && currentLoadedPage!=0) {
				// One full page gives 10 menus and 11 rows, the last being the load-more row.
				size++;
			}
			return size;
		}

		@Override
		public InventoryMenu getItem(int position) {
			InventoryMenu item = null;
			// Any position past the menus, the load-more row, yields null, which getItemViewType
			// and onItemClick use to tell that row apart.
			if (position < mMenus.size()) {
				item = mMenus.get(position);
			}

			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep recycled views within one layout, so a menu row is never rebound
			// from a load-more view or the reverse.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position)!=null ? ITEM : LOAD_MORE ;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InventoryMenu item = getItem(position);
			int itemType = getItemViewType(position);
			View view;

			if (itemType==ITEM) {
				if (convertView == null) {
					view = getLayoutInflater().inflate(R.layout.merchant_inventory_menu_item, parent, false);
				}else{
					view = convertView;
				}

				ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(view);
                viewHolder.getTextView(R.id.textName).setText(item.name);

				viewHolder.getTextView(R.id.textDescription).setText(item.description);

				viewHolder.getTextView(R.id.textCount).setText(item.count);
				
				 TextView buttonDelete = viewHolder.getTextView(R.id.buttonDelete);
                   // The tag is the adapter index itself, so onClick reads the menu with
                   // getItem(position) and no offset.
                   buttonDelete.setTag(position);
                   buttonDelete.setOnClickListener(this);

                   // showDelete is toggled by a fling in onListItemFling; rows start with the
                   // button hidden.
                   if(item.showDelete){
                	   buttonDelete.setVisibility(View.VISIBLE);
                                   }else{
                	   buttonDelete.setVisibility(View.GONE);
                                   }


			}else{
				if (convertView == null) {
					view = getLayoutInflater().inflate(R.layout.load_next_layout, parent, false);
				}else{
					view = convertView;
				}

				ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(view);

				viewHolder.getTextView(R.id.load_more).setText(getString(R.string.Load_More_text)+" "+getString(R.string.Items_text));
				viewHolder.getTextView(R.id.next_records).setText(getString(R.string.next_XXX_items_text, TOTAL_ITEM_IN_PAGE));

				// The spinner shows while any list request is in flight, not only a load-more
				// request.
				if (isLoadingNext) {
					viewHolder.getView(R.id.progress).setVisibility(View.VISIBLE);
				}else{
					viewHolder.getView(R.id.progress).setVisibility(View.GONE);
				}
			}

			return view;
		}
		
		@Override
    public void onClick(View v) {
            // Rows without a position tag are ignored; a tagged row is deleted at once with no
            // confirmation step.
            Integer position = (Integer) v.getTag();
            if (position != null)
            {
                    InventoryMenu menu = getItem(position);
                    deleteMenuItem(menu);
            }
    }


	}

    public void onAddClicked(View aView) {
            Intent intent = new Intent(this, MerchantInventoryMenuAdd.class);
            startActivityForResult(intent, ADD_MENU);
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent data) {

            // A timeout result logs the user out whatever request produced it; otherwise only a
            // successful add reloads.
            if(aResultCode == AppSettings.TIMEOUT) {
                    super.onLogout();
            }
            else if (aResultCode == RESULT_OK && aRequestCode == ADD_MENU) {
            	loadAllMenus();
            }

            super.onActivityResult(aRequestCode, aResultCode, data);
    }
    
	protected void onFailedLoadMenuList() {
		if(!isPullRefreshing){
			// For a load-more failure this closes the dialog left from an earlier load, which is
			// already hidden.
			mProgressDialog.dismiss();	
		}

		isPullRefreshing = false;
		isLoadingNext = false;
		mPullRefreshListView.onRefreshComplete();

		showToast(R.string.No_Records_Found_text);

		// A 204 or 400 empties the list only when no page has been loaded yet.
		if (currentLoadedPage == 0) {
			mMenus.clear();
		}
		mAdapter.notifyDataSetInvalidated();
	}

	/**
	 * Body of the delete PUT: Gson writes the fields under the names given, copied from an
	 * InventoryMenu without its showDelete and count.
	 */
	class MenuItem{


	          @SerializedName("name")
	  public String name;

	  @SerializedName("enabled")
	  public int enabled;

	          @SerializedName("description")
	  public String description;

	          @SerializedName("visible")
	  public int visible;

	          @SerializedName("startdate")
	  public String startdate;

	          @SerializedName("menuid")
	  public int menuid;

	  public MenuItem(){

	  }

	  public MenuItem(String name, int enabled, String description, int visible, String startdate, int menuid){
	          this.name = name;
	          this.enabled = enabled;
	          this.description = description;
	          this.visible = visible;
	          this.startdate = startdate;
	          this.menuid = menuid;
	  }
	}

	private void deleteMenuItem(InventoryMenu menu){

        String uri = null;
        // A separate engine connection held in a local variable, apart from the activity's field.
        WebServiceEngine mWebService = WebServiceEngine.connect();

        try {
                uri = RESTkit.resourceFor("merchant_inventory_menu_add");
        } catch (ResourceNotFoundException e) {
                ZallenixDEBUG.log(e.toString());
        }catch (Exception e) {
                ZallenixDEBUG.log(e.toString());
        }

        if (uri != null)
        {
            MenuItem item = new MenuItem();
                item.name= menu.name;
                item.menuid=menu.menuid;
                item.enabled=menu.enabled;
                item.description=menu.description;
                item.visible=menu.visible;
                item.startdate=menu.startdate;

                uri += "?as=json";
                // Deletion is a PUT to the add resource with action=DELETE in the query; the reply
                // is routed by HTTP_REQ_INVENTORY_MENU_DELETE.
                uri += "&action=DELETE";

                HttpPut<MenuItem> mHttpPut = new HttpPut<MenuItem>(uri, item,
                                MenuItem.class, HTTP_REQ_INVENTORY_MENU_DELETE, this);
                 // The dialog opens before submitting and is closed by onDeleteCategory or
                 // onFailedDeleteCategory when the reply comes back.
                 mProgressDialog = ProgressDialog.show(ShowMerchantMenuItems.this, null, getString(R.string.Deleting_text), false);

                	mWebService.submit(mHttpPut);
        }
 }
	
	/**
	 * Adapter index of the row last flung, set by onFling just before onListItemFling reads it.
	 */
	int mPosition = 0;
    /**
     * Pixel thresholds computed in setupViews from display density; they are zero until that runs.
     */
    private int REL_SWIPE_MIN_DISTANCE;
    private int REL_SWIPE_MAX_OFF_PATH;
    private int REL_SWIPE_THRESHOLD_VELOCITY;
  
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
            @Override
public boolean onSingleTapUp(MotionEvent e)
    {
            ListView lv = mPullRefreshListView.getRefreshableView();
            // pointToPosition gives -1 off any row, so pos > 0 skips both misses and position 0.
            int pos = lv.pointToPosition( (int)e.getX(), (int)e.getY() );
            if(pos >0)
            {
                    myOnItemClick( pos ) ;
            }
            return false;
    }
  
    
   
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          

            // A fling that travels too far vertically is treated as a scroll and toggles nothing.
            if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
                    return false;
          
            // right to left swipe
            if(e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
            
                    ListView lv = mPullRefreshListView.getRefreshableView();
                    // A right-to-left fling picks the row under its start point; subtracting one
                    // turns the list position into an adapter index, and a miss or position 0 goes
                    // negative and is skipped.
                    mPosition = lv.pointToPosition( (int)e1.getX(), (int)e1.getY() );
                    mPosition = mPosition - 1;
                    if(mPosition >= 0){
                            onListItemFling();
                    }
                  
            }  else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
                    
                            ListView lv = mPullRefreshListView.getRefreshableView();
                        // A left-to-right fling picks the row under its end point, then applies
                        // the same offset and check.
                        mPosition = lv.pointToPosition( (int)e2.getX(), (int)e2.getY() );
                        mPosition = mPosition - 1;
                        if(mPosition >= 0){
                                onListItemFling();
                        }
            }
              return false;
    }
    }
    
    private void myOnItemClick(int position){
       InventoryMenu menu = mAdapter.getItem(position - 1);
    if(menu != null && menu.showDelete){
            
    }else{

    }
    }

    private void onListItemFling(){
    	// the "load more" row has no menu behind it
    	if(mPosition >= mMenus.size()){
    		return;
    	}
    	// Each fling flips the delete button on that menu; the notify redraws the row so getView
    	// shows or hides the button.
    	if(mMenus.get(mPosition).showDelete){
            mMenus.get(mPosition).showDelete = false;
    }else{
            
            mMenus.get(mPosition).showDelete = true;
    }
    
    mAdapter.notifyDataSetChanged();
    }
   
}

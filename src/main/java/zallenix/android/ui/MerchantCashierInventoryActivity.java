/*
 * Shows a merchant's inventory as a paged, searchable list and keeps an action button showing the
 * cart subtotal. On create, a stored cart id first triggers a cart request; its reply fills
 * CartUtil and then starts the inventory load, and without a cart id the inventory loads directly.
 * Inventory pages of ten are requested by item range through the web service. Every reply returns
 * through onRequestComplete, which posts to the handler and routes by request id and status. The
 * isLoadingNext flag allows one list request at a time, so a restart during a request waits until
 * that reply arrives.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.CashierInventoryItem;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CartUtil;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.helpers.ViewHolderMap;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MerchantCashierInventoryActivity extends IPhoneHeaderActivity
                                             implements AdapterView.OnItemClickListener {

	/**
	 * Request ids that onRequestComplete uses to tell cart replies from inventory list replies.
	 */
	private static final int HTTP_REQ_LOAD_CART = 3214;
	private static final int INVENTORY_DETAILS = 2011; 
	private static final int CART_SUMMARY = 3278;
	private static final int HTTP_REQ_INVENTORY_LIST = 4124;
	/**
	 * Holds the most recently submitted request, and the reply handlers read their data from it.
	 */
	private HttpGet mHttpGet;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Number of pages appended so far; zero means the list was just reset, and the next request
	 * asks for page currentLoadedPage + 1.
	 */
	public int currentLoadedPage = 0;
	/**
	 * Size of the last page reply, -1 before any reply; a full page of TOTAL_ITEM_IN_PAGE means
	 * more items may exist.
	 */
	public int lastLoadedCount = -1;
	/**
	 * True while a list request is outstanding; loadList ignores new pages meanwhile, and the
	 * load-more row shows its spinner.
	 */
	private boolean isLoadingNext = false;
	/** Set when the list restarts while a request is in flight; that reply is then dropped. */
	private boolean isReloadPending = false;
	/**
	 * Rows backing the adapter, which reads this field on every call, so a restart can replace the
	 * list instead of clearing it.
	 */
	public ArrayList<CashierInventoryItem> Inventories = new ArrayList<CashierInventoryItem>();
	public static final int TOTAL_ITEM_IN_PAGE = 10;
	private InventoryItemAdapter adapter;
	private ImageLoader imageLoader; 
	private CartUtil cart;
	
	private EditText editSearch;
	private ImageButton buttonClear;
	
	/**
	 * True while the list holds search results, which keeps the clear button visible even after
	 * the text is erased.
	 */
	private boolean isSearch = false;
	/**
	 * Query sent with this and every later page request; the empty string asks for the unfiltered
	 * list.
	 */
	private String search;
	/**
	 * Passed as the page to reload items 1 through all pages loaded so far in one request.
	 */
	public static final int REFRESH_PAGE = Integer.MIN_VALUE;
	public Intent mResultData;
	
	/**
	 * During a pull gesture its own indicator is shown, so the progress dialog is skipped and not
	 * dismissed.
	 */
	private boolean isPullRefreshing = false;
	private String mShoppinCartId = null;
	public static final String LIST = "List";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When this is false, no views are set up and no request is sent.
		if (isGlobalVariableExist()){
			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
			
			setContentView(R.layout.merchant_cashier_layout);	
			mDataCache = DataCacheEngine.connect();
			setTitle(R.string.Inventory_text);
			
			setActionText(mDataCache.currSymbol+"0.00");
				showActionButton();
					
			imageLoader = new ImageLoader(this);
			
			setupViews();
			mShoppinCartId =mDataCache.shoppingCartId;
			cart = new CartUtil(this);
				// A cart id of "0" or an empty id counts as no cart.
				if( mShoppinCartId != null 
					&& (!(mShoppinCartId.equals("0"))) 
					&& (mShoppinCartId.length() != 0)){
					Log.d("MerchantCashierInventoryActivity", "***" + mShoppinCartId +"---"+mShoppinCartId.length());
					loadCart();					
				}else{
					loadAllInventory();
				}
		}			
	}
			
	@Override
	protected void onResume() {				
		// Runs on every return to this screen, so the subtotal reflects changes made on the detail
		// or summary screens.
		refreshCart();
		super.onResume();
	}
	
	private void refreshCart(){
		CartUtil cart = new CartUtil(this);
		// The button is enabled only when a cart id exists and the cart holds at least one item.
		if(cart.getShoppingCartID()!= null 
			&& 	cart.getCartItems()!=null
			&& 	cart.getCartItems().size() != 0)
			{
				enableActionButton();
				setActionText(CurrencyConverter.CURRENCY_FORMAT.format(cart.getSubTotal()));				
		}else{
			setActionText(mDataCache.currSymbol+"0.00");
			disableActionButton();
		}
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is shifted down by one before indexing the adapter; an index past the
		// items returns null, which is the load-more row. For example, with 10 items, position 11
		// gives index 10, which is null, so page currentLoadedPage + 1 is requested.
		CashierInventoryItem item = adapter.getItem(position - 1);
			if (item == null) {
				loadList(search, currentLoadedPage + 1);
				// Redraws the rows so the load-more row shows its spinner.
				adapter.notifyDataSetChanged();
				
			}else{
				showInventoryDetails(item);
			}
	}

	public class InventoryItemAdapter extends BaseAdapter {
		private final int ITEM = 0;
		private final int LOAD_MORE = 1;
		
		@Override
		public int getCount() {
			int size = Inventories.size();
			// Adds the load-more row only when the last page came back full. With 20 items and
			// lastLoadedCount 10 there are 21 rows; with 25 items and lastLoadedCount 5 there are
			// 25.
			return (lastLoadedCount >= TOTAL_ITEM_IN_PAGE && currentLoadedPage != 0) ? (size + 1) : size;
		}
		
		@Override
		public CashierInventoryItem getItem(int position) {
			return (position < Inventories.size()) ? Inventories.get(position) : null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Two view types keep recycled item rows and load-more rows from being reused for each
			// other.
			return (getItem(position) != null) ? ITEM : LOAD_MORE;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			View row = view;
			
			final CashierInventoryItem inventory = getItem(position);
			int itemType = getItemViewType(position);
			
			if (itemType == ITEM) {
				if (row == null) {
					row = getLayoutInflater().inflate(R.layout.merchant_cashier_inventory_item, parent, false);
				}
				
				ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(row);
				viewHolder.getTextView(R.id.textName).setText(inventory.item);
				viewHolder.getTextView(R.id.textDescription).setText(inventory.description);
				viewHolder.getTextView(R.id.textAmount).setText(CurrencyConverter.CURRENCY_FORMAT.format(inventory.price));
				if(inventory.description==null || inventory.description.length() == 0){					
					viewHolder.getTextView(R.id.textDescription).setVisibility(View.GONE);
				}else{					
					viewHolder.getTextView(R.id.textDescription).setVisibility(View.VISIBLE);
				}	
									
				final View progress = viewHolder.getView(R.id.progress);
				final ImageView logo = viewHolder.getImageView(R.id.imageLogo);
					// The tag records the image this view should show, so a recycled view can be
					// matched to its current item.
					logo.setTag(inventory.image);
					// Items whose image failed once go straight to the placeholder without another
					// download.
					if(inventory.noIconFound) {					
						logo.setImageResource(R.drawable.inventory_item);
						progress.setVisibility(View.GONE);
						logo.setVisibility(View.VISIBLE);
					}
					else
						if(inventory.image==null || inventory.image.length() == 0){
							logo.setImageResource(R.drawable.inventory_item);
							progress.setVisibility(View.GONE);
							logo.setVisibility(View.VISIBLE);
					}else{
							progress.setVisibility(View.VISIBLE);
							logo.setVisibility(View.GONE);
							imageLoader.DisplayImage(inventory.image, logo,
									new ImageLoader.OnImageLoadedListener() {							
									public void onImageLoaded(Bitmap bitmap) {										
										progress.setVisibility(View.GONE);
										logo.setVisibility(View.VISIBLE);
											
										// A null bitmap marks the item, so later binds show the
										// placeholder without retrying.
										if(bitmap == null){
											inventory.noIconFound = true;
											logo.setImageResource(R.drawable.inventory_item);
										}																			
									}
							});
					}				
			} else {			
				if (row == null) {
					row = getLayoutInflater().inflate(R.layout.load_next_layout, parent, false);
				}
				
				ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(row);
				viewHolder.getTextView(R.id.load_more).setText (				
						getString(R.string.Load_More_text) + " " + getString(R.string.Items_text));
					viewHolder.getTextView(R.id.next_records).setText ( 						
							getString(R.string.next_XXX_items_text,TOTAL_ITEM_IN_PAGE));
				if (isLoadingNext) {
					viewHolder.getView(R.id.progress).setVisibility(View.VISIBLE);
				} else {
					viewHolder.getView(R.id.progress).setVisibility(View.GONE);
				}
			}	
			return row;
		}
	}
	
	private void setupViews() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listInventory);
		mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh(PullToRefreshBase refreshView) {
				// Set before loading so the reset shows no progress dialog; each reply handler
				// clears it again.
				isPullRefreshing = true;
				loadAllInventory();
			}
		});
		
		adapter = new InventoryItemAdapter();
		mPullRefreshListView.getRefreshableView().setAdapter(adapter);
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);
		
		editSearch = (EditText) findViewById(R.id.editSearch);
		buttonClear = (ImageButton) findViewById(R.id.buttonClear);
		
		editSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			public void afterTextChanged(Editable s) {
				// The clear button stays visible while a search is active, so the full list can be
				// restored even after the text is erased.
				if (s.length() > 0 || isSearch) {
					buttonClear.setVisibility(View.VISIBLE);
				} else {
					buttonClear.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		editSearch.setText("");
		editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean returnVal = true;
				
				// The keyboard search action and the Enter key below both start the same search.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
				} else {
					returnVal = false;
				}
				
				return returnVal;
			}
		});
		
		editSearch.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean returnVal = true;
				
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					search();
				} else {
					returnVal = false;
				}
				
				return returnVal;
			}
		});
		
		buttonClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editSearch.setText("");
				buttonClear.setVisibility(View.INVISIBLE);
				// Only an active search needs a reload; clearing plain typed text keeps the
				// current list.
				if (isSearch) {
					isSearch = false;
					loadAllInventory();
				}
			}
		});
	}
	
	private void search() {
		isSearch = true;
		search = editSearch.getText().toString();
		// Resetting the page count makes the next request start at page 1, items 1 to 10.
		currentLoadedPage = 0;
		Inventories = new ArrayList<CashierInventoryItem>();
		// While a request is in flight, the loadList call below does nothing; the pending flag
		// makes the reply handler discard that reply and start this search instead.
		if (isLoadingNext)
			isReloadPending = true;
		loadList(search, currentLoadedPage + 1);
	}
	
	private void showInventoryDetails(CashierInventoryItem item) {
		Intent intent = new Intent(this, MerchantCashierItemDetailActivity.class);
		// The item reaches the detail screen through a static field, which must be set before the
		// activity starts.
		MerchantCashierItemDetailActivity.item = item;
		startActivityForResult(intent, INVENTORY_DETAILS);
	}
	
	private void loadList(String search, int page) {		
		// Skips the call while another page is loading, unless a full refresh is asked for.
		if (!isLoadingNext || page == REFRESH_PAGE) {
			isLoadingNext = true;
			
			String uri = null;
						
			try {
				// When the resource lookup fails, uri stays null and no request is sent, but
				// isLoadingNext stays set.
				uri = RESTkit.resourceFor("merchant_inventory");
			}catch (ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString());
			} catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
			}
			
			if (uri != null) {
				uri +="?as=json&search=" + URLEncoder.encode(search);
			
				int begin;
				int end;
				
				// REFRESH_PAGE reloads every page loaded so far in one request
				if (page != REFRESH_PAGE) {
					// Page 3 gives begin 21 and end 30; a refresh with 3 pages loaded asks for 1
					// to 30.
					begin = ((page - 1) * TOTAL_ITEM_IN_PAGE) + 1;
					end = page * TOTAL_ITEM_IN_PAGE;
				} else {
					begin = 1;
					end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
				}
				uri += "&begin=" + begin;
				uri += "&end=" + end + "&categoryid=" + "0" ; 
				
				mHttpGet = new HttpGet(uri, HTTP_REQ_INVENTORY_LIST, this);
				mHttpGet.setRequiredStatusLine(true);
				mWebService.submit(mHttpGet);
				
				// Only the first page or a refresh blocks the screen with a dialog; later pages
				// rely on the spinner in the load-more row.
				if (page == 1 || page == REFRESH_PAGE) {
					if (!isPullRefreshing) {
						if (mProgressDialog == null || !mProgressDialog.isShowing()) {
							mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
						}
					}
				}
			}
		}
	}
	private void loadCart() {
		String uri = null;
		
		try {
			uri = RESTkit.resourceFor("merchant_shopping_cart");
		}catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			// The cart is fetched by its id and scoped to the merchant's provisioning account.
			uri +="/"+mShoppinCartId +"?as=json";
			uri += "&provisionaccountid="+mDataCache.merchant.ProvisionAccountID;
			
			mHttpGet = new HttpGet(uri, HTTP_REQ_LOAD_CART, this);
			mHttpGet.setRequiredStatusLine(true);
			mWebService.submit(mHttpGet);
		
					mProgressDialog = ProgressDialog.show(this, null,
							getString(R.string.Loading_text), false);
		}		
	}
	public void onRequestComplete(final int aStatus, final int aReqId) {
		mHandler.post(new Runnable() {
			public void run() {
				// A reply that arrives after a restart is dropped, whatever its status, and the
				// restarted list loads from page 1 with the current query.
				if (aReqId == HTTP_REQ_INVENTORY_LIST && isReloadPending) {
					isReloadPending = false;
					isLoadingNext = false;
					loadList(search, currentLoadedPage + 1);
					return;
				}
				if (aStatus == 200) {
					switch (aReqId) {						
					
						case HTTP_REQ_LOAD_CART:
							onLoadCart();
							break;						
						case  HTTP_REQ_INVENTORY_LIST:
							onLoadAllInventory();
							break;
						default:
							break;
					}
				} else if (aStatus == 400 || aStatus ==204) {
					switch (aReqId) {						
						case HTTP_REQ_LOAD_CART:
							loadAllInventory();
							break;
						case  HTTP_REQ_INVENTORY_LIST:
							onFailedLoadInventoryList();
							break;
						default:
							break;
					}
				} else {
					// Any other status resets loading and refresh state and shows a network error;
					// after a cart request the inventory is then not loaded.
					if (!isPullRefreshing) {
						mProgressDialog.dismiss();
					}
					isPullRefreshing = false;
					isLoadingNext = false;
					mPullRefreshListView.onRefreshComplete();
					
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});
	}
	protected void onLoadCart() {
		Type list = new TypeToken<ArrayList<CashierInventoryItem>>() {}.getType();
		ArrayList<CashierInventoryItem> cartItems = (ArrayList<CashierInventoryItem>) mHttpGet.getDataAsArrayList(list);
		// The fetched items and the id are stored in CartUtil before refreshCart reads them to
		// show the subtotal.
		cart.setCartItems(cartItems);
		cart.setShoppingCartID(mShoppinCartId);		
		refreshCart();
		
		loadAllInventory();
	}
	
	protected void loadAllInventory() {
		currentLoadedPage = 0;
		search = "";
		Inventories = new ArrayList<CashierInventoryItem>();
		if (isLoadingNext)
			isReloadPending = true;
		loadList(search, currentLoadedPage + 1);
	}
	
	protected void onLoadAllInventory() {		
		isLoadingNext = false;
		// The page count only grows on a successful reply, so a failed page is requested again by
		// the next load-more tap.
		currentLoadedPage++;
		Type list = new TypeToken<ArrayList<CashierInventoryItem>>() {}.getType();
		ArrayList<CashierInventoryItem> NewList = (ArrayList<CashierInventoryItem>) mHttpGet.getDataAsArrayList(list);	
		// Kept for getCount; a page shorter than ten hides the load-more row.
		lastLoadedCount = NewList.size();		
		Inventories.addAll(NewList);
		if (!isPullRefreshing) {
			mProgressDialog.dismiss();
		}
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		adapter.notifyDataSetInvalidated();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Summary-next from any child screen is passed up unchanged and closes this screen too.
		if(resultCode == AppSettings.OK_SUMMARY_NEXT){
			setResult(AppSettings.OK_SUMMARY_NEXT);
			finish();
		}
		else if (resultCode == RESULT_OK) {
			// Only a confirmed result from the detail screen returns its data to this activity's
			// caller.
			if (requestCode == INVENTORY_DETAILS) {
				
				setResult(RESULT_OK,data);
				mResultData = data;
				finish();
				return;
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void onFailedLoadInventoryList() {		
			
		if (!isPullRefreshing) {
			mProgressDialog.dismiss();
		}
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		isLoadingNext = false;
		showToast(getString(R.string.No_Records_Found_text));
		// If the first page failed, the list is emptied; otherwise the loaded items stay, and the
		// load-more row is hidden by zeroing lastLoadedCount.
		if (currentLoadedPage == 0) {
			Inventories.clear();
		} else {
			lastLoadedCount = 0;
		}
		adapter.notifyDataSetInvalidated();
	}	
	@Override
	protected void onDestroy() {
		super.onDestroy();
			// The cart contents are cleared when this screen is destroyed.
			if (cart != null) {
				cart.clear();
			}
	}
	
	@Override
	protected void onActionClicked() {
		
    	Intent intent = new Intent(this, MerchantCartSummary.class);
    	startActivityForResult(intent, CART_SUMMARY);
	}
}

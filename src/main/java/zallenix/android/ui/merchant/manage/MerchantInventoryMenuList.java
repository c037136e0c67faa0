/*
 * Shows the inventory items of one menu, passed in as the "MENU_ITEM" extra, as a paged list
 * fetched from the "merchant_inventory_menu_list" resource, with pull-to-refresh, a search box and
 * a trailing load-more row. Every load goes through loadList, which builds a begin/end range and
 * submits one HttpGet. onRequestComplete moves the reply onto the handler and routes it to
 * onloadAllMenus, which appends the page, or to onFailedLoadMenuList. mMenus, currentLoadedPage
 * and lastLoadedCount decide the adapter's rows, while isLoadingNext and reloadPending keep
 * ordinary page loads from overlapping. Items are added in MerchantMenuAddInventoryCategory, and
 * on success the list reloads from page one.
 */
package zallenix.android.ui.merchant.manage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import zallenix.android.REST.representations.merchants.InventoryMenu;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.helpers.ViewHolderMap;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MerchantInventoryMenuList extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * As an int this equals Integer.MIN_VALUE, the page number loadList treats as a reload of
	 * everything loaded so far; it also bypasses the in-flight guard.
	 */
	public static final int REFRESH_PAGE = 0x80000000;
	/**
	 * Page size: page n asks for rows (n-1)*10+1 to n*10, and a page that comes back with exactly
	 * this many rows is taken to mean more may follow.
	 */
	public static final int TOTAL_ITEM_IN_PAGE = 10;

	private static final int HTTP_REQ_INVENTORY_MENU_LIST = 5124;
	private static final int ADD_MENU_LIST = 4278;

	private InventoryMenu mMenuItem = null;
	private PullToRefreshListView mPullRefreshListView;
	private InventoryItemAdapter adapter;
	private EditText editSearch;
	private ImageButton buttonClear;
	private HttpGet mHttpGet;
	private ImageLoader mImageLoader;
	/**
	 * Number of pages appended to mMenus since the last reset; 0 means nothing is loaded yet,
	 * which also hides the load-more row.
	 */
	public int currentLoadedPage = 0;
	/**
	 * Row count of the latest successful page, -1 before any page; the adapter shows the load-more
	 * row only when this reached TOTAL_ITEM_IN_PAGE.
	 */
	public int lastLoadedCount = -1;
	/**
	 * True from submitting a request until its reply is handled; it blocks further page loads and
	 * drives the spinner in the load-more row.
	 */
	private boolean isLoadingNext = false;
	private ArrayList<CashierInventoryItem> mMenus = new ArrayList<CashierInventoryItem>();
	public Intent mResultData;
	/**
	 * Set by search() and cleared by the clear button; while true the clear button stays visible
	 * even with an empty box.
	 */
	private boolean isSearch = false;
	private String search;
	/**
	 * While true, the blocking progress dialog is neither shown nor dismissed, because the pull
	 * header shows progress instead.
	 */
	private boolean isPullRefreshing = false;
	/**
	 * Set when page one is asked for while another request is running; that running reply is then
	 * discarded and page one is requested in its place.
	 */
	private boolean reloadPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isGlobalVariableExist()) {
			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
			mImageLoader = new ImageLoader(this);
			setContentView(R.layout.merchant_inventory_menu_list);
			mMenuItem = (InventoryMenu) getIntent().getSerializableExtra("MENU_ITEM");
			setupViews();
			loadAllMenus();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Adapter rows sit one below list positions, hence position - 1; a null item is the
		// load-more row, so with 2 pages loaded a tap asks for page 3, rows 21 to 30.
		CashierInventoryItem item = adapter.getItem(position - 1);
		if (item == null) {
			loadList(search, currentLoadedPage + 1);
			// Redraws so the load-more row shows its spinner now that isLoadingNext is set.
			adapter.notifyDataSetChanged();
		}
	}

	private void setupViews() {
		TextView label = (TextView) findViewById(R.id.merchant_inventory_menulist_label);
		if (mMenuItem != null) {
			label.setText(mMenuItem.name);
		} else {
			setTitle(" ");
		}
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listMenu);
		mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
		// Pull-to-refresh drops any search text and reloads from page one without the dialog.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				isPullRefreshing = true;
				loadAllMenus();
			}
		});
		adapter = new InventoryItemAdapter();
		mPullRefreshListView.getRefreshableView().setAdapter(adapter);
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);

		editSearch = (EditText) findViewById(R.id.editSearch);
		buttonClear = (ImageButton) findViewById(R.id.buttonClear);
		editSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeping the button while a search is active, even with an empty box, lets the
				// user get back to the unfiltered list.
				if (s.length() > 0 || isSearch) {
					buttonClear.setVisibility(View.VISIBLE);
				} else {
					buttonClear.setVisibility(View.INVISIBLE);
				}
			}
		});
		// Fires the watcher once so the clear button starts hidden.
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
		// Enter as a key event also searches, for keyboards that send it instead of the search
		// action.
		editSearch.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					search();
					handled = true;
				}
				return handled;
			}
		});
		buttonClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editSearch.setText("");
				buttonClear.setVisibility(View.INVISIBLE);
				// Only a search that was actually run needs undoing; clearing typed text that was
				// never searched keeps the current list.
				if (isSearch) {
					isSearch = false;
					loadAllMenus();
				}
			}
		});
	}

	/**
	 * Resets the page count and rows before asking for page one, so the query's results replace
	 * the old list instead of being appended to it.
	 */
	private void search() {
		isSearch = true;
		search = editSearch.getText().toString();
		currentLoadedPage = 0;
		mMenus = new ArrayList<CashierInventoryItem>();
		loadList(search, currentLoadedPage + 1);
	}

	private void loadList(String search, int page) {
		// A running load blocks new ones, except REFRESH_PAGE; a blocked page-one request is
		// remembered in reloadPending rather than dropped.
		if (!isLoadingNext || page == Integer.MIN_VALUE) {
			isLoadingNext = true;
			String uri = null;
			try {
				uri = RESTkit.resourceFor("merchant_inventory_menu_list");
			} catch (ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString());
			} catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
			}
			if (uri != null) {
				// Needs mMenuItem to be set, since its menu id forms part of the resource path.
				uri += "/" + mMenuItem.menuid;

				uri += "?as=json";
				int begin;
				int end;
				// REFRESH_PAGE reloads every page loaded so far
				if (page != Integer.MIN_VALUE) {
					// Example: page 2 gives begin 11 and end 20.
					begin = (page - 1) * TOTAL_ITEM_IN_PAGE + 1;
					end = page * TOTAL_ITEM_IN_PAGE;
				} else {
					begin = 1;
					end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
				}
				uri += "&begin=" + begin;
				uri += "&end=" + end + "&categoryid=0";
				uri += "&search=" + URLEncoder.encode(search);
				mHttpGet = new HttpGet(uri, HTTP_REQ_INVENTORY_MENU_LIST, this);
				mHttpGet.setRequiredStatusLine(true);
				mWebService.submit(mHttpGet);
				// Only a fresh first page or a full reload blocks the screen with a dialog; later
				// pages show progress in the load-more row, and pull-to-refresh in its header.
				if (page == 1 || page == Integer.MIN_VALUE) {
					if (!isPullRefreshing) {
						if (mProgressDialog == null || !mProgressDialog.isShowing()) {
							mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
						}
					}
				}
			}
		} else if (page == 1) {
			reloadPending = true;
		}
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		// Replies are handled through the handler created in onCreate, so the list and view
		// changes run on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The reply belongs to a superseded load; page one is fetched again using the
				// search field, which by now holds the latest query.
				if (reloadPending) {
					reloadPending = false;
					isLoadingNext = false;
					loadList(search, 1);
					return;
				}
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_INVENTORY_MENU_LIST:
						onloadAllMenus();
						break;
					default:
						break;
					}
				} else if (aStatus == 400 || aStatus == 204) {
					switch (aReqId) {
					case HTTP_REQ_INVENTORY_MENU_LIST:
						onFailedLoadMenuList();
						break;
					default:
						break;
					}
				} else {
					// Any other status is a network error; the guard and the refresh state are
					// reset so the user can try again.
					isLoadingNext = false;
					if (!isPullRefreshing) {
						mProgressDialog.dismiss();
					}
					isPullRefreshing = false;
					mPullRefreshListView.onRefreshComplete();
					showToast(R.string.Network_Error_text);
				}
			};
		});

	}

	/**
	 * Resets to the unfiltered list: clears the search term, the page count and the rows, then
	 * asks for page one.
	 */
	protected void loadAllMenus() {
		currentLoadedPage = 0;
		search = "";
		mMenus = new ArrayList<CashierInventoryItem>();
		loadList(search, currentLoadedPage + 1);
	}

	protected void onloadAllMenus() {
		isLoadingNext = false;
		// Counts the page just appended, so the next load-more asks for currentLoadedPage + 1.
		currentLoadedPage++;

		final Type list = new TypeToken<ArrayList<CashierInventoryItem>>() {
		}.getType();
		ArrayList<CashierInventoryItem> NewList = (ArrayList<CashierInventoryItem>) mHttpGet.getDataAsArrayList(list);
		// Example: 10 rows keep the load-more row, 7 rows remove it.
		lastLoadedCount = NewList.size();
		mMenus.addAll(NewList);
		if (!isPullRefreshing) {
			mProgressDialog.dismiss();
		}
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		adapter.notifyDataSetInvalidated();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == AppSettings.TIMEOUT) {
			super.onLogout();
		} else if (resultCode == RESULT_OK) {
			// RESULT_OK from the add screen means items were added to this menu, so the list
			// reloads from page one.
			if (requestCode == ADD_MENU_LIST) {
				loadAllMenus();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onFailedLoadMenuList() {
		// currentLoadedPage and lastLoadedCount stay unchanged, so after a failed later page the
		// load-more row remains and the same page is asked for again.
		isLoadingNext = false;
		if (!isPullRefreshing) {
			mProgressDialog.dismiss();
		}
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		showToast(R.string.No_Records_Found_text);
		// A failed first page clears the list; pages loaded before a failed later page are kept.
		if (currentLoadedPage == 0) {
			mMenus.clear();
		}
		adapter.notifyDataSetInvalidated();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMenuItem = null;
	}

	/**
	 * Lists mMenus, followed by one load-more row when more pages may exist; getItem returns null
	 * for that row, which is how onItemClick and getItemViewType recognise it.
	 */
	public class InventoryItemAdapter extends BaseAdapter {
		private final int ITEM = 0;
		private final int LOAD_MORE = 1;

		@Override
		public int getCount() {
			int size = mMenus.size();
			// one extra row for "load more" while the last page came back full
			return size + ((lastLoadedCount >= TOTAL_ITEM_IN_PAGE && currentLoadedPage != 0) ? 1 : 0);
		}

		@Override
		public CashierInventoryItem getItem(int position) {
			return position < mMenus.size() ? mMenus.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// There are two row layouts, so convertView is only reused for a row of the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position) != null ? ITEM : LOAD_MORE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CashierInventoryItem inventory = getItem(position);
			View view;
			int itemType = getItemViewType(position);
			if (itemType == ITEM) {
				if (convertView == null) {
					view = getLayoutInflater().inflate(R.layout.merchant_inventory_menu_list_item, parent, false);
				} else {
					view = convertView;
				}
				final ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(view);
				viewHolder.getTextView(R.id.textName).setText(inventory.item);
				viewHolder.getTextView(R.id.textDescription).setText(inventory.description);
				if (inventory.description != null && inventory.description.length() != 0) {
					viewHolder.getTextView(R.id.textDescription).setVisibility(View.VISIBLE);
				} else {
					viewHolder.getTextView(R.id.textDescription).setVisibility(View.GONE);
				}
				final View progress = viewHolder.getView(R.id.progress);
				final ImageView logo = viewHolder.getImageView(R.id.imageLogo);
				logo.setTag(inventory.image);
				// noIconFound records a failed download on the item, so later binds show the
				// placeholder straight away instead of fetching the image again.
				if (inventory.noIconFound || inventory.image == null || inventory.image.length() == 0) {
					logo.setImageResource(R.drawable.inventory_item);
					progress.setVisibility(View.GONE);
					logo.setVisibility(View.VISIBLE);
				} else {
					// The spinner stands in for the logo until the loader calls back.
					progress.setVisibility(View.VISIBLE);
					logo.setVisibility(View.GONE);
					mImageLoader.DisplayImage(inventory.image, logo, new ImageLoader.OnImageLoadedListener() {

						@Override
						public void onImageLoaded(Bitmap bitmap) {
							progress.setVisibility(View.GONE);
							logo.setVisibility(View.VISIBLE);
							if (bitmap == null) {
								inventory.noIconFound = true;
								logo.setImageResource(R.drawable.inventory_item);
							}
						}
					});
				}
			} else {
				if (convertView == null) {
					view = getLayoutInflater().inflate(R.layout.load_next_layout, parent, false);
				} else {
					view = convertView;
				}
				final ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(view);
				viewHolder.getTextView(R.id.load_more).setText(R.string.Load_More_text);
				viewHolder.getTextView(R.id.next_records).setText(getString(R.string.next_XXX_items_text, TOTAL_ITEM_IN_PAGE));
				// The spinner follows isLoadingNext, which is why onItemClick redraws after
				// starting a load.
				if (isLoadingNext) {
					viewHolder.getView(R.id.progress).setVisibility(View.VISIBLE);
				} else {
					viewHolder.getView(R.id.progress).setVisibility(View.GONE);
				}
			}
			return view;
		}

	}

	public void onAddClicked(View view) {
		// The menu is handed over through a static field. That screen uses it to exclude this
		// menu's categories and clears it when its top-level instance finishes, and the request
		// code lets onActivityResult reload on success.
		MerchantMenuAddInventoryCategory.menuItem = mMenuItem;
		Intent i = new Intent(this, MerchantMenuAddInventoryCategory.class);
		startActivityForResult(i, ADD_MENU_LIST);
	}
}

/*
 * Shows a paged, pull-to-refresh list of merchant orders, filtered by the status string in the
 * LIST intent extra. loadList fetches pages of TOTAL_ITEM_IN_PAGE orders, and onLoadOrder appends
 * them. After a full page, the adapter adds one extra row that requests the next page when tapped.
 * loadAllOrders restarts from page 1 on create, on pull-to-refresh, and after the details screen
 * reports a change; it counts any still-running request in staleResponses so that request's late
 * reply is dropped. In the PENDING list, tapping an order hands it to MerchantOrdersDetails
 * through that screen's static field.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantOrder;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MerchantOrdersListActivity extends Activity implements AdapterView.OnItemClickListener{

	// ----------------------------------------------------------------- RESOURCE VARIABLES ----------------- //
	private static final int HTTP_REQ_MERCHANT_ORDER_LIST = 4124;
	/**
	 * Request code for the details screen, checked in onActivityResult.
	 */
	private static final int MERCHANT_ORDER_DETAILS = 4125;
	/**
	 * Page size, also used in getCount as the threshold for showing the load-next row.
	 */
	public static final int TOTAL_ITEM_IN_PAGE = 10;
	/**
	 * Sentinel page that re-fetches everything loaded so far in one request and bypasses the
	 * in-flight check in loadList.
	 */
	public static final int REFRESH_PAGE = Integer.MIN_VALUE;
	
	/**
	 * Intent extra key holding one of the status strings below. Its value is sent as the status
	 * query parameter, and it decides whether rows show status icons and whether a tap opens
	 * details.
	 */
	public static final String LIST = "List";
	public static final String PENDING = "PENDING";
	public static final String CANCELLED = "CANCELLED";  
	public static final String COMPLETED = "COMPLETED"; 
	public static final String ALL = "ALL";
	
	// ----------------------------------------------------------------- GUI VARIABLES ----------------- //
	public Intent mResultData;
	private OrderItemAdapter adapter;
	private PullToRefreshListView mPullRefreshListView;

	// ----------------------------------------------------------------- DATA VARIABLES ----------------- //
	private HttpGet mHttpGet;
	/**
	 * Number of pages appended since the last restart; page numbers start at 1.
	 */
	public int currentLoadedPage = 0;
	/**
	 * Size of the last page received. It is -1 before any page arrives, so no load-next row
	 * appears until a full page comes in.
	 */
	public int lastLoadedCount = -1; 
	/**
	 * True while a list request is out. It blocks duplicate next-page loads and drives the spinner
	 * on the load-next row.
	 */
	private boolean isLoadingNext = false;
	public ArrayList<MerchantOrder> Order = new ArrayList<MerchantOrder>();
	/**
	 * Set by pull-to-refresh so that the load neither shows nor dismisses a progress dialog.
	 */
	private boolean isPullRefreshing = false;
	/** Responses to requests that were in flight when the list was restarted; they are ignored. */
	private int staleResponses = 0;

	// ----------------------------------------------------------------- ACTIVITY FUNCTIONS ----------------- //
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isGlobalVariableExist()){
			mWebService = WebServiceEngine.connect();
	        mHandler = new Handler();
	       	setContentView(R.layout.merchant_orders_tab_item);
	        setupViews();
	        loadAllOrders();
			}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position , long id) {
		// The click position is shifted down by one before the adapter lookup, so a click at
		// position 1 reads order 0.
		MerchantOrder iorder = (MerchantOrder) adapter.getItem(position - 1);

		// Only the extra load-next row yields null, so tapping it requests the following page.
		if (iorder == null) {
			loadList(currentLoadedPage + 1);
			adapter.notifyDataSetChanged();
		} else {
			// Only the pending list opens details; taps on orders in any other list do nothing.
			if(getIntent().getStringExtra(LIST).equalsIgnoreCase(PENDING)){
				Intent iOrderDetails = new Intent(this, MerchantOrdersDetails.class);
				// The order is handed over through a static field, which the details screen clears
				// when it finishes.
				MerchantOrdersDetails.orderPending = iorder;
				startActivityForResult(iOrderDetails, MERCHANT_ORDER_DETAILS);
			}
		}
	}

	// ----------------------------------------------------------------- GUI FUNCTION ----------------- //
	private void setupViews() {
		mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.listOrders);
		mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				isPullRefreshing = true; 
				loadAllOrders();
			}
		});
		adapter = new OrderItemAdapter();
		mPullRefreshListView.getRefreshableView().setAdapter(adapter);
		mPullRefreshListView.getRefreshableView().setOnItemClickListener(this);
	}

	// ----------------------------------------------------------------- DATA OPERATIONS ----------------- //
	private void loadList(int page) {
		// A normal page request is dropped while another is in flight; the refresh sentinel always
		// goes through.
		if (isLoadingNext && page != MerchantOrdersListActivity.REFRESH_PAGE) {
			return;
		}
		isLoadingNext = true;
		String uri = null;
		String status = ALL;
		try {
			status = getIntent().getStringExtra(LIST);
			// If the lookup throws, uri stays null and no request goes out.
			uri = RESTkit.resourceFor("merchant_order");

		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());

		}

		if (uri != null) {
			int begin;
			int end; 
			if (page != MerchantOrdersListActivity.REFRESH_PAGE) {
				// For page 3 this gives begin 21 and end 30.
				begin = (page - 1) * TOTAL_ITEM_IN_PAGE + 1;
				end = page * TOTAL_ITEM_IN_PAGE;
			} else {
				begin = 1;
				// With two pages loaded, a refresh asks for orders 1 to 20.
				end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
			}

			uri = uri + "?as=json";
			uri = uri + "&begin=" + begin;
			uri = uri + "&end=" + end;
			uri = uri + "&status=" + status;

			Log.d("MERCHANT ORDER  URI",uri);
			mHttpGet = new HttpGet(uri, HTTP_REQ_MERCHANT_ORDER_LIST, this);
			mHttpGet.setRequiredStatusLine(true);
			mWebService.submit(mHttpGet);
			
			// The blocking dialog appears only for the first page or a refresh, and never during a
			// pull-to-refresh.
			if ((page == 1 || page == MerchantOrdersListActivity.REFRESH_PAGE) && !isPullRefreshing) {
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
			}
			
		}
	}
	
	@Override
	public void onRequestComplete(final int statusCode, final int reqId) {
		// handle the response on the UI thread
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Replies from requests abandoned by loadAllOrders are consumed here before they
				// can touch the new list.
				if (reqId == HTTP_REQ_MERCHANT_ORDER_LIST && staleResponses > 0) {
					staleResponses--;
					return;
				}
				if (statusCode == 200) {
					switch (reqId) {
					case HTTP_REQ_MERCHANT_ORDER_LIST:
						onLoadOrder();
						break;
					default:
						break;
					}
				} else if(statusCode == 400 || statusCode == 204){
					switch (reqId) {
					case HTTP_REQ_MERCHANT_ORDER_LIST:
						onFailedLoadOrder();
						break;
					default:
						break;
					}
			
				}else {
					// Any other status resets the loading flags and the refresh indicator so the
					// user can try again.
					isLoadingNext = false;
					if(!isPullRefreshing)mProgressDialog.dismiss();
					isPullRefreshing = false;
					mPullRefreshListView.onRefreshComplete();
					showToast(R.string.Network_Error_text);
				}
			}
		});
	}
	
	protected void loadAllOrders() {
		// The list is replaced with a new one, not cleared, and page counting restarts at 0.
		currentLoadedPage = 0;
		Order = new ArrayList<MerchantOrder>();
		// A request still in flight is counted as stale, and the busy flag is released so page 1
		// is not blocked by the guard in loadList.
		if (isLoadingNext) {
			staleResponses++;
			isLoadingNext = false;
		}
		loadList(currentLoadedPage + 1);
		
	}

	protected void onLoadOrder() {
		isLoadingNext = false; 
		// The page count rises only on success, so a failed page is requested again under the same
		// number on the next tap.
		currentLoadedPage++;
		Type list = new TypeToken<ArrayList<MerchantOrder>>() {
		}.getType();

		ArrayList<MerchantOrder> NewList = (ArrayList<MerchantOrder>)mHttpGet.getDataAsArrayList(list);
		// A short page drops the load-next row; a page of exactly 10 keeps it.
		lastLoadedCount = NewList.size();
		Order.addAll(NewList);
		
		if (!isPullRefreshing)mProgressDialog.dismiss();
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		
		adapter.notifyDataSetInvalidated();

	}

	
	protected void onFailedLoadOrder() {
		isLoadingNext = false;
		if(!isPullRefreshing)mProgressDialog.dismiss();
		isPullRefreshing = false;
		mPullRefreshListView.onRefreshComplete();
		
		Toast.makeText(this, getString(R.string.No_Records_Found_text), Toast.LENGTH_LONG).show();
		// A failed first page clears the list; a failed later page keeps loaded orders and ends paging.
		if (currentLoadedPage == 0) Order.clear();
		else lastLoadedCount = 0;
		adapter.notifyDataSetInvalidated();
	}

	/***************************************Order adaptor**************************************************/
	public class OrderItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int size = Order.size();
			// For example, after pages of 10, 10 and 5, the count is 25. After two full pages, it
			// is 21, counting the load-next row.
			if(lastLoadedCount < TOTAL_ITEM_IN_PAGE){
				return size;
			}else {
				return size+1; // this is for next load button action
			}
		}

		@Override
		public Object getItem(int position) {
			// Positions past the loaded orders return null, which marks the load-next row.
			return position < Order.size() ? Order.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			MerchantOrder inorder = (MerchantOrder) getItem(position);
			if (inorder != null) {
				// A recycled view without textTitle is not reused for an order row; a fresh order
				// row is inflated instead.
				if (convertView == null || convertView.findViewById(R.id.textTitle) == null) {
					view = getLayoutInflater().inflate(R.layout.merchant_order_item, parent, false);
				} else {
					view = convertView;
				}
				ImageView img = (ImageView) view.findViewById(R.id.imageViewIcon);
				TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
				TextView textDescription = (TextView) view.findViewById(R.id.textDescription);
				TextView textTotalAmount = (TextView) view.findViewById(R.id.textTotalAmount);

				MerchantOrder order = (MerchantOrder) getItem(position);
				textTitle.setText(order.Customer);
				// TotalAmount is a string, parsed as a double before currency formatting.
				textTotalAmount.setText(CurrencyConverter.CURRENCY_FORMAT.format(Double.parseDouble(order.TotalAmount)));

				// Statuses are matched case-insensitively. The icon shows only in the ALL list,
				// and the description shows the date that matches the status.
				if(order.OrderStatus.equalsIgnoreCase("Pending")){
					if(getIntent().getStringExtra(LIST).equalsIgnoreCase(ALL)){
						img.setVisibility(View.VISIBLE);
						img.setImageResource(R.drawable.pending);
					}
					else img.setVisibility(View.GONE);
					textDescription.setText(order.DateOrdered);
				}
				if(order.OrderStatus.equalsIgnoreCase("Cancelled")){
					if(getIntent().getStringExtra(LIST).equalsIgnoreCase(ALL)){
						img.setVisibility(View.VISIBLE);
						img.setImageResource(R.drawable.declined);
					}
					else img.setVisibility(View.GONE);
					textDescription.setText(order.DateCancelled);
				}

				if(order.OrderStatus.equalsIgnoreCase("Completed")){
					if(getIntent().getStringExtra(LIST).equalsIgnoreCase(ALL)){
						img.setVisibility(View.VISIBLE);
						img.setImageResource(R.drawable.accepted);
					}
					else img.setVisibility(View.GONE);
					textDescription.setText(order.DateCompleted);
				}

				
			} else {
				// The load-next row is inflated fresh each time; its spinner shows while a page
				// request is out.
				view = getLayoutInflater().inflate(R.layout.merchant_order_load_next_layout, parent, false);
				if (isLoadingNext) {
					view.findViewById(R.id.progress).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.progress).setVisibility(View.GONE);
				}
			}

			return view;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK)
		{
				// A save on the details screen reloads the list from page 1 so the changed order
				// moves or disappears.
				if(requestCode == MERCHANT_ORDER_DETAILS)
					loadAllOrders();
		}		
	}

}

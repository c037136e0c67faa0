/*
 * Lists the member's payments in an ExpandableListView, grouped under date headers that all stay
 * expanded, and loads them ten at a time from the REST service. loadTransactionList resets state
 * and builds a new adapter, then loadPage builds a begin/end/count URI and submits an HttpGet.
 * onRequestComplete moves to the main thread and ignores replies while newer requests are still
 * pending, and on HTTP 200 onLoadPage merges the parsed items into mTransactions. refreshGroups
 * then rebuilds the date groups from that list. isLoadingNext, currentLoadedPage and
 * lastLoadedCount are shared by the loader and the adapter, and the adapter adds a trailing "load
 * next" group whose click requests the next page.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.transaction.TransactionItem;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.base.ExpandableListActivity;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.merchant.MerchantHistoryActivity;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class ShowTransactions extends ExpandableListActivity {
	/**
	 * Sentinel page number that loadPage treats as "reload everything loaded so far". It also
	 * skips the isLoadingNext guard.
	 */
	public static final int REFRESH_PAGE = Integer.MIN_VALUE;
	/**
	 * Page size. It sets both the begin/end span of each request and the threshold at which
	 * getGroupCount adds the "load next" row.
	 */
	public static final int TOTAL_ITEM_IN_PAGE = 10;
	/**
	 * Request code that marks the result of DateRangeSelectorActivity in onActivityResult.
	 */
	private static final int SELECT_DATE_RANGE = 52474;

	public final static String[] RED_COLOR_AMOUNT_TRANSACTION_TYPE = new String[]{"DEBITREVERSAL", "DEBITREFUND"};

	/**
	 * Keys are matched exactly against TransactionItem.paymenttype. Unmapped types clear the icon
	 * view.
	 */
	private static HashMap<String, Integer> IconMap = new HashMap<String, Integer>();
	static {
		IconMap.put("VISA", R.drawable.visanew);
		IconMap.put("CHECK", R.drawable.checknew);
		IconMap.put("CASH", R.drawable.cashnew);
		IconMap.put("MASTERCARD", R.drawable.mastercardnew);
		IconMap.put("AMEX", R.drawable.amexnew);
		IconMap.put("CREDITCARD", R.drawable.credit_card);
		IconMap.put("DISCOVER", R.drawable.discovernew);
	}

	/**
	 * Every item loaded so far, across all pages, in arrival order. The groups are rebuilt from
	 * this list.
	 */
	private ArrayList<TransactionItem> mTransactions;
	/**
	 * The date groups in descending date order. The adapter's group positions index straight into
	 * this list, and the position equal to its size is the "load next" row.
	 */
	public ArrayList<TransactionGroup> TransactionGroupList;
	private TransactionAdapter adapter;
	/**
	 * Not read or written by any method shown here.
	 */
	String mPrevDate = "";

	HttpGet mGetReq = null;
	ProgressDialog mProgressDialog = null;
	private Handler mHandler = null;

	/**
	 * Set to 1 by loadTransactionList, raised by the "load next" click, and lowered again when a
	 * request fails.
	 */
	public int currentLoadedPage = 0; // current page
	/**
	 * Size of the last page received. It starts at -1, so no "load next" row appears before the
	 * first reply arrives.
	 */
	public int lastLoadedCount = -1;
	/**
	 * True from submit until the reply is handled on the main thread. It blocks duplicate page
	 * requests and turns on the spinner in the "load next" row.
	 */
	private boolean isLoadingNext;
	/**
	 * Counts requests submitted but not yet answered, so that only the reply to the newest request
	 * is processed.
	 */
	private int mPendingRequests = 0;
	/**
	 * Appended as-is to the query string. Both dates stay empty until a range is chosen.
	 */
	private String startDate = "";
	private String endDate = "";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (super.isGlobalVariableExist()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.show_transactions);

			// mWebService is not declared in this class. It carries each HttpGet, and
			// onRequestComplete is then called with the result.
			mWebService = WebServiceEngine.connect();

			// Created on the main thread, so work posted from onRequestComplete runs where views
			// can be changed.
			mHandler = new Handler();

			getExpandableListView().setGroupIndicator(null);
			loadTransactionList();
		}

	}

	/**
	 * Called again on every full reload, so each reload installs a new adapter and new listeners.
	 */
	private void setupViews() {
		ExpandableListView list = getExpandableListView();
		list.setGroupIndicator(null);
		adapter = new TransactionAdapter();
		list.setAdapter(adapter);
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				// Only the trailing row, whose position equals the group count, loads more.
				// Returning true consumes every group click, so date groups never collapse.
				if(groupPosition == TransactionGroupList.size() && !isLoadingNext){ // if select Load Next item
					currentLoadedPage++;
					loadPage(currentLoadedPage);
					// Redraws the trailing row so its spinner shows, since isLoadingNext is now
					// true.
					adapter.notifyDataSetChanged();
				} 
				return true;
			}
		});
		list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				TransactionItem item = (TransactionItem)adapter.getChild(groupPosition, childPosition);
				if(item != null){
					showTransactionDetails(item);
				}
				return true;
			}
		});
		findViewById(R.id.buttonSelectRange).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelectRangeClicked();
			}
		});
		findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadTransactionList();
			}
		});
	}

	protected void onSelectRangeClicked() {
		Intent intent = new Intent(this, DateRangeSelectorActivity.class);
		startActivityForResult(intent, SELECT_DATE_RANGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A chosen range (MM/dd/yy) reloads the list from page 1 within it.
		if ((requestCode == SELECT_DATE_RANGE) && (resultCode == RESULT_OK)) {
			startDate = data.getStringExtra(DateRangeSelectorActivity.START_DATE);
			endDate = data.getStringExtra(DateRangeSelectorActivity.END_DATE);
			loadTransactionList();
		}
		// The superclass call runs for every result, including ones this screen ignores.
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void showTransactionDetails(TransactionItem item) {
		// The item travels through a static field on TransactionReceiptActivity, not through an
		// intent extra. Only the flag is put in the intent.
		Intent intent = new Intent(this, TransactionReceiptActivity.class);
		intent.putExtra("isImageReciept", true);
		TransactionReceiptActivity.transaction = item;
		startActivity(intent);
	}

	/**
	 * Throws away all loaded items and groups and starts again at page 1, keeping the current date
	 * range. Clearing isLoadingNext lets this request go out even while another is still pending.
	 */
	private void loadTransactionList() {
		mTransactions = new ArrayList<TransactionItem>();
		TransactionGroupList = new ArrayList<TransactionGroup>();
		
		currentLoadedPage = 1;
		setupViews();
		isLoadingNext = false;
		loadPage(currentLoadedPage);
	}

	/**
	 * Requests one page of payments, or all pages loaded so far for REFRESH_PAGE.
	 */
	private void loadPage(int page) {
		// A new page is refused while one is loading, except for a refresh.
		if (isLoadingNext && page != REFRESH_PAGE) {
			return;
		}
		isLoadingNext = true;
		String uri = null;
		try {
			// When the member resource cannot be resolved, the exception is only logged and no
			// request is sent. isLoadingNext then stays true.
			uri = RESTkit.resourceFor("current.member");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			int begin = 0, end = 0, count = 0;
			if (page != REFRESH_PAGE) {
				// Worked example for page 3: begin = 1 + 2 * 10 = 21 and end = 30. Page 1 gives 1
				// to 10.
				begin = 1 + (page - 1) * TOTAL_ITEM_IN_PAGE;
				end = page * TOTAL_ITEM_IN_PAGE;
				count = 0;
			} else {
				// load from beginning to current page end,
				// using count
				begin = 1;
				// A refresh with three pages loaded asks for items 1 to 30 in one request.
				end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
				count = 0;
			}

			uri += "/begin/" + begin;
			uri += "/end/" + end;
			uri += "/count/" + count;
			uri += "/payments?as=json&startDate=" + startDate + "&endDate=" + endDate;
			// show progress dialog only for the first page or a refresh, before the request goes
			// out: the reply dismisses it
			if (page == 1 || page == REFRESH_PAGE) {
				// Any earlier dialog is dismissed before a new one is shown, so only one is
				// tracked in the field.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
			}
			mGetReq = new HttpGet(uri, this);
			// Each submit adds one here and each reply removes one. mGetReq always points to the
			// latest request.
			mPendingRequests++;
			mWebService.submit(mGetReq);
		}
	}

	/**
	 * Regrouping starts from scratch each time, so merged or replaced items land in their current
	 * date group.
	 */
	private void refreshGroups() {
		TransactionGroupList.clear();
		for (TransactionItem transaction : mTransactions) {
			addTransactionToGroup(transaction);
		}
		// sort by date DESC
		Collections.sort(TransactionGroupList, new Comparator<TransactionGroup>() {
			public int compare(TransactionGroup object1, TransactionGroup object2) {
				// The arguments are swapped so the newest date comes first. Items inside a group
				// keep their order from mTransactions.
				return object2.getTransactionDate().compareTo(object1.getTransactionDate());
			}
		});
		refreshAdapter();
	}

	private void refreshAdapter() {
		// The loop below runs up to getGroupCount, so it also expands the trailing "load next"
		// row, which has no children.
		adapter.notifyDataSetInvalidated();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			getExpandableListView().expandGroup(i);
		}
	}

	private void addTransactionToGroup(TransactionItem item) {
		for (TransactionGroup group : TransactionGroupList) {
			// A linear scan over the groups. Items are grouped by Date equality of
			// getTransactionDateOnly().
			if (group.getTransactionDate().equals(item.getTransactionDateOnly())) {
				group.getTransactions().add(item);
				return;
			}
		}
		TransactionGroup group = new TransactionGroup(item.getTransactionDateOnly(),
				new ArrayList<TransactionItem>());
		group.getTransactions().add(item);
		TransactionGroupList.add(group);
	}

	@Override
	public void onRequestComplete(final int aStatus, int aReqId) {
		ZallenixDEBUG.log("-------- ShowTransactions::onRequestComplete() status =  " + aStatus
				+ " -----");
		// Do this on main thread
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A reply that arrives while a newer request is still in flight is ignored.
				if (--mPendingRequests > 0) {
					return;
				}
				mProgressDialog.dismiss();
				isLoadingNext = false;

				if (aStatus != HttpURLConnection.HTTP_OK) {
					// This undoes the increment made by the "load next" click, so the next tap
					// asks for the same page again.
					currentLoadedPage--;
					showToast(getString(R.string.Network_Error_text));
					// Redraws the trailing row without its spinner, now that isLoadingNext is
					// false.
					adapter.notifyDataSetChanged();
				} else {
					onLoadPage();
				}
			}
		});
	}

	protected void onLoadPage() {
		Type TACTIONS_TYPE = new TypeToken<ArrayList<TransactionItem>>() {
		}.getType();
		// Parses the JSON body of the most recent request, mGetReq, into TransactionItem objects.
		ArrayList<TransactionItem> transactions = mGetReq.getDataAsArrayList(TACTIONS_TYPE);
		// A full page of 10 items keeps the "load next" row, and fewer than 10 removes it.
		lastLoadedCount = transactions.size();

		for (TransactionItem transactionItem : transactions) {
			// Remove then add, so any item that TransactionItem.equals matches to an existing one
			// is moved to the end instead of being listed twice.
			mTransactions.remove(transactionItem);
			mTransactions.add(transactionItem);
		}
		// reset transaction list
		refreshGroups();
	}

	@Override
	public void onBackPressed() {
		// 0 is Activity.RESULT_CANCELED.
		setResult(0);
		finish();
	}

	static class TransactionView {
		TextView amount, date, cardholder;
		ImageView icon;
	}

	/**
	 * One date header and the items listed under it. The list is shared by reference and filled
	 * through getTransactions().
	 */
	public class TransactionGroup {
		private Date TransactionDate;
		private ArrayList<TransactionItem> Transactions;

		public TransactionGroup(Date transactionDate, ArrayList<TransactionItem> transactions) {
			TransactionDate = transactionDate;
			Transactions = transactions;
		}

		public Date getTransactionDate() {
			return TransactionDate;
		}

		public ArrayList<TransactionItem> getTransactions() {
			return Transactions;
		}
	}

	public class TransactionAdapter extends BaseExpandableListAdapter {
		public Object getChild(int groupPosition, int childPosition) {
			return TransactionGroupList.get(groupPosition).getTransactions().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Example: group 0, child 3 gives 1 * 5000 + 3 = 5003, and group 1, child 0 gives
			// 10000. Ids stay distinct while every group has fewer than 5000 children.
			return (groupPosition + 1) * 5000 + childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			View view;
			// Recycled rows are reused, so every field below is set on each call, including
			// clearing the icon.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.transaction_item_layout, parent, false);
			} else {
				view = convertView;
			}
			TransactionItem item = (TransactionItem)getChild(groupPosition, childPosition);
			((TextView)view.findViewById(R.id.textName)).setText( item.payee ); 
			((TextView)view.findViewById(R.id.textNotes)).setText(item.notes);
			((TextView)view.findViewById(R.id.textTime)).setText(MerchantHistoryActivity.DISPLAY_TIME_FORMAT.format(item.getTransactionDate()));
			
			TextView textAmount =((TextView)view.findViewById(R.id.textAmount)); 
 
			// The sign is removed before formatting. A negative amount is then wrapped in
			// parentheses and coloured red, so -12.5 shows as the formatted 12.5 inside "(" and
			// ")".
			String Amount = MerchantHistoryActivity.AMOUNT_FORMAT.format(Math.abs(item.getAmount()));
			if(item.getAmount() < 0){
				Amount = "(" + Amount + ")";
				textAmount.setTextColor(getResources().getColor(R.color.red_amount_color));
			}else{
				textAmount.setTextColor(getResources().getColor(R.color.black_amount_color));
			}
			
			textAmount.setText(Amount);

			Integer icon = IconMap.get(item.paymenttype);

			if (icon != null) {
				((ImageView)view.findViewById(R.id.imageTransactionType)).setImageResource(icon);
			} else {
				((ImageView)view.findViewById(R.id.imageTransactionType)).setImageDrawable(null);
			}
			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// if not less than count, return zero (load next item visible)
			return groupPosition < TransactionGroupList.size() ? TransactionGroupList.get(
					groupPosition).getTransactions().size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupPosition < TransactionGroupList.size() ? TransactionGroupList
					.get(groupPosition) : null;
		}

		@Override
		public int getGroupCount() {
			// if last loaded count == all visible count, return them and add load next page caption 
			return TransactionGroupList.size()
					+ (lastLoadedCount < TOTAL_ITEM_IN_PAGE ? 0 : 1);
			
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			TransactionGroup group = (TransactionGroup)getGroup(groupPosition);
			View view;

			// getGroup returns null only for the position just past the last date group.
			// convertView is ignored because the two kinds of row use different layouts.
			if (group == null) {
				// no group here: this is the trailing "load next" item
				view = getLayoutInflater().inflate(R.layout.transaction_load_next_layout, parent,
						false);
				// The spinner reflects isLoadingNext at the moment the row is bound, which is why
				// the loader calls notifyDataSetChanged after changing it.
				if(ShowTransactions.this.isLoadingNext){
					view.findViewById(R.id.progress).setVisibility(View.VISIBLE);					
				}else{
					view.findViewById(R.id.progress).setVisibility(View.GONE);
				}
			} else {
				view = getLayoutInflater()
						.inflate(R.layout.transaction_date_layout, parent, false);
				((TextView)view.findViewById(R.id.textCaption)).setText(MerchantHistoryActivity.DISPLAY_DATE_FORMAT
						.format(group.getTransactionDate()));
			}
			return view;
		}

		@Override
		public boolean hasStableIds() {
			// Safe to report only because getChildId and getGroupId are computed from positions,
			// and the list is invalidated whenever the groups are rebuilt.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}

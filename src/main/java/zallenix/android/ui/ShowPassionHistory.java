/*
 * Shows a paged payment history for the ID in the intent extra passionID, which is sent to the
 * server as merchantid, grouped under date headings. loadTransactionList resets the lists and
 * views, then loadPage builds a ranged request URL and submits it. onRequestComplete drops stale
 * or failed replies and posts onLoadPage, which merges the items into mTransactions and rebuilds
 * the date groups that TransactionAdapter shows. An extra row at the end offers the next page
 * while the last reply was a full page. A chosen date range or the refresh button restarts the
 * list from page 1.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class ShowPassionHistory extends ExpandableListActivity {

	/////  Constants /////////////////////////////////////////////
	public final static int REFRESH_PAGE	    = 0x80000000;
	/**
	 * Page size: page n covers items (n-1)*10+1 through n*10, and a reply shorter than this means
	 * there is no further page.
	 */
	public final static int TOTAL_ITEM_IN_PAGE	= 10;
	/**
	 * Request code that onActivityResult matches to recognise the date-range picker's reply.
	 */
	private static final int SELECT_DATE_RANGE	= 52474;
	public static final String[] RED_COLOR_AMOUNT_TRANSACTION_TYPE = new String[] {
    	"DEBITREVERSAL", "DEBITREFUND"
    };
    /////  Constants /////////////////////////////////////////////

	/////  Attribute /////////////////////////////////////////////
    String mPrevDate = "";
    /**
     * Latest request sent; onLoadPage reads its reply, so it must be the request whose id
     * onRequestComplete accepted.
     */
    HttpGet mGetReq = null;
    ProgressDialog mProgressDialog = null;
    private Handler mHandler = null;
    /**
     * Highest page requested since the last reload, starting at 1; a failed load steps it back so
     * the next tap asks for the same page again.
     */
    public int currentLoadedPage = 0;
    /**
     * Item count of the latest reply; the starting -1 keeps the load-next row hidden until a full
     * page arrives.
     */
    public int lastLoadedCount = -1;
    /**
     * True from submitting a request until its reply, blocking further page loads and showing the
     * spinner in the load-next row.
     */
    private boolean isLoadingNext = false;
    /**
     * Incremented for each request so that only the reply to the newest one is processed.
     */
    private volatile int mRequestNo = 0;
    private String passionID = null;
    private String startDate = "";
    private String endDate = "";
    
    /**
     * Date groups rebuilt from mTransactions after every reply, newest date first; the adapter
     * reads this field directly.
     */
    public ArrayList<TransactionGroup> TransactionGroupList;

    /**
     * Every item received since the last reload, in arrival order, with equal items kept once.
     */
    private ArrayList<TransactionItem> mTransactions;
    /////  Attribute /////////////////////////////////////////////

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Views, the handler and loading are set up only when the base class reports its global
		// state present.
		if(isGlobalVariableExist()) {
        	
            // requestWindowFeature must run before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.show_transactions);

            Bundle extras = getIntent().getExtras();
            if(extras != null) {
            	// Without a passionID, loadTransactionList loads nothing.
            	passionID = extras.getString("passionID");
            }

            // mWebService is inherited from the base activity and is used by loadPage to submit
            // requests.
            mWebService = WebServiceEngine.connect();

            // Created here on the main thread, so work that onRequestComplete posts through it
            // runs on that thread.
            mHandler = new Handler();

            getExpandableListView().setGroupIndicator(null);
            
            loadTransactionList();
		}
    }

    private TransactionAdapter adapter;
    /**
     * Runs on every reload, installing a fresh adapter and registering all click listeners again.
     */
    private void setupViews() {
        ExpandableListView list = getExpandableListView();
        list.setGroupIndicator(null);

        adapter = new TransactionAdapter();
        list.setAdapter(adapter);

        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // The position one past the last date group is the load-next row, e.g. position 4
                // with 4 groups; returning true consumes every group click, so date groups never
                // collapse.
                if (groupPosition == TransactionGroupList.size() && !isLoadingNext) {
                    // load next page
                    currentLoadedPage++;
                    loadPage(currentLoadedPage);
                    // Redraws the list so the load-next row shows its spinner now that
                    // isLoadingNext is true.
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                // Only date groups have children, so every clicked child is a TransactionItem.
                TransactionItem item = (TransactionItem) adapter.getChild(
                        groupPosition, childPosition);
                if(item != null)
					showTransactionDetails(item);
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
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * The item is passed through a static field on the receipt activity, set before startActivity
	 * so it is there when that activity starts.
	 */
	protected void showTransactionDetails(TransactionItem item) {
		Intent intent = new Intent(this, TransactionReceiptActivity.class);
        intent.putExtra("isImageReciept", true);
        TransactionReceiptActivity.transaction = item;
		startActivity(intent);
	}

    private void loadTransactionList() {

        // Load transactions from page 1 ( within the chosen date range, if any )

        if (passionID != null) {

            // Both lists are replaced, so items from an earlier range or earlier pages are
            // dropped.
            mTransactions = new ArrayList<TransactionItem>();
            TransactionGroupList = new ArrayList<ShowPassionHistory.TransactionGroup>();

            currentLoadedPage = 1;
            // Cleared first so loadPage is not blocked by a request still in flight; its later
            // reply is ignored because its id is no longer the newest.
            isLoadingNext = false;
            setupViews();
            loadPage(currentLoadedPage);
        }
    }
    
    private void loadPage(int page) {
        
        // While a request is outstanding only REFRESH_PAGE gets through; a second page tap is
        // ignored.
        if (isLoadingNext && page != REFRESH_PAGE) return;
        isLoadingNext = true;
        
        String requestUrl = null;
    	try {
    		// A failed lookup is only logged, and then no request is sent.
    		requestUrl = RESTkit.resourceFor("current.member");
    	} catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
    	} catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
    	}
        
    	if(requestUrl != null) {
    	
	        String strBegin  = "";
	        String strEnd    = "";
	        String strOffset = "";
	        
	        if(page != REFRESH_PAGE) {
	        	// For page 3: begin = 2 * 10 + 1 = 21 and end = 3 * 10 = 30.
	        	strBegin = String.valueOf((page - 1) * TOTAL_ITEM_IN_PAGE + 1);
	        	strEnd   = String.valueOf(page * TOTAL_ITEM_IN_PAGE);
	        } else {
	        	strBegin = String.valueOf(1);
	        	// A refresh refetches everything loaded so far, e.g. items 1 to 30 when
	        	// currentLoadedPage is 3.
	        	strEnd   = String.valueOf(currentLoadedPage * TOTAL_ITEM_IN_PAGE);
	        }
        	strOffset = String.valueOf(0);
	        	
	    	// The range goes into the path segments and the date range and merchant into the query
	    	// string.
	    	requestUrl += "/begin/"  + strBegin;
	    	requestUrl += "/end/"    + strEnd;
	    	requestUrl += "/count/"  + strOffset;
	    
	    	//////// Property 2 : Payment //////////////////////////////////////////
	    	
	    	requestUrl += "/payments?as=json&startDate=" + startDate + "&endDate=" + endDate;
	    	requestUrl += "&merchantid=" + passionID;
	    	
			// Pre-increment gives this request the new newest id, which onRequestComplete checks
			// against mRequestNo.
			mGetReq = new HttpGet(requestUrl, ++mRequestNo, this);

			// Only the first page and a refresh block the screen; later pages show the spinner in
			// the load-next row instead. The dialog exists before the request is submitted, so
			// onRequestComplete has one to dismiss.
			if(page == 1 || page == REFRESH_PAGE)
				mProgressDialog = ProgressDialog.show(this, null,
                    getString(R.string.Loading_text), false);
	    	mWebService.submit(mGetReq);
    	}
	}
    
    private void refreshGroups() {
        // Groups are rebuilt from the full mTransactions list rather than extended, so every reply
        // regroups all items.
        TransactionGroupList.clear();

        for (TransactionItem item : mTransactions) {
            addTransactionToGroup(item);
        }

        Collections.sort(TransactionGroupList,
                new Comparator<TransactionGroup>() {
                    @Override
                    public int compare(TransactionGroup lhs, TransactionGroup rhs) {
                        // Comparing rhs with lhs reverses the natural order, putting the latest
                        // date first.
                        return rhs.getTransactionDate().compareTo(lhs.getTransactionDate());
                    }
                });

        refreshAdapter();
    }

    private void refreshAdapter() {
        // notifyDataSetInvalidated makes the list rebuild every row; the loop then expands each
        // group, the load-next row included, so transactions show without taps.
        adapter.notifyDataSetInvalidated();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            getExpandableListView().expandGroup(i);
        }
    }

    private void addTransactionToGroup(TransactionItem item) {

        for (TransactionGroup group : TransactionGroupList) {
            // Date.equals needs identical instants, so items share a group only when
            // getTransactionDateOnly returns the same value.
            if (group.getTransactionDate().equals(item.getTransactionDateOnly())) {
                group.getTransactions().add(item);
                return;
            }
        }

        // An unseen date gets a new group appended here; refreshGroups sorts the groups
        // afterwards.
        TransactionGroup group = new TransactionGroup(
                item.getTransactionDateOnly(), new ArrayList<TransactionItem>());
        group.getTransactions().add(item);
        TransactionGroupList.add(group);
    }
    
    @Override
	public void onRequestComplete(int aStatus, int aReqId) {
        ZallenixDEBUG.log("-------- ShowTransactions::onRequestComplete() status =  " + aStatus + " -----");
        // A reply to a request that a refresh has since replaced is ignored.
        if (aReqId != mRequestNo) return;
		mProgressDialog.dismiss();
        // Cleared before the posted work runs, so the redraw shows the load-next row without its
        // spinner and allows the next load.
        isLoadingNext = false;
		if(aStatus != 200) {
			// Stepping back keeps currentLoadedPage at the last page that loaded, e.g. a failed
			// page 3 leaves 2, and the next tap asks for page 3 again; it never drops below 1.
			if (currentLoadedPage > 1)
				currentLoadedPage--;
			mHandler.post(new Runnable() {
				public void run(){
					showToast(getString(R.string.Network_Error_text));
					adapter.notifyDataSetChanged();
				}
			});
		} else {
			mHandler.post(new Runnable() {
				public void run(){
					onLoadPage();
				}
			});
		}
	}
    
	protected void onLoadPage() {
		Type listType = new TypeToken<ArrayList<TransactionItem>>() {}.getType();
		// The TypeToken carries the generic element type, which is lost at runtime, so the reply
		// can be read as a list of TransactionItem.
		final ArrayList<TransactionItem> transactions = (ArrayList) mGetReq.getDataAsArrayList(listType);
        // getGroupCount uses this count to decide whether the load-next row is shown.
        lastLoadedCount = transactions.size();
        for (TransactionItem item: transactions) {
            // Removing before adding moves an item equal to one already held, as
            // TransactionItem.equals judges it, to the end instead of listing it twice.
            mTransactions.remove(item);
            mTransactions.add(item); // add to end and ensure uniqueness.
        }
        
        refreshGroups();
	}
		
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    public class TransactionAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return TransactionGroupList.get(groupPosition).getTransactions()
                    .get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are kept apart per group, e.g. group 0, child 2 gives 5002 and group 1, child 2
            // gives 10002.
            return (groupPosition + 1) * 5000 + childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.transaction_item_layout, parent, false);
            }

            TransactionItem item = (TransactionItem) getChild(groupPosition,
                    childPosition);
            ((TextView) convertView.findViewById(R.id.textName))
                    .setText(item.payee);
            ((TextView) convertView.findViewById(R.id.textNotes))
                    .setText(item.notes);
            ((TextView) convertView.findViewById(R.id.textTime))
                    .setText(MerchantHistoryActivity.DISPLAY_TIME_FORMAT.format(item
                            .getTransactionDate()));
            
            final TextView textAmount = (TextView) convertView.findViewById(R.id.textAmount);
            // The absolute value is formatted, and a negative amount is then wrapped in
            // parentheses and coloured red, so -12.5 shows as the text for 12.5 in parentheses.
            String Amount = MerchantHistoryActivity.AMOUNT_FORMAT.format(Math.abs(item
                    .getAmount()));
            
            if (item.getAmount() < 0) {
                Amount = "(" + Amount + ")";
                textAmount.setTextColor(getResources().getColor(R.color.red_amount_color));
            } else {
                textAmount.setTextColor(getResources().getColor(R.color.black_amount_color));
            }
            textAmount.setText(Amount);
            
            // Payment types missing from IconMap show no icon.
            Integer iconRes = IconMap.get(item.paymenttype);
            if (iconRes != null)
                ((ImageView) convertView.findViewById(R.id.imageTransactionType))
                        .setImageResource(iconRes.intValue());
            else
                ((ImageView) convertView.findViewById(R.id.imageTransactionType))
                        .setImageDrawable(null);
            
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The load-next row sits at position size and has no children.
            if (groupPosition < TransactionGroupList.size())
                return TransactionGroupList.get(groupPosition).getTransactions()
                        .size();
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // null here marks the load-next row, which getGroupView checks for.
            if (groupPosition < TransactionGroupList.size())
                return TransactionGroupList.get(groupPosition);
            return null;
        }

        @Override
        public int getGroupCount() {
            int size = TransactionGroupList.size();
            // With a full reply of 10 items the count is size + 1, adding the load-next row; with
            // fewer, or -1 before any reply, it is just size.
            if (lastLoadedCount < ShowPassionHistory.TOTAL_ITEM_IN_PAGE)
                return size;
            
            return size + 1; // add 1 button to load new page.
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            TransactionGroup group = (TransactionGroup) getGroup(groupPosition);
            
            // Both row kinds share group positions, so each view is inflated fresh instead of
            // reusing convertView.
            if(group == null) {
                convertView = getLayoutInflater().inflate(R.layout.transaction_load_next_layout, parent, false);
                if (ShowPassionHistory.this.isLoadingNext)
                    convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                else
                    convertView.findViewById(R.id.progress).setVisibility(View.GONE);
            }
            else {
                convertView = getLayoutInflater().inflate(R.layout.transaction_date_layout, parent, false);
                ((TextView) convertView.findViewById(R.id.textCaption)).setText(
                        MerchantHistoryActivity.DISPLAY_DATE_FORMAT.format(group.getTransactionDate()));
            }
            
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are derived from positions, and getChildId keeps children of different groups
            // apart.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
    
    static class TransactionView {
        ImageView icon;
        TextView amount;
        TextView cardholder;
        TextView date;
    }
    
    /**
     * One date heading and the items under it; the constructor keeps the list it is given, so
     * items added through getTransactions go into that list.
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
    
    /**
     * Maps payment type strings to icon resources; HashMap lookup is exact and case-sensitive, so
     * any other spelling gets no icon.
     */
    private static HashMap<String, Integer> IconMap;

    static {
        // Static Icon Map to other resource
        IconMap = new HashMap<String, Integer>();

        IconMap.put("VISA", R.drawable.visanew);
        IconMap.put("CHECK", R.drawable.checknew);
        IconMap.put("CASH", R.drawable.cashnew);
        IconMap.put("MASTERCARD", R.drawable.mastercardnew);
        IconMap.put("AMEX", R.drawable.amexnew);
        IconMap.put("CREDITCARD", R.drawable.credit_card);
        IconMap.put("DISCOVER", R.drawable.discovernew);
    }
}

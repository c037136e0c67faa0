/*
 * Lists a merchant's payments between two dates, grouped by calendar day with the newest day
 * first, fetched ten at a time from the "merchant_transaction_history" resource. onCreate sets a
 * ten-day default range, and loadTransactionList resets the lists and requests page 1; tapping the
 * extra "load next" row asks for the next page, and onLoadPage merges each reply into
 * TransactionList and rebuilds the day groups that HistoryAdapter draws. Tapping a transaction
 * opens TransactionDetailsActivity, first downloading and caching its details when DataCacheEngine
 * lacks them. The static merchant must be set before launch and is cleared when the activity
 * finishes.
 */
package zallenix.android.ui.merchant;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.merchants.MerchantUserRoles;
import zallenix.android.REST.representations.transaction.TransactionItem;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.DateRangeSelectorActivity;
import zallenix.android.ui.IPhoneHeaderActivity;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class MerchantHistoryActivity extends IPhoneHeaderActivity {
    public static final SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy");
    public static final SimpleDateFormat DISPLAY_TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
    public static final SimpleDateFormat QUERY_DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");
    public static final NumberFormat AMOUNT_FORMAT = NumberFormat.getCurrencyInstance();
    /**
     * Notes values whose amounts are drawn in red; each is compared by exact equality with
     * item.notes.
     */
    public static final String[] RED_COLOR_AMOUNT_NOTES = {"REFUND", "REVERSAL", "FAILURE CV", "RE ENTER"};

    public static final int START_BEFORE_DAYS = 10;
    /**
     * Page size used both to compute the requested item range and to decide whether a "load next"
     * row is shown.
     */
    public static final int TOTAL_ITEM_IN_PAGE = 10;

    private static final int HTTP_REQ_TRANSACTION_LIST = 41254;
    private static final int HTTP_REQ_TRANSACTION_DETAILS = 54321;

    private static final int SELECT_DATE_RANGE = 52474;
    /**
     * Sentinel page number that makes loadPage refetch items 1 through currentLoadedPage * 10 in
     * one request, even while another list request is pending.
     */
    public static final int REFRESH_PAGE = Integer.MIN_VALUE;

    private static final int SHOW_TRANSACTION_DETAILS = 37182;

    /**
     * Static, so it is built once by the first onCreate and shared by later instances.
     */
    private static HashMap<String, Integer> mIconMap;

    private ExpandableListView list;

    private HttpGet mHttpGet;
    private HttpGet mListGet;

    /**
     * Must be set by the launching code; onIsGlobalVariableExist requires it and onDestroy clears
     * it.
     */
    public static MerchantModel merchant;
    public static MerchantUserRoles merchantUserRoles;

    public Date startDate;
    public Date endDate;
    private TransactionItem mItem = null;

    public ArrayList<TransactionItem> TransactionList;
    public ArrayList<TransactionGroup> TransactionGroupList;

    /**
     * Highest page requested so far; it is rolled back by one when a later page request fails.
     */
    public int currentLoadedPage = 0;
    /**
     * Size of the last page reply; the starting -1 is below the page size, so no "load next" row
     * appears before the first reply.
     */
    public int lastLoadedCount = -1;
    /**
     * True while a page request is outstanding; it blocks further page requests and shows the
     * spinner in the "load next" row.
     */
    private boolean isLoadingNext = false;
    /**
     * Page of the latest submitted list request, used to decide whether a failure rolls back
     * currentLoadedPage.
     */
    private int mRequestedPage;
    /**
     * Count of list requests in flight; only the reply that brings it back to zero is processed.
     */
    private int mPendingPages = 0;

    private HistoryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mIconMap == null)
            loadIconMap();

        setContentView(R.layout.transaction_history_layout);
        setTitle(R.string.Transactions_text);

        // Default range ends now and starts START_BEFORE_DAYS (10) days earlier.
        if (startDate == null || endDate == null) {
            Calendar calendar = Calendar.getInstance();
            endDate = calendar.getTime();
            calendar.add(Calendar.DAY_OF_MONTH, -START_BEFORE_DAYS);
            startDate = calendar.getTime();
        }

        loadTransactionList(startDate, endDate);
    }

    @Override
    protected boolean onIsGlobalVariableExist() {
        // Adds the merchant check to the base class's own check.
        return super.onIsGlobalVariableExist() && (merchant != null);
    }

    private void loadIconMap() {
        mIconMap = new HashMap<String, Integer>();
        mIconMap.put("VISA", R.drawable.visanew);
        mIconMap.put("CHECK", R.drawable.checknew);
        mIconMap.put("CASH", R.drawable.cashnew);
        mIconMap.put("MASTERCARD", R.drawable.mastercardnew);
        mIconMap.put("AMEX", R.drawable.amexnew);
        mIconMap.put("CREDITCARD", R.drawable.credit_card);
        mIconMap.put("DISCOVER", R.drawable.discovernew);
    }

    /**
     * Resets the lists and page counter, rebuilds the views and adapter, and clears the loading
     * flag so the page 1 request goes through even if an older request is still pending; that
     * older reply is then skipped by the mPendingPages check.
     */
    private void loadTransactionList(Date startDate, Date endDate) {
        TransactionList = new ArrayList<TransactionItem>();
        TransactionGroupList = new ArrayList<TransactionGroup>();
        currentLoadedPage = 1;
        setupViews();
        isLoadingNext = false;
        loadPage(currentLoadedPage);
    }

    private void setupViews() {
        list = (ExpandableListView) findViewById(R.id.list);
        list.setGroupIndicator(null);
        adapter = new HistoryAdapter();
        list.setAdapter(adapter);
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The group index equal to the number of day groups is the extra "load next" row;
                // returning true consumes every group click, so day groups never collapse.
                if ((groupPosition == TransactionGroupList.size()) && !isLoadingNext) {
                    currentLoadedPage += 1;
                    loadPage(currentLoadedPage);
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Children are TransactionItem objects taken from the current day groups.
                mItem = (TransactionItem)adapter.getChild(groupPosition, childPosition);
                if (mItem != null) {
                    showTransactionDetails();
                }
                return true;
            }
        });

        findViewById(R.id.buttonSelectRange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onSelectRangeClicked(); }
        });
        findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { loadTransactionList(startDate, endDate); }
        });
    }

    protected void onSelectRangeClicked() {
        Intent intent = new Intent(MerchantHistoryActivity.this, DateRangeSelectorActivity.class);
        startActivityForResult(intent, SELECT_DATE_RANGE);
    }

    protected void showTransactionDetails() {
        // mDataCache is kept in the field because onTransactionDetails stores the downloaded
        // details into it later.
        mDataCache = DataCacheEngine.connect();

        // The cache is keyed by transactionIdentifier; a miss starts a download, and the details
        // screen opens once it completes.
        if (mDataCache.mTransactionDetails.get(mItem.transactionIdentifier) == null) {
            ZallenixDEBUG.log("MerchantHistory::showTransactionDetails() : this transaction data in not cached -> download");
            getTransactionDetails(mItem.transactionIdentifier);
        } else {
            ZallenixDEBUG.log("MerchantHistory::showTransactionDetails() : Transaction data is cached -> go to details screen");
            Intent intent = new Intent(MerchantHistoryActivity.this, TransactionDetailsActivity.class);
            intent.putExtra("TRANS_ID", mItem.transactionIdentifier);
            intent.putExtra("MERCHANT_NAME", merchant.Name);
            intent.putExtra("MERCHANT_ID", merchant.MerchantID);

            startActivityForResult(intent, SHOW_TRANSACTION_DETAILS);
        }
    }

    /**
     * Builds a 1-based item range: page 3 gives begin 21 and end 30, while REFRESH_PAGE with three
     * pages loaded gives begin 1 and end 30; count is always sent as 0.
     */
    private void loadPage(int page) {
        if (!isLoadingNext || (page == REFRESH_PAGE)) {
            isLoadingNext = true;

            String uri = null;
            try {
                uri = RESTkit.resourceFor("merchant_transaction_history");
            } catch (ResourceNotFoundException e) {
                ZallenixDEBUG.log(e.toString());
            } catch (Exception e) {
                ZallenixDEBUG.log(e.toString());
            }

            if (uri != null) {
                int begin = 1, end = 1, count = 0;
                if (page != REFRESH_PAGE) {
                    begin = (page - 1) * TOTAL_ITEM_IN_PAGE + 1;
                    end = page * TOTAL_ITEM_IN_PAGE;
                }
                else {
                    begin = 1;
                    end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
                }
                uri += "/begin/" + begin;
                uri += "/end/" + end;
                uri += "/count/" + count;

                uri += "/payments";
                uri += "?as=json";
                uri += "&startdate=" + QUERY_DATE_FORMAT.format(startDate);
                uri += "&enddate=" + QUERY_DATE_FORMAT.format(endDate);

                mListGet = new HttpGet(uri, HTTP_REQ_TRANSACTION_LIST, this);
                // Incremented before submitting, so the count covers the request from the moment
                // it can complete.
                mPendingPages++;
                mWebService.submit(mListGet);
                mRequestedPage = page;
                // Only the first page and a refresh show a blocking dialog; later pages rely on
                // the spinner in the "load next" row.
                if ((page == 1) || (page == REFRESH_PAGE))
                    mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
            }
        }
    }

    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
        ZallenixDEBUG.log("onRequestComplete() : status="+Integer.toString(aStatus));
        // The flag is cleared in the posted runnable, so a failed page does not block the next one.
        // mListGet holds the latest page request and mHttpGet the latest details request.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A page that arrives while a newer page request is still in flight is ignored.
                if ((aReqId == HTTP_REQ_TRANSACTION_LIST) && (--mPendingPages > 0)) {
                    return;
                }
                // The flag is cleared only for list replies, so a details reply does not unblock
                // paging.
                if (aReqId == HTTP_REQ_TRANSACTION_LIST)
                    isLoadingNext = false;
                if (aStatus == HttpURLConnection.HTTP_OK) {
                    switch (aReqId) {
                        case HTTP_REQ_TRANSACTION_LIST:
                            onLoadPage();
                            break;
                        case HTTP_REQ_TRANSACTION_DETAILS:
                            onTransactionDetails();
                            break;
                    }
                }
                else {
                    // On failure of a later page, for example page 3, currentLoadedPage returns to
                    // 2 so the next tap retries page 3; REFRESH_PAGE is negative and never rolls
                    // back.
                    mProgressDialog.dismiss();
                    if ((aReqId == HTTP_REQ_TRANSACTION_LIST) && (mRequestedPage > 1))
                        currentLoadedPage -= 1;
                    showToast(getString(R.string.Network_Error_text));
                    // Redraws so the "load next" row hides its spinner now that isLoadingNext is
                    // false.
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Parses the latest list reply and merges it into TransactionList before regrouping.
     */
    protected void onLoadPage() {
        Type listType = new TypeToken<ArrayList<TransactionItem>>() {}.getType();
        ArrayList<TransactionItem> transactions = (ArrayList<TransactionItem>) mListGet.getDataAsArrayList(listType);

        // Drives getGroupCount: a full page of 10 keeps the "load next" row, and a shorter page
        // hides it.
        lastLoadedCount = transactions.size();
        mProgressDialog.dismiss();

        for(TransactionItem transactionItem: transactions) {
            // Removing any item equal to it under TransactionItem.equals before appending means a
            // refetched item replaces its old copy and moves to the end instead of appearing
            // twice.
            TransactionList.remove(transactionItem);
            TransactionList.add(transactionItem);
        }
        refreshGroups();
    }

    /**
     * Rebuilds every group from the full list and sorts them by day, newest first; within a day,
     * items keep their TransactionList order.
     */
    private void refreshGroups() {
        TransactionGroupList.clear();
        for(TransactionItem transaction: TransactionList) {
            addTransactionToGroup(transaction);
        }

        Collections.sort(TransactionGroupList, new Comparator<TransactionGroup>() {
            @Override
            public int compare(TransactionGroup lhs, TransactionGroup rhs) {
                return rhs.getTransactionDate().compareTo(lhs.getTransactionDate());
            }
        });
        refreshAdapter();
    }

    /**
     * Expands every group, including the "load next" row, which has no children.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetInvalidated();
        for(int i=0;i<adapter.getGroupCount();i++) {
            list.expandGroup(i);
        }
    }

    /**
     * Linear search by day: items from two different days produce two groups, and a new day's
     * group is appended before the later sort.
     */
    private void addTransactionToGroup(TransactionItem item) {
        for(TransactionGroup group: TransactionGroupList) {
            if (group.getTransactionDate().equals(item.getTransactionDateOnly())) {
                group.getTransactions().add(item);
                return;
            }
        }
        TransactionGroup group = new TransactionGroup(item.getTransactionDateOnly(), new ArrayList<TransactionItem>());
        group.getTransactions().add(item);
        TransactionGroupList.add(group);
    }

    /**
     * One calendar day and its transactions; the list passed in is stored as given and filled by
     * addTransactionToGroup.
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

    public class HistoryAdapter extends BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return TransactionGroupList.get(groupPosition).getTransactions().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Encodes group and child, e.g. group 0 child 3 gives 5003 and group 1 child 0 gives
            // 10000; ids stay distinct while a group has fewer than 5000 children.
            return (groupPosition+1)*5000+childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final View container;
            if (convertView == null) {
                container = getLayoutInflater().inflate(R.layout.transaction_item_layout, parent, false);
            } else {
                container = convertView;
            }

            Object object = getChild(groupPosition, childPosition);
            TransactionItem item = (TransactionItem)object;
            ((TextView)container.findViewById(R.id.textName)).setText(item.billingfirstname + " " + item.billinglastname);
            ((TextView)container.findViewById(R.id.textNotes)).setText(item.notes);
            ((TextView)container.findViewById(R.id.textTime)).setText(DISPLAY_TIME_FORMAT.format(item.getTransactionDate()));

            TextView textAmount = (TextView)container.findViewById(R.id.textAmount);
            // Shows the absolute value, with negatives wrapped in parentheses, e.g. -12.5 is shown
            // as the formatted 12.5 inside "(" and ")".
            String Amount = CurrencyConverter.CURRENCY_FORMAT.format(Math.abs(item.getAmount()));
            if (item.getAmount() < 0.0) Amount = "(" + Amount + ")";
            // Black is set first because rows are recycled, so a red color from an earlier item
            // would otherwise remain.
            textAmount.setTextColor(getResources().getColor(R.color.black_amount_color));
            for(String Notes: RED_COLOR_AMOUNT_NOTES) {
                if (Notes.equals(item.notes)) {
                    textAmount.setTextColor(getResources().getColor(R.color.red_amount_color));
                    break;
                }
            }
            textAmount.setText(Amount);

            // A known payment type sets its image, and an unknown type clears any image left on a
            // recycled row.
            Integer icon = mIconMap.get(item.paymenttype);
            if (icon != null) {
                ((ImageView) container.findViewById(R.id.imageTransactionType)).setImageResource(icon);
            } else {
                ((ImageView) container.findViewById(R.id.imageTransactionType)).setImageDrawable(null);
            }

            return container;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The "load next" row's index is past the last group and reports no children.
            return (groupPosition < TransactionGroupList.size()) ? TransactionGroupList.get(groupPosition).getTransactions().size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns null for the "load next" row, which getGroupView uses to pick that row's
            // layout.
            return (groupPosition < TransactionGroupList.size()) ? TransactionGroupList.get(groupPosition) : null;
        }

        @Override
        public int getGroupCount() {
            // One extra row is added when the last page was full, e.g. 3 date groups after a
            // 10-item page give 4 rows.
            return TransactionGroupList.size() + ((lastLoadedCount < TOTAL_ITEM_IN_PAGE) ? 0: 1);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final View container;
            TransactionGroup group = (TransactionGroup) getGroup(groupPosition);

            if (group == null) {
                container = getLayoutInflater().inflate(R.layout.transaction_load_next_layout, parent, false);
                if (isLoadingNext)
                    container.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                else
                    container.findViewById(R.id.progress).setVisibility(View.GONE);
            } else {
                container = getLayoutInflater().inflate(R.layout.transaction_date_layout, parent, false);
                ((TextView)container.findViewById(R.id.textCaption)).setText(DISPLAY_DATE_FORMAT.format(group.getTransactionDate()));
            }
            return container;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK from the details screen refetches every loaded item in one request so
        // changes show in the list.
        if ((requestCode == SHOW_TRANSACTION_DETAILS) && (resultCode == RESULT_OK)) {
            loadPage(REFRESH_PAGE);
        } else if ((requestCode == SELECT_DATE_RANGE) && (resultCode == RESULT_OK)) {
            // Missing extras or unparsable dates throw before the fields are assigned, so the
            // catch leaves the range and list unchanged.
            try {
                Date startDate = DateRangeSelectorActivity.DATE_FORMAT.parse(data.getStringExtra("StartDate"));
                Date endDate = DateRangeSelectorActivity.DATE_FORMAT.parse(data.getStringExtra("EndDate"));
                this.startDate = startDate;
                this.endDate = endDate;
                loadTransactionList(startDate, endDate);
            } catch (Exception e) {
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The static merchant data is cleared only when the activity is finishing, not when it is
        // destroyed for recreation.
        if (isFinishing()) {
            merchant = null;
            merchantUserRoles = null;
        }
        super.onDestroy();
    }

    /**
     * Requests the details of one transaction under the current merchant's id from the "members"
     * resource.
     */
    private void getTransactionDetails(String aId) {
        String uri = null;
        try {
            uri = RESTkit.resourceFor("members");
        }
        catch(ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        }
        catch(Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        if (uri != null) {
            uri = uri + "/" + Integer.toString(merchant.MerchantID) + "/transactiondetail/" + aId + "?as=json";
            mHttpGet = new HttpGet(uri, HTTP_REQ_TRANSACTION_DETAILS, this);
            mWebService.submit(mHttpGet);
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
        }
    }

    /**
     * The details reply is overwritten with the list-level fields of the tapped item (mItem), then
     * cached under its identifier so the next tap on it opens the details screen without a
     * download.
     */
    private void onTransactionDetails() {
        mProgressDialog.dismiss();
        TransactionItem data = mHttpGet.getDataAsInstance(TransactionItem.class);

        if (data == null) {
            showToast(getString(R.string.Internal_Server_error_text));
        }
        else {
            data.transactionIdentifier = mItem.transactionIdentifier;
            data.amount = mItem.amount;
            data.receipturl = mItem.receipturl;
            data.paymenttype = mItem.paymenttype;
            data.transactiondate = mItem.transactiondate;
            data.notes = mItem.notes;
            data.payee = mItem.payee;
            data.createdbyuser = mItem.createdbyuser;
            mDataCache.mTransactionDetails.put(data.transactionIdentifier, data);

            Intent intent = new Intent(MerchantHistoryActivity.this, TransactionDetailsActivity.class);
            intent.putExtra("TRANS_ID", data.transactionIdentifier);
            intent.putExtra("MERCHANT_NAME", merchant.Name);
            intent.putExtra("MERCHANT_ID", merchant.MerchantID);

            startActivityForResult(intent, SHOW_TRANSACTION_DETAILS);
        }
    }
}

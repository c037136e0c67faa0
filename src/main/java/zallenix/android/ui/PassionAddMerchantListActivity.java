/*
 * Lists merchants of one category, chosen by the LIST extra, fetched in pages of ten. The screen
 * offers name search, pull-to-refresh and a trailing row that loads the next page when tapped.
 * loadList builds and submits each request; onRequestComplete routes the reply to onLoadMerchants
 * or onFailedLoadMerchantList. The shared flags isLoadingNext, isPullRefreshing and
 * isReloadPending enforce one request at a time, hide the dialog during a pull, and restart from
 * page 1 when a new list is asked for mid-request. A successful details result is passed on to
 * this screen's caller.
 */
package zallenix.android.ui;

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
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.MerchantListItem;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class PassionAddMerchantListActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Page size, used both for the begin/end range and for deciding whether another page may
     * exist.
     */
    public static final int TOTAL_ITEM_IN_PAGE = 10;
    /**
     * Sentinel page number: loadList then requests everything loaded so far, from item 1 through
     * currentLoadedPage full pages, and skips the one-request-at-a-time check.
     */
    public static final int REFRESH_PAGE = Integer.MIN_VALUE;

    private EditText editSearch;
    private ImageButton buttonClear;
    private static final int HTTP_REQ_MERCHANT_LIST = 4124;
    public static final String LIST = "List";
    /**
     * Values of the LIST extra. NON_PROFIT and PROFIT each pick their own resource; any other
     * value, ALL included, picks the full list.
     */
    public static final String PROFIT = "P";
    public static final String NON_PROFIT = "NP";
    public static final String ALL = "A";
    private static final int MERCHANT_DETAILS = 2011;

    private String search;
    private PullToRefreshListView mPullRefreshListView;
    private ImageLoader imageLoader;
    public Intent mResultData;
    private MerchantItemAdapter mAdapter;
    private HttpGet mHttpGet;
    /**
     * Pages appended to mMerchants since the last reset; the next page to ask for is
     * currentLoadedPage + 1.
     */
    public int currentLoadedPage = 0;
    /**
     * Size of the last page received. It starts at -1, so no load-more row appears until the first
     * page arrives.
     */
    public int lastLoadedCount = -1;
    /**
     * Set when a list request is submitted and cleared when its reply is handled. While it is set,
     * new page requests are refused and the load-more row shows its spinner.
     */
    private boolean isLoadingNext = false;
    /**
     * Rows shown by the adapter; search and loadAllMerchants replace the list with a new one
     * rather than clearing it.
     */
    public ArrayList<MerchantListItem> mMerchants = new ArrayList<MerchantListItem>();
    /**
     * True after a search. It keeps the clear button visible even with an empty field, and makes
     * clearing reload the full list.
     */
    private boolean isSearch = false;
    private boolean isPullRefreshing = false;
    /**
     * Set when page 1 is asked for while another request is still running. The running request's
     * response is then dropped and page 1 is requested in its place.
     */
    private boolean isReloadPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The web service and handler must exist before loadAllMerchants submits the first request
        // and before any reply is posted.
        mWebService = WebServiceEngine.connect();
        mHandler = new Handler();
        setContentView(R.layout.passion_add_tab_item);
        imageLoader = new ImageLoader(this);
        setupViews();
        loadAllMerchants();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Adapter positions are one less than list positions here, so list position 1 is the first
        // merchant. A null item is the load-more row, which asks for the next page; loadList
        // refuses that while a request is running.
        MerchantListItem offer = (MerchantListItem) mAdapter.getItem(position - 1);
        if (offer == null) {
            loadList(search, currentLoadedPage + 1);
            // Redraws so the load-more row shows its spinner while isLoadingNext is set.
            mAdapter.notifyDataSetChanged();
        } else {
            showMerchantDetails(offer);
        }
    }

    private void setupViews() {
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listAddPassion);

        // Set a listener to be invoked when the list should be refreshed.
        mPullRefreshListView.setDisableScrollingWhileRefreshing(true);
        // A pull restarts from page 1 with no search text. isPullRefreshing keeps the progress
        // dialog from opening during it.
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                isPullRefreshing = true;
                loadAllMerchants();
            }
        });

        mAdapter = new MerchantItemAdapter();
        mPullRefreshListView.getRefreshableView().setAdapter(mAdapter);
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
                // The clear button stays visible after a search even with an empty field, so the
                // user can get back to the full list.
                if (s.length() > 0 || isSearch) {
                    buttonClear.setVisibility(View.VISIBLE);
                } else {
                    buttonClear.setVisibility(View.INVISIBLE);
                }
            }
        });

        editSearch.setText("");
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    search();
                    return true;
                }
                return false;
            }
        });

        // Enter is handled only on key down, so one press starts one search, not two.
        editSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If triggered by enter key on press
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    search();
                    return true;
                } else {
                    return false;
                }
            }
        });

        buttonClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editSearch.setText("");
                buttonClear.setVisibility(View.INVISIBLE);
                // Only a completed search needs a reload; clearing text that was never searched
                // leaves the list as it is.
                if (isSearch) {
                    isSearch = false;
                    loadAllMerchants();
                }
            }
        });

    }

    /**
     * Starts a fresh result set for the typed text from page 1. If a request is running, loadList
     * marks a reload instead, and the running reply is dropped in favour of this search.
     */
    private void search() {
        isSearch = true;
        search = editSearch.getText().toString();
        currentLoadedPage = 0;
        mMerchants = new ArrayList<MerchantListItem>();
        loadList(search, currentLoadedPage + 1);
    }

    private void showMerchantDetails(MerchantListItem aMerchant) {
        Intent intent = new Intent(this, PassionAddMerchantDetails.class);
        intent.putExtra(PassionAddMerchantDetails.MERCHANT_ID, aMerchant.id);
        startActivityForResult(intent, MERCHANT_DETAILS);
    }

    /**
     * Builds the range query for one page and submits it. While a request runs, any page except
     * REFRESH_PAGE is refused, and a refused page 1 becomes a pending reload that
     * onRequestComplete carries out.
     */
    private void loadList(String aSearch, int aPage) {
        if (isLoadingNext && aPage != REFRESH_PAGE) {
            if (aPage == 1) {
                isReloadPending = true;
            }
            return;
        }
        isLoadingNext = true;
        String url = null;
        String list = getIntent().getStringExtra(LIST);
        try {
            if (list.equals(NON_PROFIT)) {
                url = RESTkit.resourceFor("passion_non_profit_list");
            } else if (list.equals(PROFIT)) {
                url = RESTkit.resourceFor("passion_for_profit_list");
            } else {
                url = RESTkit.resourceFor("passion_all_list");
            }
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        if (url != null) {
            // The name filter and range are appended with & after the resource URL. An empty
            // search sends an empty name.
            url += "&name=" + URLEncoder.encode(aSearch);
            int begin, end;
            if (aPage != REFRESH_PAGE) {
                // Page N covers items (N-1)*10+1 to N*10; for example, page 3 asks for
                // begin=21&end=30. REFRESH_PAGE with two pages loaded asks for 1 to 20.
                begin = (aPage - 1) * TOTAL_ITEM_IN_PAGE + 1;
                end = aPage * TOTAL_ITEM_IN_PAGE;
            } else {
                begin = 1;
                end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
            }
            url += "&begin=" + begin;
            url += "&end=" + end;

            mHttpGet = new HttpGet(url, HTTP_REQ_MERCHANT_LIST, this);
            mHttpGet.setRequiredStatusLine(true);
            mWebService.submit(mHttpGet);
            // Only a first page or a refresh opens the dialog, and not during a pull; later pages
            // show progress in the load-more row instead.
            if ((aPage == 1 || aPage == REFRESH_PAGE) && !isPullRefreshing) {
                mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows mMerchants plus one load-more row while the last page came back full.
     */
    public class MerchantItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int count = 0;
            count += mMerchants.size();
            // A full last page suggests more items. With 20 merchants loaded and a last page of
            // 10, the count is 21. With 17 loaded and a last page of 7, it is 17 and no load-more
            // row appears.
            if (lastLoadedCount >= TOTAL_ITEM_IN_PAGE) {
                count += 1;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Any position past the loaded merchants gives null, which getView and onItemClick
            // both treat as the load-more row.
            if (position < mMerchants.size()) {
                return mMerchants.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            final MerchantListItem merchant = (MerchantListItem) getItem(position);

            if (merchant != null) {
                // A recycled view is reused only if it is a merchant row; load-more rows use
                // another layout that lacks layoutMerchant.
                if (convertView == null || convertView.findViewById(R.id.layoutMerchant) == null) {
                    view = getLayoutInflater().inflate(R.layout.passion_add_merchant_item, parent, false);
                } else {
                    view = convertView;
                }
                TextView merchantName = (TextView) view.findViewById(R.id.textTitle);
                merchantName.setText(merchant.name);
                final View progress = view.findViewById(R.id.progress);
                final ImageView logo = (ImageView) view.findViewById(R.id.imageLogo);
                // The spinner shows until the loader reports the bitmap; the tag records which uri
                // this row now displays.
                progress.setVisibility(View.VISIBLE);
                logo.setVisibility(View.GONE);
                logo.setTag(merchant.uri);
                imageLoader.DisplayImage(merchant.uri, logo, new ImageLoader.OnImageLoadedListener() {

                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        progress.setVisibility(View.GONE);
                        logo.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // The load-more row is inflated fresh each time, with its spinner following
                // isLoadingNext.
                view = getLayoutInflater().inflate(R.layout.passion_add_load_next_layout, parent, false);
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
    public void onRequestComplete(final int aStatus, final int aReqId) {

        // All handling runs through mHandler. A pending reload takes priority over a reply of any
        // status: the reply is dropped, the busy flag is cleared, and page 1 is requested for the
        // current search text.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aReqId == HTTP_REQ_MERCHANT_LIST && isReloadPending) {
                    isReloadPending = false;
                    isLoadingNext = false;
                    loadList(search, 1);
                    return;
                }
                switch (aStatus) {
                case HttpURLConnection.HTTP_OK:
                    switch (aReqId) {
                    case HTTP_REQ_MERCHANT_LIST:
                        onLoadMerchants();
                        break;
                    }
                    break;
                // 400 and 204 are both handled as no records found.
                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_NO_CONTENT:
                    switch (aReqId) {
                    case HTTP_REQ_MERCHANT_LIST:
                        onFailedLoadMerchantList();
                        break;
                    }
                    break;
                // Any other status ends loading and the pull and closes the dialog unless a pull
                // was running. It then shows a network error, and the list keeps its rows.
                default:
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
     * Resets to the unfiltered list and requests page 1; used at start, on a pull and when a
     * search is cleared.
     */
    protected void loadAllMerchants() {
        currentLoadedPage = 0;
        search = "";
        mMerchants = new ArrayList<MerchantListItem>();
        loadList(search, currentLoadedPage + 1);
    }

    /**
     * Appends the page received and counts it as loaded; its size decides in getCount whether a
     * load-more row follows. The dialog is closed only when no pull was running, matching where
     * loadList opened it, and the whole list is invalidated so every row redraws from the new
     * data.
     */
    protected void onLoadMerchants() {
        isLoadingNext = false;
        currentLoadedPage++;
        Type list = new TypeToken<ArrayList<MerchantListItem>>() {
        }.getType();
        ArrayList<MerchantListItem> mList = (ArrayList<MerchantListItem>) mHttpGet.getDataAsArrayList(list);
        lastLoadedCount = mList.size();
        mMerchants.addAll(mList);
        if (!isPullRefreshing) {
            mProgressDialog.dismiss();
        }
        isPullRefreshing = false;
        mPullRefreshListView.onRefreshComplete();
        mAdapter.notifyDataSetInvalidated();
    }

    /**
     * A successful details screen closes this list as well. Its data, including the REQUEST extra,
     * is handed to this screen's caller and kept in mResultData.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case MERCHANT_DETAILS:
                setResult(RESULT_OK, data);
                mResultData = data;
                finish();
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A failed first page empties the list; a failed later page keeps the loaded merchants and
     * ends paging.
     */
    protected void onFailedLoadMerchantList() {
        isLoadingNext = false;
        if (!isPullRefreshing) {
            mProgressDialog.dismiss();
        }
        isPullRefreshing = false;
        mPullRefreshListView.onRefreshComplete();

        Toast.makeText(this, getString(R.string.No_Records_Found_text), Toast.LENGTH_LONG).show();

        // A page count of 0 means the failed request was the first page of the current list.
        if (currentLoadedPage == 0) {
            mMerchants.clear();
        } else {
            // A last count below the page size drops the load-more row in getCount, so no further
            // page is offered.
            lastLoadedCount = 0;
        }
        mAdapter.notifyDataSetInvalidated();
    }
}

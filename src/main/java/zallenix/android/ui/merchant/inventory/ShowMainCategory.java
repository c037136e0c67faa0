/*
 * Shows one level of merchant inventory categories from a REST resource and lets the user open,
 * add or delete them. onResume calls fillList, which submits an HttpGet; onRequestComplete posts
 * the response to the UI handler and dispatches on request id to onLoadList, onFailedLoadList or
 * onDeleteCategory, which update mCategories and the adapter. isRefreshing decides whether a
 * progress dialog accompanies each request. Taps and swipes go through a GestureDetector on the
 * list: a tap opens a category, and a horizontal swipe toggles that row's delete button, whose
 * click sends a delete and then reloads the list.
 */
package zallenix.android.ui.merchant.inventory;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.InventoryCategory;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.ViewHolderMap;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ShowMainCategory extends Activity implements
        AdapterView.OnItemClickListener {

    /**
     * Request codes for the child screens and the add screen; onActivityResult only calls super,
     * so they do not change what happens when a screen returns.
     */
    private static final int SHOW_SUB_CATEGORIES = 6321;

    private static final int HTTP_REQ_CATEGORY_LIST = 5214;

    private static final int HTTP_REQ_DELETE_CATEGORY = 5215;

    private static final int ADD_CATEGORY = 3574;

    /**
     * Intent extra keys; a missing CATEGORY_ID means the top level, read as 0 in the request URL.
     */
    public static final String CATEGORY_ID = "CategoryID";

    public static final String CATEGORY_NAME = "CategoryName";

    private static final int SHOW_ITEMS = 4827;

    private Adapter adapter;

    private HttpGet mHttpGet;

    PullToRefreshListView mList;

    /**
     * True only while a pull-to-refresh request is outstanding; the pull-to-refresh indicator
     * replaces the progress dialog then, and onRequestComplete resets the flag after every
     * response.
     */
    private Boolean isRefreshing = false;

    private List<InventoryCategory> mCategories = new ArrayList<>();

    /**
     * Index into mCategories of the row last swiped, set by onFling and read by onListItemFling.
     */
    int mPosition = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_inventory_category_list);

        final TextView mainCategoryLabel = (TextView) this
                .findViewById(R.id.show_main_category_label);
        mainCategoryLabel
                .setText((getIntent().hasExtra(CATEGORY_NAME)) ? getIntent()
                        .getStringExtra(CATEGORY_NAME) : this
                        .getString(R.string.Categories_text));
        mWebService = WebServiceEngine.connect();
        mHandler = new Handler();
        this.mDataCache = DataCacheEngine.connect();
        setupListView();
    }

    /*** ListView region ******************************************************/

    private void setupListView() {

        mList = (PullToRefreshListView) findViewById(R.id.list);
        adapter = new Adapter();
        mList.setDisableScrollingWhileRefreshing(true);
        mList.getRefreshableView().setAdapter(adapter);
        mList.getRefreshableView().setOnItemClickListener(this);
        mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                isRefreshing = true;
                fillList();
            }
        });

        ListView lv = mList.getRefreshableView();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts dp to pixels, rounding half up; at densityDpi 320, 120 * 320 / 160 + 0.5 =
        // 240.5, truncated to a 240 px minimum swipe.
        REL_SWIPE_MIN_DISTANCE = (int) ((120.0f * dm.densityDpi / 160.0f) + 0.5);
        REL_SWIPE_MAX_OFF_PATH = (int) ((250.0f * dm.densityDpi / 160.0f) + 0.5);
        REL_SWIPE_THRESHOLD_VELOCITY = (int) ((200.0f * dm.densityDpi / 160.0f) + 0.5);
        final GestureDetector gestureDetector = new GestureDetector(
                new MyGestureDetector());
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        lv.setOnTouchListener(gestureListener);
    }

    private void fillList() {
        String sUrl = null;
        try {
            sUrl = RESTkit.resourceFor("merchant_inventory_category");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        if (sUrl != null) {
            // Asks for the children of the category passed in, so CATEGORY_ID 12 gives
            // "?as=json&categoryid=12" and a top-level screen gives categoryid=0.
            sUrl += "?as=json&categoryid="
                    + getIntent().getIntExtra(CATEGORY_ID, 0);

            mHttpGet = new HttpGet(sUrl, HTTP_REQ_CATEGORY_LIST, this);
            mHttpGet.setRequiredStatusLine(true);
            mWebService.submit(mHttpGet);
            // Any open dialog is dismissed before a new one is shown, so mProgressDialog refers to
            // the only visible dialog.
            if (!isRefreshing) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = ProgressDialog.show(this, null,
                        this.getString(R.string.Loading_text), false);
            }
        }
    }

    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {

        // The handler was created in onCreate, so the body runs on the main thread, where views
        // and mCategories can be touched.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aStatus == 200) { // OK
                    switch (aReqId) {
                        case HTTP_REQ_CATEGORY_LIST:
                            onLoadList();
                            break;
                        case HTTP_REQ_DELETE_CATEGORY:
                            onDeleteCategory();
                            break;
                    }
                } else if (aStatus == 400 || aStatus == 204) {
                    switch (aReqId) {
                        case HTTP_REQ_CATEGORY_LIST:
                            onFailedLoadList();
                            break;
                    }
                } else {
                    if (!isRefreshing) {
                        mProgressDialog.dismiss();
                    }
                    showToast(R.string.Network_Error_text);
                }
                // Ends the pull-to-refresh animation and clears the flag whatever the status, so
                // the next non-refresh load shows a dialog again.
                mList.onRefreshComplete();
                isRefreshing = false;
            }
        });

    }

    protected void onFailedLoadList() {
        if (!isRefreshing) {
            mProgressDialog.dismiss();
        }
        showToast(R.string.No_Records_Found_text);
        mCategories.clear();
        adapter.notifyDataSetInvalidated();
        // An empty result leaves this screen open with an empty list.
    }

    /*** Load List region *****************************************************/

    protected void onLoadList() {
        final Type list = new TypeToken<ArrayList<InventoryCategory>>() {
        }.getType();
        // Replaces the list reference rather than filling it; the adapter reads mCategories on
        // each call, so it sees the new list.
        mCategories = (List<InventoryCategory>) mHttpGet
                .getDataAsArrayList(list);
        if (getIntent().hasExtra(CATEGORY_ID)) {
            // On sub-category screens only, the cache holds this same list object.
            mDataCache.merchantSubCategories = mCategories;
        }
        if (!isRefreshing) {
            mProgressDialog.dismiss();
        }
        adapter.notifyDataSetInvalidated();
    }

    /*** Delete region *****************************************************/

    protected void onDeleteCategory() {
        if (!isRefreshing) {
            mProgressDialog.dismiss();
        }
        showToast(R.string.Deleted_Successfully_text);
        // Reloads from the server so the deleted row disappears; isRefreshing is normally false
        // here, so a loading dialog follows the deleting one.
        fillList();
    }

    /*** Activity Life region **************************************************/

    @Override
    protected void onDestroy() {
        // Matches onLoadList: only sub-category screens put their list in the cache.
        if (getIntent().hasExtra(CATEGORY_ID)) {
            mDataCache.merchantSubCategories.clear();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view,
                            final int position, final long id) {
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here instead of in onCreate means the list reloads whenever the screen comes
        // back, such as after adding a category or closing a child screen.
        fillList();
    }

    /*** Adapter region ***********************************************/
    public class Adapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public InventoryCategory getItem(final int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The id is the position, so it is not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.merchant_inventory_category_item, parent,
                        false);
            }
            ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(convertView);
            InventoryCategory category = getItem(position);
            viewHolder.getTextView(R.id.textName).setText(category.category);
            viewHolder.getTextView(R.id.textDescription).setText(category.description);
            viewHolder.getTextView(R.id.textCount).setText(category.count);

            TextView buttonDelete = viewHolder.getTextView(R.id.buttonDelete);
            // The row position travels on the button as its tag, because one listener, the
            // adapter, serves every row.
            buttonDelete.setTag(Integer.valueOf(position));
            buttonDelete.setOnClickListener(this);
            // showDelete starts as loaded and is toggled per row by a swipe.
            if (category.showDelete) {
                buttonDelete.setVisibility(View.VISIBLE);
            } else {
                buttonDelete.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public void onClick(final View v) {
            // The tag is already a data index, so unlike tap and swipe positions it is used
            // without an offset.
            Integer position = (Integer) v.getTag();
            if (position != null) {
                InventoryCategory item = getItem(position);
                deleteCategory(item);
            }
        }

    }

    private void myOnItemClick(final int position) {
        // Positions from pointToPosition are one ahead of mCategories, so a tap on position 1
        // opens item 0.
        InventoryCategory category = adapter.getItem(position - 1);
        // A row with its delete button showing does not open anything when tapped.
        if (category.showDelete == false) {
            // Categories where isSubCategory is true open their items; others open another
            // instance of this screen scoped to that category.
            if (category.isSubCategory()) {
                final Intent intent = new Intent(this,
                        ShowCategorysInventoryItems.class);
                intent.putExtra(CATEGORY_ID, category.categoryid);
                intent.putExtra(CATEGORY_NAME, category.category);
                startActivityForResult(intent, SHOW_ITEMS);
            } else {
                final Intent intent = new Intent(this, ShowMainCategory.class);
                intent.putExtra(CATEGORY_ID, category.categoryid);
                intent.putExtra(CATEGORY_NAME, category.category);
                startActivityForResult(intent, SHOW_SUB_CATEGORIES);
            }
        }
    }

    private void onListItemFling() {
        // Each qualifying swipe flips the flag, so a second swipe on the same row hides the button
        // again.
        if (mCategories.get(mPosition).showDelete == true) {
            mCategories.get(mPosition).showDelete = false;
        } else {
            mCategories.get(mPosition).showDelete = true;
        }
        adapter.notifyDataSetChanged();
    }

    private void deleteCategory(InventoryCategory category) {
        String sUrl = null;
        try {
            sUrl = RESTkit.resourceFor("merchant_inventory_category");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        if (sUrl != null) {
            // The resulting URL looks like ".../5?as=json&action=DELETE"; the delete is sent as a
            // PUT with the category as its body.
            sUrl += "/" + category.categoryid;
            sUrl += "?as=json";
            sUrl += "&action=DELETE";
            final HttpPut<InventoryCategory> mHttpPut = new HttpPut<>(
                    sUrl, category, category.getClass(),
                    HTTP_REQ_DELETE_CATEGORY, this);
            // Unlike fillList, this always shows a dialog, since deletes are never started by a
            // pull-to-refresh.
            mProgressDialog = ProgressDialog.show(this, null,
                    this.getString(R.string.Deleting_text), false);
            mWebService.submit(mHttpPut);
        }
    }

    public void addClicked(View v) {
        final Intent intent = new Intent(this, AddInventoryCategory.class);
        // Passes on this screen's own category id, 0 at the top level, so the new category is
        // created at the level being viewed.
        int categoryID = getIntent().getIntExtra(CATEGORY_ID, 0);
        intent.putExtra(CATEGORY_ID, categoryID);
        startActivityForResult(intent, ADD_CATEGORY);
    }

    /*** Gesture region ***********************************************/
    private int REL_SWIPE_MIN_DISTANCE;
    private int REL_SWIPE_MAX_OFF_PATH;
    private int REL_SWIPE_THRESHOLD_VELOCITY;

    /**
     * Supplies tap and swipe handling for the list; both look up the row under the touch with
     * pointToPosition.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        // Detect a single-click and call my own handler.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            ListView lv = mList.getRefreshableView();
            final int pos = lv.pointToPosition((int) e.getX(), (int) e.getY());
            // Position 0 and INVALID_POSITION (-1) are ignored, so only positions that map to
            // mCategories open a category.
            if (pos > 0) {
                myOnItemClick(pos);
            }

            // Returning false lets the list handle the touch as well.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // A swipe that drifts vertically by more than REL_SWIPE_MAX_OFF_PATH pixels counts as
            // a scroll and is ignored.
            if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
                return false;
            if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {

                ListView lv = mList.getRefreshableView();
                // A leftward swipe takes its row from where the finger started.
                mPosition = lv.pointToPosition((int) e1.getX(),
                        (int) e1.getY());
                // Shifted by one to match mCategories; a result below 0, including from
                // INVALID_POSITION, changes nothing.
                mPosition = mPosition - 1;
                if (mPosition >= 0) {
                    onListItemFling();
                }

            } else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {

                ListView lv = mList.getRefreshableView();
                // A rightward swipe takes its row from where the finger lifted.
                mPosition = lv.pointToPosition((int) e2.getX(),
                        (int) e2.getY());
                mPosition = mPosition - 1;
                if (mPosition >= 0) {
                    onListItemFling();
                }

            }
            return false;
        }
    }

}

/*
 * Shows the inventory items of one merchant category in a pull-to-refresh list, fetched ten at a
 * time from a REST resource, with a "load more" footer row, a swipe that shows or hides a delete
 * button, and a tap that opens the add/edit screen. onCreate builds the list and calls
 * fillList(1), which submits an HttpGet. onRequestComplete routes each reply by status and request
 * id to onLoadList, onFailedLoadList or onDeleteItem. Those handlers update mItems,
 * currentLoadedPage and lastLoadedCount, which the Adapter reads to decide its rows. Taps and
 * swipes go through a GestureDetector, and the code treats list position 0 as not an item,
 * subtracting one to get the mItems index.
 */
package zallenix.android.ui.merchant.inventory;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.SubCategoryItem;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.helpers.ViewHolderMap;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ShowCategorysInventoryItems extends IPhoneHeaderActivity implements AdapterView.OnItemClickListener {

    /**
     * Request ids let onRequestComplete tell a list reply from a delete reply; ADD_ITEM is the
     * request code for the add/edit screen, checked in onActivityResult.
     */
    private static final int HTTP_REQ_SUB_CATEGORY_ITEM_LIST = 5214;
    private static final int HTTP_REQ_DELETE_ITEM = 5218;
    private static final int ADD_ITEM = 4231;
    /**
     * Extra keys read from the launching intent; CATEGORY_ID is also forwarded to
     * AddInventoryItem.
     */
    public static final String CATEGORY_ID = "CategoryID";
    public static final String CATEGORY_NAME = "CategoryName";

    /**
     * Sentinel page for fillList that asks for the whole range loaded so far instead of a single
     * page.
     */
    public static final int REFRESH_PAGE = Integer.MIN_VALUE;
    /**
     * Page size: page n covers items (n-1)*10+1 to n*10, so page 3 asks for 21 to 30.
     */
    public static final int TOTAL_ITEM_IN_PAGE = 10;

    /**
     * Latest list request; onLoadList parses the data of whichever request was submitted last.
     */
    private HttpGet mHttpGet;

    PullToRefreshListView list ;
    private Adapter adapter;
    /**
     * When true, fillList shows no progress dialog and the reply handlers skip dismissing one;
     * every reply resets it to false.
     */
    private Boolean isRefreshing = false;

    private List<SubCategoryItem> mItems = new ArrayList<SubCategoryItem>();

    /**
     * Pages appended so far; with lastLoadedCount (size of the last page, -1 before any load) it
     * decides whether the adapter adds a footer row.
     */
    public int currentLoadedPage = 0;
    public int lastLoadedCount = -1;
    /**
     * Switches the spinner on the footer row.
     */
    private boolean isLoadingNext = false;// when loading next
    
    private ImageLoader imageLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isGlobalVariableExist()){
            imageLoader = new ImageLoader(this);
            setContentView(R.layout.merchant_inventory_sub_category_items_list);
            mDataCache = DataCacheEngine.connect();
            setTitle(getIntent().hasExtra(CATEGORY_NAME) ? getIntent().getStringExtra(CATEGORY_NAME) : getString(R.string.Sub_Category_text));
            showActionButton();
            setActionText(" + ");
            setupListView();
            fillList(1);

        }

    }

    /**
     * Wires the adapter, the pull listener and the gesture detector to the list inner ListView.
     */
    private void setupListView() {
        list = (PullToRefreshListView) findViewById(R.id.list);

        adapter = new Adapter();
        list.setDisableScrollingWhileRefreshing(true);
        list.getRefreshableView().setAdapter(adapter);

        list.getRefreshableView().setOnItemClickListener(this);

        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                refresh(false);
            }

        });

        ListView lv = list.getRefreshableView();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts the dp thresholds to pixels, rounding to nearest: 120 dp at 240 dpi gives
        // 120*240/160 + 0.5 = 180.5, truncated to 180.
        REL_SWIPE_MIN_DISTANCE = (int) (REL_SWIPE_MIN_DISTANCE_DP * dm.densityDpi / 160.0f + 0.5);
        REL_SWIPE_MAX_OFF_PATH = (int) (REL_SWIPE_MAX_OFF_PATH_DP * dm.densityDpi / 160.0f + 0.5);
        REL_SWIPE_THRESHOLD_VELOCITY = (int) (REL_SWIPE_THRESHOLD_VELOCITY_DP * dm.densityDpi / 160.0f + 0.5);
        final GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // Every touch on the list goes through the detector, which is how taps and swipes reach
        // myOnItemClick and onListItemFling.
        lv.setOnTouchListener(gestureListener);

    }

    /**
     * Resets paging and empties the list before refetching page 1, so stale rows are not shown
     * while the request runs; withProgress true means no dialog.
     */
    public void refresh(boolean withProgress) {
        isRefreshing = withProgress;
        currentLoadedPage = 0;
        mItems.clear();
        adapter.notifyDataSetChanged();
        fillList(currentLoadedPage + 1);
    }

    /**
     * Builds the paged list query; if the resource lookup fails, uri stays null and no request or
     * dialog is made.
     */
    private void fillList(int page) {
        String uri = null;
        try {
            uri = RESTkit.resourceFor("merchant_inventory");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        if (uri != null) {
            /*
             * a normal page requests its own range of items; REFRESH_PAGE reloads everything loaded so far
             */
            int begin = 1;
            int end = 10;
            if (page != REFRESH_PAGE) {
                // Example: page 2 gives begin 11, end 20.
                begin = ((page - 1) * TOTAL_ITEM_IN_PAGE) + 1;
                end = page * TOTAL_ITEM_IN_PAGE;
            } else {
                begin = 1;
                // Example: with 3 pages loaded, the range is 1 to 30.
                end = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
            }
            uri += "?as=json";
            uri += "&begin=" + begin + "&end=" + end;
            // The search term is left empty; a missing category id becomes 0.
            uri += "&search=" + "&categoryid=" + getIntent().getIntExtra(CATEGORY_ID, 0);
            mHttpGet = new HttpGet(uri, HTTP_REQ_SUB_CATEGORY_ITEM_LIST, this);
            mHttpGet.setRequiredStatusLine(true);
            mWebService.submit(mHttpGet);
            // Only shown when not refreshing, matching the dismiss checks in the reply handlers.
            if (!isRefreshing) {
                mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);

            }

        }

    }

    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aStatus == 200) {// 200 for ok request
                    switch (aReqId) {
                    case HTTP_REQ_SUB_CATEGORY_ITEM_LIST:
                        onLoadList();
                        break;
                    case HTTP_REQ_DELETE_ITEM:
                        onDeleteItem();
                        break;
                    default:
                        break;
                    }

                } else if (aStatus == 400 || aStatus == 204) {
                    switch (aReqId) {
                    case HTTP_REQ_SUB_CATEGORY_ITEM_LIST:
                        onFailedLoadList();
                        break;
                    default:
                        break;
                    }
                } else {
                    if (!isRefreshing) {
                        mProgressDialog.dismiss();
                    }
                    showToast(getString(R.string.Network_Error_text));
                }

                // Runs after every reply so the pull indicator always stops.
                list.onRefreshComplete();
                isRefreshing = false;
            }
        });

    }

    /**
     * Clears every shown item, not just the requested page, and tells the adapter its data is
     * invalid.
     */
    protected void onFailedLoadList() {
        if (!isRefreshing) {
            mProgressDialog.dismiss();
        }
        showToast(getString(R.string.No_Records_Found_text));
        mItems.clear();
        adapter.notifyDataSetInvalidated();
    }

    @SuppressWarnings("unchecked")
    protected void onLoadList() {
        Type list = new TypeToken<ArrayList<SubCategoryItem>>() {
        }.getType();
        ArrayList<SubCategoryItem> Categories = (ArrayList<SubCategoryItem>) mHttpGet.getDataAsArrayList(list);
        // A page past the last item comes as an empty array, which is read as null.
        if (Categories == null) {
            Categories = new ArrayList<SubCategoryItem>();
        }
        mItems.addAll(Categories);
        // A full page of 10 keeps the footer row; a page of 7, or an empty one, removes it.
        lastLoadedCount = Categories.size();
        currentLoadedPage++;
        if (!isRefreshing) {
            mProgressDialog.dismiss();
        }
        adapter.notifyDataSetInvalidated();

    }

    /**
     * After a delete, drops all loaded pages and refetches only page 1 so the list matches the
     * server.
     */
    protected void onDeleteItem() {
        if (!isRefreshing) {
            mProgressDialog.dismiss();
        }
        showToast(getString(R.string.Deleted_Successfully_text));
        currentLoadedPage = 0;
        mItems.clear();
        adapter.notifyDataSetChanged();
        fillList(currentLoadedPage + 1);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // taps are handled by the gesture detector
    }

    /**
     * Position is the ListView position, so the adapter index is position - 1. A null item means
     * the footer row was tapped, which loads the next page. Otherwise the item gets the screen
     * category id if it has none and is handed to AddInventoryItem through the shared data cache.
     */
    private void myOnItemClick(int position) {

        SubCategoryItem item = adapter.getItem(position - 1);
        if (item != null) {
            Intent intent = new Intent(this, AddInventoryItem.class);
            if (item.categoryid == 0) {
                item.categoryid = getIntent().getIntExtra(CATEGORY_ID, 0);

            }
            intent.putExtra(CATEGORY_ID, getIntent().getIntExtra(CATEGORY_ID, 0));
            mDataCache.merchantSubCategoryItem = item;
            startActivityForResult(intent, ADD_ITEM);
        } else {
            fillList(currentLoadedPage + 1);
        }

    }

    @Override
    protected void onActionClicked() {
        Intent intent = new Intent(this, AddInventoryItem.class);
        intent.putExtra(CATEGORY_ID, getIntent().getIntExtra(CATEGORY_ID, 0));
        startActivityForResult(intent, ADD_ITEM);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_ITEM && resultCode == RESULT_OK) {
            refresh(true);
        }

    }

    /**
     * Rows are the loaded items, optionally followed by one footer row that loads more.
     */
    public class Adapter extends BaseAdapter implements View.OnClickListener {
        public static final int ITEM = 0;
        public static final int LOAD_NEXT = 1;

        @Override
        public int getCount() {
            // Example: 20 items with lastLoadedCount 10 gives 21 rows; if the next page returns 0
            // items, lastLoadedCount becomes 0 and the footer goes away.
            return mItems.size() + (lastLoadedCount >= TOTAL_ITEM_IN_PAGE && currentLoadedPage != 0 ? 1 : 0);
        }

        @Override
        public SubCategoryItem getItem(int position) {
            // Null marks the footer row, which myOnItemClick relies on.
            return position < mItems.size() ? mItems.get(position) : null;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Values match ITEM and LOAD_NEXT, so recycled views are only reused for rows of the
            // same kind.
            return (position < mItems.size()) ? 0 : 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            if (getItemViewType(position) == ITEM) {
                if (v == null) {
                    v = getLayoutInflater().inflate(R.layout.merchant_inventory_sub_category_item, parent, false);
                }
                ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(v);
                final SubCategoryItem item = getItem(position);
                viewHolder.getTextView(R.id.textName).setText(item.item);
                viewHolder.getTextView(R.id.textDescription).setText(item.description);
                TextView buttonDelete = viewHolder.getTextView(R.id.buttonDelete);
                // The row position is kept on the button tag so the shared onClick knows which
                // item to delete.
                buttonDelete.setTag(position);
                buttonDelete.setOnClickListener(this);
                if (item.showDelete) {
                    buttonDelete.setVisibility(View.VISIBLE);

                } else {
                    buttonDelete.setVisibility(View.GONE);

                }
                viewHolder.getTextView(R.id.textAmount).setText(CurrencyConverter.CURRENCY_FORMAT.format(item.price));

                // An empty or null description hides its line.
                if (item.description == null || item.description.length() == 0) {
                    viewHolder.getTextView(R.id.textDescription).setVisibility(View.GONE);
                } else {
                    viewHolder.getTextView(R.id.textDescription).setVisibility(View.VISIBLE);
                }
                final ImageView logo = viewHolder.getImageView(R.id.imageLogo);
                final View progress = viewHolder.getView(R.id.progress);
                logo.setTag(item.image);
                // Rows with no image URL, or whose earlier load failed, get the default icon at
                // once; others show a spinner until the loader calls back.
                if (item.noIconFound || item.image == null || item.image.length() == 0) {
                    logo.setImageResource(R.drawable.inventory_item);
                    progress.setVisibility(View.GONE);
                    logo.setVisibility(View.VISIBLE);
                } else {
                    progress.setVisibility(View.VISIBLE);
                    logo.setVisibility(View.GONE);
                    imageLoader.DisplayImage(item.image, logo, new ImageLoader.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap) {
                            progress.setVisibility(View.GONE);
                            logo.setVisibility(View.VISIBLE);
                            if (bitmap == null) {
                                // Marks the failure on the item so later binds of this row use the
                                // default icon and skip loading.
                                item.noIconFound = true;
                                logo.setImageResource(R.drawable.inventory_item);
                            }
                        }
                    });
                }

            } else {
                if (v == null) {
                    v = getLayoutInflater().inflate(R.layout.merchant_inventory_load_next_layout, parent, false);
                }
                ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(v);
                viewHolder.getTextView(R.id.load_more).setText(R.string.Load_More_text);
                viewHolder.getTextView(R.id.next_records).setText(getString(R.string.next_XXX_items_text, TOTAL_ITEM_IN_PAGE));
                if (isLoadingNext) {
                    viewHolder.get(R.id.progress).setVisibility(View.VISIBLE);
                } else {
                    viewHolder.get(R.id.progress).setVisibility(View.GONE);
                }

            }

            return v;
        }

        @Override
        public void onClick(View v) {
           
            Integer position = (Integer) v.getTag();
            if (position != null) {
                SubCategoryItem item = getItem(position);
                deleteItem(item);
            }

        }

    }

    /**
     * Pixel thresholds, zero until setupListView computes them from the dp values below.
     */
    private int REL_SWIPE_MIN_DISTANCE = 0;
    private int REL_SWIPE_MAX_OFF_PATH = 0;
    private int REL_SWIPE_THRESHOLD_VELOCITY = 0;

    /**
     * Swipe rules in dp: minimum horizontal distance, maximum vertical drift, minimum horizontal
     * speed.
     */
    private final int REL_SWIPE_MIN_DISTANCE_DP = 120;
    private final int REL_SWIPE_MAX_OFF_PATH_DP = 250;
    private final int REL_SWIPE_THRESHOLD_VELOCITY_DP = 200;

    /**
     * Adapter index of the swiped row, shared with onListItemFling.
     */
    int mPosition = 0;

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            ListView lv = list.getRefreshableView();
            int pos = lv.pointToPosition((int) e.getX(), (int) e.getY());
            if (pos > 0) {
                myOnItemClick(pos);
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
                return false;
            // right to left swipe
            if (e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {

                ListView lv = list.getRefreshableView();
                mPosition = lv.pointToPosition((int) e1.getX(), (int) e1.getY());
                mPosition -= 1;
                if (mPosition >= 0) {
                    onListItemFling();
                }
            } else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {

                ListView lv = list.getRefreshableView();
                mPosition = lv.pointToPosition((int) e2.getX(), (int) e2.getY());
                mPosition -= 1;
                if (mPosition >= 0) {
                    onListItemFling();
                }
            }

            return false;
        }
    }

    /**
     * Flips the delete button flag on the swiped item and redraws so getView shows or hides the
     * button.
     */
    private void onListItemFling() {
        if (mItems.get(mPosition).showDelete) {
            mItems.get(mPosition).showDelete = false;
        } else {
            mItems.get(mPosition).showDelete = true;
        }
        adapter.notifyDataSetChanged();

    }

    /**
     * Sends the whole item as the PUT body with action=DELETE; the reply ends in onDeleteItem. If
     * the resource lookup fails, nothing is sent.
     */
    private void deleteItem(SubCategoryItem item) {
        String uri = null;
        try {
            uri = RESTkit.resourceFor("merchant_inventory_item");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        if (uri != null) {
            uri += "?as=json";
            uri += "&action=DELETE";
            HttpPut<SubCategoryItem> mHttpPut = new HttpPut<SubCategoryItem>(uri, item, item.getClass(), HTTP_REQ_DELETE_ITEM, this);
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Deleting_text), false);
            mWebService.submit(mHttpPut);
        }
    }
}

/*
 * Lists a category's inventory items in pages of TOTAL_ITEM_IN_PAGE fetched from
 * merchant_inventory, and lets the user tick items to add to a menu. Each load appends a page to
 * Items. The adapter adds a "load more" row while the last page came back full, and tapping that
 * row asks for the next page. Tapping an item toggles its checkmark and records its list position
 * with its item id in mp. Save turns those entries into ChekedMenuItems, posts them to the menu,
 * and on success finishes with RESULT_OK. Pull-to-refresh clears the loaded pages and selections
 * and starts again from page 1.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.SubCategoryItem;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.helpers.ViewHolderMap;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.merchant.manage.MerchantMenuAddInventoryCategory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MerchantMenuInventoryItemList extends IPhoneHeaderActivity implements AdapterView.OnItemClickListener {

    public static final String CATEGORY_ID = "CategoryID";
    public static final String CATEGORY_NAME = "CategoryName";
    private static final int HTTP_REQ_SUB_CATEGORY_ITEM_LIST = 5214;
    private static final int HTTP_REQ_DELETE_ITEM = 5218;
    private static final int HTTP_REQ_SAVE_ITEMS = 5219;

    /**
     * True during a pull-to-refresh, when no progress dialog is shown, so the handlers skip
     * dismissing one; onRequestComplete resets it after every reply.
     */
    private Boolean isRefreshing = false;
    PullToRefreshListView list;
    private Adapter adapter;
    private HttpGet mHttpGet;
    private List<SubCategoryItem> Items = new ArrayList<SubCategoryItem>();
    private List<ChekedMenuItems> chekedItems = new ArrayList<ChekedMenuItems>();
    /**
     * Maps the tapped list position, which includes the header offset, to the item id;
     * onActionClicked only sends the ids.
     */
    private HashMap<Integer, Integer> mp = new HashMap<Integer, Integer>();
    /**
     * Number of pages appended so far; 0 means nothing loaded, which hides the load-more row.
     */
    public int currentLoadedPage = 0;
    /**
     * Size of the last page received: -1 before any load, and 0 after a failed later page, which
     * stops paging.
     */
    public int lastLoadedCount = -1;
    /**
     * Equals Integer.MIN_VALUE, a page number no real request uses, so fillList can tell it apart.
     */
    public static final int REFRESH_PAGE = 0x80000000;
    public static final int TOTAL_ITEM_IN_PAGE = 10;
    private boolean isLoadingNext = false;

    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isGlobalVariableExist()) {
            imageLoader = new ImageLoader(this);
            setContentView(R.layout.merchant_inventory_sub_category_items_list);
            setTitle(getIntent().hasExtra(CATEGORY_NAME) ? getIntent().getStringExtra(CATEGORY_NAME) : "Sub Category");
            showActionButton();
            setActionText("Save");
            setupListView();
            // Page 1 covers items 1 to 10.
            fillList(1);
        }
    }

    private void setupListView() {
        list = (PullToRefreshListView) findViewById(R.id.list);
        adapter = new Adapter();
        list.setDisableScrollingWhileRefreshing(true);
        list.getRefreshableView().setAdapter(adapter);
        list.getRefreshableView().setOnItemClickListener(this);
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                // Passing false sets isRefreshing, so the pull-to-refresh header is the only sign
                // of loading.
                refresh(false);
            }
        });
    }

    public void refresh(boolean withProgress) {
        isRefreshing = !withProgress;
        currentLoadedPage = 0;
        // The selections are cleared with the rows, because the positions stored in mp would point
        // at different items after the reload.
        Items.clear();
        mp.clear();
        chekedItems.clear();
        fillList(currentLoadedPage + 1);
    }

    private void fillList(int requestPage) {
        int startpage = 0;
        int endpage = 0;
        String resource = null;
        try {
            resource = RESTkit.resourceFor("merchant_inventory");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }

        if (resource != null) {
            // REFRESH_PAGE reloads every page loaded so far in one request
            if (requestPage == REFRESH_PAGE) {
                startpage = 1;
                endpage = currentLoadedPage * TOTAL_ITEM_IN_PAGE;
            } else {
                // For example, page 3 requests begin=21 and end=30, and REFRESH_PAGE with 3 pages
                // loaded requests 1 to 30.
                startpage = (requestPage - 1) * TOTAL_ITEM_IN_PAGE + 1;
                endpage = requestPage * TOTAL_ITEM_IN_PAGE;
            }
            resource = resource
                    + "?as=json"
                    + "&begin=" + startpage + "&end=" + endpage
                    + "&search=&categoryid=" + getIntent().getIntExtra(CATEGORY_ID, 0);
            mHttpGet = new HttpGet(resource, HTTP_REQ_SUB_CATEGORY_ITEM_LIST, this);
            mHttpGet.setRequiredStatusLine(true);
            mWebService.submit(mHttpGet);
            if (!isRefreshing) {
                mProgressDialog = ProgressDialog.show(this, null, "Loading...", false);
            }
        }
    }

    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aStatus == 200) {
                    switch (aReqId) {
                        case HTTP_REQ_SUB_CATEGORY_ITEM_LIST:
                            onLoadList();
                            break;
                        case HTTP_REQ_DELETE_ITEM:
                            onDeleteItem();
                            break;
                        case HTTP_REQ_SAVE_ITEMS:
                            onSaveItems();
                            break;
                    }
                } else if (aStatus == 400 || aStatus == 204) {
                    switch (aReqId) {
                        case HTTP_REQ_SUB_CATEGORY_ITEM_LIST:
                            onFailedLoadList();
                            break;
                        case HTTP_REQ_SAVE_ITEMS:
                            mProgressDialog.dismiss();
                            break;
                    }
                } else {
                    if (!isRefreshing) {
                        mProgressDialog.dismiss();
                    }
                    showToast("--- Networking error ----");
                }
                // Runs after every reply, so the handlers above still see the isRefreshing value
                // that was set when the request was sent.
                list.onRefreshComplete();
                isRefreshing = false;
            }
        });
    }

    protected void onFailedLoadList() {
        if (!isRefreshing) {
            mProgressDialog.dismiss();
        }
        Toast.makeText(MerchantMenuInventoryItemList.this, "No Records Found", Toast.LENGTH_LONG).show();
        // A failed first page clears the items, so the list shows empty rather than keep stale
        // rows; a failed later page keeps the loaded items and ends paging.
        if (currentLoadedPage == 0) {
            Items.clear();
        } else {
            // With lastLoadedCount at 0 the load-more row is dropped, because getCount needs a
            // full page to show it.
            lastLoadedCount = 0;
        }
        adapter.notifyDataSetInvalidated();
    }

    protected void onLoadList() {
        // A TypeToken keeps the generic element type so the reply is parsed as SubCategoryItem
        // objects.
        Type list = new TypeToken<ArrayList<SubCategoryItem>>() {
        }.getType();
        ArrayList<SubCategoryItem> Categories = (ArrayList<SubCategoryItem>) mHttpGet.getDataAsArrayList(list);
        Items.addAll(Categories);
        currentLoadedPage++;
        // A full page of 10 keeps the load-more row visible, while a short page, for example 7,
        // removes it.
        lastLoadedCount = Categories.size();
        if (!isRefreshing) {
            mProgressDialog.dismiss();
        }
        adapter.notifyDataSetInvalidated();
    }

    protected void onDeleteItem() {
        if (!isRefreshing) {
            mProgressDialog.dismiss();
        }
        Toast.makeText(MerchantMenuInventoryItemList.this, "Deleted Successfully", 3000).show();
        // After a delete the list reloads from page 1.
        currentLoadedPage = 0;
        Items.clear();
        fillList(currentLoadedPage + 1);
    }

    public class Adapter extends BaseAdapter {

        public static final int ITEM = 0;
        public static final int LOAD_NEXT = 1;

        @Override
        public int getCount() {
            int num = Items.size();
            // For example, 20 loaded items with a full last page give 21 rows, and row 20
            // (0-based) is the load-more row.
            return num + ((lastLoadedCount >= TOTAL_ITEM_IN_PAGE && currentLoadedPage != 0) ? 1 : 0);
        }

        @Override
        public SubCategoryItem getItem(int aPosition) {
            // Returns null for the load-more row; onItemClick uses that null to fetch the next
            // page.
            return aPosition < Items.size() ? Items.get(aPosition) : null;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled item rows and load-more rows from being swapped for
            // each other.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position < Items.size() ? ITEM : LOAD_NEXT;
        }

        @Override
        public long getItemId(int aPosition) {
            return aPosition;
        }

        @Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
            View view;
            if (getItemViewType(aPosition) == ITEM) {
                if (aConvertView == null) {
                    view = getLayoutInflater().inflate(R.layout.merchant_menu_inventory_itemlist_item, aParent, false);
                } else {
                    view = aConvertView;
                }
                ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(view);
                final SubCategoryItem item = getItem(aPosition);
                viewHolder.getTextView(R.id.textName).setText(item.item);
                viewHolder.getTextView(R.id.textDescription).setText(item.description);
                // The checkmark follows the item's showCheck flag, so it stays right when a
                // recycled view shows a different item.
                if (item.showCheck) {
                    viewHolder.getImageView(R.id.imgCheckMark).setVisibility(View.VISIBLE);
                } else {
                    viewHolder.getImageView(R.id.imgCheckMark).setVisibility(View.GONE);
                }

                if (item.description == null || item.description.length() == 0) {
                    viewHolder.getTextView(R.id.textDescription).setVisibility(View.GONE);
                } else {
                    viewHolder.getTextView(R.id.textDescription).setVisibility(View.VISIBLE);
                }
                final View progress = viewHolder.getView(R.id.progress);
                final ImageView logo = viewHolder.getImageView(R.id.imageLogo);
                // The tag holds the image URL of the item now shown in this row.
                logo.setTag(item.image);
                if (item.noIconFound || item.image == null || item.image.length() == 0) {
                    logo.setImageResource(R.drawable.inventory_item);
                    progress.setVisibility(View.GONE);
                    logo.setVisibility(View.VISIBLE);
                } else {
                    // The spinner stays up until the loader calls back; a null bitmap flags the
                    // item so its next binding goes straight to the placeholder.
                    progress.setVisibility(View.VISIBLE);
                    logo.setVisibility(View.GONE);
                    imageLoader.DisplayImage(item.image, logo, new ImageLoader.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded(Bitmap aBitmap) {
                            progress.setVisibility(View.GONE);
                            logo.setVisibility(View.VISIBLE);
                            if (aBitmap == null) {
                                item.noIconFound = true;
                                logo.setImageResource(R.drawable.inventory_item);
                            }
                        }
                    });
                }
            } else {
                if (aConvertView == null) {
                    view = getLayoutInflater().inflate(R.layout.merchant_inventory_load_next_layout, aParent, false);
                } else {
                    view = aConvertView;
                }
                ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(view);
                viewHolder.getTextView(R.id.load_more).setText("Load more items");
                viewHolder.getTextView(R.id.next_records).setText("next " + TOTAL_ITEM_IN_PAGE + " items");
                if (isLoadingNext) {
                    viewHolder.get(R.id.progress).setVisibility(View.VISIBLE);
                } else {
                    viewHolder.get(R.id.progress).setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> aParent, View aView, int aPosition, long aId) {
        // The pull-to-refresh header occupies position 0
        SubCategoryItem item = adapter.getItem(aPosition - 1);
        if (item != null) {
            // A second tap clears the check and drops the position from mp, so only ticked items
            // are saved.
            if (item.showCheck) {
                item.showCheck = false;
                mp.remove(aPosition);

            } else {
                mp.put(aPosition, item.itemid);
                item.showCheck = true;
            }
            // This redraws the rows so the checkmark change shows.
            adapter.notifyDataSetChanged();
        } else {
            // A null item means the load-more row was tapped, so the next page is appended.
            fillList(currentLoadedPage + 1);
        }
    }

    @Override
    protected void onActionClicked() {
        // With nothing ticked, Save does nothing.
        if (mp.size() > 0) {
            // Each checked entry becomes one ChekedMenuItems. The list is rebuilt on every save.
            chekedItems.clear();
            // mp is a HashMap, so the ids are sent in the map's iteration order rather than the
            // order they were ticked.
            for (Map.Entry<Integer, Integer> entry : mp.entrySet()) {
                String key = entry.getKey().toString();
                int Values = entry.getValue();
                Log.i(key, "" + Values);
                ChekedMenuItems itm = new ChekedMenuItems();
                itm.itemID = Values;
                chekedItems.add(itm);
            }
            saveItems();
        }
    }

    /** Adds the checked items to the menu being filled (MerchantMenuAddInventoryCategory.menuItem). */
    private void saveItems() {
        String resource = null;
        try {
            resource = RESTkit.resourceFor("merchant_inventory_menu_list");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }

        if (resource != null) {
            // Needs MerchantMenuAddInventoryCategory.menuItem to be set, since its menuid forms
            // part of the path.
            resource += "/" + MerchantMenuAddInventoryCategory.menuItem.menuid + "?as=json";
            HttpPost<List> httpPost = new HttpPost<List>(resource, chekedItems, ArrayList.class, HTTP_REQ_SAVE_ITEMS, this);
            // The progress dialog appears before the request goes out; onSaveItems, or a 400/204
            // reply, dismisses it.
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
            mWebService.submit(httpPost);
        }
    }

    protected void onSaveItems() {
        mProgressDialog.dismiss();
        // The menu's list reloads on RESULT_OK, passed up through the category screens.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One entry per ticked item; itemID is its only field and holds the item id taken from mp.
     */
    public class ChekedMenuItems {

        int itemID;

    }
}

/*
 * Shows a merchant's inventory items in a list, ten at a time, using the item list held by the
 * shared DataCacheEngine. When the list length is a non-zero multiple of ten, the adapter adds a
 * final row; tapping it requests the next ten items from the web service, and tapping an item
 * fetches its details and then opens the details activity. Each request goes out through the
 * single mHttpGet field with a request id. onRequestComplete handles the reply on the Handler's
 * thread and routes it by that id. Leaving the screen clears the cached list, and a logout or
 * timeout is passed back to the caller as AppSettings.TIMEOUT.
 */
package zallenix.android.ui.merchant.manage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.InventoryItemModel;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.app.inactivity.ILogoutListener;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.merchant.manage.inventoryitemdetails.ActivityInventoryItemDetails;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ShowInventoryItemsList extends ActionBarActivity
       implements ILogoutListener,
                  LoaderManager.LoaderCallbacks<Cursor>,
                  AdapterView.OnItemClickListener,
                  IWebServiceListener
{
    /**
     * Request ids passed to each HttpGet and handed back in onRequestComplete, where they choose
     * which handler reads mHttpGet.
     */
    private static final int HTTP_REQ_MANAGE_MORE_ITEMS = 20;
    private static final int HTTP_REQ_MANAGE_SEARCH_ITEMS = 21;
    private static final int HTTP_REQ_GET_ITEM_DETAILS = 22;
    /**
     * Same provider the clear button and onCreate send an update to; the literal "none" goes in as
     * selection and argument, and what the provider does with them is not shown here.
     */
    private final Uri CONTENT_URI = Uri.parse(new String("content://zallenix.android.ui.merchant.manage.InventorySearchDialogContentProvider"));
    
    Uri mUri = null;
    ListView mLVitems = null;
    /**
     * After onCreate this is the very same list object as mDataCache.merchantInventoryItems, so
     * items appended to or removed from the cache show up here.
     */
    ArrayList<InventoryItemModel> mItems = new ArrayList<InventoryItemModel>();
    ArrayList<InventoryItemModel> mSearchItems = new ArrayList<InventoryItemModel>();
    DataCacheEngine mDataCache =  null;
    InventoryListAdapter mAdapter  = null;
    /**
     * One-based page window of the last requested page: 1..10 at first, moved up by ten for each
     * load and back down by ten if that request fails.
     */
    int mBegin = 1;
    int mEnd   = 10;
    /**
     * Search window; it starts at -1/0, so the first doSearch asks for begin=9, end=10.
     */
    int mSearchBegin;
    int mSearchEnd;
    String mSearchString = null;
    
    WebServiceEngine mWebService = null;
    /**
     * Holds only the latest request; the on... handlers read their reply from it, so it must not
     * be replaced before its reply is handled.
     */
    private HttpGet mHttpGet;
    ProgressDialog mProgressDialog = null;
    int mSelectedItemId;
    Handler mHandler = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.merchant_manage_show_items);
        final ActionBar actionbar = getSupportActionBar();
        
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setDisplayHomeAsUpEnabled(true);//to display back button arrow <--
        actionbar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));//an extra precaution to avoid app logo
        actionbar.setDisplayShowTitleEnabled(true);
        actionbar.setTitle(R.string.Merchant_text);
        
        // mItems is rebound to the cache's list here, so the adapter built next shows whatever
        // items the cache already holds.
        mDataCache = DataCacheEngine.connect();
        mItems = mDataCache.merchantInventoryItems; 
        mLVitems = (ListView)findViewById(R.id.merchant_manage_items_lv);
        
        // Resets the page windows; addDataToList then selects row mBegin - 1 = 0.
        mBegin = 1;
        mEnd   = 10;
        mSearchBegin = -1;
        mSearchEnd = 0;
        addDataToList(mItems, mBegin - 1);
        
        // Handles an ACTION_VIEW intent that started the activity; this runs after the adapter is
        // set, so the position it selects exists.
        handleIntent(getIntent());
        
        mWebService = WebServiceEngine.connect();
        // Created on the thread running onCreate, so runnables posted from onRequestComplete run
        // on that thread.
        mHandler = new Handler();
        getContentResolver().update(CONTENT_URI, new ContentValues(), new String("none"), new String[] {"none"});
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        HeartBeat.setLogoutListener(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.show_items_actions, menu);
        
        //SEARCH PART
        //The search manager allows us to access the list of searchable activities (including our searchable activity).
        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Puts the search view in the action bar and links it to this activity's searchable
        // configuration; it is shown expanded rather than as an icon.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName())); 
        searchView.setIconifiedByDefault(false);
        
        //This is the handler for the close ("x") button in the search bar
        ImageView clearButton = (ImageView)searchView.findViewById(R.id.search_close_btn);
        // Replaces the default close-button behaviour: it clears the text and query and sends the
        // same provider update as onCreate.
        clearButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
                //Clear the text from EditText view
                EditText query = (EditText)findViewById(R.id.search_src_text);
                query.setText("");

                //Clear query
                searchView.setQuery("", false);

                getContentResolver().update(CONTENT_URI, new ContentValues(), new String("none"), new String[] {"none"});
                
                // Only when search results are held does it drop them and rebuild the adapter on
                // the full mItems list, and reset the search window to -1/0.
                if (mSearchItems.size() > 0)
                {
                    mSearchItems.clear();
                    addDataToList(mItems, 1);
                    mSearchBegin = -1;
                    mSearchEnd = 0;
                }
            }
        });
        
        return super.onCreateOptionsMenu(menu);
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean ret_val = true;
        switch (item.getItemId()) 
        {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Clearing the shared cache list also empties mItems, since both are one list.
                mDataCache.merchantInventoryItems.clear();
                setResult(Activity.RESULT_CANCELED);
                this.finish();
                break;
            case R.id.action_add_inventory_item:
                break;
            case R.id.action_refresh_inventory_list:
                // Reports true whether or not the window had moved.
                ret_val = resetListData();
                break;
            default:
                ret_val = super.onOptionsItemSelected(item);
        }
        return ret_val;
    }
    
    private boolean resetListData()
    {
        // Does nothing while still on the first page; otherwise it puts both windows back to their
        // start values.
        if (mBegin != 1 || mEnd != 10)
        {
            mBegin = 1;
            mEnd   = 10;
            mSearchBegin = -1;
            mSearchEnd = 0;
            
            // Removes from the end down to index mEnd - 1 so the earlier indexes stay valid; with
            // 30 cached items and mEnd at 10, indexes 29..10 go and 10 items remain.
            for (int i = mDataCache.merchantInventoryItems.size() - 1; i > mEnd - 1; i--)
                mDataCache.merchantInventoryItems.remove(i);
            
            addDataToList(mItems, mBegin - 1);
        }
        
        return true;    
    }

   @Override
    protected void onNewIntent(Intent intent) 
    {
        // Stores the new intent so later getIntent calls see it, then handles it the same way as
        // the one from onCreate.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * This method is where this activity handles different actions 
     */
    private void handleIntent(Intent intent) 
    {
        if (intent.getAction() != null)
        {
            // An ACTION_VIEW intent carries a data URI whose last segment is taken as a list
            // position; an ACTION_SEARCH intent is received but no branch acts on it.
            if (intent.getAction().equals(Intent.ACTION_VIEW))
            {
                mUri = intent.getData();
                getListIndex();
            }
            else if (intent.getAction().equals(Intent.ACTION_SEARCH))
            {
            }
        }
    }
    
    private void doSearch()
    {
        ZallenixDEBUG.log("ShowInventoryItemsList::doSearch() ---> SEARCH FOR " + mSearchString);

        String url = null;
        // Moves the search window up by ten first; from -1/0 this gives begin=9, end=10.
        mSearchBegin += 10;
        mSearchEnd += 10;
        ZallenixDEBUG.log("--- ShowInventoryItemsList::doSearch() index BEGIN= " + mSearchBegin + " ,END= " + mSearchEnd);
        try 
        {
            url = RESTkit.resourceFor("merchant_inventory");
        } 
        catch (ResourceNotFoundException e)
        {
            ZallenixDEBUG.log(e.toString());
        }
        catch (Exception e)
        {
            ZallenixDEBUG.log(e.toString());
        }
        if (url != null)
        {
            // mSearchString is added to the query string as it is, with no encoding.
            url = url + "?as=json" + "&begin=" + Integer.toString(mSearchBegin) + "&end=" + Integer.toString(mSearchEnd) 
                                   +"&search=" + mSearchString + "&categoryid=0&excludemenuid=0&shoppingcartid=0";
            mHttpGet = new HttpGet(url, HTTP_REQ_MANAGE_SEARCH_ITEMS, this);
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Searching), false);
            mWebService.submit(mHttpGet);
        }        
    }
    
    private void onDoSearch()
    {
        Type collectionType = new TypeToken<ArrayList<InventoryItemModel>>()
        {}.getType();
        // Reads the reply as a JSON array of InventoryItemModel through Gson's TypeToken; a null
        // result gives a "no matching items" toast, while a non-null one is only logged.
        ArrayList<InventoryItemModel> result   = (ArrayList<InventoryItemModel>)mHttpGet.getDataAsArrayList(collectionType);
        if (result != null)
        {
            ZallenixDEBUG.log("-------- ShowInventoryItemsList::onDoSearch(): result num of new items =  " + result.size() + " -----");
        }
        else
        {
            showToast(getString(R.string.No_Matching_Inventory_Items));
        }

    }

    private void getListIndex()
    {
        final String id = mUri.getLastPathSegment();
        
        // Throws NumberFormatException if the last path segment is not an integer.
        mLVitems.setSelection(Integer.parseInt(id));
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader cursorLoader = null;
        // Loader 0 passes args' "query" string as the selection arguments to the search provider;
        // loader 1 queries mUri; any other id returns null.
        if (id == 0)
        {
            final Uri uri = InventorySearchDialogContentProvider.CONTENT_URI;
            cursorLoader = new CursorLoader(getBaseContext(), uri, null, null, new String[]{args.getString("query")}, null);
        }
        else if (id == 1)
            cursorLoader = new CursorLoader(getBaseContext(), mUri, null, null, null, null);
        
        return cursorLoader;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor aCursor)
    {
        // Moves the cursor to its first row, but nothing is read from it.
        if (aCursor.moveToFirst())
        {
            //do nothing
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    @Override
    public void onLogout()
    {
        // Called through HeartBeat after onResume registered this activity; it reports a timeout
        // to the caller and closes.
        ShowInventoryItemsList.this.setResult(AppSettings.TIMEOUT);
        ShowInventoryItemsList.this.finish();
    }
    
    @Override
    public void onBackPressed() 
    {
        // Same cleanup as the Up button: the shared list is emptied before the activity returns
        // RESULT_CANCELED.
        mDataCache.merchantInventoryItems.clear();
        setResult(Activity.RESULT_CANCELED);
        this.finish();
    }

    @Override
    public void onUserInteraction()
    {
        // Flags user activity on each touch or key so the inactivity tracking in AppSettings sees
        // it.
        AppSettings.setUserActivity(true);
        super.onUserInteraction();        
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The extra row only exists when the list length is a multiple of ten, so it sits at
        // position len; with 20 items, position 20 gives 20 % 10 == 0 and 20 == len, so it loads
        // more, while positions 0..19 open details.
        int mod = position%10;
        int len = mItems.size();
        if (mod == 0 && position == len) //Load more was clicked!
        {
            ZallenixDEBUG.log("ShowInventoryItemsList --- Load more was clicked ...");
            loadMoreItems();
        }
        else //Show item details was clicked!
        {
            ZallenixDEBUG.log("ShowInventoryItemsList --- Show item details was clicked : position= " + position);
            loadItemDetails(mItems.get(position).itemid);
        }
    }
    
    private void loadMoreItems()
    {
        String url = null;
        // The window moves before the request is sent; a failed reply moves it back in
        // onRequestComplete. From 1/10 the request asks for begin=11, end=20.
        mBegin += 10;
        mEnd   += 10;
        ZallenixDEBUG.log("--- ShowInventoryItemsList::loadMoreItems() index BEGIN= " + mBegin + " ,END= " + mEnd);
        try 
        {
            url = RESTkit.resourceFor("merchant_inventory");
        } 
        catch (ResourceNotFoundException e)
        {
            ZallenixDEBUG.log(e.toString());
        }
        catch (Exception e)
        {
            ZallenixDEBUG.log(e.toString());
        }
        if (url != null)
        {
            url = url + "?as=json" + "&begin=" + Integer.toString(mBegin) + "&end=" + Integer.toString(mEnd) +"&search=&categoryid=0&excludemenuid=0&shoppingcartid=0";
            mHttpGet = new HttpGet(url, HTTP_REQ_MANAGE_MORE_ITEMS, this);
            // A non-cancelable dialog blocks the list until onRequestComplete dismisses it.
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
            mWebService.submit(mHttpGet);
        }
    }
    
    private void onLoadMoreItems()
    {
        Type collectionType = new TypeToken<ArrayList<InventoryItemModel>>()
        {}.getType();
        ArrayList<InventoryItemModel> newItems =   (ArrayList<InventoryItemModel>)mHttpGet.getDataAsArrayList(collectionType);
        if (newItems != null)
        {
            ZallenixDEBUG.log("-------- ShowInventoryItemsList::onLoadMoreItems(): num of new items =  " + newItems.size() + " -----");
            // New items are appended to the shared cache list, which is also mItems, so the
            // rebuilt adapter sees them.
            for (InventoryItemModel item : newItems)
                mDataCache.merchantInventoryItems.add(item);
            
            // Rebuilds the adapter and selects row mBegin - 1, the first newly loaded item (row 10
            // after the first load).
            addDataToList(mItems, mBegin - 1);
        }
        else
            showToast(getString(R.string.No_New_Items));
        
    }
    
    private void loadItemDetails(int aItemId)
    {        
        String url = null;
        try 
        {
            url = RESTkit.resourceFor("merchant_inventory_item");
        } 
        catch (ResourceNotFoundException e)
        {
            ZallenixDEBUG.log(e.toString());
        }
        catch (Exception e)
        {
            ZallenixDEBUG.log(e.toString());
        }
        if (url != null)
        {
            // Builds the item URL as resource/itemId?as=json, e.g. id 42 gives ".../42?as=json".
            url = url + "/" + Integer.toString(aItemId) + "?as=json";
            mHttpGet = new HttpGet(url, HTTP_REQ_GET_ITEM_DETAILS, this);
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
            // Kept for onLoadItemDetails, which runs later on the reply and only passes the id on,
            // not the fetched data.
            mSelectedItemId = aItemId;
            mWebService.submit(mHttpGet);
        }
    }
    
    private void onLoadItemDetails()
    {
        Intent i = new Intent(this, ActivityInventoryItemDetails.class);
        i.putExtra("ITEM_ID", mSelectedItemId);        
        // Request code 1; onActivityResult only reacts to a TIMEOUT result and ignores the request
        // code.
        startActivityForResult(i, 1);
    }

    @Override
    public void onRequestComplete(final int aStatus, final int aReqId)
    {
        // The reply may come from the web service's thread, so the dialog and list work is posted
        // to mHandler. The dialog is always dismissed first, before any branch runs.
        mHandler.post(new Runnable() {
            public void run()
            {
                mProgressDialog.dismiss();
                if (aStatus == HttpURLConnection.HTTP_OK)
                {
                    switch (aReqId)
                    {
                        case HTTP_REQ_MANAGE_MORE_ITEMS:
                            onLoadMoreItems();
                            break;
                        
                        case HTTP_REQ_MANAGE_SEARCH_ITEMS:
                            onDoSearch();
                            break;
                            
                        case HTTP_REQ_GET_ITEM_DETAILS:
                            onLoadItemDetails();
                            break;
                    }                    
                }
                else
                {
                    // Only a failed load-more moves its window back, so the next tap asks for the
                    // same page again; search and details failures only show the toast.
                    if (aReqId == HTTP_REQ_MANAGE_MORE_ITEMS)
                    {
                        mBegin -= 10;
                        mEnd   -= 10;
                    }
                    showToast(getString(R.string.Network_Error_text));                    
                }
            }
        });
        
    }
    
    private void showToast(String aMsg)
    {
        Toast toast = Toast.makeText(this, aMsg, Toast.LENGTH_LONG);
        toast.show();
    }
    
    /**
     * Inner class InventoryListAdapter extends BaseAdapter
     */
    private class InventoryListAdapter extends BaseAdapter
    {
        /**
         * Keeps the list it was given, not a copy, so later changes to that list show through
         * getCount and getView.
         */
        ArrayList<InventoryItemModel> data = null;
        
        public InventoryListAdapter(ArrayList<InventoryItemModel> aData)
        {            
            data = aData;
        }

        @Override
        public int getCount()
        {
            // Adds one row for the "load next ten" entry when the item count is a non-zero
            // multiple of ten: 10 items give 11 rows, 13 items give 13 rows, 0 gives 0.
            int len = data.size();
            if (len == 0)
                len = 0;
            else if (len % 10 <= 0)
                len++;
                        
            return len;
            
        }

        @Override
        public Object getItem(int position)
        {
            // Past the end of the data, which is only the added load row, it returns null; getView
            // uses that null to pick the load row layout.
            return (position < data.size()) ? data.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            InventoryItemModel item = (InventoryItemModel)getItem(position);
            if (item != null)
            {
                // A recycled view may be the load row layout, which has no name TextView; that
                // case is detected below and a fresh item layout is inflated.
                if (v == null)
                    v = getLayoutInflater().inflate(R.layout.list_merchant_inventory_item, parent, false);
                
                TextView name = (TextView)v.findViewById(R.id.merchant_inventory_item_name_tv);
                if (name == null)
                {
                    v = getLayoutInflater().inflate(R.layout.list_merchant_inventory_item, parent, false);
                    name = (TextView)v.findViewById(R.id.merchant_inventory_item_name_tv);
                }
                name.setText(item.item);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setSingleLine(true);
                
                TextView price = (TextView)v.findViewById(R.id.merchant_inventory_item_price_tv);
                // Price is formatted with the shared CurrencyConverter format.
                price.setText(CurrencyConverter.CURRENCY_FORMAT.format(item.price));
            }
            else
            {
                // The load row is inflated fresh each time rather than reusing convertView.
                v = getLayoutInflater().inflate(R.layout.show_items_load_next_ten, parent, false);
            }
            
            return v;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A timeout from a child activity is passed up the same way onLogout does it, so each
        // activity in the stack closes.
        if (resultCode == AppSettings.TIMEOUT)
        {
            ShowInventoryItemsList.this.setResult(AppSettings.TIMEOUT);
            ShowInventoryItemsList.this.finish();
        }
    }
    
    private void addDataToList(ArrayList<InventoryItemModel> aData, int aIndex)
    {
        // A new adapter is made on each call instead of notifying the old one; the click listener
        // is set again and the list jumps to aIndex.
        mAdapter = new InventoryListAdapter(aData);
        mLVitems.setAdapter(mAdapter);
        mLVitems.setOnItemClickListener(this);
        mLVitems.setSelection(aIndex);
    }    
}

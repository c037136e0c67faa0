/*
 * Lets the merchant browse inventory categories one level at a time, starting at category 0 or at
 * the CATEGORY_ID extra, with the categories of the static menuItem left out. fillList requests
 * the level from the "merchant_inventory_category" resource, onRequestComplete hands the reply to
 * onLoadList or onFailedLoadList on the handler, and the adapter draws Categories. Tapping a row
 * opens either an item list or another instance of this screen one level down, each started for a
 * result, and a RESULT_OK coming back is passed up. The static menuItem and SubCategories are
 * shared by every instance and cleared in onDestroy.
 */
package zallenix.android.ui.merchant.manage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.InventoryCategory;
import zallenix.android.REST.representations.merchants.InventoryMenu;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.ViewHolderMap;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;
import zallenix.android.ui.MerchantMenuInventoryItemList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MerchantMenuAddInventoryCategory extends IPhoneHeaderActivity implements AdapterView.OnItemClickListener {

	private static final int HTTP_REQ_DELETE_CATEGORY = 5215;
	private static final int HTTP_REQ_CATEGORY_LIST = 5214;
	private static final int SHOW_ITEMS = 4827;
	private static final int SHOW_SUB_CATEGORIES = 6321;
	PullToRefreshListView list;
	private Adapter adapter;
	private HttpGet mHttpGet;
	/**
	 * True during a pull-to-refresh, when the progress dialog is neither shown nor dismissed;
	 * onRequestComplete resets it after every reply.
	 */
	private Boolean isRefreshing = false;
	private List<InventoryCategory> Categories = new ArrayList<InventoryCategory>();
	/**
	 * Latest list loaded by a nested instance, one opened with CATEGORY_ID; it is set back to null
	 * when that instance finishes.
	 */
	public static List<InventoryCategory> SubCategories;
	public static InventoryMenu menuItem = null; // menu whose categories are excluded from the list

	public static final String CATEGORY_ID = "CategoryID";
	public static final String CATEGORY_NAME = "CategoryName";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isGlobalVariableExist()) {
			setContentView(R.layout.merchant_inventory_category_list);
			setTitle(getIntent().hasExtra(CATEGORY_NAME) ? getIntent().getStringExtra(CATEGORY_NAME) : getString(R.string.Categories_text));
			showActionButton();
			setActionText(getString(R.string.Done_text));
			setupListView();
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
				isRefreshing = true;
				fillList();
			}
		});
	}

	private void fillList() {
		String uri = null;
		try {
			uri = RESTkit.resourceFor("merchant_inventory_category");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			// Without a CATEGORY_ID extra the request is for category 0, the top level.
			uri += "?as=json&categoryid=" + getIntent().getIntExtra(CATEGORY_ID, 0);
			if (menuItem != null)
				uri += "&excludemenuid=" + menuItem.menuid;

			mHttpGet = new HttpGet(uri, HTTP_REQ_CATEGORY_LIST, this);
			mHttpGet.setRequiredStatusLine(true);
			mWebService.submit(mHttpGet);
			if (!isRefreshing) {
				// Every load that isn't a pull-to-refresh shows the dialog, including the reload
				// from onResume.
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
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
					case HTTP_REQ_CATEGORY_LIST:
						onLoadList();
						break;
					case HTTP_REQ_DELETE_CATEGORY:
						onDeleteCategory();
						break;
					default:
						break;
					}
				} else if (aStatus == 400 || aStatus == 204) {
					switch (aReqId) {
					case HTTP_REQ_CATEGORY_LIST:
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
				// Runs after every reply, whatever its status, so the pull header always closes
				// and the refresh flag is reset.
				list.onRefreshComplete();
				isRefreshing = false;
			};
		});
	}

	/**
	 * An empty level shows the toast and then closes this screen.
	 */
	protected void onFailedLoadList() {
		if (!isRefreshing) {
			mProgressDialog.dismiss();
		}
		showToast(getString(R.string.No_Records_Found_text));
		Categories.clear();
		adapter.notifyDataSetInvalidated();
		finish();
	}

	protected void onLoadList() {
		final Type list = new TypeToken<ArrayList<InventoryCategory>>() {
		}.getType();
		// The reply replaces the whole list.
		Categories = (List<InventoryCategory>) mHttpGet.getDataAsArrayList(list);
		// Only nested instances publish their list to the static SubCategories, so a later nested
		// load overwrites an earlier one.
		if (getIntent().hasExtra(CATEGORY_ID)) {
			SubCategories = Categories;
		}
		if (!isRefreshing) {
			mProgressDialog.dismiss();
		}
		adapter.notifyDataSetInvalidated();
	}

	protected void onDeleteCategory() {
		if (!isRefreshing) {
			mProgressDialog.dismiss();
		}
		showToast(getString(R.string.Deleted_Successfully_text));
		// Reloads the level after the delete.
		fillList();
	}

	@Override
	protected void onDestroy() {
		// isFinishing is false when the activity is only being recreated, so the shared fields
		// survive that case.
		if (isFinishing()) {
			if (getIntent().hasExtra(CATEGORY_ID)) {
				SubCategories = null;
			}
		}
		// Static and shared by every instance, so only the top-level screen clears the exclusion,
		// and only when it finishes.
		if (isFinishing() && !getIntent().hasExtra(CATEGORY_ID)) {
			menuItem = null;
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions are one above adapter rows, the same offset used in
		// MerchantInventoryMenuList.
		final InventoryCategory category = adapter.getItem(position - 1);
		Intent intent;
		// When isSubCategory() is true the item list for that category opens; otherwise another
		// level of this screen opens with the category as its root.
		if (category.isSubCategory()) {
			intent = new Intent(this, MerchantMenuInventoryItemList.class);
			intent.putExtra(CATEGORY_ID, category.categoryid);
			intent.putExtra(CATEGORY_NAME, category.category);
			startActivityForResult(intent, SHOW_ITEMS);
		} else {
			intent = new Intent(this, MerchantMenuAddInventoryCategory.class);
			intent.putExtra(CATEGORY_ID, category.categoryid);
			intent.putExtra(CATEGORY_NAME, category.category);
			startActivityForResult(intent, SHOW_SUB_CATEGORIES);
		}
	}

	public class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Categories.size();
		}

		@Override
		public InventoryCategory getItem(int position) {
			return Categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.merchant_inventory_category_item, parent, false);
			} else {
				view = convertView;
			}
			ViewHolderMap viewHolder = ViewHolderMap.getViewHolder(view);
			final InventoryCategory category = getItem(position);
			viewHolder.getTextView(R.id.textName).setText(category.category);
			viewHolder.getTextView(R.id.textDescription).setText(category.description);
			viewHolder.getTextView(R.id.textCount).setText(category.count);
			// Rows here are only for picking, so the delete button is always hidden.
			viewHolder.getTextView(R.id.buttonDelete).setVisibility(View.GONE);
			return view;
		}
	}

	@Override
	protected void onActionClicked() {
		// Done simply closes: the result is RESULT_OK if a child screen reported one, otherwise
		// the default RESULT_CANCELED.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int aResultCode, Intent data) {
		// A TIMEOUT result from any child screen ends the session.
		if (aResultCode == AppSettings.TIMEOUT) {
			super.onLogout();
		} else if (aResultCode == RESULT_OK) {
			// Items were saved to the menu: passed up, so the menu's list reloads once this closes.
			setResult(RESULT_OK);
		}
		super.onActivityResult(requestCode, aResultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads on every resume, which is also the first load because onCreate doesn't fetch;
		// coming back from a child screen reloads the level.
		fillList();
	}
}

/*
 * Shows orders in four tabs (all, pending, cancelled and completed), each running
 * MerchantOrdersListActivity with a "List" extra that names the filter. When a child finishes,
 * finishFromChild passes the result data of a MyCommunityInviteHistoryListActivity child up as
 * this activity's RESULT_OK.
 */
package zallenix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TabHost;

import zallenix.android.R;

public class MerchantOrdersActivity extends IPhoneHeaderTabActivity {

	protected TabHost tabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isGlobalVariableExist()) {
			setContentView(R.layout.merchant_orders_tab_layout);
			this.hideActionButton();
			setTitle("Orders");
			setupFields();
		}
	}

	private void setupFields() {		
		tabHost = this.getTabHost();
		
		addTab("all", "All",
				getResources().getDrawable(R.drawable.menu_history),"ALL");
		addTab("pending",
				"Pending",
				getResources().getDrawable(R.drawable.pending),"PENDING");
		addTab("cancelled",
				"Cancelled",
				getResources().getDrawable(R.drawable.declined),"CANCELLED");
		addTab("completed",
				"Completed",
				getResources().getDrawable(R.drawable.accepted),"COMPLETED");
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
	}

	/**
	 * Only a child of that type passes result data up; for any other child, no result is set here.
	 */
	@Override
	public void finishFromChild(Activity child) {
		if (child instanceof MyCommunityInviteHistoryListActivity) {
			MyCommunityInviteHistoryListActivity list = (MyCommunityInviteHistoryListActivity) child;
			if (list.mResultData != null)
				this.setResult(RESULT_OK, list.mResultData);
		}
		super.finishFromChild(child);
	}
	
	/**
	 * The tag names the tab in the TabHost, and the Type value, for example PENDING, goes under
	 * the key "List" for the list activity to read.
	 */
	private void addTab(String tag, String Caption, Drawable Icon,
			String Type) {
		Intent intent = new Intent(this, MerchantOrdersListActivity.class);
		intent.putExtra("List", Type);
		tabHost.addTab(tabHost.newTabSpec(tag)
				.setIndicator(Caption, Icon).setContent(intent));
	}

}

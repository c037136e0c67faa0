/*
 * Hosts three tabs that each run PassionAddMerchantListActivity with a different List extra, and
 * passes that screen's result up when it finishes. addTab builds each tab from a tag, caption,
 * icon and extra value, and finishFromChild forwards the child's mResultData as RESULT_OK.
 */
package zallenix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TabHost;

import zallenix.android.R;

public class PassionAddActivity extends IPhoneHeaderTabActivity {

	protected TabHost tabHost;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.passion_add_tab_layout);
		setTitle("Add Merchant");
		
		setupFields();
	}
	
	
	
	private void setupFields()
	{

		tabHost = getTabHost();
		
		addTab("non-profit", "Non-Profit", this.getResources().getDrawable(R.drawable.nonprofit), "NP");
		addTab("profit", "For-Profit", this.getResources().getDrawable(R.drawable.profit), "P");
		addTab("all", "All", this.getResources().getDrawable(R.drawable.search), "A");
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void finishFromChild(Activity child) {
		if (child instanceof PassionAddMerchantListActivity)
		{
			PassionAddMerchantListActivity list = (PassionAddMerchantListActivity)child;
			// The result is set only when the child produced data; otherwise this activity's
			// result is left unchanged.
			if (list.mResultData != null)
				setResult(Activity.RESULT_OK, list.mResultData);
		}
		
		super.finishFromChild(child);
	}
	
	
	private void addTab(String tag, String Caption, Drawable Icon, String Type)
	{
		Intent destIntent = new Intent(this, PassionAddMerchantListActivity.class);
		// Each tab's list receives its own value under the List key: NP, P or A.
		destIntent.putExtra("List", Type);
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(Caption, Icon).setContent(destIntent);
		tabHost.addTab(spec);
	}
}

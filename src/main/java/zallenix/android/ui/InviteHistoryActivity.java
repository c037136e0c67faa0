/*
 * Hosts three tabs for pending, accepted and declined invites, each running
 * InviteHistoryListActivity with a one-letter "List" type and an optional passionID taken from the
 * launching intent. When a list child finishes with result data, that data becomes this activity's
 * RESULT_OK result.
 */
package zallenix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TabHost;

import zallenix.android.R;

public class InviteHistoryActivity extends IPhoneHeaderTabActivity {

	protected TabHost tabHost;
	private String passionID = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isGlobalVariableExist())
		{
			setContentView(R.layout.invite_history_layout);
			setTitle("Invite History");

			Bundle extras = getIntent().getExtras();
			if(extras != null)
			{
				passionID = extras.getString("passionID");
			}
			setupFields();	
		}	
	}
	
	private void setupFields(){
		tabHost = getTabHost();
				
		addTab(
			"pending",
			"Pending",
			getResources().getDrawable(R.drawable.pending),
			"P");
		addTab(
			"accepted",
			"Accepted",
			getResources().getDrawable(R.drawable.accepted),
			"A");
		addTab(
			"decline",
			"Decline",
			getResources().getDrawable(R.drawable.declined),
			"D");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Copies the child's mResultData as this activity's result before the child finishes, so the
	 * caller receives it; with no data the result is left unchanged.
	 */
	@Override
	public void finishFromChild(Activity child) {
		if(child instanceof InviteHistoryListActivity)
		{
			InviteHistoryListActivity list = (InviteHistoryListActivity)child;
	
			if(null != list.mResultData)
			{
				setResult(RESULT_OK, list.mResultData);
			}
		}
		super.finishFromChild(child);
	}

	/**
	 * Each tab's content is a new InviteHistoryListActivity intent; Type ("P", "A" or "D") tells
	 * the list which invites to show, and passionID is forwarded only when it was supplied.
	 */
	private void addTab(String tag, String Caption, Drawable Icon, String Type) {
		Intent intent = new Intent(this, InviteHistoryListActivity.class);
		intent.putExtra("List", Type);
		if (passionID != null) {
			intent.putExtra("passionID", passionID);
		}
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(Caption, Icon).setContent(intent));
	}
}

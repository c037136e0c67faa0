/*
 * Shows the community page of the passion in mItem, with one row for the member count and one for
 * the invite history count. Tapping a row opens that row's screen. Both counts come from one GET
 * to "community_network_count" filtered by passion id. They are cached in static fields, so
 * reopening the screen reuses them until the activity finishes for good. At that point onDestroy
 * clears the counts and mItem.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class ShowPassionCommunity extends IPhoneHeaderActivity {

	// ==================================================================
	// constants
	private static final int SHOW_MEMBERS = 2541;
	/**
	 * Id of the count GET, matched in onRequestComplete.
	 */
	private static final int HTTP_REQ_MERCHANT_NETWORK = 1254;
	private static final int SHOW_INVITE_HISTORY = 5214;

	// ==================================================================
	// member variables
	private View layoutMyMembers;
	private View layoutInviteHistory;
	/**
	 * Kept so onLoadNetwork can parse the body of the reply.
	 */
	private HttpGet mHttpGet;

	// ==================================================================
	public static PassionModel mItem = null;
	
	/**
	 * Static cache shared across instances; null means not loaded yet, and both counts must be
	 * non-null to skip the GET.
	 */
	private static Integer myMembersCount = null;
	private static Integer inviteHistory = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!isGlobalVariableExist())
			return;

		setContentView(R.layout.passion_community_layout);
		setTitle(R.string.community);
		setupFields();

		if (mItem != null) {
			// The member screens reached from here build their URIs from the client number.
			RESTkit.setClientNumber(mItem.clientid);
			// Either cache being null forces a fresh GET, for example after onDestroy has cleared
			// both.
			if (myMembersCount == null || inviteHistory == null)
				fillCounts();
			else {
				setCount(layoutMyMembers, myMembersCount);
				setCount(layoutInviteHistory, inviteHistory);
			}
		}
			
	}

	@Override
	protected boolean onIsGlobalVariableExist() {
		// Returns the superclass answer unchanged; this screen adds no check of its own.
		if(super.onIsGlobalVariableExist()){
			return true;
		}else{
			return false;
		}
	}

	
	private void fillCounts() {

		String uri = null;
		try {
			uri = RESTkit.resourceFor("community_network_count");
		}
		catch(ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		}
		catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if (uri != null) {
			// For a base B and passion id 42 the request becomes B?as=json&passionid=42.
			uri += "?as=json";
			uri += "&passionid="+mItem.id;

			mHttpGet = new HttpGet(uri, HTTP_REQ_MERCHANT_NETWORK, this); 
			mWebService.submit(mHttpGet);

			// The dialog is closed by onLoadNetwork on success or by the error branch of
			// onRequestComplete.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
		}

	}

	@Override
	public void  onRequestComplete (final int aStatus, final int aReqId) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				// Any status other than 200 dismisses the dialog and shows the network error;
				// there is no separate 204 case here.
				if (aStatus == HttpURLConnection.HTTP_OK) { 
					switch (aReqId) {
					case HTTP_REQ_MERCHANT_NETWORK: 
						onLoadNetwork();
						break; 
					default: 
						break; 
					}
				}else{
					mProgressDialog.dismiss();
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});
	} 
	
	protected void onLoadNetwork() {
		NetworkReponse network = mHttpGet.getDataAsInstance(NetworkReponse.class);

		// The counts are cached in the statics first, so a later instance can show them without a
		// GET.
		inviteHistory = network.invitesCount;
		myMembersCount = network.membersCount;
		
		setCount(layoutMyMembers, myMembersCount); 
		setCount(layoutInviteHistory, inviteHistory); 

		mProgressDialog.dismiss();
	}

	private void setupFields() {
		layoutMyMembers = this.findViewById(R.id.layoutMyMembers);
		layoutInviteHistory = this.findViewById(R.id.layoutInviteHistory);

		// Both rows start at 0 until onLoadNetwork or the cached counts fill them.
		this.setCount(layoutMyMembers, 0);
		this.setCount(layoutInviteHistory, 0);

		layoutMyMembers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMyMemberClicked();
			}
		});
		layoutInviteHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onInviteHistoryClicked();
			}
		});
	}	

	protected void onInviteHistoryClicked(){

		Intent intent = new Intent(this, InviteHistoryActivity.class);
		// The history screen receives the passion id as an Intent extra.
		intent.putExtra("passionID", mItem.id);
		startActivityForResult(intent, SHOW_INVITE_HISTORY);
	}
	
	protected void onMyMemberClicked(){
		Intent intent = new Intent(this, ShowPassionCommunityMembers.class);
		// The members screen receives the passion through its own static field, not through an
		// extra.
		ShowPassionCommunityMembers.mItem = mItem;
		startActivityForResult(intent, SHOW_MEMBERS);
	}
	
	/**
	 * The given row must contain a TextView with id textCount.
	 */
	private void setCount(View layout, int count) {
		((TextView) layout.findViewById(R.id.textCount)).setText(Integer.toString(count));
	}
	
	@Override
	protected void onDestroy() {
		// isFinishing is false when the activity is destroyed only to be recreated, such as on
		// rotation, so the caches survive that and are cleared only on a real exit.
		if (isFinishing()) {
			inviteHistory = null;
			myMembersCount = null;
			mItem = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Gson target of the count reply; the JSON keys myInviteHistoryCount and myNetworkCount fill
	 * the two ints.
	 */
	public class NetworkReponse {
		@SerializedName("myInviteHistoryCount")
		public int invitesCount;
		@SerializedName("myNetworkCount")
		public int membersCount;
	}

}

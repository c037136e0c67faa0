/*
 * Shows a merchant's network screen: three tappable rows for members, invite history and payment
 * requests, each with a count. The counts live in static fields, so a later instance can show them
 * without a new request. onCreate shows the cached values (or 0) through setupFields and calls
 * fillCounts only when one of the three is still null. The reply comes back through
 * onRequestComplete on mHandler, and onLoadNetwork parses it, stores the counts and updates the
 * rows. The static merchant and merchantUserRoles are set by the caller before the screen starts,
 * and onDestroy clears them when the activity finishes.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.merchants.MerchantUserRoles;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class MerchantNetworkActivity extends IPhoneHeaderActivity {

	private HttpGet mHttpGet;
	private static final int HTTP_REQ_MERCHANT_NETWORK = 1254;

	private static final int SHOW_MEMBERS = 2541,
			SHOW_PAY_REQ_HISTORY=5214,
			SHOW_INVITE_HISTORY=5214;

	/**
	 * Set by the caller before this screen starts; onIsGlobalVariableExist requires it to be
	 * non-null, and onMyMemberClicked hands it on to MyMembersActivity.
	 */
	public static MerchantModel merchant;
	/**
	 * Read in onMyMemberClicked to decide whether the members row opens its screen.
	 */
	public static MerchantUserRoles merchantUserRoles;

	/**
	 * Cached counts, where null means not yet fetched; a null in any of the three makes onCreate
	 * call fillCounts.
	 */
	private static Integer myMembersCount = null;
	private static Integer inviteHistory = null;
	private static Integer paymentRequestCount = null;

	private View layoutInviteHistory, layoutMyMembers, layoutPaymentRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is built and the fetch made only when both the base check and the merchant
		// check in onIsGlobalVariableExist pass.
		if (isGlobalVariableExist()) {
			setContentView(R.layout.merchant_network_layout);
			setTitle("Network");
			setupFields();
			// Example: after a finished instance has cleared inviteHistory and myMembersCount,
			// both are null here, so the counts are fetched again.
			if(MerchantNetworkActivity.myMembersCount == null || MerchantNetworkActivity.inviteHistory == null || paymentRequestCount==null)
				this.fillCounts();			
		}
	}



	@Override
	protected boolean onIsGlobalVariableExist() {
		// Adds the merchant requirement to the base class's own check.
		return super.onIsGlobalVariableExist()&&(merchant != null);
	}

	/**
	 * If the resource lookup throws, nothing is requested and no dialog appears, so the fields
	 * keep the values from setupFields.
	 */
	private void fillCounts(){
		String url = null;		
		try {
			url = RESTkit.resourceFor("merchant_network");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (url != null) {
			// The query asks the service for JSON, which onLoadNetwork parses into NetworkReponse.
			url = url + "?as=json";
			mHttpGet = new HttpGet(url,
					MerchantNetworkActivity.HTTP_REQ_MERCHANT_NETWORK, this);
			mWebService.submit(mHttpGet);
			// The dialog is dismissed either in onLoadNetwork or in the non-200 branch of
			// onRequestComplete.
			mProgressDialog = ProgressDialog.show(this, null, "Loading...",
					false);
		}
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {

		// The outcome is posted to mHandler so that the dialog and views are touched from that
		// handler's thread, not the caller's.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Only a 200 for HTTP_REQ_MERCHANT_NETWORK goes on to onLoadNetwork; any non-200
				// status dismisses the dialog and shows a toast.
				if (aStatus == 200) {
					switch (aReqId) {
					case MerchantNetworkActivity.HTTP_REQ_MERCHANT_NETWORK: {
						MerchantNetworkActivity.this.onLoadNetwork();
						break;
					}

					default:
						break;
					// end of inner switch
					}
				} else {
					MerchantNetworkActivity.this.mProgressDialog.dismiss();
					MerchantNetworkActivity.this.showToast("--- Networking error ----");
				}
			}
		});
	}
	
	protected void onLoadNetwork(){
		// Parses the body of the request that fillCounts stored in mHttpGet. The fields are ints,
		// so a key missing from the JSON leaves that count at 0.
		NetworkReponse response = mHttpGet.getDataAsInstance(NetworkReponse.class);		
		MerchantNetworkActivity.inviteHistory = response.invitesCount;
		MerchantNetworkActivity.myMembersCount = response.membersCount;		
		MerchantNetworkActivity.paymentRequestCount = response.payrequests; 
		this.setCount(this.layoutMyMembers, MerchantNetworkActivity.myMembersCount);
		this.setCount(this.layoutInviteHistory, MerchantNetworkActivity.inviteHistory);
		this.setCount(this.layoutPaymentRequest, MerchantNetworkActivity.paymentRequestCount);	
		this.mProgressDialog.dismiss();				
	}

	/**
	 * Gson maps the JSON keys invites, members and payrequests onto these three ints.
	 */
	public class NetworkReponse {
		@SerializedName("invites")
		public int invitesCount;
		@SerializedName("members")
		public int membersCount;		
		@SerializedName("payrequests")
		public int payrequests;
	}

	private void setupFields() {

		layoutMyMembers = findViewById(R.id.layoutMyMembers);
		layoutInviteHistory = findViewById(R.id.layoutInviteHistory);
		layoutPaymentRequest = findViewById(R.id.layoutPaymentRequest);
		
		// A count that is still null shows as 0 until fillCounts brings a value.
		this.setCount(layoutMyMembers, myMembersCount != null ? myMembersCount : 0);
		this.setCount(layoutInviteHistory, inviteHistory != null ? inviteHistory : 0);
		this.setCount(layoutPaymentRequest, paymentRequestCount != null ? paymentRequestCount : 0);
				
		layoutMyMembers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMyMemberClicked();
			}
		});
		layoutInviteHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onInviteHistoryClicked();
			}
		});
		
		layoutPaymentRequest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPaymentReqHistoryClicked();
			}
		});
	}

	protected void onInviteHistoryClicked() {
		Intent intent = new Intent(this, InviteHistoryActivity.class);
		this.startActivityForResult(intent, MerchantNetworkActivity.SHOW_INVITE_HISTORY);
	}

	protected void onMyMemberClicked() {
		// Admins always pass. Other users need canViewMembers, and otherwise see a note instead of
		// the screen.
		if(merchantUserRoles.isAdmin() || merchantUserRoles.canViewMembers()){
			Intent intent = new Intent(this, MyMembersActivity.class);
			// MyMembersActivity reads its merchant and roles from its own static fields, so both
			// are set before it starts.
			MyMembersActivity.merchant = merchant;
			MyMembersActivity.merchantUserRoles = merchantUserRoles;
			this.startActivityForResult(intent, MerchantNetworkActivity.SHOW_MEMBERS);
		}else{
			this.showNoteWithOK("My Members", this.getString(R.string.View_Members_Disabled));
		}
	}
	
	protected void onPaymentReqHistoryClicked(){		
		Intent intent = new Intent(this, MerchantNetworkPaymentRequestHistory.class);
		this.startActivityForResult(intent, MerchantNetworkActivity.SHOW_PAY_REQ_HISTORY);
	}

	/**
	 * Each row layout holds a TextView with id textCount, which shows the count in decimal.
	 */
	private void setCount(View layout, int count) {
		((TextView) layout.findViewById(R.id.textCount)).setText(Integer.toString(count));
	}

	@Override
	protected void onDestroy() {
		// isFinishing is false when the activity is only being recreated, for example on rotation,
		// so the cached counts and the merchant survive that case.
		if (isFinishing()) {
			MerchantNetworkActivity.inviteHistory = null;
			MerchantNetworkActivity.myMembersCount = null;
			MerchantNetworkActivity.merchant = null;
			MerchantNetworkActivity.merchantUserRoles = null;
		}
		super.onDestroy();
	}

}

/*
 * Community menu screen with two rows, my community and invite history, each showing a count and
 * opening its own activity. Both counts come from the "community_network_count" resource and are
 * cached in static fields, so a recreated screen reuses them without a request; the cache is
 * dropped when the activity finishes. The reply reaches onRequestComplete, is posted to mHandler,
 * and onLoadNetwork parses it, stores and shows the counts, and dismisses the progress dialog.
 */
package zallenix.android.ui.community;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.MyCommunityInviteHistoryActivity;

/*
 * THis is the default community menu screen activity
 */
public class ShowCommunity extends Activity {
	private static final int SHOW_INVITE_HISTORY = 5214;
	private View layoutMyCommunity;
	private View layoutInviteHistory;

	private HttpGet mHttpGet;
	private static final int HTTP_REQ_MY_COMMUNITY_COUNT = 1254;
	/**
	 * A null value means not fetched yet; this field and inviteHistory are set together in
	 * onLoadNetwork.
	 */
	private static Integer myCommunityCount = null;
	private static Integer inviteHistory = null;

	private static final int SHOW_COMMUNITY_MEMBERS = 2541;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_community);
		// The web service and handler are created before fillCounts, which submits a request and
		// expects replies to be posted to mHandler.
		mWebService = WebServiceEngine.connect();
		mHandler = new Handler();
		setupFields();
		// The cache is used only when both counts are present; otherwise a new request is sent.
		if (myCommunityCount == null || inviteHistory == null) {
			fillCounts();
		} else {
			setCount(layoutMyCommunity, myCommunityCount);
			setCount(layoutInviteHistory, inviteHistory);
		}
	}

	private void fillCounts() {

		String uri = null;

		try {
			uri = RESTkit.resourceFor("community_network_count");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		// If the resource lookup failed, no request or dialog is started and both rows keep the 0
		// set in setupFields.
		if (uri != null) {
			uri += "?as=json&passionid=";
			mHttpGet = new HttpGet(uri, HTTP_REQ_MY_COMMUNITY_COUNT, this);
			mWebService.submit(mHttpGet);
			mProgressDialog = ProgressDialog.show(ShowCommunity.this, null,
					getString(R.string.Loading_text), false);
		}

	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_MY_COMMUNITY_COUNT:
						onLoadNetwork();
						break;
					default:
						break;
					}
				} else {
					// Any non-200 status leaves the cache null, so the next onCreate tries again.
					mProgressDialog.dismiss();
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});

	}

	protected void onLoadNetwork() {
		CommunityNetworkReponse response = mHttpGet
				.getDataAsInstance(CommunityNetworkReponse.class);
		inviteHistory = response.myInviteHistoryCount;
		myCommunityCount = response.myNetworkCount;

		setCount(layoutMyCommunity, myCommunityCount);
		setCount(layoutInviteHistory, inviteHistory);

		mProgressDialog.dismiss();
	}

	private void setupFields() {
		layoutMyCommunity = findViewById(R.id.layoutMyCommunity);
		layoutInviteHistory = findViewById(R.id.layoutInviteHistory);

		// Both rows show 0 until the counts arrive.
		setCount(layoutMyCommunity, 0);
		setCount(layoutInviteHistory, 0);

		layoutMyCommunity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMyCommunityClicked();
			}
		});

		layoutInviteHistory.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onInviteHistoryClicked();
			}
		});
	}

	protected void onInviteHistoryClicked() {
		Intent intent = new Intent(this, MyCommunityInviteHistoryActivity.class);
		startActivityForResult(intent, SHOW_INVITE_HISTORY);
	}

	protected void onMyCommunityClicked() {
		Intent intent = new Intent(this, MyCommunityActivity.class);
		startActivityForResult(intent, SHOW_COMMUNITY_MEMBERS);
	}

	/**
	 * Writes the number into the textCount view inside the given row.
	 */
	private void setCount(View layoutMyCommunity2, int myCommunityCount2) {
		((TextView) layoutMyCommunity2.findViewById(R.id.textCount))
				.setText(Integer.toString(myCommunityCount2));
	}

	@Override
	protected void onDestroy() {
		// Clearing only on a real finish keeps the cached counts across recreation.
		if (isFinishing()) {
			inviteHistory = null;
			myCommunityCount = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Gson target for the count reply; only myNetworkCount and myInviteHistoryCount are read here.
	 */
	public class CommunityNetworkReponse {
		@SerializedName("myNetworkCount")
		public int myNetworkCount;
		@SerializedName("myBusinessInvitesCount")
		public int myBusinessInvitesCount;
		@SerializedName("myTotalScoreBoard")
		public int myTotalScoreBoard;
		@SerializedName("myInviteHistoryCount")
		public int myInviteHistoryCount;

	}

}

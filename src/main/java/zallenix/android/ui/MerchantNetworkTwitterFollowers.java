/*
 * Lists the merchant's Twitter followers and sends an invitation to the one the user taps. loadIDs
 * first fetches all follower ids with the merchant's stored access token and secret. On success,
 * setup attaches the adapter and an EndlessScrollListener, which asks TwitterApi.lookupPage for
 * account details ten ids at a time and appends them to followers. Tapping a row posts a
 * TwitterInvite to the merchant_add_member resource; onRequestComplete finishes the screen on 200
 * and shows the server's status line on 204. The static merchant is read in loadIDs, so it is set
 * before the screen starts.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.Background;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.twitter.TwitterApi;

import java.util.ArrayList;

public class MerchantNetworkTwitterFollowers extends IPhoneHeaderActivity implements
		AdapterView.OnItemClickListener {
	public static MerchantModel merchant;
	/**
	 * All follower ids, replaced when the reply arrives; the scroll listener pages through this
	 * list and stops at its size.
	 */
	private ArrayList<Long> ids = new ArrayList<Long>();
	/**
	 * Account objects looked up so far, in the order the pages returned them; these are the
	 * adapter's rows.
	 */
	private ArrayList<JSONObject> followers = new ArrayList<JSONObject>();
	/**
	 * Both are null when the merchant has no settings, and they are passed to TwitterApi as they
	 * are.
	 */
	private String twitterToken, twitterSecret;
	private Adapter adapter;

	private static final int HTTP_REQ_ADD_MEMBER = 0;
	private HttpPost<TwitterInvite> mHttpPost;
	private ImageLoader imageLoader;
	protected static final int TOTAL_ITEM_IN_PAGE = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isGlobalVariableExist()) {
			// The loader is created before the list exists, so any row that asks for a photo finds
			// it in place.
			imageLoader = new ImageLoader(this);
			setTitle("Twitter Followers");
			setContentView(R.layout.add_member_twitter_layout);
			loadIDs();
		}
	}

	private void loadIDs() {
		mProgressDialog = ProgressDialog.show(this, null, "Loading...", false);
		// The followers' ids first; the scroll listener then asks for them ten at a time.
		twitterToken = merchant.getSettings() == null ? null : merchant.getSettings().twitterAccessCode;
		twitterSecret = merchant.getSettings() == null ? null : merchant.getSettings().twitterAccessSecretCode;
		// The reply comes through mHandler, and a null list means the ids could not be fetched.
		TwitterApi.followerIds(mHandler, twitterToken, twitterSecret, new Background.Reply<ArrayList<Long>>() {
			public void onReply(ArrayList<Long> followerIds) {
				if (followerIds == null) {
					errorLoadingIds();
				} else {
					ids = followerIds;
					mProgressDialog.dismiss();
					// The list is set up only once the ids are known, because the scroll listener
					// compares its row count with ids.size(). With 0 rows, 0 - 0 <= 0 + 5 holds,
					// so the listener's first onScroll call requests page 1.
					setup();
				}
			}
		});
	}

	/**
	 * Called both when the ids fail and when a page lookup fails.
	 */
	protected void errorLoadingIds() {
		mProgressDialog.dismiss();
		Toast.makeText(this, "Unable to Load Followers", Toast.LENGTH_LONG)
				.show();
	}

	private void setup() {
		ListView list = (ListView) findViewById(R.id.listTwitterFollowers);
		list.setOnScrollListener(new EndlessScrollListener());
		adapter = new Adapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	public void loadProfilePhoto(final ImageView imageView, final String ScreenName) {
		// The image URL comes from the screen name, and the display call is posted to mHandler.
		final String URL = TwitterApi.profileImageUrl(ScreenName);
		this.mHandler.post(new Runnable() {
			@Override
			public void run() {
				imageLoader.DisplayImage(URL, imageView, null);
			}
		});
	}

	protected void updateAdapter() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	public class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return followers.size();
		}

		@Override
		public Object getItem(int position) {
			return followers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject user = followers.get(position);
			// A new row is built on each call, and its photo is requested by the account's
			// screen_name.
			View row = TwitterApi.followerRow(getLayoutInflater(), user, parent);
			loadProfilePhoto((ImageView) row.findViewById(R.id.imageProfilePhoto), user.optString("screen_name"));
			return row;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The follower picked is invited; the reply comes to onRequestComplete.
		JSONObject user = followers.get(position);
		TwitterInvite invite = new TwitterInvite();
		invite.twitterId = user.optLong("id");
		invite.twitterScreenName = user.optString("screen_name");
		invite.fullname = user.optString("name");
		invite.note = "";
		String uri = null;
		try {
			uri = RESTkit.resourceFor("merchant_add_member");
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			// The invite is sent as the POST body, with a query asking for a JSON reply.
			mHttpPost = new HttpPost<TwitterInvite>(uri + "?as=json", invite, TwitterInvite.class, HTTP_REQ_ADD_MEMBER, this);
			mHttpPost.setRequiredStatusLine(true);
			mWebService.submit(mHttpPost);
			// Each branch of onRequestComplete dismisses this dialog.
			mProgressDialog = ProgressDialog.show(this, null, "Sending...", false);
		}
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_ADD_MEMBER:
						MerchantNetworkTwitterFollowers.this.onAddMember();
						break;
					default:
						break;
					// end of inner switch
					}
				} else if (aStatus == 204) {
					switch (aReqId) {
					case HTTP_REQ_ADD_MEMBER:
						MerchantNetworkTwitterFollowers.this.onFailedAddMember();
						break;
					default:
						break;
					// end of inner switch
					}

				} else {
					MerchantNetworkTwitterFollowers.this.mProgressDialog.dismiss();
					MerchantNetworkTwitterFollowers.this.showToast("--- Networking error ----");
				}
			}
		});
	}

	protected void onAddMember() {
		mProgressDialog.dismiss();
		showToast("Invitation Send Successfully");
		// RESULT_OK tells the calling screen that an invitation was sent before this one closes.
		setResult(RESULT_OK);
		finish();
	}

	protected void onFailedAddMember() {
		mProgressDialog.dismiss();
		// On 204 the server's status line is shown as the reason.
		showToast(mHttpPost.getStatusLine());
	}

	public class EndlessScrollListener implements AbsListView.OnScrollListener {

		/**
		 * How many rows from the end of the list a scroll may come before the next page is
		 * requested.
		 */
		private int visibleThreshold = 5;
		/**
		 * Pages counted as arrived. previousTotal is the row count when the last page arrived, and
		 * loading is true between a request and the row count growing.
		 */
		private int currentPage = 0;
		private int previousTotal = 0;
		private boolean loading = false;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		/**
		 * Asks for the next page when the last row comes within visibleThreshold rows of view,
		 * as long as there are ids left.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Example: with 23 ids, pages arrive as 10, 20 and 23 rows; at 23 this test fails and
			// no more pages are requested.
			if (totalItemCount < ids.size()) {
				// A page counts as arrived only when the row count grows beyond previousTotal.
				if (loading && totalItemCount > previousTotal) {
					loading = false;
					previousTotal = totalItemCount;
					currentPage++;
				}
				// Example: 10 rows with 6 visible from row 0 gives 10 - 6 = 4 <= 0 + 5, so page
				// currentPage + 1 is requested.
				if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					loading = true;
					loadNextSome(currentPage + 1);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void loadNextSome(int currentPage) {
			// The accounts of the page's ids, as Twitter tells them, join the list.
			TwitterApi.lookupPage(mHandler, twitterToken, twitterSecret, ids, currentPage, TOTAL_ITEM_IN_PAGE,
					new Background.Reply<JSONArray>() {
						public void onReply(JSONArray users) {
							if (users == null) {
								errorLoadingIds();
								return;
							}
							// Each account in the reply is appended in order, and the list is then
							// redrawn.
							for (int i = 0; i < users.length(); i++)
								followers.add(users.optJSONObject(i));
							adapter.notifyDataSetChanged();
						}
					});
		}

	}

	/**
	 * Body of the add-member POST, with field names fixed by Gson; inviteProtocal is always
	 * TWITTER.
	 */
	public class TwitterInvite {
		@SerializedName("inviteProtocal")
		public String inviteProtocal = "TWITTER";
		@SerializedName("twitterId")
		public long twitterId;
		@SerializedName("twitterScreenName")
		public String twitterScreenName;
		@SerializedName("fullname")
		public String fullname;

		@SerializedName("note")
		public String note;

	}
}

/*
 * Lets the user pick one of their Twitter followers and send them an invitation to the passion
 * held in the static mItem. loadIDs first fetches all follower ids with the token pair from the
 * login response, then setup attaches the list and an EndlessScrollListener that pulls account
 * details for a page of ten ids as the user nears the bottom. Follower JSON objects accumulate in
 * followers, which the adapter renders through TwitterApi. Tapping a row posts a TwitterInvite to
 * the server, and onRequestComplete either closes the screen with RESULT_OK or reports the
 * failure.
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

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.Background;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.twitter.TwitterApi;

import java.util.ArrayList;

public class ShowPassionCommunityTwitterFollowers extends
		IPhoneHeaderActivity implements AdapterView.OnItemClickListener {

	/**
	 * Request body for an invite; Gson writes each field under its SerializedName key, with the
	 * protocol set to TWITTER by default.
	 */
	public class TwitterInvite
	{
		@SerializedName("twitterId")
		public long twitterId;

		@SerializedName("twitterScreenName")
		public String twitterScreenName;

		@SerializedName("fullname")
		public String fullname;

		@SerializedName("inviteProtocal")
		public String inviteProtocal="TWITTER";

		@SerializedName("note")
		public String note;

	}
	public static PassionModel mItem;

	private ImageLoader imageLoader;

	protected static final int TOTAL_ITEM_IN_PAGE=10;
	/**
	 * Request id that onRequestComplete matches to route the invite reply.
	 */
	private static final int HTTP_REQ_ADD_MEMBER = 0;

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
		public View getView(int pos, View convertView, ViewGroup parent) {
			JSONObject user = followers.get(pos);
			View row = TwitterApi.followerRow(getLayoutInflater(), user, parent);
			// Each row's photo is fetched by screen name, not from a URL in the follower JSON.
			loadProfilePhoto((ImageView) row.findViewById(R.id.imageProfilePhoto), user.optString("screen_name"));
			return row;
		}
	}


	public class EndlessScrollListener implements AbsListView.OnScrollListener {

		/**
		 * How many rows may remain below the last visible one before the next page is requested.
		 */
		private int visibleThreshold = 5;
		/**
		 * Pages already appended; it advances only once the list has grown past previousTotal.
		 */
		private int currentPage = 0;
		private int previousTotal = 0;
		/**
		 * Stays true from a page request until the list grows, so one scroll burst asks for one
		 * page.
		 */
		private boolean loading = false;

		public EndlessScrollListener() {
		}
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// No paging once the list holds as many rows as there are ids.
			if(totalItemCount<ids.size())
			{
				if (loading) 
				{
					// Growth past the last known total means the requested page arrived: with
					// previousTotal 0 and 10 rows now, previousTotal becomes 10 and currentPage 1.
					if (totalItemCount > previousTotal) 
					{
						loading = false;
						previousTotal = totalItemCount;
						currentPage++;
					}
				}
				// With 10 rows, 6 visible and the first at 3: 10 - 6 = 4 is within 3 + 5 = 8, so
				// page 2 is requested.
				if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) 
				{
					loading = true;
					loadNextSome(currentPage + 1);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view,int scrollState) {
		}

		public void loadNextSome(int currentPage) {
			// The accounts of the page's ids, as Twitter tells them, join the list.
			TwitterApi.lookupPage(mHandler, twitterToken, twitterSecret, ids, currentPage, TOTAL_ITEM_IN_PAGE,
					new Background.Reply<JSONArray>() {
						public void onReply(JSONArray users) {
							// A null reply means the lookup failed; the progress dialog is
							// dismissed and an error shown.
							if (users == null) {
								errorLoadingIds();
								return;
							}
							for (int i = 0; i < users.length(); i++)
								followers.add(users.optJSONObject(i));
							adapter.notifyDataSetChanged();
						}
					});
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(isGlobalVariableExist())
		{
			imageLoader	= new ImageLoader(this);

			setTitle(R.string.Twitter_Followers_text);
			setContentView(R.layout.add_member_twitter_layout);
			loadIDs();
		}
	}

	private ArrayList<Long> ids=new ArrayList<Long>();
	private ArrayList<JSONObject> followers = new ArrayList<JSONObject>();
	private String twitterToken, twitterSecret;

	private void loadIDs() {
		// Without a passion the invite URL cannot be built, so only an error toast is shown.
		if(mItem==null)
		{
			showToast(getString(R.string.Internal_Server_error_text));
		}
		else
		{
			mProgressDialog = ProgressDialog.show(
					this, null,
					getString(R.string.Loading_text), false);
			// The followers' ids first; the scroll listener then asks for them ten at a time.
			twitterToken = RESTkit.getLoginResponse() == null ? null : RESTkit.getLoginResponse().twitterAccessCode;
			twitterSecret = RESTkit.getLoginResponse() == null ? null : RESTkit.getLoginResponse().twitterAccessSecretCode;
			TwitterApi.followerIds(mHandler, twitterToken, twitterSecret, new Background.Reply<ArrayList<Long>>() {
				public void onReply(ArrayList<Long> followerIds) {
					if (followerIds == null) {
						errorLoadingIds();
					} else {
						// The whole id list replaces the empty one before setup, since the scroll
						// listener stops paging once the row count reaches ids.size().
						ids = followerIds;
						mProgressDialog.dismiss();
						setup();
					}
				}
			});
		}

	}


	protected void errorLoadingIds() {
		mProgressDialog.dismiss();
		showToast(getString(R.string.Internal_Server_error_text));		
	}

	private void setup() {
		ListView list=(ListView)findViewById(R.id.listTwitterFollowers);
		// The list starts empty; this listener fills it page by page as rows are scrolled.
		list.setOnScrollListener(new EndlessScrollListener());
		adapter=new Adapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	public void loadProfilePhoto(final ImageView imageView, String ScreenName)
	{
		final String URL=TwitterApi.profileImageUrl(ScreenName);
		// DisplayImage runs through mHandler rather than inside the calling getView.
		mHandler.post(new Runnable()
		{
			@Override
			public void run() {
				imageLoader.DisplayImage(URL, imageView, null);
			}
		});

	}

	private Adapter adapter;

	protected void updateAdapter() {
		mHandler.post(new Runnable()
		{
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The follower picked is invited; the reply comes to onRequestComplete.
		JSONObject user = followers.get(position);
		TwitterInvite invite = new TwitterInvite();
		// optLong and optString return 0 or an empty string when a key is missing, so an invite is
		// still built.
		invite.twitterId = user.optLong("id");
		invite.twitterScreenName = user.optString("screen_name");
		invite.fullname = user.optString("name");
		invite.note = "";
		String uri = null;
		try {
			// The invite path is built from mItem.clientnumber and the member id from RESTkit; any
			// failure is logged and nothing is sent.
			uri = RESTkit.resourceFor("merchants") + "/" + mItem.clientnumber + "/invite/" + RESTkit.getMemberId();
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			mHttpPost = new HttpPost<TwitterInvite>(uri + "?as=json", invite, TwitterInvite.class, HTTP_REQ_ADD_MEMBER, this);
			mHttpPost.setRequiredStatusLine(true);
			mWebService.submit(mHttpPost);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Sending_text), false);
		}
	}

	private HttpPost<TwitterInvite> mHttpPost;
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		mHandler.post(new Runnable() {
			public void run() {

				// Only 200 counts as sent; 204 shows the server's status line, and any other
				// status gives a network error.
				if(aStatus==200)
				{
					switch (aReqId) {

					case HTTP_REQ_ADD_MEMBER:
						onAddMember();
						break;
					
					default:
						break;
					}
				}
				else if(aStatus==204) 
				{
					switch (aReqId) {

					case HTTP_REQ_ADD_MEMBER:
						onFailedAddMember();
						break;
					
					default:
						break;
					}
				}
				else 
				{
					mProgressDialog.dismiss();
					showToast(getString(R.string.Network_Error_text));
				}

			}
		});

	}

	protected void onAddMember() {
		mProgressDialog.dismiss();

		showToast(getString(R.string.Invitation_sent_text));
		// RESULT_OK tells the starting screen an invite went out before this one closes.
		setResult(RESULT_OK);
		finish();

	}
	
	protected void onFailedAddMember() {
		mProgressDialog.dismiss();

		showToast(mHttpPost.getStatusLine());
	}

}

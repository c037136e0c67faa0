/*
 * Lists the user's Facebook friends and sends an invite for the one tapped. loadList fetches
 * "me/friends" through FacebookGraph with the token from the login response and stores the
 * JSONArray in friends; setup then binds Adapter to the list. Tapping a row posts a FacebookInvite
 * to the merchants resource of mItem. The reply comes back through onRequestComplete: 200 finishes
 * with RESULT_OK, 204 shows the server's status line, and any other status shows a network error.
 * The static mItem has to be set before this screen opens.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.Background;
import zallenix.android.helpers.FacebookGraph;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;

public class ShowPassionCommunityFacebookFriends extends IPhoneHeaderActivity implements AdapterView.OnItemClickListener  {

	// ==================================================================
	// constants
	private static final int HTTP_REQ_ADD_MEMBER = 4571;
	
	// ==================================================================
	// member variables
	private ImageLoader imageLoader;
	private Adapter adapter;
	/**
	 * Starts empty so that the adapter would count 0 rows until the friends arrive.
	 */
	private JSONArray friends = new JSONArray();
	
	/**
	 * Kept so onFailedAddMember can show its status line.
	 */
	private HttpPost<FacebookInvite> mHttpPost;
	// ==================================================================
	public static PassionModel mItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!isGlobalVariableExist())
			return ;
		
		setContentView(R.layout.merchant_facebook_friends_activity);
		setTitle(R.string.Facebook_Invite_text);
		
		// One loader is shared by all rows for their profile photos.
		this.imageLoader = new ImageLoader(this);
		
		this.loadList();
	}
	
	@Override
	protected boolean onIsGlobalVariableExist() {
		// Adds the mItem check, so a missing passion makes onCreate return before any layout is
		// set.
		if(super.onIsGlobalVariableExist() && mItem != null){
			return true;
		}else{
			return false;
		}
	}

	private void loadList() {
		if (mItem==null) {
			// Reached only if mItem was cleared after the check in onCreate; the list stays empty
			// and no request is made.
			showNoteWithOK(getString(R.string.accept), getString(R.string.Internal_Server_error_text));
		}
		else {
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
			// the member's own Facebook friends, by the token of their Facebook link
			final String token = RESTkit.getLoginResponse() == null ? null : RESTkit.getLoginResponse().facebookAccessCode;
			// The reply arrives through mHandler; null data means the friends could not be loaded.
			FacebookGraph.data(mHandler, "me/friends", token, new Background.Reply<JSONArray>() {
				public void onReply(JSONArray data) {
					if (data == null) {
						errorLoadingIds();
					} else {
						// The new array replaces the empty one before setup binds the adapter, so
						// the first layout already sees every friend.
						friends = data;
						mProgressDialog.dismiss();
						setup();
					}
				}
			});
		}
	}
	
	/**
	 * Closes the dialog and explains by toast; no adapter is set, so the list stays blank.
	 */
	protected void errorLoadingIds() {
		mProgressDialog.dismiss();
		Toast toast = Toast.makeText(this, getString(R.string.Unable_Load_Facebook_Friends_text), Toast.LENGTH_LONG);
		toast.show();
	}

	
	private void setup() {

		ListView list = (ListView)findViewById(R.id.listFacebookFriends);

		adapter = new Adapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}
	
	public void loadProfilePhoto(ImageView imageView, String id)
	{
		FacebookGraph.showPicture(imageLoader, imageView, id);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The friend picked is invited; the reply comes to onRequestComplete.
		JSONObject friend = (JSONObject) adapter.getItem(position);
		FacebookInvite invite = new FacebookInvite();
		// optString yields "" when a key is absent, so a friend without id or name still produces
		// an invite.
		invite.facebookId = friend.optString("id");
		invite.fullname = friend.optString("name");
		invite.note = "";
		String uri = null;
		try {
			// With resource base M, client number C7 and member id 5, the URI is M/C7/invite/5;
			// any exception is logged and leaves uri null, so nothing is sent.
			uri = RESTkit.resourceFor("merchants") + "/" + mItem.clientnumber + "/invite/" + RESTkit.getMemberId();
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			mHttpPost = new HttpPost<FacebookInvite>(uri + "?as=json", invite, FacebookInvite.class, HTTP_REQ_ADD_MEMBER, this);
			// The status line is kept for onFailedAddMember to show as the error text.
			mHttpPost.setRequiredStatusLine(true);
			mWebService.submit(mHttpPost);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Sending_text), false);
		}
	}

	@Override
	public void  onRequestComplete (final int aStatus, final int aReqId) {
		// The reply is handled inside a Runnable posted to mHandler, because it touches the dialog
		// and finishes the activity.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				if (aStatus == HttpURLConnection.HTTP_OK) { 
					switch (aReqId) {
					case HTTP_REQ_ADD_MEMBER:  
						onAddMember(); 
						break; 
					default: 
						break; 
					}
				}
				else if (aStatus == HttpURLConnection.HTTP_NO_CONTENT) { 
					switch (aReqId) {
					case HTTP_REQ_ADD_MEMBER:  
						onFailedAddMember(); 
						break; 
					default: 
						break; 
					}
				}
				else{
					mProgressDialog.dismiss();
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});
	}
	
	protected void onAddMember(){
		mProgressDialog.dismiss();
		showToast(getString(R.string.Invitation_sent_text));
		// RESULT_OK tells the opener an invite went out before the screen closes.
		setResult(RESULT_OK);
		this.finish();
	}
	
	protected void onFailedAddMember(){
		mProgressDialog.dismiss();
		showToast(mHttpPost.getStatusLine());
	}

	public class Adapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Row count follows the friends array that loadList stored.
			return friends.length();
		}

		@Override
		public Object getItem(int position) {
			return friends.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row shows the friend's name and loads the profile photo for the friend's
			// Facebook id.
			View row = getLayoutInflater().inflate(R.layout.my_member_item, parent, false);
			JSONObject friend = (JSONObject) getItem(position);
			((TextView) row.findViewById(R.id.textName)).setText(friend.optString("name"));
			loadProfilePhoto((ImageView) row.findViewById(R.id.imageProfilePhoto), friend.optString("id"));
			return row;
		}
		
	}
	
	/**
	 * Gson body of the invite; inviteProtocal is always sent as "FACEBOOK" and note as an empty
	 * string.
	 */
	public class FacebookInvite {

		@SerializedName("facebookId")
		public String facebookId;
		
		@SerializedName("fullname")
		public String fullname;
		
		@SerializedName("note")
		public String note;
		
		@SerializedName("inviteProtocal")
		public String inviteProtocal = "FACEBOOK";
	}

}

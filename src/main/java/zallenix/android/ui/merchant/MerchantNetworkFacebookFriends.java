/*
 * Loads the merchant's Facebook friends through the Graph "me/friends" call, using the access code
 * from the merchant's settings, and lists each friend with name and profile photo. Tapping a
 * friend posts an add-member invite. The static merchant field must be set before the activity
 * starts, and the friends array is shared between the load callback and the adapter. The invite
 * reply comes back through onRequestComplete. Status 200 closes the screen with RESULT_OK, 204
 * shows the server's status line, and any other status shows a generic network toast.
 */
package zallenix.android.ui.merchant;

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

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.Background;
import zallenix.android.helpers.FacebookGraph;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.ui.IPhoneHeaderActivity;

public class MerchantNetworkFacebookFriends extends IPhoneHeaderActivity implements AdapterView.OnItemClickListener{

	
	/*
	 * Web service
	 */

	private final static int HTTP_REQ_ADD_MEMBER	= 4571;
	/**
	 * Holds the last invite request; onFailedAddMember reads its status line, so it must still be
	 * the request whose reply is being handled.
	 */
	private HttpPost<FacebookInvite> mHttpPost;
	
	private ImageLoader imageLoader;
	
	/**
	 * Static and set by the caller before this activity starts; loadList dereferences it without
	 * its own null check and relies on the global check in onCreate.
	 */
	public static MerchantModel merchant;
	
	
	private Adapter adapter;
	/**
	 * Starts empty so any count read before the Graph reply is zero; the reply replaces the whole
	 * array rather than adding to it.
	 */
	private JSONArray friends = new JSONArray();
	

	@Override
	public void onCreate(Bundle _savedInstanceState){
		super.onCreate(_savedInstanceState);
		// When the global check fails, no layout, image loader or list is set up and nothing is
		// loaded.
		if (isGlobalVariableExist()) {
			setContentView(R.layout.merchant_facebook_friends_activity);

			setTitle("Facebook Invite");

			imageLoader = new ImageLoader(this);
			
			// Load list of facebook id
			loadList();
		}

	}
	
	
	/**
	 * Check for global not null
	 */
	@Override
	protected boolean onIsGlobalVariableExist(){
		// Adds the merchant null check on top of the base class condition, so the screen is built
		// only when a merchant was handed in.
		return (super.onIsGlobalVariableExist() && merchant != null);
	}
	
	
	/*
	 * Load Settings and facebook friends
	 */
	private void loadList() {
		// Without settings there is no access code, so no Graph request is made and only the note
		// is shown.
		if (merchant.getSettings() == null) {
			showNoteWithOK("Accept", "Loading Settings Failed due to network error. Please try again later.");
		} else {
			// Show Facebook Friends
			mProgressDialog = ProgressDialog.show(this, null, "Loading...", false);
			final String token = merchant.getSettings().facebookAccessCode;
			// The reply comes back through mHandler; a null array means the friends could not be
			// fetched.
			FacebookGraph.data(mHandler, "me/friends", token, new Background.Reply<JSONArray>() {
				public void onReply(JSONArray data) {
					if (data == null) {
						errorLoadingIds();
					} else {
						friends = data;
						// The progress dialog opened above is dismissed on both paths, here and in
						// errorLoadingIds.
						mProgressDialog.dismiss();
						setup();
					}
				}
			});
		}
	}

	
	/**
	 * Need to handle if you cannot load list of facebook friends
	 */
	protected void errorLoadingIds() {
		mProgressDialog.dismiss();
		Toast.makeText(MerchantNetworkFacebookFriends.this, "Unable to Load Facebook Friends", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The adapter reads the friends field on every call, so setup runs only after friends has been
	 * replaced by the reply.
	 */
	private void setup() {
		ListView list = (ListView) findViewById(R.id.listFacebookFriends);
		adapter = new Adapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}
	
	public void loadProfilePhoto(ImageView imageView, String id) {
		FacebookGraph.showPicture(imageLoader, imageView, id);
	}

	public class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return friends.length();
		}

		@Override
		public Object getItem(int position) {
			return friends.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on each call without reusing convertView, and each row
			// starts its own photo load.
			View row = getLayoutInflater().inflate(R.layout.my_member_item, parent, false);
			JSONObject friend = (JSONObject) getItem(position);
			((TextView) row.findViewById(R.id.textName)).setText(friend.optString("name"));
			loadProfilePhoto((ImageView) row.findViewById(R.id.imageProfilePhoto), friend.optString("id"));
			return row;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The friend picked is invited; the reply comes to onRequestComplete.
		JSONObject friend = (JSONObject) adapter.getItem(position);
		// The invite carries the friend's Graph id and name, an empty note and the fixed protocol
		// value.
		FacebookInvite invite = new FacebookInvite();
		invite.facebookId = friend.optString("id");
		invite.fullname = friend.optString("name");
		invite.note = "";
		String uri = null;
		try {
			// If the lookup throws, uri stays null and the tap sends nothing and opens no dialog.
			uri = RESTkit.resourceFor("merchant_add_member");
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			// The request id lets onRequestComplete route the reply; the status line is read later
			// by onFailedAddMember.
			mHttpPost = new HttpPost<FacebookInvite>(uri + "?as=json", invite, FacebookInvite.class, HTTP_REQ_ADD_MEMBER, this);
			mHttpPost.setRequiredStatusLine(true);
			mWebService.submit(mHttpPost);
			mProgressDialog = ProgressDialog.show(this, null, "Sending...", false);
		}
	}



	/**
	 * Handles the server response to the add member request.
	 */
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId){
		// Handling is posted to mHandler, so the dialog and toast calls run on the handler's
		// thread.
		mHandler.post(new Runnable(){
			@Override
			public void run(){
					// 200 OK
					if (aStatus == 200){
						switch (aReqId){
							case HTTP_REQ_ADD_MEMBER:
								onAddMember();
								break;
							}
						}
					// 204 No Content
					else if (aStatus == 204){
						switch (aReqId){
							case HTTP_REQ_ADD_MEMBER:
								onFailedAddMember();
								break;
							}
						}
					else {
						// Any other status ends the send with a generic error toast and keeps the
						// screen open.
						mProgressDialog.dismiss();
						showToast("--- Networking error ----");
					}

			}
		});
	}

	/*
	 * Called when the add member request succeeds
	 */
	protected void onAddMember(){
		mProgressDialog.dismiss();
		showToast("Invitation Send Successfully");
		// RESULT_OK tells the calling screen that the invite went through before this one closes.
		setResult(RESULT_OK);
		finish();
	}
	

	/*
	 * Called when the add member request fails
	 */
	protected void onFailedAddMember(){
		mProgressDialog.dismiss();
		showToast(mHttpPost.getStatusLine());
	}

	
	
	
	public class FacebookInvite {
		@SerializedName("facebookId")
		public String facebookId;
		@SerializedName("fullname")
		public String fullname;
		@SerializedName("note")
		public String note;
		/**
		 * Every invite is sent with this fixed protocol value.
		 */
		@SerializedName("inviteProtocal")
		public String inviteProtocal = "FACEBOOK";
	}
}

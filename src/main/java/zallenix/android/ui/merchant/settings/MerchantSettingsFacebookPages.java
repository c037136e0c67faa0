/*
 * Lists the Facebook pages a user manages and returns the chosen page to the caller. onCreate
 * takes the user token from the Access_Token extra, then loadList fetches me/accounts in the
 * background and, on reply, keeps the JSON array in pages and binds it to the list through
 * Adapter. Tapping a row sets RESULT_OK with that page's access token and id as extras and
 * finishes. If the fetch fails, a toast is shown and no adapter is set.
 */
package zallenix.android.ui.merchant.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import zallenix.android.R;
import zallenix.android.helpers.Background;
import zallenix.android.helpers.FacebookGraph;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.ui.IPhoneHeaderActivity;

public class MerchantSettingsFacebookPages extends IPhoneHeaderActivity
		implements AdapterView.OnItemClickListener {

	private ImageLoader imageLoader;
	private Adapter adapter;

	/**
	 * User token from the launching intent; stays null when the intent had no extras.
	 */
	private String AccessToken = null;
	/**
	 * Starts empty and is replaced whole by the fetched array, which Adapter reads for its count
	 * and items.
	 */
	private JSONArray pages = new JSONArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isGlobalVariableExist())
			return;
		setContentView(R.layout.merchant_facebook_friends_activity);
		setTitle("Facebook Invite");
		Bundle extras = getIntent().getExtras();
		// With no extras at all, the screen proceeds without a token. With extras but no token, it
		// finishes and returns at once, so loadList does not run.
		if (extras != null) {
			AccessToken = extras.getString("Access_Token");
			if (AccessToken == null) {
				Toast.makeText(this, "Invalid Facebook Access token",
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}

		imageLoader = new ImageLoader(this);

		loadList();
	}

	private void loadList() {
		// The pages the token's user manages, each with its own access token.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
		FacebookGraph.data(mHandler, "me/accounts", AccessToken, new Background.Reply<JSONArray>() {
			public void onReply(JSONArray data) {
				// A null reply stands for a failed fetch; the dialog closes and the list stays
				// without an adapter.
				if (data == null) {
					errorLoadingIds();
				} else {
					pages = data;
					mProgressDialog.dismiss();
					setup();
				}
			}
		});
	}

	protected void errorLoadingIds() {
		mProgressDialog.dismiss();
		Toast.makeText(this, "Unable to Load Facebook Pages", Toast.LENGTH_LONG)
				.show();
	}

	private void setup() {
		ListView list = (ListView) findViewById(R.id.listFacebookFriends);
		adapter = new Adapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	public void loadProfilePhoto(final ImageView imageView, String id) {
		FacebookGraph.showPicture(imageLoader, imageView, id);
	}

	/** The picked page goes back to the settings with its access token and id. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// optString yields an empty string for a missing key, so a page without a token or id
		// returns empty extras rather than null.
		JSONObject page = (JSONObject) adapter.getItem(position);
		setResult(RESULT_OK, new Intent().putExtra("FbPageAccessToken", page.optString("access_token"))
				.putExtra("FbPageID", page.optString("id")));
		finish();
	}

	public class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return pages.length();
		}

		@Override
		public Object getItem(int position) {
			// optJSONObject returns null for a position whose entry is not a JSON object.
			return pages.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row shows the page name, its category as details, and its picture fetched by
			// page id.
			View row = getLayoutInflater().inflate(R.layout.my_member_item, parent, false);
			JSONObject page = (JSONObject) getItem(position);
			((TextView) row.findViewById(R.id.textName)).setText(page.optString("name"));
			((TextView) row.findViewById(R.id.textDetails)).setText(page.optString("category"));
			loadProfilePhoto((ImageView) row.findViewById(R.id.imageProfilePhoto), page.optString("id"));
			return row;
		}

	}
}

package zallenix.android.ui.merchant.settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import zallenix.android.R;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.ui.IPhoneHeaderActivity;

/**
 * Screen for a merchant's Facebook pages. It expects an Access_Token extra.
 */
public class MerchantSettingsFacebookPages extends IPhoneHeaderActivity
		implements AdapterView.OnItemClickListener {

	private ImageLoader imageLoader;
	private Adapter adapter;

	private String AccessToken = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the globals are missing, no layout is set and nothing is loaded.
		if (!isGlobalVariableExist())
			return;
		setContentView(R.layout.merchant_facebook_friends_activity);
		setTitle("Facebook Invite");
		Bundle extras = getIntent().getExtras();
		// With no extras at all, the screen proceeds without a token. With extras but no token, it
		// finishes. finish() does not return, so loadList still runs.
		if (extras != null) {
			AccessToken = extras.getString("Access_Token");
			if (AccessToken == null) {
				Toast.makeText(this, "Invalid Facebook Access token",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		imageLoader = new ImageLoader(this);

		loadList();
	}

	private void loadList() {

	}

	/**
	 * Assumes mProgressDialog was shown before loading began.
	 */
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

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	public class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

	}
}

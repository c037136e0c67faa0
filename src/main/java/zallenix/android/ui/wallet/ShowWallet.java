package zallenix.android.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.wallet.WalletItem;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;

import java.util.ArrayList;

/**
 * Lists the wallet's cards and bank accounts; an item opens ShowCreditCard or ShowBankAccount
 * with its "Index" in the cached wallet, and the buttons open AddCreditCard and AddBankAccount.
 * A change made there reloads the wallet. It never finishes with RESULT_OK, which would make
 * ShowMe open it again.
 */
public class ShowWallet extends Activity {

	private static final int HTTP_REQ_GET_WALLET = 1;
	private static final int EDIT_ITEM = 1;

	private ListView mList;
	private HttpGet mGetWalletReq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isGlobalVariableExist()) {
			setContentView(R.layout.show_wallet);
			mDataCache = DataCacheEngine.connect();
			mWebService = WebServiceEngine.connect();
			mHandler = new android.os.Handler();

			mList = (ListView) findViewById(R.id.show_wallet_list);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					boolean check = "CHECK".equalsIgnoreCase(mDataCache.wallet.get(position).type);
					Intent i = new Intent(ShowWallet.this, check ? ShowBankAccount.class : ShowCreditCard.class);
					i.putExtra("Index", position);
					startActivityForResult(i, EDIT_ITEM);
				}
			});
			findViewById(R.id.show_wallet_add_card_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivityForResult(new Intent(ShowWallet.this, AddCreditCard.class), EDIT_ITEM);
				}
			});
			findViewById(R.id.show_wallet_add_bank_btn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivityForResult(new Intent(ShowWallet.this, AddBankAccount.class), EDIT_ITEM);
				}
			});

			if (mDataCache.mIsWalletRead) {
				showWallet();
			} else {
				loadWallet();
			}
		}
	}

	private void loadWallet() {
		String uri = RESTkit.resources.get("current.member") + "/wallet?as=json";
		mGetWalletReq = new HttpGet(uri, HTTP_REQ_GET_WALLET, this);
		mWebService.submit(mGetWalletReq);
		mProgressDialog = android.app.ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
	}

	private void showWallet() {
		ArrayList<String> names = new ArrayList<String>();
		for (WalletItem item : mDataCache.wallet) {
			names.add(item.name);
		}
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	public void onRequestComplete(final int aStatus, int aReqId) {
		mHandler.post(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				if (aStatus == 200) {
					ArrayList<WalletItem> wallet = mGetWalletReq.getDataAsArrayList(new TypeToken<ArrayList<WalletItem>>() {}.getType());
					mDataCache.wallet = wallet != null ? wallet : new ArrayList<WalletItem>();
					mDataCache.mIsWalletRead = true;
					showWallet();
				} else {
					showToast(R.string.Internal_Server_error_text);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			loadWallet();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}

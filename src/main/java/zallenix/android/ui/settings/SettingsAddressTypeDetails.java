/*
 * Shows the saved addresses of one contact type, fetched from the server, and opens the edit
 * screen for a tapped one. The Title and AddressCode extras choose the type, and they default to
 * the Home label and HOMECONTACT. A tap hands the Address to SettingAddressDetails through its
 * static field and starts that activity for a result. On return the list is fetched again, so
 * saved edits appear.
 */
package zallenix.android.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.settings.Address;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SettingsAddressTypeDetails extends IPhoneHeaderActivity {
	
	private static final int HTTP_REQ_ADDRESS_LIST = 4121;
	private static final int ADDRESS_DETAILS 	= 4122;
	
	private ListView list;
	private AddressDetailsAdapter adapter;
	/**
	 * Starts empty, so the adapter reports zero rows until the first response replaces the list.
	 */
	private List<Address> addressList = new ArrayList<Address>(); 
	private HttpGet mHttpGet;
	
	
	String title=null;
	String addressCode=null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settings_address_type_details);
		title = getString(R.string.Home_text);
		addressCode = new String("HOMECONTACT");
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			// When a bundle is present, both values come from it, and a missing key yields null in
			// place of the default.
			title = bundle.getString("Title");
			addressCode = bundle.getString("AddressCode");
		}
		setTitle(title);
		
		setupListView();
		fillAddressList();
	}
	
	private void setupListView(){
		list = (ListView) findViewById(R.id.listAddressTypeDetails);
		adapter = new AddressDetailsAdapter();
		list.setAdapter(adapter);
	}
	
	private void fillAddressList(){
		
		
		String addressListURL = null;
		
		try{
			addressListURL = RESTkit.resourceFor("user_address_settings_list");
		}catch(ResourceNotFoundException e){
			ZallenixDEBUG.log(e.toString());
		}catch(Exception e){
			ZallenixDEBUG.log(e.toString());
		}
		if(addressListURL != null){
			// The code is appended with no separator; for example, HOMECONTACT gives the list
			// resource followed by HOMECONTACT?as=json.
			addressListURL = addressListURL + addressCode;
			addressListURL = addressListURL + "?as=json";
			Log.i("SettingsAddressTypeDetails" , addressListURL);
			mHttpGet = new HttpGet(addressListURL,HTTP_REQ_ADDRESS_LIST,this);
			mHttpGet.setRequiredStatusLine(true);
			mWebService.submit(mHttpGet);
			mProgressDialog = ProgressDialog.show(SettingsAddressTypeDetails.this, null, getString(R.string.Loading_text), false);

		}
	}
	
	@Override
    public void onRequestComplete(final int mStatusCode, final int aReqId) {
		// Handled through mHandler. Only HTTP_REQ_ADDRESS_LIST is acted on, and any non-200 status
		// closes the dialog and shows a network error.
		mHandler.post(new Runnable(){
			 @Override
             public void run() {
				 if(mStatusCode == 200){
	                 switch (aReqId) {
	                 case HTTP_REQ_ADDRESS_LIST:
	                	 	onLoadAddressList();
	                         break;
	                 }
				 }else{
					 mProgressDialog.dismiss();
					 showToast(getString(R.string.Network_Error_text));
				 }
			 }
		});
	}
	
	private void onLoadAddressList(){
		Type TList = new TypeToken<ArrayList<Address>>(){}.getType();
		// Replaces the list object the adapter reads, and the invalidate call then makes the
		// ListView rebuild its rows.
		addressList = (List<Address>) mHttpGet.getDataAsArrayList(TList);
		adapter.notifyDataSetInvalidated();
		mProgressDialog.dismiss();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// Reloads on any return from the edit screen, whatever resultCode it set.
    	if(requestCode == ADDRESS_DETAILS){
    		fillAddressList();
    	}
    }
	public class AddressDetailsAdapter extends BaseAdapter implements View.OnClickListener{
		
		@Override
		public int getCount() {
			return addressList.size();
		}

		@Override
		public Object getItem(int position) {
			return addressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates the item layout only when
			// convertView is null.
			View v = convertView;
			
			if(v == null){
				LayoutInflater vi = getLayoutInflater();
				v = vi.inflate(R.layout.settings_address_list_item, parent, false);
			}
			
			final Address addressItem = (Address)getItem(position);
			
			TextView txAlias = (TextView)v.findViewById(R.id.textAlias);
			txAlias.setText(addressItem.address_alias);
			
			TextView txAddress = (TextView)v.findViewById(R.id.textAddress);
			txAddress.setText(addressItem.address_line_1);
			
			
			LinearLayout listitem = (LinearLayout) v.findViewById(R.id.layoutHomeAddress);
			
			listitem.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Intent i = new Intent(SettingsAddressTypeDetails.this, SettingAddressDetails.class);
					// Set before starting, because the Intent carries no extras and the edit
					// screen reads this field in onCreate.
					SettingAddressDetails.address=addressItem;
					startActivityForResult(i, ADDRESS_DETAILS);
				}
			});
			return v;
		}

		@Override
		public void onClick(View v) {
			
		}
	}
}

/*
 * Shows a settings screen with five address rows (home, business, property, shipping, billing) and
 * fills each from a JSON summary fetched over HTTP. onCreate wires the row click handlers and then
 * calls fillcount, which submits a GET through the inherited web service and shows a progress
 * dialog. The result comes back through onRequestComplete, which hands successful replies to
 * onLoadAddress to parse and write into the rows. Opening a row, or the "+" action, starts another
 * screen for a result, and any return from those screens calls fillcount again, so the summary is
 * re-fetched each time.
 */
package zallenix.android.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ShowSettingsAddress extends IPhoneHeaderActivity{

	/**
	 * Request id given to HttpGet and matched in onRequestComplete to route the summary response
	 * to onLoadAddress.
	 */
	private static final int HTTP_REQ_ADDRESS_SETTINGS = 1254;
	private static final int HOME_ADDRESS_DETAILS =1254;
	private static final int BUSINESS_ADDRESS_DETAILS =1255;
	private static final int PROPERTY_REQ_ADDRESS_SETTINGS = 1256;
	private static final int SHIPPING_REQ_ADDRESS_SETTINGS = 1257;
	private static final int BILLING_REQ_ADDRESS_SETTINGS = 1258;
	/**
	 * Request code for the add-address screen; onActivityResult reloads without checking which
	 * request code returned.
	 */
	private static final int ADD_ADDRESS_DETAILS= 41233;
	private HttpGet mHttpGet;
	/**
	 * Replaced as a whole on every successful load rather than merged.
	 */
	private List<AddressSettingReponse> addressList = new ArrayList<AddressSettingReponse>();
	private LinearLayout layoutHome;
	private LinearLayout layoutBusiness;
	private LinearLayout layoutProperty;
	private LinearLayout layoutShipping;
	private LinearLayout layoutBilling;
	ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_address);
		setTitle(R.string.Address_text);	
		setActionText("+");
		showActionButton();
		setupViews();
		fillcount();
	}

	/**
	 * Each row opens SettingsAddressTypeDetails with a display title and a fixed address code, so
	 * one detail screen serves all five types.
	 */
	private void setupViews()
	{
		layoutHome= (LinearLayout)findViewById(R.id.settingsHomeAddress);
		layoutHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i=new Intent(ShowSettingsAddress.this,SettingsAddressTypeDetails.class);
				i.putExtra("Title", "Home");
				i.putExtra("AddressCode", "HOMECONTACT");
				startActivityForResult(i,HOME_ADDRESS_DETAILS);
				
			}
		});

		layoutBusiness= (LinearLayout)findViewById(R.id.settingsBusinessAddress);
		layoutBusiness.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				Intent i=new Intent(ShowSettingsAddress.this,SettingsAddressTypeDetails.class);
				i.putExtra("Title", "Business");
				i.putExtra("AddressCode", "BUSINESSCONTACT");
				startActivityForResult(i,BUSINESS_ADDRESS_DETAILS);
				
				
			}
		});

		layoutProperty= (LinearLayout)findViewById(R.id.settingsPropertyAddress);
		layoutProperty.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				Intent i=new Intent(ShowSettingsAddress.this,SettingsAddressTypeDetails.class);
				i.putExtra("Title", "Property");
				i.putExtra("AddressCode", "PROPERTYCONTACT");
				startActivityForResult(i,PROPERTY_REQ_ADDRESS_SETTINGS);

			}
		});

		layoutShipping= (LinearLayout)findViewById(R.id.settingsShippingAddress);
		layoutShipping.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i=new Intent(ShowSettingsAddress.this,SettingsAddressTypeDetails.class);
				i.putExtra("Title", "Shipping");
				i.putExtra("AddressCode", "SHIPPINGCONTACT");
				startActivityForResult(i,SHIPPING_REQ_ADDRESS_SETTINGS);


			}
		});

		layoutBilling= (LinearLayout)findViewById(R.id.settingsBillingAddress);
		layoutBilling.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i=new Intent(ShowSettingsAddress.this,SettingsAddressTypeDetails.class);
				i.putExtra("Title", "Billing");
				i.putExtra("AddressCode", "BILLINGCONTACT");
				startActivityForResult(i,BILLING_REQ_ADDRESS_SETTINGS);

			}
		});

	}


	/**
	 * If resolving the endpoint throws, the error is only logged, uri stays null, and neither a
	 * request nor a progress dialog is started.
	 */
	private void fillcount()
	{
		String uri = null;
		try {
			uri = RESTkit.resourceFor("user_address_settings");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		
		// Check if we have a URI to proceed
		if (uri != null) {
			uri += "?as=json";
			Log.i(" SETTINGS ADDRESS URI",uri);			
			// The dialog is shown after submit and is dismissed either in onLoadAddress or in the
			// error branch of onRequestComplete.
			mHttpGet = new HttpGet(uri, HTTP_REQ_ADDRESS_SETTINGS,this);
			mWebService.submit(mHttpGet);				
			mProgressDialog = ProgressDialog.show(this,null,
					getString(R.string.Loading_text), false);			
		}


	}
	/**
	 * The handler post moves the view and dialog work onto the handler's thread, since the
	 * completion callback can arrive elsewhere. A status of 200 with any other request id does
	 * nothing.
	 */
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {


		mHandler.post(new Runnable () {
			@Override
			public void run () {
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_ADDRESS_SETTINGS:				
						onLoadAddress();
						break;

					}
				} else {
					mProgressDialog.dismiss(); // Stop progress dialog		
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});
	}
	protected void onLoadAddress() {	

		// The TypeToken keeps the generic element type, so Gson builds AddressSettingReponse
		// objects instead of untyped maps.
		Type listType = new TypeToken<ArrayList<AddressSettingReponse>>() {}.getType();
		addressList = (List<AddressSettingReponse>) mHttpGet.getDataAsArrayList(listType);		
		mProgressDialog.dismiss();

		// Types are matched case-insensitively, and entries of any other type are skipped. When a
		// type appears twice, the later entry overwrites the row. A row with no entry keeps
		// whatever text it already had.
		for(int i=0;i<addressList.size();i++)
		{
			if(addressList.get(i).mType.equalsIgnoreCase("Home"))
			{
				setAddress(layoutHome,addressList.get(i).mAddress);
				setCount(layoutHome, addressList.get(i).mCount);

				// The row title uses mType as the server sent it, so for type "home" with
				// defaultaddress true the title is "home" followed by the Default_text string in
				// parentheses.
				if(addressList.get(i).mDefaultaddress)
					setDefault(layoutHome, addressList.get(i).mType);
				else
					setNotDefault(layoutHome, addressList.get(i).mType);
			}
			else if(addressList.get(i).mType.equalsIgnoreCase("Business"))
			{
				setAddress(layoutBusiness,addressList.get(i).mAddress);
				setCount(layoutBusiness, addressList.get(i).mCount);

				if(addressList.get(i).mDefaultaddress)
					setDefault(layoutBusiness, addressList.get(i).mType);
				else
					setNotDefault(layoutBusiness, addressList.get(i).mType);
			}
			else if(addressList.get(i).mType.equalsIgnoreCase("Property"))
			{
				setAddress(layoutProperty,addressList.get(i).mAddress);
				setCount(layoutProperty, addressList.get(i).mCount);

				if(addressList.get(i).mDefaultaddress)
					setDefault(layoutProperty, addressList.get(i).mType);
				else
					setNotDefault(layoutProperty, addressList.get(i).mType);
			}
			else if(addressList.get(i).mType.equalsIgnoreCase("Shipping"))
			{
				setAddress(layoutShipping,addressList.get(i).mAddress);
				setCount(layoutShipping, addressList.get(i).mCount);

				if(addressList.get(i).mDefaultaddress)
					setDefault(layoutShipping, addressList.get(i).mType);
				else
					setNotDefault(layoutShipping, addressList.get(i).mType);
			}
			else if(addressList.get(i).mType.equalsIgnoreCase("Billing"))
			{
				setAddress(layoutBilling,addressList.get(i).mAddress);
				setCount(layoutBilling, addressList.get(i).mCount);

				if(addressList.get(i).mDefaultaddress)
					setDefault(layoutBilling, addressList.get(i).mType);
				else
					setNotDefault(layoutBilling, addressList.get(i).mType);
			}


		}


	}
	/**
	 * The setters look up their child views inside the given row, so all five rows can share the
	 * same child ids.
	 */
	private void setCount(View layout,String count)
	{
		TextView ctr = (TextView) layout.findViewById(R.id.textCount);
		ctr.setText(count);
	}
	private void setAddress(View layout,String address)
	{
		TextView ctr = (TextView) layout.findViewById(R.id.textAddress);
		ctr.setText(address);
	}

	/**
	 * Builds the title as the type name, a space, then the Default_text string in parentheses.
	 */
	private void setDefault(View layout,String layoutname)
	{

		TextView ctr = (TextView) layout.findViewById(R.id.textName);
		ctr.setText(layoutname+" ("+getString(R.string.Default_text)+")");

	}
	private void setNotDefault(View layout,String layoutname)
	{
		TextView ctr = (TextView) layout.findViewById(R.id.textName);
		ctr.setText(layoutname);
	}	

	@Override
	protected void onActionClicked() {
		
		super.onActionClicked();
		// The static is set to null before launch, so nothing an earlier screen left there is
		// carried into this add flow.
		Intent i= new Intent(this,SettingAddressDetails.class);
		SettingAddressDetails.address = null;
		startActivityForResult(i ,ADD_ADDRESS_DETAILS);
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any result code, including a cancel, triggers a full reload of the summary.
		super.onActivityResult(requestCode, resultCode, data);
		fillcount();
		
	}

	/**
	 * Gson maps these fields from the JSON keys named in each SerializedName annotation, and each
	 * array element of the response becomes one instance.
	 */
	public class AddressSettingReponse {
		@SerializedName("address")
		public String mAddress;
		@SerializedName("addressCode")
		public String mAddressCode;
		@SerializedName("count")
		public String mCount;
		@SerializedName("defaultaddress")
		public boolean mDefaultaddress;
		@SerializedName("type")
		public String mType;
		public AddressSettingReponse(String address,String addresscode,String count,boolean defaultaddress,String type)
		{
			mAddress=address;
			mAddressCode=addresscode;
			mCount=count;
			mDefaultaddress=defaultaddress;
			mType=type;
		}


	}

}

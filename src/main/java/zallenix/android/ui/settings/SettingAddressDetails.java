/*
 * Edits one saved address, or creates a new one when the shared static address is null, and posts
 * it to the server. On create the form is filled from that address, and then the country list is
 * fetched. When the countries arrive, the country spinner is set to the stored country, and its
 * selection listener fetches that country's states; onLoadState then picks the stored state.
 * Spinner listeners keep countryID, mCountry, stateID, mState and mType in step with the user's
 * choices. Every request reports back through onRequestComplete, which hops onto mHandler and
 * routes by request id, and the Save action builds the request body from the form fields and these
 * cached values.
 */
package zallenix.android.ui.settings;

import android.app.ProgressDialog;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.settings.Address;
import zallenix.android.REST.representations.settings.BaseAddress;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.PostalCodeFormater;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;

public class SettingAddressDetails extends IPhoneHeaderActivity {

	/**
	 * Request ids passed with each HttpGet or HttpPost and handed back to onRequestComplete to
	 * tell the three responses apart.
	 */
	private static final int HTTP_REQ_COUNTRY = 22311;
	private static final int HTTP_REQ_STATE = 22312;
	private static final int HTTP_POST_ADDRESS = 22313;

	private String mTitle = "";
	private String addressID = "";
	/**
	 * Address to edit, set by the list screen before it starts this activity; null means a new
	 * address. Because it is static, it outlives this activity and is read again on the next
	 * launch.
	 */
	public static Address address;
	

	Spinner addressTypes=null;
	private String mType = null;
	
	Spinner	mCountrySpinner = null;
	private String mCountry = "";
	
	Spinner mStateSpinner = null;
	private String mState = "";
	
	/**
	 * Ids sent on save; 1 is the fallback when a stored id cannot be parsed or the chosen country
	 * has no states.
	 */
	public int countryID = 1;
	public int stateID = 1;
	
	/**
	 * Parallel arrays: the spinner shows the localized labels, and the same index gives the
	 * contact code kept in mType and sent to the server.
	 */
	private String[] array_Address_Type;
	private String[] array_Address_Type_Contact;
	
	private CheckBox chkDefault;
	
	private EditText editAlias;
	private EditText editAddress1;
	private EditText editAddress2;
	private EditText editCity;
	private EditText mEditPostal;
	
	private CountryAdapter countryAdapter;
	private StateAdapter stateAdapter;
	
	public ArrayList<Country> CountryList;
	public ArrayList<State> StateList;
	
	/**
	 * Holds whichever GET was submitted last; onLoadCountry and onLoadState read their response
	 * data from it, so each handler relies on its own request being the latest one.
	 */
	private HttpGet mHttpGet;
	HttpPost<BaseAddress> mPostReq = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and views are set up only when isGlobalVariableExist() reports true.
		if(isGlobalVariableExist()){
			setContentView(R.layout.settings_address_details);
			
			mType = getString(R.string.Home_text);
			
			if(address!=null)
			{
				mTitle=address.address_alias;
				// A non-empty addressID later makes the save post an Address that carries this id.
				addressID = address.addressid;
			}
			else
				mTitle=getString(R.string.New_Address_text);
				
			setTitle(mTitle);

			setActionText(getString(R.string.Save_text));
			enableActionButton();
			showActionButton();
			
			setUpViews();
		}
	}
	
	private void setUpViews(){
		
		addressTypes = (Spinner)findViewById(R.id.addr_sett_type_spinner);
		array_Address_Type = new String [5];
		array_Address_Type_Contact = new String [5];
		
		array_Address_Type[0] = getString(R.string.Home_text);
		array_Address_Type_Contact[0] = "HOMECONTACT";

		array_Address_Type[1] = getString(R.string.Business_text);
		array_Address_Type_Contact[1] = "BUSINESSCONTACT";

		array_Address_Type[2] = getString(R.string.Property_text);
		array_Address_Type_Contact[2] = "PROPERTYCONTACT";

		array_Address_Type[3] = getString(R.string.Shipping_text);
		array_Address_Type_Contact[3] = "SHIPPINGCONTACT";

		array_Address_Type[4] = getString(R.string.Billing_text);
		array_Address_Type_Contact[4] = "BILLINGCONTACT";
		
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, array_Address_Type );
		addressTypes.setAdapter(arrayAdapter);

		addressTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// Stores the server code rather than the shown label, so position 1 gives
				// BUSINESSCONTACT.
				mType=array_Address_Type_Contact[position];
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		editAlias = (EditText)findViewById(R.id.addr_alias_edit);
		chkDefault = (CheckBox)findViewById(R.id.addr_sett_default_check);
		editAddress1 = (EditText)findViewById(R.id.addr_sett_address1_edit);
		editAddress2 = (EditText)findViewById(R.id.addr_sett_address2_edit);
		editCity = (EditText)findViewById(R.id.addr_sett_city_edit);
		mEditPostal = (EditText) findViewById(R.id.addr_sett_zip_edit);
		mEditPostal.setInputType(PostalCodeFormater.getInputType());
		mEditPostal.setFilters(PostalCodeFormater.getMaxLenght());
		
		mCountrySpinner = (Spinner)findViewById(R.id.addr_sett_country_spinner);
		mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				// Each country pick, including the programmatic one made in onLoadCountry, starts
				// a fresh state request for that country.
				Country country = (Country)countryAdapter.getItem(position);
				countryID = country.CountryId;
				mCountry = country.CountryName;
				loadStateList();
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		mStateSpinner = (Spinner)findViewById(R.id.addr_sett_state_spinner);
		mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				State state = (State)stateAdapter.getItem(position);
				stateID = state.stateProvinceId;
				mState = state.stateProvince;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		if(address!=null)
		{
			// indexOf returns -1 when the stored type is not one of the five codes.
			addressTypes.setSelection(Arrays.asList(array_Address_Type_Contact).indexOf(address.address_type));
			editAlias.setText(address.address_alias);
			// Matches "True" in any letter case; any other value leaves the box at its layout
			// default.
			if(address.addressdefault.equalsIgnoreCase("True"))
				chkDefault.setChecked(true);
			editAddress1.setText(address.address_line_1);
			editAddress2.setText(address.address_line_2);
			editCity.setText(address.city);
			mEditPostal.setText(address.postal_code);
		}
		// Runs after the listeners are attached, so the country selection made on load goes on to
		// trigger loadStateList.
		loadCountryList();
	}
	
	public void loadCountryList(){
		String countryReq = null;
		//Load list of countries
		
		try{
			// A missing resource is only logged; the list is then not requested and no progress
			// dialog is shown.
			countryReq = RESTkit.resourceFor("countries");
		}catch(ResourceNotFoundException e){
			ZallenixDEBUG.log(e.toString());
		}catch(Exception e){
			ZallenixDEBUG.log(e.toString());
		}
		if(countryReq!=null){
			countryReq = countryReq + "?as=json";
			mHttpGet = new HttpGet(countryReq,HTTP_REQ_COUNTRY,this);
			mWebService.submit(mHttpGet);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
		}
	}
	
	public void loadStateList(){
		String stateuri = null;
		
		try{
			stateuri = RESTkit.resourceFor("state");
		}catch(ResourceNotFoundException e){
			ZallenixDEBUG.log(e.toString());
		}catch(Exception e){
			ZallenixDEBUG.log(e.toString());
		}
		if(stateuri!=null){
			// With countryID 1 the URL becomes the state resource followed by /1?as=json.
			stateuri = stateuri + "/" + countryID;
			stateuri = stateuri + "?as=json";
			mHttpGet = new HttpGet(stateuri,HTTP_REQ_STATE,this);
			mWebService.submit(mHttpGet);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Loading_text), false);
		}
	}
	@Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
		super.onRequestComplete(aStatus, aReqId);
		// The callback may arrive off the UI thread, so the response is handled through mHandler.
		// Any non-200 status, whichever request it was for, closes the dialog and shows a network
		// error.
		mHandler.post(new Runnable(){
			 @Override
             public void run() {
				 if(aStatus == 200){
	                 switch (aReqId) {
	                 case HTTP_REQ_COUNTRY:
	                	 onLoadCountry();
	                         break;
	                 case HTTP_REQ_STATE:
	                	 onLoadState();
	                         break;
	                 case HTTP_POST_ADDRESS:
	                	 onSaveSettings();
	                         break;
	                 }
				 }else{
					 mProgressDialog.dismiss();
					 showToast(getString(R.string.Network_Error_text));
				 }
			 }
		});
	}
	
	protected void onLoadCountry(){
		// The TypeToken keeps the generic element type, so Gson builds Country objects rather than
		// plain maps.
		Type TList = new TypeToken<ArrayList<Country>>(){}.getType();
		CountryList = (ArrayList<Country>) mHttpGet.getDataAsArrayList(TList);
		countryAdapter = new CountryAdapter(CountryList);
		mCountrySpinner.setAdapter(countryAdapter);
		
		if(address!=null)
		{
			try
			{
				// A stored id that is not a number falls back to country 1.
				countryID = Integer.parseInt(address.countryid);
			}
			catch(Exception e){countryID=1;}
		}
		// Stops at the first country with a matching id; if none matches, the spinner keeps its
		// current position.
		for(int i=0;i<countryAdapter.getCount();i++){
			Country country=(Country) countryAdapter.getItem(i);
			if(country.CountryId==countryID) {
				mCountrySpinner.setSelection(i);
				break;
			}
		}
		mProgressDialog.dismiss();
	}
	
	protected void onLoadState(){
		Type TList = new TypeToken<ArrayList<State>>(){}.getType();
		StateList = (ArrayList<State>) mHttpGet.getDataAsArrayList(TList);
		stateAdapter = new StateAdapter(StateList);
		mStateSpinner.setAdapter(stateAdapter);
		
		if(address!=null)
		{
			try
			{
				stateID = Integer.parseInt(address.stateid);
			}
			catch(Exception e){stateID=1;}
		}
		// Starts from the first state; the loop below then moves the selection to the last entry
		// whose id matches stateID.
		mStateSpinner.setSelection(0);
		// With no states for the country, the save sends state id 1 and an empty state name.
		if(stateAdapter.getCount()==0){
			stateID=1;
			mState="";
		}
		for(int i=0;i<stateAdapter.getCount();i++){
			State state=(State) stateAdapter.getItem(i);
			if(state.stateProvinceId==stateID)
				mStateSpinner.setSelection(i);
		}
		mProgressDialog.dismiss();
	}
	
	protected void onSaveSettings() {
		mProgressDialog.dismiss();
		// Only response code "00" counts as saved: a toast shows and the activity closes, and the
		// list screen reloads when it regains control. Any other code leaves the form open with no
		// message.
		reqAddressSettingsResponse rsp = mPostReq.getDataAsInstance(reqAddressSettingsResponse.class);
		if(rsp.mResponse.getCode().equalsIgnoreCase("00"))
		{
			Toast.makeText(this, getString(R.string.Saved_successfully_text), 3000).show();
			finish();
		}
	}
	
	@Override
	protected void onActionClicked() {
		super.onActionClicked();
		String addressUri = null;
		try{
			addressUri = RESTkit.resourceFor("user_address_settings_save");
		}catch(ResourceNotFoundException e){
			ZallenixDEBUG.log(e.toString());
		}catch(Exception e){
			ZallenixDEBUG.log(e.toString());
		}
		if(addressUri!=null){
			addressUri = addressUri + "?as=json";
			Log.i("SettingAddressDetails Action Clicked", addressUri);
			
			BaseAddress addressPost;
			// An existing address is posted as an Address carrying its id, and a new one as a
			// BaseAddress without an id. Both use the country and state names and ids cached by
			// the spinner listeners.
			if(addressID.length()>0)
				addressPost = new Address(editAlias.getText().toString(), editAddress1.getText().toString(), editAddress2.getText().toString(), mType, checkDefault(), addressID, editCity.getText().toString(), mCountry, Integer.toString(countryID), mState, Integer.toString(stateID), mEditPostal.getText().toString());
			else
				addressPost = new BaseAddress(editAlias.getText().toString(), editAddress1.getText().toString(), editAddress2.getText().toString(), mType, checkDefault(), editCity.getText().toString(), mCountry, Integer.toString(countryID), mState, Integer.toString(stateID), mEditPostal.getText().toString());
			
			// Passes the runtime class, so the body is serialized as the Address or BaseAddress
			// chosen above.
			mPostReq = new HttpPost<BaseAddress>(addressUri, addressPost, addressPost.getClass(), HTTP_POST_ADDRESS, this);
			// A new engine connection and Handler are made on the UI thread before submitting, and
			// the response is posted back through this Handler.
			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
			mWebService.submit(mPostReq);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
		}		
	}
	
	/**
	 * Sent as the text "true" or "false", which the case-insensitive check used when loading also
	 * accepts.
	 */
	private String checkDefault(){
		if (chkDefault.isChecked())
			return "true";
		else
			return "false";
	}
	
	/**
	 * Gson target for the save reply; the JSON key response maps to mResponse, whose code decides
	 * success.
	 */
	public class reqAddressSettingsResponse implements Serializable{
		public static final long serialVersionUID = 0L;
		@SerializedName("response")
		ServerResponse mResponse;
	}
	
	/**
	 * Minimal adapter over the fetched states. It never notifies observers, so new data appears
	 * only by building a new adapter and setting it on the spinner.
	 */
	private class StateAdapter implements SpinnerAdapter {
		
		ArrayList<State> state;
		
		public StateAdapter(ArrayList<State> data){
			state = data;
		}
		
		@Override
		public int getCount() {
			return state.size();
		}

		@Override
		public Object getItem(int pos) {
			return state.get(pos);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return android.R.layout.simple_spinner_dropdown_item;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent ) {

			// A new TextView is built on every call and convertView is not reused; the drop-down
			// list uses the same view.
			TextView v = new TextView(getApplicationContext());
			v.setTextColor(Color.BLACK);
			v.setText(state.get(position).stateProvince);
			v.setPadding(4, 8, 0, 8);
			v.setTextSize(16);

			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getView(position, convertView, parent);
		}
	}
	
	/**
	 * Same structure as StateAdapter, but shows CountryName for each country.
	 */
	private class CountryAdapter implements SpinnerAdapter {
		
		ArrayList<Country> country;
		
		public CountryAdapter(ArrayList<Country> data){
			country = data;
		}
		
		@Override
		public int getCount() {
			return country.size();
		}

		@Override
		public Object getItem(int pos) {
			return country.get(pos);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return android.R.layout.simple_spinner_dropdown_item;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent ) {

			TextView v = new TextView(getApplicationContext());
			v.setTextColor(Color.BLACK);
			v.setText(country.get(position).CountryName);
			v.setPadding(4, 8, 0, 8);
			v.setTextSize(16);

			return v;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getView(position, convertView, parent);
		}
	}
	
	/**
	 * Gson model for one country entry; the annotated names equal the JSON keys.
	 */
	public class Country {
		@SerializedName("CountryCode")
		public String CountryCode;

		@SerializedName("CountryId")
		public int CountryId;

		@SerializedName("CountryName")
		public String CountryName;
		
		public Country(String CountryCode, int CountryId,String CountryName){
			this.CountryCode=CountryCode;
			this.CountryId=CountryId;
			this.CountryName=CountryName;
		}
	}
	
	/**
	 * Gson model for one state entry; stateProvinceId is matched against stateID, and
	 * stateProvince is shown and sent as the state name.
	 */
	public class State {
		@SerializedName("abbreviation")
		public String abbreviation;

		@SerializedName("stateProvince")
		public String stateProvince;
		
		@SerializedName("stateProvinceId")
		public int stateProvinceId;

		public State(String abbreviation, String stateProvince,int stateProvinceId) {
			this.abbreviation = abbreviation;
			this.stateProvince = stateProvince;
			this.stateProvinceId = stateProvinceId;
			
		}
	}

}

/*
 * Edits one customer record held in the shared data cache. onCreate copies each cached field into
 * the text boxes and four spinners (purchase, relationship, country, state), save() writes the
 * widgets back, and clear() blanks them. Each spinner's choice lives in an index field where -1
 * means none. A per-spinner skip flag and the shared mDataCleared flag decide whether a selection
 * callback stores its row or not. The save button and the back key both call save(), set result 0
 * and finish.
 */
package zallenix.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import zallenix.android.R;
import zallenix.android.base.Activity;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.PostalCodeFormater;

public class AddCustomerInfo extends Activity
{
	/**
	 * Raised by clear() so that the selection callbacks fired by its resets store -1 instead of
	 * row 0. Only the country listener and the runnable clear() posts lower it again.
	 */
	Boolean mDataCleared = false;
	Button mClear = null;
	Button mClose = null;
	
	Spinner mPurchaseInfoSpinner = null;
	/**
	 * True while row 0 shows the placeholder label. The first selection callback, fired for that
	 * initial row 0, is swallowed so the index stays -1 until the user really picks a row.
	 */
	Boolean mSkipPurchaseInfo = false;
	/**
	 * Raw resource labels. save() looks up the stored type name here, never in the items array, so
	 * the placeholder text cannot reach the cache.
	 */
	String[] mPurchaseInfoTypes = null;
	/**
	 * Row picked in the purchase spinner, or -1 for none. save() stores it as purchaseIndex and
	 * uses it to look up purchaseType.
	 */
	int	mSelectedPurchaseInfoIndex = -1;
	/**
	 * The adapter is built over this array, so its elements are rewritten in place (row 0 swaps
	 * between placeholder and real label) rather than replaced by a new array.
	 */
	String[] mPurchaseInfoTypeItems = null;	
	EditText mPurchaseInfoEdit = null;
	
	int	mSelectedRelationShipIndex = -1;
	Spinner mRelationshipInfoSpinner = null;
	Boolean mSkipRelationship = false;
	String[] mRelationshipInfoTypes = null;
	String[] mRelationshipInfoTypeItems = null;	
	EditText mRelationInfoEdit = null;
	
	EditText firstname = null;
	EditText lastname = null;
	EditText mPhoneEdit = null;
	EditText email = null;
	EditText addr1 = null;
	EditText addr2 = null;
	EditText city = null;
	Spinner mStateSpinner = null;
	String mState = new String("");
	Boolean mSkipState = false;
	String[] mStates = null;
	int mStateIndex = -1;
	String[] mStateItems = null;
	EditText mZipEdit = null;
	
	Spinner mCountrySpinner = null;
	Boolean mSkipCountry = false;
	int mCountryIndex = -1;
	String[] mCountries = null;
	String[] mCountryItems = null;
	
	EditText company = null;
	EditText occupation = null;
	
	/**
	 * Used by both buttons to hide the soft keyboard before acting.
	 */
	InputMethodManager mIm = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Setup runs only when the base class check passes; otherwise no layout is set and every
		// widget field stays null.
		if (isGlobalVariableExist())
		{
			setContentView(R.layout.add_customer_info);
			// Every load and save goes through mDataCache.customerInfo.
			mDataCache = DataCacheEngine.connect();

			mIm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);		

			mClear = (Button)findViewById(R.id.add_customer_info_clear_btn);
			mClear.setOnClickListener(new Button.OnClickListener()
			{			
				@Override
				public void onClick(View v)
				{
					// Clearing only resets the widgets; the cache keeps its old values until
					// save() runs.
					mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.startAnimation(AnimationUtils.loadAnimation(AddCustomerInfo.this, R.anim.image_click));
					clear();
				}
			});

			mClose = (Button)findViewById(R.id.add_customer_info_save_btn);
			mClose.setOnClickListener(new Button.OnClickListener()
			{			
				@Override
				public void onClick(View v)
				{
					mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.startAnimation(AnimationUtils.loadAnimation(AddCustomerInfo.this, R.anim.image_click));
					// Saving before finish means the cache already holds the widget values when
					// control returns to the caller.
					save();
					AddCustomerInfo.this.setResult(0);
					AddCustomerInfo.this.finish();
				}
			});

			/* Purchase */
			mPurchaseInfoSpinner = (Spinner) findViewById(R.id.add_customerinfo_purchaseinfo_spinner);
			mPurchaseInfoTypes = getResources().getStringArray(R.array.purchaseInfoTypes);
			int max = mPurchaseInfoTypes.length;
			// Same length as the resource array, so every position is a valid index into both.
			mPurchaseInfoTypeItems = new String[max];
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mPurchaseInfoTypeItems);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mPurchaseInfoSpinner.setAdapter(adapter);
			mPurchaseInfoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
				{			
					// Any selection puts the real label back in row 0, so the placeholder lasts
					// only until the first callback.
					mPurchaseInfoTypeItems[0] = mPurchaseInfoTypes[0];
					
					// A callback caused by clear() must not record row 0 as a real choice.
					if (mDataCleared)
					{
						mSelectedPurchaseInfoIndex = -1;
						return;
					}
					
					if (mSkipPurchaseInfo)
					{
						mSkipPurchaseInfo = false;
						return;
					}
					
					mSelectedPurchaseInfoIndex = position;
				}
				public void onNothingSelected(AdapterView<?> arg0)
				{ /* Empty */ }
			});

			// Example: a cached index of -1 shows the type_text placeholder in row 0 and real
			// labels in rows 1 to max-1, and sets the skip flag. A cached index of 2 shows all
			// real labels, sets the index to 2 and selects row 2; its callback then stores 2
			// again.
			if(mDataCache.customerInfo.purchaseIndex == -1)
			{
				mPurchaseInfoTypeItems[0] = this.getString(R.string.type_text);
				for(int i = 1; i < max; i++)
					mPurchaseInfoTypeItems[i] = mPurchaseInfoTypes[i];
				mSkipPurchaseInfo = true;
			}
			else
			{
				for(int i = 0; i < max; i++)
					mPurchaseInfoTypeItems[i] = mPurchaseInfoTypes[i];
				mSelectedPurchaseInfoIndex = mDataCache.customerInfo.purchaseIndex;
				mPurchaseInfoSpinner.setSelection(mSelectedPurchaseInfoIndex, true);
			}
			
			mPurchaseInfoEdit = (EditText)findViewById(R.id.add_customerinfo_purchaseinfo_edit);
			// An empty cached value leaves the box as the layout defines it. A null cached field
			// would throw here, so the cache must hold strings, not nulls.
			if (!(mDataCache.customerInfo.purchaseInfo.equalsIgnoreCase("")))
				mPurchaseInfoEdit.setText(mDataCache.customerInfo.purchaseInfo);

			/* Relationship */
			mRelationshipInfoSpinner = (Spinner) findViewById(R.id.add_customerinfo_relationshipinfo_spinner);
			mRelationshipInfoTypes = getResources().getStringArray(R.array.relationshipInfoTypes);
			max = mRelationshipInfoTypes.length;
			mRelationshipInfoTypeItems = new String[max];
			ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mRelationshipInfoTypeItems);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mRelationshipInfoSpinner.setAdapter(adapter1);
			mRelationshipInfoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				// Same rules as the purchase listener, applied to the relationship fields.
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
				{			
					mRelationshipInfoTypeItems[0] = mRelationshipInfoTypes[0];
					
					if (mDataCleared)
					{
						mSelectedRelationShipIndex = -1;
						return;
					}
					
					if (mSkipRelationship)
					{
						mSkipRelationship = false;
						return;
					}
					
					mSelectedRelationShipIndex = position;
				}
				public void onNothingSelected(AdapterView<?> arg0)
				{ /* Empty */ }
			});

			if(mDataCache.customerInfo.relationshipIndex == -1)
			{
				mRelationshipInfoTypeItems[0] = this.getString(R.string.type_text);
				for(int i = 1; i < max; i++)
					mRelationshipInfoTypeItems[i] = mRelationshipInfoTypes[i];
				mSkipRelationship = true;
			}
			else
			{
				for(int i = 0; i < max; i++)
					mRelationshipInfoTypeItems[i] = mRelationshipInfoTypes[i];
				mSelectedRelationShipIndex = mDataCache.customerInfo.relationshipIndex;
				mRelationshipInfoSpinner.setSelection(mSelectedRelationShipIndex, true);
			}			
			
			mRelationInfoEdit = (EditText)findViewById(R.id.add_customerinfo_relationship_edit);
			if (!(mDataCache.customerInfo.relationshipInfo.equalsIgnoreCase("")))
				mRelationInfoEdit.setText(mDataCache.customerInfo.relationshipInfo);

			firstname = (EditText)findViewById(R.id.add_customerinfo_firstname_edit);
			if (!(mDataCache.customerInfo.firstname.equalsIgnoreCase("")))
				firstname.setText(mDataCache.customerInfo.firstname);
			
			lastname = (EditText)findViewById(R.id.add_customerinfo_lastname_edit);
			if (!(mDataCache.customerInfo.lastname.equalsIgnoreCase("")))
				lastname.setText(mDataCache.customerInfo.lastname);

			mPhoneEdit = (EditText)findViewById(R.id.add_customerinfo_phone_edit);
			// The watcher is attached before the cached number is loaded, so that number is
			// formatted as it appears.
			mPhoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			if (!(mDataCache.customerInfo.phone.equalsIgnoreCase("")))
				mPhoneEdit.setText(mDataCache.customerInfo.phone);

			email = (EditText)findViewById(R.id.add_customerinfo_email_edit);
			if (!(mDataCache.customerInfo.email.equalsIgnoreCase("")))
				email.setText(mDataCache.customerInfo.email);

			addr1 = (EditText)findViewById(R.id.add_customerinfo_address1_edit);
			if (!(mDataCache.customerInfo.address1.equalsIgnoreCase("")))
				addr1.setText(mDataCache.customerInfo.address1);

			addr2 = (EditText)findViewById(R.id.add_customerinfo_address2_edit);
			if (!(mDataCache.customerInfo.address2.equalsIgnoreCase("")))
				addr2.setText(mDataCache.customerInfo.address2);

			city = (EditText)findViewById(R.id.add_customerinfo_city_edit);
			if (!(mDataCache.customerInfo.city.equalsIgnoreCase("")))
				city.setText(mDataCache.customerInfo.city);

			mZipEdit = (EditText)findViewById(R.id.add_customerinfo_postal_edit);
			// Input type and length filters are set before setText, so the cached postal code also
			// passes through the filters.
			mZipEdit.setInputType(PostalCodeFormater.getInputType());
			mZipEdit.setFilters(PostalCodeFormater.getMaxLenght());
			if (!(mDataCache.customerInfo.postal.equalsIgnoreCase("")))
				mZipEdit.setText(mDataCache.customerInfo.postal);

			/* Country select */
			mCountrySpinner = (Spinner) findViewById(R.id.add_customerinfo_country_spinner);
			mCountries = getResources().getStringArray(R.array.Countries);
			max = mCountries.length;
			mCountryItems = new String[max];
			ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mCountryItems);
			adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mCountrySpinner.setAdapter(adapter3);
			mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
				{			
					// Restores the real label in row 0, as the other listeners do.
					mCountryItems[0] = mCountries[0];
					
					// Of the listeners only this one clears mDataCleared (the runnable clear() posts
					// does too); country is also the last spinner clear() resets.
					if (mDataCleared)
					{
						mCountryIndex = -1;
						mDataCleared = false;
						return;
					}
					
					// Swallows the initial row-0 callback when the placeholder is shown.
					if (mSkipCountry)
					{
						mSkipCountry = false;
						return;
					}
					
					mCountryIndex = position;
				}
				public void onNothingSelected(AdapterView<?> arg0)
				{ /* Empty */ }
			});

			if(mDataCache.customerInfo.countryIndex == -1)
			{
				// Countries use their own country_text placeholder instead of type_text.
				mCountryItems[0] = this.getString(R.string.country_text);
				for(int i = 1; i < max; i++)
					mCountryItems[i] = mCountries[i];
				mSkipCountry = true;
			}
			else
			{
				for(int i = 0; i < max; i++)
					mCountryItems[i] = mCountries[i];
				mCountryIndex = mDataCache.customerInfo.countryIndex;
				mCountrySpinner.setSelection(mCountryIndex, true);
			}
			
			/* State select */
			mStateSpinner = (Spinner) findViewById(R.id.add_customerinfo_state_spinner);
			mStates = getResources().getStringArray(R.array.States);
			max = mStates.length;
			mStateItems = new String[max];
			ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mStateItems);
			adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mStateSpinner.setAdapter(adapter2);
			mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
				{			
					// Unlike the country listener, this one leaves mDataCleared raised, so the
					// country reset or the posted runnable must lower it.
					mStateItems[0] = mStates[0];
					
					if (mDataCleared)
					{
						mStateIndex = -1;
						return;
					}
					
					if (mSkipState)
					{
						mSkipState = false;
						return;
					}
					
					mStateIndex = position;
				}
				public void onNothingSelected(AdapterView<?> arg0)
				{ /* Empty */ }
			});

			if(mDataCache.customerInfo.stateIndex == -1)
			{
				// Example: with no cached state, row 0 reads state_text and save() stores "" with
				// index -1 until a row is picked.
				mStateItems[0] = this.getString(R.string.state_text);
				for(int i = 1; i < max; i++)
					mStateItems[i] = mStates[i];
				mSkipState = true;
			}
			else
			{
				for(int i = 0; i < max; i++)
					mStateItems[i] = mStates[i];
				mStateIndex = mDataCache.customerInfo.stateIndex;
				mStateSpinner.setSelection(mStateIndex, true);
			}
			
			company = (EditText)findViewById(R.id.add_customerinfo_company_edit);
			if (!(mDataCache.customerInfo.company.equalsIgnoreCase("")))
				company.setText(mDataCache.customerInfo.company);

			occupation = (EditText)findViewById(R.id.add_customerinfo_occupation_edit);
			if (!(mDataCache.customerInfo.occupation.equalsIgnoreCase("")))
				occupation.setText(mDataCache.customerInfo.occupation);
			
		}
	}

	private void save()
	{
		// A -1 index stores "" as the type and keeps -1 as the index. Example: index 3 stores
		// mPurchaseInfoTypes[3] and 3.
		mDataCache.customerInfo.purchaseType = (mSelectedPurchaseInfoIndex > -1) ? mPurchaseInfoTypes[mSelectedPurchaseInfoIndex] : "";
		mDataCache.customerInfo.purchaseIndex = mSelectedPurchaseInfoIndex;
		mDataCache.customerInfo.purchaseInfo = mPurchaseInfoEdit.getText().toString();
		
		mDataCache.customerInfo.relationshipType = (mSelectedRelationShipIndex > -1) ? mRelationshipInfoTypes[mSelectedRelationShipIndex] : "";
		mDataCache.customerInfo.relationshipIndex = mSelectedRelationShipIndex;
		mDataCache.customerInfo.relationshipInfo = mRelationInfoEdit.getText().toString();
		
		mDataCache.customerInfo.firstname = firstname.getText().toString();
		mDataCache.customerInfo.lastname = lastname.getText().toString();
		mDataCache.customerInfo.phone = mPhoneEdit.getText().toString();
		mDataCache.customerInfo.email = email.getText().toString();
		mDataCache.customerInfo.address1 = addr1.getText().toString();
		mDataCache.customerInfo.address2 = addr2.getText().toString();
		mDataCache.customerInfo.city = city.getText().toString();
		// Example: mStateIndex 4 stores mStates[4] as the name and 4 as stateIndex, so the next
		// onCreate reselects row 4.
		mDataCache.customerInfo.state = (mStateIndex > -1) ? mStates[mStateIndex] : "";
		mDataCache.customerInfo.stateIndex = mStateIndex;
		mDataCache.customerInfo.postal = mZipEdit.getText().toString();
		// Name and index are saved together; onCreate reads only the index back to choose the
		// spinner row.
		mDataCache.customerInfo.country = (mCountryIndex > -1) ? mCountries[mCountryIndex] : "";
		mDataCache.customerInfo.countryIndex = mCountryIndex;
		mDataCache.customerInfo.company = company.getText().toString();
		mDataCache.customerInfo.occupation = occupation.getText().toString();
	}
	
	private void clear()
	{
		int max = mPurchaseInfoTypes.length;
		
		// Raised before any spinner is reset, so every callback those resets fire sees it and
		// stores -1.
		mDataCleared = true;
		// notifyDataSetChanged below makes the spinner redraw with the placeholder back in row 0.
		mPurchaseInfoTypeItems[0] = this.getString(R.string.type_text);
		for(int i = 1; i < max; i++)
			mPurchaseInfoTypeItems[i] = mPurchaseInfoTypes[i];
		((BaseAdapter) mPurchaseInfoSpinner.getAdapter()).notifyDataSetChanged();
		// The index is also set to -1 directly, because a spinner already on row 0 fires no
		// callback to do it.
		mPurchaseInfoSpinner.setSelection(0, true);
		mSelectedPurchaseInfoIndex = -1;		
		mPurchaseInfoEdit.setText("");

		max = mRelationshipInfoTypes.length;
		mRelationshipInfoTypeItems[0] = this.getString(R.string.type_text);
		for(int i = 1; i < max; i++)
			mRelationshipInfoTypeItems[i] = mRelationshipInfoTypes[i];
		((BaseAdapter) mRelationshipInfoSpinner.getAdapter()).notifyDataSetChanged();
		mRelationshipInfoSpinner.setSelection(0, true);
		mSelectedRelationShipIndex = -1;		
		mRelationInfoEdit.setText("");

		// Plain text boxes need no flag; setting them to "" is enough.
		firstname.setText("");
		lastname.setText("");
		mPhoneEdit.setText("");
		email.setText("");
		addr1.setText("");
		addr2.setText("");
		city.setText("");

		max = mStates.length;
		mStateItems[0] = this.getString(R.string.state_text);
		for(int i = 1; i < max; i++)
			mStateItems[i] = mStates[i];
		((BaseAdapter) mStateSpinner.getAdapter()).notifyDataSetChanged();
		// Same reset pattern as above: placeholder, redraw, select row 0, index -1.
		mStateSpinner.setSelection(0, true);
		mStateIndex = -1; 
		mZipEdit.setText("");

		max = mCountries.length;
		mCountryItems[0] = this.getString(R.string.country_text);
		for(int i = 1; i < max; i++)
			mCountryItems[i] = mCountries[i];
		((BaseAdapter) mCountrySpinner.getAdapter()).notifyDataSetChanged();
		// Country is reset last so its listener, which lowers mDataCleared, runs after the other
		// spinners' callbacks.
		mCountrySpinner.setSelection(0, true);
		mCountryIndex = -1;

		company.setText("");
		occupation.setText("");

		// The country listener lowers the flag, but a spinner already on row 0 reports nothing.
		// Posted, this runs after the callbacks of the resets above.
		mCountrySpinner.post(new Runnable()
		{
			public void run()
			{
				mDataCleared = false;
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		// The back key saves the same way as the save button, so leaving the screen keeps the
		// edits.
		save();
		setResult(0);
		finish();
	}
}

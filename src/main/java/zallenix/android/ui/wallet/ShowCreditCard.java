/*
 * Activity screen that shows one card from the cached wallet list and lets the user edit its
 * label, expiration date and billing address, make it the default, or delete it. onCreate wires
 * the views, picks the cached item named by the "Index" extra and fills the form, with
 * parseDescription pulling the holder name, number and expiry out of the item's description text.
 * makeDefault, save and delete each build a members URI, encrypt the wallet id with the session
 * key, show a progress dialog and submit a request. onRequestComplete runs later on the UI
 * handler; on success it clears the cached wallet and finishes with RESULT_OK. mPostReq is shared
 * by the default and delete requests, so each completion reads whichever of them was submitted
 * last.
 */
package zallenix.android.ui.wallet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.wallet.ModifiedCard;
import zallenix.android.REST.representations.wallet.WalletDefault;
import zallenix.android.REST.representations.wallet.WalletItem;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.PostalCodeFormater;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class ShowCreditCard extends zallenix.android.base.Activity  {

	/**
	 * Last parsed server reply, filled in onRequestComplete from whichever request just finished.
	 */
	ServerResponse rsp = null;		
	HttpPut<ModifiedCard> mPutReq = null;
	HttpPost<WalletDefault> mPostReq = null;
	WalletItem mItem = null;
	String mWalletId = null;
	ImageView mDefault = null;
	/**
	 * Whether the card is already the default; the toggle's click only sends a request while this
	 * is false.
	 */
	Boolean mDefaultON = false;
	/**
	 * Position of the shown card in mDataCache.wallet, read from the "Index" extra.
	 */
	int mIndex = 0;
	
	/**
	 * Request ids handed to HttpPost/HttpPut and returned as aReqId, so onRequestComplete can tell
	 * the three calls apart.
	 */
	static final int HTTP_REQ_MAKEDEFAULT = 1;
	static final int HTTP_REQ_SAVE = 2; 
	static final int HTTP_REQ_DELETE = 3; 
	
	ImageView mDeleteBtn = null;
	Button mSaveBtn = null;
	EditText mWalletNameEdit = null;
	String mWalletName = "";
	EditText mExpEdit = null;
	/**
	 * Length of the expiration text after the previous edit; comparing it with the new length
	 * tells typing from deleting, so the slash is only added while the text grows.
	 */
	int mExpLen = 0;
	/**
	 * Expiration in MM/YY form; save slices it at fixed positions, so it must hold at least five
	 * characters by then.
	 */
	String mExp = null;
	EditText mFirstNameEdit = null;
	EditText mLastNameEdit = null;
	EditText mAddr1Edit = null;
	EditText mAddr2Edit = null;
	EditText mCityEdit = null;
	EditText mZipEdit = null;
	Spinner mStateSpinner = null;
	/**
	 * Used until the spinner reports a selection or the card's state is matched below.
	 */
	String mState = "Alabama";
	Spinner mCountrySpinner = null;
	String mCountry = "United States";
	/**
	 * Filled by parseDescription and shown read-only; both are sent back unchanged by save.
	 */
	String mCardNum = "";
	String mNameOnCard = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// All setup depends on this check; when it is false no layout is set and every view field
		// stays null.
		if (isGlobalVariableExist())
		{	
			setContentView(R.layout.show_creditcard);
			
			// Get access to the data cache singleton object
			mDataCache = DataCacheEngine.connect();
		
			// Setup the UI components in the layout
			mSaveBtn = (Button) findViewById(R.id.show_creditcard_save_btn);
			// Only edits to the wallet-name field enable Save; changes to the other fields alone
			// leave it disabled.
			mSaveBtn.setEnabled(false);
			mSaveBtn.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				save();
    			}
    		});	
			
			// Capture the Wallet (Credit Card) Name
			mWalletNameEdit = (EditText) findViewById(R.id.show_creditcard_name_edit);
			mWalletNameEdit.addTextChangedListener(new TextWatcher() 
			{   
				public void afterTextChanged(Editable s)  
				{	
					mWalletName = s.toString();
					mSaveBtn.setEnabled(true);
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			} ); 
			
			// Setup the 'default' toggles
	        mDefault = (ImageView) findViewById(R.id.show_creditcard_default_toggle);   
	        mDefault.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				// The toggle is switched on at once and onRequestComplete switches it back off
    				// when the request fails.
    				if (!mDefaultON)
    				{
    					mDefault.setImageResource(R.drawable.slider_on);
    					makeDefault();
    				}
    			}
    		});
	        
	        // Expiration date input, formatted as MM/YY while typing
			mExpEdit = (EditText) findViewById(R.id.show_creditcard_expiration_edit);
			mExpEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			mExpEdit.addTextChangedListener(new TextWatcher() 
			{   
				public void afterTextChanged(Editable s)  
				{	
					int len = s.length();
					
					if (len == 0)
					{
						mExpLen = 0;
						mExp = "";
					}
					else
					{
						char ch = s.charAt(len-1);
						
						// A first month digit other than 0 or 1 is removed, since no month can
						// start with it.
						if ((len == 1) && (ch != '0') && (ch != '1'))
						{
							s.delete(0, 1);
							len = 0;
						}
						
						// The second month digit limits the month to 01..12: "00" is rejected, and
						// after '1' only 0, 1 or 2 are kept.
						if (len == 2)
						{
							if ((s.charAt(0) == '0') && (ch == '0'))
							{
								s.delete(1, 2);
								len = 1;
							}
							else if ((s.charAt(0) == '1') && (ch != '0') && (ch != '1') && (ch != '2'))
							{
								s.delete(1, 2);
								len = 1;
							}
						}
						
						// At length 4 the first year digit sits after the slash and can't be '0'.
						if ((len == 4) && (ch < '1'))
						{
							s.delete(3, 4);
							len = 3;
						} 
						
						// A final year digit of 0 or 1 after a '1' is dropped, so with the rule above
						// the year ranges 12..99.
						if ((len == 5) && (s.charAt(3) == '1') && ((ch == '0') || (ch == '1')))
						{
							s.delete(4, 5);
							len = 3;
						} 
	
						// Editing s inside afterTextChanged fires this watcher again; the nested
						// call sees the slash already present and leaves it. The outer call then
						// stores length 2 for "MM/", so deleting the slash leaves "MM" without
						// re-adding it.
						if ( (mExpLen < len) && (len == 2) )
						{	
							// The key listener accepts only "/" around the edit and is set back to
							// digits right after.
							mExpEdit.setKeyListener(DigitsKeyListener.getInstance("/"));
							s.append("/");	
							mExpEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
						}
						else if ( (mExpLen < len) && (len == 3) && (s.charAt(2) != '/') )
						{
							mExpEdit.setKeyListener(DigitsKeyListener.getInstance("/"));
							s.insert(2, "/");
							mExpEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
						}
						
						mExpLen = len;
						mExp = s.toString();	
					} // end of else
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

			} ); 
			
			mExpEdit.setOnClickListener(new View.OnClickListener() 
    		{
    			public void onClick(View v) 
    			{
    				// Clicking moves the cursor to the end, because the watcher's checks assume
    				// characters are added or removed at the end.
    				mExpEdit.setSelection(mExpEdit.getText().length());  		
    			}
    		});	
			
			mFirstNameEdit = (EditText) findViewById(R.id.show_creditcard_firstname_edit);
	        
			mLastNameEdit = (EditText) findViewById(R.id.show_creditcard_lastname_edit);
			
			mAddr1Edit = (EditText) findViewById(R.id.show_creditcard_address1_edit);
			
			mAddr2Edit = (EditText) findViewById(R.id.show_creditcard_address2_edit);
			
			mCityEdit = (EditText) findViewById(R.id.show_creditcard_city_edit);
			
			// Setup the zip/postal code
			mZipEdit = (EditText) findViewById(R.id.show_creditcard_postal_edit);
			// Input type and length filter for the postal code both come from PostalCodeFormater.
			mZipEdit.setInputType(PostalCodeFormater.getInputType());
			mZipEdit.setFilters(PostalCodeFormater.getMaxLenght());

			// Setup the states spinner
	        mStateSpinner = (Spinner) findViewById(R.id.show_creditcard_state_spinner);
	        ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource(this, R.array.States, android.R.layout.simple_spinner_item);
	        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        mStateSpinner.setAdapter(stateAdapter);
	        mStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	        {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) 
				{
					// The adapter is built from the same States array, so the position maps
					// straight to the state name.
					mState = getResources().getStringArray(R.array.States)[position];
				}

				public void onNothingSelected(AdapterView<?> arg0) { }
			});
	        
	    	mCountrySpinner = (Spinner) findViewById(R.id.show_creditcard_country_spinner);
	        ArrayAdapter<CharSequence> countryAdapter = ArrayAdapter.createFromResource(this, R.array.Countries, android.R.layout.simple_spinner_item);
	        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        mCountrySpinner.setAdapter(countryAdapter);
	        mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	        {
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) 
				{
					mCountry = getResources().getStringArray(R.array.Countries)[position];
				}

				public void onNothingSelected(AdapterView<?> arg0) { }
			});
	        // Starting country selection; it is replaced below when the card's billing country
	        // matches an entry.
	        mCountrySpinner.setSelection(224);
			
			// Setup the delete button
	        mDeleteBtn = (ImageView) findViewById(R.id.show_creditcard_delete_btn);
			mDeleteBtn.setOnClickListener(new View.OnClickListener() 
			{
	    		public void onClick(View v) 
	    		{
	                // The click animation starts first and the confirmation dialog is posted 200
	                // ms later.
	                v.startAnimation(AnimationUtils.loadAnimation(ShowCreditCard.this, R.anim.image_click));
	    			(new Handler()).postDelayed(new Runnable() 
	    			{
	    		         @Override
	    				 public void run() 
	    		         {
	    		        	 showConfirmation();
	    			     }
	    			}, 200);  
	    		}
	    	});
						
			// Get the index of selected credit card in the mDataCache.wallet
	        Bundle extras = getIntent().getExtras();
	        if (extras != null)
	        {
	        	// Bundle.getInt returns 0 when "Index" is absent; the index must be valid for
	        	// mDataCache.wallet or get throws.
	        	mIndex = extras.getInt("Index");
	    		mItem = mDataCache.wallet.get(mIndex);
	    		mWalletId = mItem.id;
	    		
	    		// Populate the UI components (EditText, spinner) using data in the mItem
	    		mWalletName = mItem.name;
	    		mWalletNameEdit.setText(mWalletName);
	    		// Set again because setText above fires the name watcher, which would otherwise
	    		// leave Save enabled.
	    		mSaveBtn.setEnabled(false);
	    		
	    		if (mItem.defaultwallet)
	    		{	    				    				
	    			mDefault.setImageResource(R.drawable.slider_on);
	    			mDefaultON = true;
	    		}
	    		else
	    		{
	    			mDefault.setImageResource(R.drawable.slider_off);
	    			mDefaultON = false;
	    		}
	    	
	    		TextView type = (TextView) findViewById(R.id.show_creditcard_type);
	    		type.setText(mItem.type);
	    		
	    		// parseDescription sets mExpLen before filling the expiration field, so the
	    		// watcher sees no growth and adds no slash.
	    		parseDescription(mItem.description);
	    		
	    		// An empty billing value leaves the field as the layout defines it.
	    		if (mItem.billingfirstname.length() > 0)
	    			mFirstNameEdit.setText(mItem.billingfirstname);
	    		if (mItem.billinglastname.length() > 0)
	    			mLastNameEdit.setText(mItem.billinglastname);
	    		if (mItem.billingaddress1.length() > 0)
	    			mAddr1Edit.setText(mItem.billingaddress1);
	    		if (mItem.billingaddress2.length() > 0)
	    			mAddr2Edit.setText(mItem.billingaddress2);
	    		if (mItem.billingcity.length() > 0)
	    			mCityEdit.setText(mItem.billingcity);
	    		
	    		// The state is matched case-insensitively by name; with no match the spinner and
	    		// mState keep their defaults.
	    		String[] temp = getResources().getStringArray(R.array.States);
	    		int len = temp.length;
	    		for (int i = 0; i < len; i++)
	    		{
	    			if (temp[i].equalsIgnoreCase(mItem.billingstate))
	    			{
	    				mStateSpinner.setSelection(i);
	    				mState = temp[i];
	    				break;
	    			}
	    		}

	    		if (mItem.billingpostalcode.length() > 0)
	    			mZipEdit.setText(mItem.billingpostalcode);
	    			
	    		temp = getResources().getStringArray(R.array.Countries);
	    		len = temp.length;
	    		for (int i = 0; i < len; i++)
	    		{
	    			if (temp[i].equalsIgnoreCase(mItem.billingcountry))
	    			{
	    				mCountrySpinner.setSelection(i);
	    				mCountry = temp[i];
	    				break;
	    			}
	    		}	    			    		
	        }
	       
	        mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
		}
	} // end of onCreate()
	
	/**
	 * The description must hold "Name on Card:", "Credit Card:" and "Expired Date:" in that order;
	 * each value is the text between one label's end and the next label, taken from the untrimmed
	 * aIn. Each offset is the label length plus one: 13+1, 12+1 and 13+1. A missing or misordered
	 * label makes substring throw.
	 */
	private void parseDescription(String aIn)
	{
		String temp = aIn.trim();
		ZallenixDEBUG.log("--- desc : " + temp);
		
		int nameStart = aIn.indexOf("Name on Card:");
		nameStart += 14;
		int cardNumStart = aIn.indexOf("Credit Card:");
		
		TextView cardholder = (TextView) findViewById(R.id.show_creditcard_cardholder);
		mNameOnCard = aIn.substring(nameStart, cardNumStart).trim();
		cardholder.setText(mNameOnCard);
		
		int dateStart = aIn.indexOf("Expired Date:");
		cardNumStart += 13;
		TextView number = (TextView) findViewById(R.id.show_creditcard_cardnumber);
		mCardNum = aIn.substring(cardNumStart, dateStart).trim();
		number.setText(mCardNum);		
		
		dateStart += 14;
		// Up to ten characters after the date label are taken. The year is the last two characters
		// and the month the first two, padded when it has one digit: "3/1/2015" gives "03/15" and
		// "12/31/2015" gives "12/15".
		temp = aIn.substring(dateStart, Math.min(dateStart + 10, aIn.length())).trim();
		int dateLen = temp.length();
		String year = temp.substring(dateLen - 2, dateLen);
		String month = temp.substring(0, 2);
		if (month.contains("/"))
		{
			temp = "0" + month.substring(0, 1);
			mExp = temp + "/" + year;
		}
		else
			mExp = month + "/" + year;
		
		// Stored before setText so the expiration watcher's growth check does not insert a slash.
		mExpLen = mExp.length();
		mExpEdit.setText(mExp);	
		
		ZallenixDEBUG.log("--- MONTH/YEAR : " + mExp);
	}
	
	/**
	 * If the members resource can't be resolved the error is only logged and nothing is sent or
	 * shown. Otherwise the URI becomes the members base plus "/42/wallet/default?as=json" for
	 * member id 42, and the encrypted card id goes in a WalletDefault body.
	 */
	private void makeDefault()
	{
		String uri = null;    	
    	try 
    	{
    		uri = RESTkit.resourceFor("members");
    	} 
    	catch (ResourceNotFoundException e) 
    	{
    		ZallenixDEBUG.log(e.toString());
    	}
    	catch (Exception e)
    	{
    		ZallenixDEBUG.log(e.toString());
    	}
    	
		if (uri != null)
 		{
			uri +=   "/" + Integer.toString(RESTkit.sharedClient().getMemberId())
			       + "/wallet/default?as=json";
			
			String encrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mItem.id);
			WalletDefault out = new WalletDefault(encrypted);
			mPostReq = new HttpPost<WalletDefault>(uri, out, WalletDefault.class, HTTP_REQ_MAKEDEFAULT, this);
			// Dismissed at the start of onRequestComplete's UI runnable.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);			
			mWebService.submit(mPostReq);
 		}
	} // end of makeDefault()
	
	public void onBackPressed() 
	{ 
		// RESULT_CANCELED tells the caller the wallet was not changed here.
		setResult(Activity.RESULT_CANCELED);
    	finish();
	} // end of onBackPressed() 
	
	/**
	 * Only the positive button deletes; the negative button just closes the dialog.
	 */
	DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
                delete();
                break;
                default:
   					break;
            }
        }
    };
        
    private void showConfirmation() 
    {
        new AlertDialog.Builder(this)
        .setTitle(R.string.Remove_from_Wallet_text)
        .setMessage(R.string.Are_you_sure_text)
        .setPositiveButton(R.string.Yes_text, mDialogClickListener)
        .setNegativeButton(R.string.No_text, mDialogClickListener)
        .show();
    }
    
    /**
     * May be called off the UI thread, so all work is posted to mHandler, which was created in
     * onCreate. Any early return leaves the screen open; only a break reaches the cache reset and
     * finish.
     */
    public void onRequestComplete(final int aStatus, final int aReqId) 
    { 	
    	ZallenixDEBUG.log("-------- ShowCreditCard::onRequestComplete() : ReqID = " + aReqId + " ,status =  " + aStatus + " -----");
    	 
		mHandler.post(new Runnable() { public void run() 
		{  
			mProgressDialog.dismiss();
			
			switch (aReqId)
			{
			case HTTP_REQ_MAKEDEFAULT:
				// Status 200 with code "00" counts as success; any other reply turns the toggle
				// back off and stays on this screen.
				if (aStatus == 200)
				{
					rsp = mPostReq.getDataAsInstance(ServerResponse.class);
					if (rsp.getCode().equalsIgnoreCase("00"))
					{
						showToast(R.string.Saved_successfully_text);
					}
					else
					{
						showToast(rsp.getMessage());
						mDefault.setImageResource(R.drawable.slider_off);
						return;
					}
				}
				else
				{
					mDefault.setImageResource(R.drawable.slider_off);
	    			mDefaultON = false;
	    			return;
				}
				break;
				
			case HTTP_REQ_SAVE:
				// A non-200 save returns silently, keeping the screen and the user's edits.
				if (aStatus != 200)
					return;
				rsp = mPutReq.getDataAsInstance(ServerResponse.class);
				if (!rsp.getCode().equalsIgnoreCase("00"))
				{
					showToast(rsp.getMessage());
					return;
				}
				showToast(R.string.Saved_successfully_text);
				break;
				
			case HTTP_REQ_DELETE:
				if (aStatus == 200)
				{
					// mPostReq holds the delete request here, since delete() replaced it when it
					// was submitted.
					rsp = mPostReq.getDataAsInstance(ServerResponse.class);
					if (rsp.getCode().equalsIgnoreCase("00"))
					{
						showToast(R.string.Deleted_Successfully_text);
					}
					else
					{
						showToast(rsp.getMessage());
						return;
					}
				}
				else
					return;
				break;
			} // end of switch
			
			// Force a full refresh of the wallet items from the server
			mDataCache.wallet.clear();
			mDataCache.mIsWalletRead = false;
			setResult(Activity.RESULT_OK);	
			finish();
		}});
    }
    
    /**
     * Same URI steps as makeDefault, with the path "/wallet/card?as=json" and a PUT. Dashes are
     * stripped from the card number before encryption ("1234-5678" becomes "12345678"). mExp
     * "03/15" splits into month "03" and year "15", and the postal code is passed in two argument
     * positions.
     */
    private void save()
    {
    	String uri = null;    	
    	try 
    	{
    		uri = RESTkit.resourceFor("members");
    	} 
    	catch (ResourceNotFoundException e) 
    	{
    		ZallenixDEBUG.log(e.toString());
    	}
    	catch (Exception e)
    	{
    		ZallenixDEBUG.log(e.toString());
    	}
    	
		if (uri != null)
 		{
			uri +=   "/" + Integer.toString(RESTkit.sharedClient().getMemberId())
			       + "/wallet/card?as=json";
				
			// Encrypt the elements of ModifiedCard
			String walletIDEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mItem.id);
			String numEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mCardNum.replace("-", ""));
			
			ModifiedCard out = new ModifiedCard(
					numEncrypted,  
					mZipEdit.getText().toString(), 
					walletIDEncrypted,
					mExp.substring(0, 2), 
					mWalletName, 
					mExp.substring((3), 5), // last 2 digits of year 
					mNameOnCard, 
					mFirstNameEdit.getText().toString(), 
					mLastNameEdit.getText().toString(), 
					mAddr1Edit.getText().toString(), 
					mAddr2Edit.getText().toString(), 
					mCityEdit.getText().toString(), 
					mState, 
					mCountry, 
					mZipEdit.getText().toString() 					
				);			
			
			mPutReq = new HttpPut<ModifiedCard>(uri, out, ModifiedCard.class, HTTP_REQ_SAVE, this);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);			
			mWebService.submit(mPutReq);
 		}	
    } // end of save()
    
    /**
     * Built like makeDefault: the same WalletDefault body with the encrypted card id, posted to
     * "/deletewallet?as=json". The Deleting text is shown, and the result arrives in
     * onRequestComplete as HTTP_REQ_DELETE.
     */
    private void delete()
    {
    	String uri = null;    	
    	try 
    	{
    		uri = RESTkit.resourceFor("members");
    	} 
    	catch (ResourceNotFoundException e) 
    	{
    		ZallenixDEBUG.log(e.toString());
    	}
    	catch (Exception e)
    	{
    		ZallenixDEBUG.log(e.toString());
    	}
    	
		if (uri != null)
 		{
			uri +=   "/" + Integer.toString(RESTkit.sharedClient().getMemberId())
			       + "/deletewallet?as=json";
			
			String id = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mItem.id);
			WalletDefault out = new WalletDefault(id);
			mPostReq = new HttpPost<WalletDefault>(uri, out, WalletDefault.class, HTTP_REQ_DELETE, this);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Deleting_text), false);			
			mWebService.submit(mPostReq);
 		}
    } // end of delete()
} // end of ShowCreditCard

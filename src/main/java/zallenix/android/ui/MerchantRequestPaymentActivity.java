/*
 * Collects a payee's first and last name, mobile number, description and an amount for the
 * merchant held in the static field, and posts them as a payment request. The amount is typed on
 * an in-app numeric keypad, not the soft keyboard: key presses arrive through the keypad listener
 * in newInput, build a digit string in mSumString, and are shown as a currency-formatted sum.
 * Every field's TextWatcher calls setActionButtonState, so the Submit button is enabled only while
 * all checks pass. Pressing Submit builds the request, and onRequestComplete later reports the
 * outcome on the handler created at submit time.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TableLayout;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.app.keypad.KeypadBase;
import zallenix.android.app.keypad.KeypadListener;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.io.Serializable;

public class MerchantRequestPaymentActivity extends IPhoneHeaderActivity implements KeypadBase{
	
	/**
	 * Must be set by the caller before this activity starts; onIsGlobalVariableExist returns false
	 * while it is null, and onActionClicked reads its Name.
	 */
	public static MerchantModel merchant;
	
	private final static int HTTP_REQ_PAYMENT	= 2423;
	/**
	 * Kept after submitting so the response handlers can read the reply body and status line from
	 * the same request object.
	 */
	HttpPost<reqPaymentPost> mPostReq	= null;
	
	private Handler mHandler			= null;
	ProgressDialog 	mProgressDialog = null;
	
	private EditText editDescription;
	private EditText editFirstName;
	
	private EditText editLastName;
	private EditText editMobileNumber;
	
	EditText mSumEdit = null;
	/**
	 * Starts true so keypad input is accepted as soon as the screen opens, before the sum field
	 * has ever reported gaining focus.
	 */
	boolean mSumFocused = true;
	/**
	 * Raw digits typed on the keypad, read as a count of cents; mSum is the same value in currency
	 * units.
	 */
	String mSumString = "";
	double mSum = 0;
	TableLayout mKeypad = null;
	
	InputMethodManager mIm = null;
	
	 /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isGlobalVariableExist()){
	        
	        setContentView(R.layout.merchant_req_payment_activity);
	        
	        mDataCache = DataCacheEngine.connect();
	        
	        setViews();
	        
	        setActionText(getString(R.string.Submit_text));
	        setTitle(R.string.Request_Pay);
	        showActionButton();
	        disableActionButton();
        }
    }
    
    @Override
	protected boolean onIsGlobalVariableExist() {
    	// The merchant must also be present, or onCreate skips building the screen.
    	return super.onIsGlobalVariableExist() & (merchant!=null);
	}
    
    private void setViews(){
    	mIm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	
    	keyListener.setObserver(this);
    	
    	mKeypad = (TableLayout) findViewById(R.id.numeric_keypad);
		mKeypad.setVisibility(View.GONE);
    	
    	//First Name
    	editFirstName = (EditText)findViewById(R.id.editMerchantReqFirstName);
		editFirstName.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				setActionButtonState();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after){}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		//Last Name
		editLastName= (EditText)findViewById(R.id.editMerchantReqLastName);
		editLastName.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				setActionButtonState();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after){}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		
		//Payment Sum
		mSumEdit = (EditText) findViewById(R.id.editMerchantReqPayment);
		mSumEdit.setHint(CurrencyConverter.CURRENCY_FORMAT.format(0.0));
		mSumEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {
				setActionButtonState();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after){}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
    		
		//Mobile phone number
		editMobileNumber = (EditText)findViewById(R.id.editMerchantReqMobileNumber);
		editMobileNumber.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				setActionButtonState();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after){}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
		});
		//Description
		editDescription= (EditText)findViewById(R.id.merchantEditDescription);

		editMobileNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		// The soft keyboard is hidden on every focus change so that only the custom keypad edits
		// the sum; the keypad is shown only while the sum field has focus.
		mSumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				if(hasFocus)
				{
					mSumFocused = true;
					mSumEdit.setSelection(mSumEdit.getText().toString().length());

					mSumEdit.setSelected(true);
					
					if(mKeypad.getVisibility()!=View.VISIBLE)
						mKeypad.setVisibility(View.VISIBLE);

				}
				else
				{
					mSumEdit.setSelected(false);
					mKeypad.setVisibility(View.GONE);
				}
			}
		});
		
		// The field starts with the formatted zero and mSum at 0, matching the empty digit string.
		mSumEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.0));
		mSumEdit.setSelection(5);
		mSumEdit.setSelected(true);
		mSum = 0;

    }

    //Keypad listener functions
    KeypadListener keyListener = new KeypadListener();
    
    @Override
	public KeypadListener getListener() {
		return keyListener;
	}
    
    @Override
	public void newInput(String aKeyString) {
		// no leading zero and at most 8 digits in the sum; backspace always passes
		if(		(!mSumFocused || !mSumString.equals("") || aKeyString != "0")
				&& (!mSumFocused || mSumString.length() <= 7 || aKeyString == "BACK_SPACE")
				&& (mSumFocused || aKeyString != "0")
			 	&& (mSumFocused || aKeyString == "BACK_SPACE")
				){
			if(mSumFocused)
				setSumStringValues(aKeyString);
		}
	}
	
    /**
     * Reformats the whole display on each key. Digits are appended and the string is parsed as
     * cents: after typing 1, 2, 3, 4 the string is "1234", mSum is 1234 / 100 = 12.34, and that
     * value is formatted with the currency format. The 8-digit cap in newInput keeps the value
     * inside int range.
     */
    void setSumStringValues(String aInput)
	{
		if(aInput == "BACK_SPACE")
		{
			int len = mSumString.length();
			// Deleting the last remaining digit returns to an empty string and a zero sum; the
			// early return keeps parseInt from being called on an empty string.
			if(len <= 1)
			{
				mSumString = new String("");
				mSum = 0;
				String s = CurrencyConverter.CURRENCY_FORMAT.format(mSum);
				mSumEdit.setText(s);
				mSumEdit.setSelection(s.length());
				return;
			}
			
			String temp = mSumString.substring(0, len - 1);
			mSumString = new String(temp);
		}
		else
		{
			mSumString += aInput;
		}

		int i = Integer.parseInt(mSumString);
		mSum = i;
		mSum /= 100;
		String s = CurrencyConverter.CURRENCY_FORMAT.format(mSum);
		mSumEdit.setText(s);
		// The cursor is moved to the end after each rewrite so the field always shows its newest
		// digits.
		mSumEdit.setSelection(s.length());
	}
    
    @Override
    protected void onActionClicked(){
    	String request = null;
    	try {
    		request = RESTkit.resourceFor("payment_request");
    	} catch (ResourceNotFoundException e) {
    		ZallenixDEBUG.log(e.toString());
    	} catch (Exception e) {
    		ZallenixDEBUG.log(e.toString());
    	}
    	
    	//TODO add proper error message if request not found
  		if(request != null)	{
  			// Asks the server for a JSON reply.
  			request += "?as="+"json";

  			
    		reqPaymentPost data = new reqPaymentPost(
    				editFirstName.getText().toString(), 
    				merchant.Name, 
    				editDescription.getText().toString(),
    				editLastName.getText().toString(), 
    				editMobileNumber.getText().toString(),
    				mSumEdit.getText().toString().replace(mDataCache.currSymbol, ""));
    		
    		mPostReq = new HttpPost<reqPaymentPost>(request, data, reqPaymentPost.class,
    				HTTP_REQ_PAYMENT, this);
    		
    		mWebService = WebServiceEngine.connect();
    		// onRequestComplete posts to this handler, so it has to exist before any reply can
    		// arrive.
    		mHandler	= new Handler();
    		
     		mWebService.submit(mPostReq);
	    		
    		// The dialog is shown right after submitting and is dismissed by the success, failure
    		// or network-error branch.
    		mProgressDialog = ProgressDialog.show(MerchantRequestPaymentActivity.this, null, 
    				getString(R.string.Sending_text), false);
  		}
    }

    @Override
    public void onRequestComplete(final int aStatus, final int aReqId){
		// The reply can arrive off the UI thread, so the work is posted to mHandler to touch the
		// views safely.
		super.onRequestComplete(aStatus, aReqId);
		
		mHandler.post(new Runnable() { 
	        public void run() { 
	        	// 200 means the server answered; 204 is treated as a refused request whose status
	        	// line is shown to the user; any other status counts as a network error.
	        	if (aStatus == 200)
	        	{
	        		switch (aReqId) {
					case HTTP_REQ_PAYMENT:
						onRequestPaymentSuccess();
						break;
					default:
						break;
					}
	        	} 
	        	else if (aStatus == 204){
	        		switch (aReqId) {
	        			case HTTP_REQ_PAYMENT:
	        				onRequestPaymentFailed();
	        				break;
	        			default:
	        				break;
					}
	        	} else{
					//TODO more detailed data
	        		mProgressDialog.dismiss();
					showToast(getString(R.string.Network_Error_text));
				}
	        }
		});
	}
	
	private void onRequestPaymentSuccess()
	{
		mProgressDialog.dismiss();
		
		reqPaymentResponse resp = mPostReq.getDataAsInstance(reqPaymentResponse.class);
		// The request counts as sent only when the embedded response code is "00". Any other code
		// closes the dialog but leaves the activity open with its fields intact.
		if (resp.mResponse.getCode().equalsIgnoreCase("00"))
		{
			showToast(getString(R.string.Payment_request_sent));
			finish();
		}
	}

	private void onRequestPaymentFailed()
	{
		mProgressDialog.dismiss();
		showToast(mPostReq.getStatusLine());
	}

	private void setActionButtonState(){
		// Submit needs names longer than 2 characters, a mobile number longer than 5 characters
		// once formatted, and a sum above zero.
		if( 
				editFirstName.getText().toString().length() > 2 
				&& editLastName.getText().toString().length() > 2
				&& checkPayment()
				&& editMobileNumber.getText().toString().length() > 5){
			enableActionButton();
		} else{
			disableActionButton();
		}
	}
	
	private boolean checkPayment()
	{
		// Strips the currency symbol, commas and dots before parsing, so "12.34" shown with its
		// symbol becomes "1234" and is compared with 0.
		String clean = "["+mDataCache.currSymbol+",.]";
		String cleanString = mSumEdit.getText().toString().toString().replaceAll(clean, "");
		if(Double.parseDouble(cleanString) > 0)
			return true;
		else
			return false;
	}
			
    /**
     * Request body; Gson writes each field under the JSON name given in its SerializedName
     * annotation.
     */
    public class reqPaymentPost implements Serializable
	{
		@SerializedName("firstname")
		String mFirstname;
		
		@SerializedName("merchant")
		String mMerchant;
		
		@SerializedName("notes")
		String mNotes;
		
		@SerializedName("lastname")
		String mLastname;
		
		@SerializedName("phonenumber")
		String mPhoneNumber;
		
		@SerializedName("amount")
		String mAmount;
		
		public reqPaymentPost(String firstname, String merchant, String notes, String lastname, String phonenumber, String amount)
		{
			mFirstname	= firstname;
			mMerchant	= merchant;
			mNotes		= notes;
			mLastname	= lastname;
			mPhoneNumber= phonenumber;
			mAmount		= amount;
		}
		
		public static final long serialVersionUID = 0L;
	}
	
	/**
	 * Reply body read from the JSON by Gson; only mResponse is read in this activity.
	 */
	public class reqPaymentResponse implements Serializable
	{
		@SerializedName("response")
		ServerResponse mResponse;
		
		@SerializedName("ResponseCode")
		String mResponseCode;
		
		@SerializedName("ResponseMessage")
		String mResponseMessage;
		
		@SerializedName("id")
		String mId;
		
		@SerializedName("sessionKey")
		String mSessionKey;
		
		public reqPaymentResponse(ServerResponse response, String ResponseCode, String ResponseMessage, 
				String id, String sessionKey)
		{
			mResponse		= response;
			mResponseCode	= ResponseCode;
			mResponseMessage= ResponseMessage;
			mId				= id;
			mSessionKey		= sessionKey;
		}
		
		public static final long serialVersionUID = 0L;
	}
}

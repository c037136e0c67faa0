/*
 * Runs a checkout screen where the user enters a purchase amount and tip on a custom numeric
 * keypad, optionally adds tax, picks a wallet card, and sends the payment to the server. Keypad
 * presses arrive through newInput, which routes each key to the sum or the tip according to which
 * field last took focus. Each edit recomputes tax and total and enables the pay button only when
 * the total is nonzero. pay() builds a request from the displayed total, location and encrypted
 * card id, and onRequestComplete handles the reply on the main thread.
 */
package zallenix.android.ui.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionCheckOutModel;
import zallenix.android.REST.representations.passions.PassionPaymentResponse;
import zallenix.android.app.keypad.KeypadBase;
import zallenix.android.app.keypad.KeypadListener;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.wallet.SelectFromWallet;

public class PassionCheckOut extends Activity
						   implements KeypadBase, IWebServiceListener{
	
	/**
	 * Request code passed to startActivityForResult when opening the wallet picker.
	 */
	static final int SELECT_WALLET = 3;
	ImageView mToggle = null;
	Boolean mTaxON = false;
	TextView mGoto = null;
	Spinner mPurchaseInfoSpinner = null;
	
	/**
	 * Raw purchase types from resources; the spinner shows a parallel array whose first entry is a
	 * prompt.
	 */
	String[] mPurchaseInfoTypes = null;
	String[] mPurchaseInfoTypeItems = null;
	/**
	 * Position chosen in the spinner, or -1 when none has been chosen; pay() sends an empty type
	 * in that case.
	 */
	int mSelectedPurchaseInfoIndex = -1;
	
	
	KeypadListener keyListener = new KeypadListener();
	/**
	 * Tracks whether the custom keypad is showing, so focus, click and back handlers toggle it
	 * only when needed.
	 */
	Boolean mNumPadVisible = false;
	EditText mValueEdit = null;
	String mRefString = "";
	
	EditText mSumEdit = null;
	/**
	 * Decides which field newInput feeds: true for the sum, false for the tip.
	 */
	boolean mSumFocused = true;
	/**
	 * Digits typed for the sum, read as cents; empty means zero.
	 */
	String mSumString = "";
	double mSum = 0;
	
	TextView mTaxView = null;
	double mTax = 0;
	/**
	 * Tax as a fraction, such as 0.0825 for an 8.25 percent rate passed in the intent.
	 */
	float mTaxRate = 0;
	
	String mPassionId = null;
	
	EditText mTipEdit = null;
	String mTipString = "";
	double mTip = 0; 
	
	TextView mTotalView = null;
	
	Button mWalletBtn = null;
	TableLayout mKeypad = null;
	
	Button mPayBtn = null;
	int mWalletIndex = 0;

	TextView mCardName = null;
	HttpPost<PassionCheckOutModel> mPostReq = null;
	ProgressDialog mProgressDialog = null;
	private Handler mHandler = null;
	
	LocationEngine mLocEngine;
	InputMethodManager mIm = null;
	
	boolean firstTime = true;
	
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Setup runs only when the shared global state exists; otherwise the screen stays without
		// a layout.
		if (isGlobalVariableExist()){
			setContentView(R.layout.passion_checkout);
			mDataCache = DataCacheEngine.connect();
			mWebService = WebServiceEngine.connect();
			mHandler = new Handler();
			// Used to hide the system keyboard when the free-text value field loses focus.
			mIm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			
			mGoto = (TextView) findViewById(R.id.passion_checkout_goto_wallet);
			
			mPurchaseInfoSpinner = (Spinner) findViewById(R.id.passion_checkout_spinner);
			mPurchaseInfoTypes = getResources().getStringArray(R.array.purchaseInfoTypes);
			int max = mPurchaseInfoTypes.length;
			mPurchaseInfoTypeItems = new String[max];
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>
				(this, android.R.layout.simple_spinner_item, mPurchaseInfoTypeItems );
		
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			mPurchaseInfoSpinner.setAdapter(adapter);
			mPurchaseInfoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
						// Once any selection is made, the prompt in slot 0 is replaced by the real
						// first type.
						mPurchaseInfoTypeItems[0] = mPurchaseInfoTypes[0];
						mSelectedPurchaseInfoIndex = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}});

			// the first entry shows a prompt until a selection is made
			mPurchaseInfoTypeItems[0] = getString(R.string.type_text);
			for (int i = 1; i < max; i++){
				mPurchaseInfoTypeItems[i] = mPurchaseInfoTypes[i];
			}
			
			mValueEdit = (EditText) findViewById(R.id.passion_checkout_value_edit);
			
			mValueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The free-text field uses the system keyboard, so the numeric keypad is
					// hidden while it has focus.
					if (hasFocus){
						ZallenixDEBUG.log("----------- VALUE EDIT HAS FOCUS--------------");
						if (mNumPadVisible){
							mNumPadVisible = false;
							mKeypad.setVisibility(View.GONE);
						}
						
					}else{
						ZallenixDEBUG.log("----------- VALUE EDIT LOST FOCUS--------------");
						mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						
					}
					
				}
			});
			
			
			mKeypad = (TableLayout) findViewById(R.id.numeric_keypad);
			mKeypad.setVisibility(View.GONE);
			mNumPadVisible = false;
			// Registers this screen to receive keypad presses through newInput.
			keyListener.setObserver(this);
			
			mSumFocused = false;
			mSumEdit = (EditText) findViewById(R.id.passion_checkout_sum_edit);
			
			mSumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// the first focus event comes from the initial layout and is ignored
					if (firstTime){
						firstTime = false;
					}else{
						if (hasFocus){
							ZallenixDEBUG.log("----------- SUM EDIT HAS FOCUS--------------");
							mSumFocused = true;
							// Moves the cursor to the end so the formatted amount reads as typed
							// from the right.
							mSumEdit.setSelection(mSumEdit.getText().toString().length());
							mSumEdit.setSelected(true);
							if (!mNumPadVisible){
								mNumPadVisible = true;
								mKeypad.setVisibility(View.VISIBLE);
							}
							
						}else{
							ZallenixDEBUG.log("----------- SUM EDIT LOST FOCUS--------------");
							mSumEdit.setSelected(false);
						}
						
					} 
					
				}
			});
			
			// A click opens the keypad when focus is already on the sum and no focus change fires.
			mSumEdit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!mNumPadVisible){
						mKeypad.setVisibility(View.VISIBLE);
						mNumPadVisible = true;
						mSumFocused = true;
						mSumEdit.setSelection(mSumEdit.getText().toString().length());
						mSumEdit.setSelected(true);
					} 
					
				}
			}); 
									
			mTaxView = (TextView) findViewById(R.id.passion_checkout_tax_value);
			
			mTipEdit = (EditText) findViewById(R.id.passion_checkout_tip_edit);
			
			mTipEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus){
						ZallenixDEBUG.log("----------- TIP EDIT HAS FOCUS--------------");
						// Routes later keypad presses to the tip instead of the sum.
						mSumFocused = false;
						
						mTipEdit.setSelection(mTipEdit.getText().toString().length());
						mTipEdit.setSelected(true);
						if (!mNumPadVisible){
							mNumPadVisible = true;
							mKeypad.setVisibility(View.VISIBLE);
						}
						
					}else{
						ZallenixDEBUG.log("----------- TIP EDIT LOST FOCUS--------------");
						mTipEdit.setSelected(false);
						
					}
					
				}
			});
			
			mTipEdit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!mNumPadVisible){
						mKeypad.setVisibility(View.VISIBLE);
						mNumPadVisible = true;
						mSumFocused = false;
						mTipEdit.setSelection(mTipEdit.getText().toString().length());
						mTipEdit.setSelected(true);
						
					}
				}
			});
				
			mTotalView = (TextView) findViewById(R.id.passion_checkout_total_value);
			
			mPayBtn = (Button) findViewById(R.id.passion_checkout_pay_btn);
			mPayBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(PassionCheckOut.this,
				    		R.anim.image_click));
					pay();
				
				}
			});
			
			mCardName = (TextView) findViewById(R.id.passion_checkout_card_name);
			mPassionId = getIntent().getStringExtra("PASSION_ID");
			// Starts with the default wallet card; if the wallet has no entry at that index, the
			// user is told to add a card and the screen closes.
			mWalletIndex = mDataCache.getWalletDefaultIndex();
			try{
				mCardName.setText(mDataCache.wallet.get(mWalletIndex).name);	
			}catch(Exception e){
				showToast(R.string.Add_card_account_first_text);
				finish();
			}
			
			try{
				// A missing or non-numeric TAX_RATE throws and is only logged, leaving the rate at
				// 0 so tax stays zero.
				mTaxRate = Float.valueOf(getIntent().getStringExtra("TAX_RATE"));
				if (mTaxRate > 0) mTaxRate /= 100;
			}catch(Exception e){
				ZallenixDEBUG.log(e.toString());
			}
			mSumEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.0));
			mSumEdit.setSelection(5);
			mSumEdit.setSelected(true);
			mSum = 0;
			
			mTaxView.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.0));
			mTax = 0;
			
			mTipEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.0));
			mTip = 0;
			
			mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.0));
			
			// Paying stays off until a nonzero total exists.
			mPayBtn.setClickable(false);
			mPayBtn.setEnabled(false);
			
			mToggle = (ImageView) findViewById(R.id.passion_checkout_toggle);
			mToggle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Turning tax off drops it from the total; turning it on computes it from the
					// current sum, for example 20.00 at 0.05 gives 1.00 tax and 21.00 total with
					// no tip.
					if (mTaxON){
						mToggle.setImageResource(R.drawable.slider_off);
						mTaxON = false;
						mTax = 0;
						mTaxView.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.0));
						mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(mSum + mTip));	
					}else{
						mToggle.setImageResource(R.drawable.slider_on);
						mTaxON = true;
						mTax = mSum * mTaxRate;
						mTaxView.setText(CurrencyConverter.CURRENCY_FORMAT.format(mTax));
						double total = mSum + mTip + mTax;
						mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(total));	
					}
					
				}
			});
				
			setupSocialPostFields();
		}
		
	}
	
	/**
	 * Gives the keypad views the shared listener that forwards presses to this screen.
	 */
	public KeypadListener getListener() {
		return keyListener;
	}
	
	/**
	 * Entry point for every keypad press; the key is a digit string or the BACK_SPACE marker.
	 */
	public void newInput(String aKeyString){
		
		// ignore leading zeros and limit input to eight digits (backspace always allowed)
		if (mSumFocused){
			// Eight digits at most keeps the cents value within int range, capping the amount at
			// 999999.99.
			if ((mSumString != "" || aKeyString != "0")
					&& (mSumString.length() <= 7 || aKeyString == "BACK_SPACE")){
				setSumStringValues(aKeyString);
			}
		}
		
		else{
			if ((mTipString != "" || aKeyString != "0")
					&& (mTipString.length() <= 7 || aKeyString == "BACK_SPACE")){
				setTipStringValues(aKeyString);
			}
				
		}
		
		
	}
	
	/**
	 * Appends a digit or removes the last one, then reparses the whole digit string as cents and
	 * refreshes sum, tax and total.
	 */
	void setSumStringValues(String aInput){
		
		String s;
		
		if (aInput == "BACK_SPACE"){
			String temp;
			int len = mSumString.length();
			// Deleting the last remaining digit clears the sum and its tax, leaving only the tip
			// in the total.
			if (len <= 1){
				mSumString = "";
				mSum = 0;
				s = CurrencyConverter.CURRENCY_FORMAT.format(0.0);
				mSumEdit.setText(s);
				mSumEdit.setSelection(s.length());
				mTaxView.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.0));
				mTax = 0;
				
				double total = 0 + mTip;
				mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(total));
				if (total == 0){
					mPayBtn.setClickable(false);
					mPayBtn.setEnabled(false);
				}else{
					mPayBtn.setClickable(true);
					mPayBtn.setEnabled(true);
				}
				
				return;
			}
			// For example "123" (1.23) becomes "12" (0.12).
			temp = mSumString.substring(0, len-1);
			mSumString = new String(temp);
			
		}else{
			mSumString = mSumString + aInput;
		}
		
		// the digit string holds the amount in cents
		int i = Integer.parseInt(mSumString);
		// The digits are cents, so "1234" becomes 12.34. The int is converted to double before the
		// division so the fraction is kept.
		mSum = i;
		mSum /= 100;
		s = CurrencyConverter.CURRENCY_FORMAT.format(mSum);
		mSumEdit.setText(s);
		mSumEdit.setSelection(s.length());
		
		// Tax follows the sum only while the toggle is on; otherwise mTax keeps its value, which
		// the toggle set to 0.
		if (mTaxON){
			mTax = mSum * mTaxRate;
			mTaxView.setText(CurrencyConverter.CURRENCY_FORMAT.format(mTax));
		}
		
		double total = mSum + mTip + mTax;
		mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(total));
		
		// The pay button tracks whether the total is zero after every edit.
		if (total == 0){
			mPayBtn.setClickable(false);
			mPayBtn.setEnabled(false);
		}else{
			mPayBtn.setClickable(true);
			mPayBtn.setEnabled(true);
		}
		
		
	}
	
	/**
	 * Mirrors setSumStringValues for the tip; the tip is never taxed, so tax is left unchanged.
	 */
	void setTipStringValues(String aInput){
		
		String s;
		
		if (aInput == "BACK_SPACE"){
			String temp;
			int len = mTipString.length();
			// Clearing the tip leaves the total as sum plus tax.
			if (len <= 1){
				mTipString = "";
				mTip = 0;
				s = CurrencyConverter.CURRENCY_FORMAT.format(mTip);
				mTipEdit.setText(s);
				mTipEdit.setSelection(s.length());
				mTipEdit.setSelected(true);
				
				double total = mSum + mTax;
				mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(total));
				if (total == 0){
					mPayBtn.setClickable(false);
					mPayBtn.setEnabled(false);
				}else{
					mPayBtn.setClickable(true);
					mPayBtn.setEnabled(true);
				}
				
				return;
			}
			temp = mTipString.substring(0, len-1);
			mTipString = new String(temp);
			
		}else{
			mTipString = mTipString + aInput;
		}
		
		int i = Integer.parseInt(mTipString);
		mTip = i;
		mTip /= 100;
		String t = CurrencyConverter.CURRENCY_FORMAT.format(mTip);
		mTipEdit.setText(t);
		
		mTipEdit.setSelection(t.length());
		mTipEdit.setSelected(true);
		
		
		
		double total = mSum + mTax + mTip;
		mTotalView.setText(CurrencyConverter.CURRENCY_FORMAT.format(total));
		
		if (total == 0){
			mPayBtn.setClickable(false);
			mPayBtn.setEnabled(false);
		}else{
			mPayBtn.setClickable(true);
			mPayBtn.setEnabled(true);
		}
		
	}
	
	/**
	 * The first back press closes the keypad; only a press with the keypad hidden leaves the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		 if (mNumPadVisible){
			 mKeypad.setVisibility(View.GONE);
			 mNumPadVisible = false;
		 }else{
			 finish();
		 }
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled wallet picker keeps the current card.
		if (resultCode == Activity.RESULT_CANCELED){
			
		}else if (resultCode == AppSettings.TIMEOUT){
				// server side logout
				super.onLogout();
				return;
		}else if (resultCode == Activity.RESULT_OK){
			// Reads the card chosen in the picker, falling back to the current index if the extra
			// is absent.
			mWalletIndex = data.getIntExtra("WALLET_INDEX", mWalletIndex);
			mCardName.setText(mDataCache.wallet.get(mWalletIndex).name);
		}
		
		
	}
	
	/**
	 * Sends the payment; if the members resource cannot be resolved, nothing is sent and no
	 * progress dialog appears.
	 */
	void pay(){
		String uri = null;
		try { uri = RESTkit.resourceFor("members"); }
		catch (ResourceNotFoundException e) { ZallenixDEBUG.log(e.toString()); }
		catch (Exception e) { ZallenixDEBUG.log(e.toString()); } 
		
		if (uri != null){
			// Produces a path of the form members/{memberId}/walletpayment?as=json on the resolved
			// base.
			uri += "/"+Integer.toString(RESTkit.sharedClient().getMemberId())+"/walletpayment?as=json";
			
			// Latitude and longitude stay empty strings when no location engine or fix is
			// available.
			String lat = new String("");
			String lon = new String("");
			mLocEngine = LocationEngine.connect(this);
			if (mLocEngine != null){
				Location loc = mLocEngine.getCurrentLocation();
				if (loc != null){
					lat = Double.toString(loc.getLatitude());
					lon = Double.toString(loc.getLongitude());
				}
			}
			
			// drop the currency symbol
			String total = mTotalView.getText().toString().substring(1);
			// The card id is encrypted with the session key before it is placed in the request.
			String encrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(),
					             			         mDataCache.wallet.get(mWalletIndex).id);
			
			String type = "";
			if (mSelectedPurchaseInfoIndex > -1){
				type = mPurchaseInfoTypes[mSelectedPurchaseInfoIndex];
			}
			// The total is sent as displayed, so it carries the display format's rounding rather
			// than the unrounded sum.
			PassionCheckOutModel out = new PassionCheckOutModel(mPassionId, "checkout", type, total, lat, encrypted, lon, mValueEdit.getText().toString());
			mKeypad.setVisibility(View.GONE);
			
			// The request is kept in a field so onRequestComplete can read its response body.
			mPostReq = new HttpPost<PassionCheckOutModel>(uri, out, PassionCheckOutModel.class, this);
			mWebService.submit(mPostReq);
			// The dialog is not cancelable, so it blocks input until the reply arrives and
			// dismisses it.
			mProgressDialog = ProgressDialog.show(this, null,
			getString(R.string.Processing_text),
					  false);
		}

	}
	
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		ZallenixDEBUG.log("-------- PassionCheckOut::onRequestComplete() status =  " + aStatus +" -----");
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (aStatus== 200){
					PassionPaymentResponse data = mPostReq.getDataAsInstance(PassionPaymentResponse.class);
					
					// A code of "00" marks success; any other code shows the server message after
					// a failure label.
					if (data.response.getCode().equalsIgnoreCase("00")){
						ZallenixDEBUG.log("--- PASSION CHECKOUT OK ---");
						// The social step runs before the screen returns RESULT_OK and closes.
						postSocial();
						mProgressDialog.dismiss();
						setResult(RESULT_OK);
						finish();
						
						
					}else{
						mProgressDialog.dismiss();
						
						showToast(getString(R.string.Failure_Reason_text) + data.response.getMessage());
					}
					
				}else{
					mProgressDialog.dismiss();
					showToast(R.string.Network_Error_text);
				}
			}
		});
					
	}

	/**
	 * Holds the intent for the delayed runnable in onGotoWallet.
	 */
	Intent go = null;
	/**
	 * Opens the wallet picker with the current card index so it can show the selection.
	 */
	public void onGotoWallet(View view){
		go = new Intent(this, SelectFromWallet.class);
		go.putExtra("WALLET_INDEX", mWalletIndex);
		
		mGoto.startAnimation(AnimationUtils.loadAnimation(PassionCheckOut.this,
	    		R.anim.image_click));
		
		// let the click animation play before switching screens
		Handler handler = new Handler();
		// The 300 ms delay gives the click animation time to play before the new screen covers it.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				startActivityForResult(go, SELECT_WALLET);
			}
		}, 300);
		
		
	}
	
	View layoutFacebook;
	View layoutTwitter;
	/**
	 * Each social row starts in the state of the user's matching publish setting, where "1" means
	 * enabled.
	 */
	private void setupSocialPostFields() {
		layoutFacebook = findViewById(R.id.layoutFacebook);
		layoutTwitter = findViewById(R.id.layoutTwitter);
		setupOnOff(layoutFacebook, RESTkit.getUserSettings().publishFacebook.equals("1"), null);
		setupOnOff(layoutTwitter, RESTkit.getUserSettings().publishTwitter.equals("1"), null);
	}
	
	/**
	 * A row whose setting is off has its toggle and row disabled; a row whose setting is on flips
	 * the toggle when the row is tapped. The listener may be null, as both calls here pass.
	 */
	public void setupOnOff(View view, boolean value, CompoundButton.OnCheckedChangeListener listener) {
		final ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
		button.setChecked(value);
		
		button.setOnCheckedChangeListener(listener);
		
		if (!value) {
			button.setEnabled(false);
			view.setEnabled(false);
		}
		else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (button.isChecked())
						button.setChecked(false);
					else
						button.setChecked(true);
				}
			});
		}
	}
	
	/**
	 * Reads the toggle inside the given row; used when deciding whether to post after payment.
	 */
	public boolean getOnOff(View view) {
		ToggleButton button = (ToggleButton) view.findViewById(R.id.toggleButton);
		return button.isChecked();
	}
	
	/**
	 * Checks that the Twitter toggle is on and the user allows publishing to Twitter, then looks
	 * at the amount and tweet settings.
	 */
	void postSocial(){
		if (getOnOff(layoutTwitter) && RESTkit.getUserSettings().publishTwitter.equals("1")){
			if (!RESTkit.getUserSettings().publishAmountToTwitter.equals("1")){
				if (RESTkit.getUserSettings().tweetToTwiter.equals("1")){
					
				}
			}
		}
	}
	
	
	    
}

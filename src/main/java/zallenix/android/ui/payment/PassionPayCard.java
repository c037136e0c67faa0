/*
 * Collects payment card details through an on-screen numeric keypad and sends them for
 * authorization. Keypad presses arrive in newInput, which uses mFocused (set by the focus
 * listeners) to pass each character to a per-field routine. The card number is kept as a growing
 * digit string; the expiry, CVV and numeric postal code are fixed-length placeholder buffers. Each
 * routine rewrites its field, moves the cursor, updates a validity flag and calls setButtonState,
 * which enables the authorize button only when every required field passes. The button runs
 * authorize, which builds a passion or merchant request from the fields and the shared data cache,
 * shows a progress dialog and submits it. onRequestComplete parses the reply, stores the card
 * details in the cache on code "00" and opens the signature screen, whose result decides whether
 * this screen finishes.
 */
package zallenix.android.ui.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantCardAuthModel;
import zallenix.android.REST.representations.passions.PassionAuthResponse;
import zallenix.android.REST.representations.passions.PassionCardAuthModel;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import zallenix.android.app.keypad.KeypadBase;
import zallenix.android.app.keypad.KeypadListener;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CartUtil;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.PostalCodeFormater;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.Signature;
import zallenix.android.ui.wallet.Card;

import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * PassionPayCard page
 *
 * The user enters payment card information in this activity
 *
 */

public class PassionPayCard extends Activity implements KeypadBase {
	
	/**
	 * Connected in the fill...OutputData methods only to read the current location for the
	 * outgoing request.
	 */
	LocationEngine 	  mLocEngine;
 	/**
 	 * Receives presses from the custom keypad; onCreate registers this activity as its observer so
 	 * that presses reach newInput.
 	 */
 	KeypadListener 	mKeyPadListener = new KeypadListener();
 	
 	/**
 	 * Identifiers for the editor that has focus; mFocused holds one of them, and newInput and
 	 * onResume switch on it.
 	 */
 	final int NUM_EDIT			= 1;
 	final int EXP_EDIT 		= 2;
 	final int CVV_EDIT      = 3;
 	final int ZIP_EDIT      = 4;
 	final int HOLDER_EDIT   = 5;
 	
 	/**
 	 * Set by each editor's focus listener and decides which edit routine a keypad press reaches.
 	 */
 	int mFocused					= NUM_EDIT;
 	EditText mCardNumEdit	= null;
 	/**
 	 * Raw card digits without spaces; formatCardNum adds the grouping spaces only for display.
 	 */
 	String   mCardNum			= "";
 	Button   mAuthBtn			= null;
 	EditText mExpEdit			= null;
 	/**
 	 * Current year and 1-based month, captured once in onCreate and compared against the typed
 	 * expiry in isCardExpired.
 	 */
 	int      mCurYear 			= 0;
 	int      mCurMonth		= 0;

 	/**
 	 * Five-character display buffer "MM/YY": indexes 0-1 hold the month, 2 the fixed slash and 3-4
 	 * the year, and unfilled positions hold the placeholder character.
 	 */
 	char mExp[]					= null;
 	Boolean   mValidExp			= false; 
 	
 	EditText mCvvEdit			= null;
 	/**
 	 * CVV display buffer of four characters; resetCvv rebuilds it when a newly detected card type
 	 * has a different CVV length.
 	 */
 	char mCvvNum[]					= null;
 	Boolean   mValidCvv			= false; 
 	
 	EditText mZipEdit		= null;
 	/**
 	 * Used only for numeric postal codes: a buffer of mZipMaxLen placeholders that zipNumberEdited
 	 * fills in.
 	 */
 	char mZipNum[]				= null;
 	Boolean   mValidZip			= false; 
 	
 	/**
 	 * True when the postal format is numeric, so the custom keypad edits the postal code; false
 	 * means the system keyboard does.
 	 */
 	boolean	mNumericZip		= true;
 	int		mZipMaxLen			= 5;
 	
 	EditText mHolderEdit		= null;
 	Boolean   mValidHolderName	= false; 
 	
 	/**
 	 * Read from the data cache in onCreate; mPassionId becomes part of the payment URI and mAmount
 	 * goes into both request models.
 	 */
 	String  mPassionId 			= null;
 	String  mAmount				= null;
 	InputMethodManager mIm		= null;
 	
  TableLayout 		mNumKeypad		= null;
  
 	/**
 	 * Created in authorize on the thread that runs it; onRequestComplete posts its UI work through
 	 * this handler.
 	 */
 	Handler			mHandler		= null;
 	ImageView		mIcon				= null;
 	
 	/**
 	 * authorize creates one of these depending on the category, and onRequestComplete reads the
 	 * passion request first whenever it is not null.
 	 */
 	HttpPost<PassionCardAuthModel> mPostPassionReq  = null;
 	HttpPost<MerchantCardAuthModel>mPostMerchantReq = null;
 	
 	ImageView 	mCardImg		= null;
 	/**
 	 * Detected card type, EMPTY until checkType matches the first two digits; its digits, spacer,
 	 * cvvLen and resId fields set the length limit, grouping, CVV size and picture.
 	 */
 	Card				mCard				= Card.EMPTY;
 	/**
 	 * Type before the latest change, compared in resetCvv so the CVV is cleared only when the
 	 * required length differs.
 	 */
 	Card				mPrevCard			= Card.EMPTY;
 	/**
 	 * Becomes false once two digits match an unknown or non-accepted type; cardNumberEdited then
 	 * refuses more digits until a backspace down to one digit sets it back to true.
 	 */
 	boolean			mValidCardType	= true;
 	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.passion_pay_card);
		//-- set current year and month to validate the expiration date input
		//
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so 1 is added to make January 1 like the typed MM.
		mCurYear = c.get(Calendar.YEAR);
		mCurMonth = c.get(Calendar.MONTH) + 1;
		//---
		//
		mIm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The cache supplies the passion details, currency symbol, screen size and the cvv/zip
		// requirements that setButtonState checks.
		mDataCache = DataCacheEngine.connect();
		//
		mPassionId = mDataCache.customerInfo.mPassionID;
		mAmount    = mDataCache.customerInfo.mAmount;
		//
		TextView passionName = (TextView) findViewById (R.id.passion_paycard_passion_name);
		passionName.setText(mDataCache.customerInfo.mPassionName);
		//
		TextView total = (TextView) findViewById (R.id.passion_paycard_total);
		total.setText(mDataCache.currSymbol + mAmount);
		//
		mIcon = (ImageView) findViewById (R.id.passion_paycard_passion_icon);
		// Shows the placeholder drawable until the logo URL loads; the last argument is the cache
		// duration in milliseconds.
		UrlImageViewHelper.setUrlDrawable(mIcon, mDataCache.customerInfo.mPassionLogoUrl, R.drawable.placeholder, 120000L);
		//
		//-- putting  activity elements in the class members
		mNumKeypad      = (TableLayout) findViewById (R.id.numeric_keypad);
		mCardNumEdit    = (EditText)   findViewById (R.id.passion_paycard_cardnumber_edit);
		mExpEdit        = (EditText)   findViewById (R.id.passion_paycard_exp_edit);
		mCvvEdit        = (EditText)   findViewById (R.id.passion_paycard_cvv_edit);
		mZipEdit        = (EditText)   findViewById (R.id.passion_paycard_zip_edit);
		// The postal formatter supplies the maximum length and the input type, and the input type
		// selects one of the two editor setups below.
		mZipMaxLen		= PostalCodeFormater.getMaxLen();
		mValidZip       = false;
		mNumericZip		= (PostalCodeFormater.getInputType() == InputType.TYPE_CLASS_NUMBER);
		//-- zip editor set based on the postal code format
		//
		if(mNumericZip == true){
			// Removing the key listener stops the system keyboard from typing into the field, so
			// only zipNumberEdited changes its text.
			mZipEdit.setKeyListener(null);
			mZipEdit.setText(R.string.ZIP_text);
			mZipNum = new char[mZipMaxLen];
			Arrays.fill(mZipNum, (char) 0x2022);
			
			//-- attaching a focus change listener to the Zip Edit text
			//
			mZipEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			@Override
    			public void onFocusChange(View v, boolean hasFocus) {
    				if(hasFocus) {
    					mFocused       = ZIP_EDIT;
    					mZipEdit.setSelected(true);
    					mCardNumEdit.setSelected(false);
    					mExpEdit.setSelected(false);
    					mCvvEdit.setSelected(false);
    				}else{
    					mZipEdit.setSelected(false);
    				}
    			}
    			
    		});
		}else{
			// Alphanumeric postal codes use the system keyboard with the formatter's input type
			// and length filter, so the numeric keypad is hidden while this field has focus.
			mZipEdit.setInputType(PostalCodeFormater.getInputType());
			mZipEdit.setFilters(PostalCodeFormater.getMaxLenght());
			mZipEdit.setHint(R.string.zip_text);
			mZipEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			@Override
    			public void onFocusChange(View v, boolean hasFocus) {
    				if(hasFocus) {
    					ZallenixDEBUG.log("----------- ZIP EDIT HAS FOCUS--------------");
    					mNumKeypad.setVisibility(View.GONE);
    					mFocused       = ZIP_EDIT;
    				}else{
    					ZallenixDEBUG.log("----------- ZIP EDIT LOST FOCUS--------------");
    					// hide the keyboard
    				   	mIm.hideSoftInputFromWindow(v.getWindowToken(),0);
    					mNumKeypad.setVisibility(View.VISIBLE);
    				}
    			}
    			
    		});
			mZipEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					ZallenixDEBUG.log("----------- ZIP EDIT: s= " + s.toString());
					// Valid only when strictly longer than the formatter's minimum; with a minimum
					// of 3, "A1B" is invalid and "A1B2" is valid.
					if(s.toString().length() > PostalCodeFormater.getMinLen()){
						mValidZip = true;
						setButtonState();
					}else{
						mValidZip = false;
						setButtonState();
					}
				}
			});
		}
		//---
		//
		mHolderEdit     = (EditText)   findViewById (R.id.passion_paycard_holder_edit);
		//
		//-- fill in the edit items    for the card number
		//
		mCardNumEdit.setText(R.string.Card_Number_req_text);
			// The field starts with placeholder text and the cursor at 0 while mCardNum is still
			// empty.
			mCardNumEdit.setSelection(0);
			mCardNumEdit.setSelected(true);
			//----
			//--- fill in the edit items    for expiration date
			//
			mValidExp = false;
			mExpEdit.setText(R.string.MMYY_text);
			// The slash stays fixed at index 2; expDateEdited steps the cursor over it in both
			// directions.
			mExp = new char[] {(char)0x2022, (char)0x2022, '/', (char)0x2022, (char)0x2022};
			//---
			//-- fill in the edit items    for CVV
			//
			mValidCvv    =  false;
			mCvvEdit.setText(R.string.CVV_text);
			// Three placeholders plus a blank until resetCvv sizes the buffer for the detected
			// type.
			mCvvNum = new char[] {(char)0x2022, (char)0x2022, (char)0x2022, ' '};
		//--
		//
		
		mCardNumEdit.requestFocus();
		//
		mKeyPadListener.setObserver(this); 
		// Equal to NUM_EDIT, matching the field that was just given focus.
		mFocused = 1;
		
		//-- set card image
		mCardImg = (ImageView) findViewById(R.id.pay_card_image);
		// Shows the EMPTY card picture until a type is detected.
		setCardImage();
		
		mCardNumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mFocused       = NUM_EDIT;
					mCardNumEdit.setSelected(true);
					mCardNumEdit.setCursorVisible(true);
					mExpEdit.setSelected(false);
					mCvvEdit.setSelected(false);
					mZipEdit.setSelected(false);
				}else{
					mCardNumEdit.setSelected(false);
				}
				
			}
		});		
		//--
		mAuthBtn = (Button) findViewById (R.id.passion_paycard_authorize_btn);
		// A click animates the button, hides the keyboard and disables the button, then after 400
		// ms runs authorize followed by setButtonState, which re-enables it only if the fields are
		// still valid.
		mAuthBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
			 	Animation animation  = AnimationUtils.loadAnimation(PassionPayCard.this, R.anim.image_click);
			  v.startAnimation(animation);
				//
				mIm.hideSoftInputFromWindow(v.getWindowToken(),0);
				v.setEnabled(false);
				final Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
				     @Override 
				     public void run() {
			 	authorize();
			 	setButtonState();
				     } 
				}, 400); 
			}
		});
		// Starts disabled; setButtonState is what enables it once the inputs pass.
		mAuthBtn.setEnabled(false);
		
		//---
		mExpEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mFocused       = EXP_EDIT;
					mExpEdit.setSelected(true);
					mExpEdit.setCursorVisible(true);
					mCardNumEdit.setSelected(false);
					mCvvEdit.setSelected(false);
					mZipEdit.setSelected(false);
				}else{
					mExpEdit.setSelected(false);
				}
				
			}
		});		
		
		//---
		
		mCvvEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mFocused       = CVV_EDIT;
					mCvvEdit.setSelected(true);
					mCardNumEdit.setSelected(false);
					mExpEdit.setSelected(false);
					mZipEdit.setSelected(false);
				}else{
					mCvvEdit.setSelected(false);
				}
				
				
			}
		});		

		
		//---
		mHolderEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The holder name is typed on the system keyboard, so the numeric keypad is hidden
				// while this field has focus and shown again, with the keyboard hidden, when focus
				// leaves.
				if(hasFocus) {
					//-- disabling the numeric keypad when holder name editor is on focus
					//
					mNumKeypad.setVisibility(View.GONE);
					mFocused       = HOLDER_EDIT;
				}else{
					//-- enabling the numeric keypad when holder name editor loses focus
					//
				   	mIm.hideSoftInputFromWindow(v.getWindowToken(),0);
					mNumKeypad.setVisibility(View.VISIBLE);
				}
				
			}
		});		
		//---
		mHolderEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// A holder name counts as valid from three characters on.
				if(s.toString().length() > 2){
					mValidHolderName = true;
					setButtonState();
				}else{
					mValidHolderName = false;
					setButtonState();
				}
			}
		});
		//--
		//
		Card.AMEX.accepted = getIntent().getBooleanExtra("CAN_ACCEPT_AMEX", false);
		Card.DISCOVER.accepted = getIntent().getBooleanExtra("CAN_ACCEPT_DISCOVER", false);
		Card.VISA.accepted = getIntent().getBooleanExtra("CAN_ACCEPT_VISA", false);
		Card.MASTERCARD.accepted = getIntent().getBooleanExtra("CAN_ACCEPT_MASTERCARD", false);
		//
		//--
		showOrHideIcon(R.id.imageAMEX, Card.AMEX.accepted);
		showOrHideIcon(R.id.imageDiscover, Card.DISCOVER.accepted);
		showOrHideIcon(R.id.imageMasterCard, Card.MASTERCARD.accepted);
		showOrHideIcon(R.id.imageVISA, Card.VISA.accepted);
		//
	}//-- end  of  onCreate(Bundle savedInstanceState)
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
	@Override
	public KeypadListener getListener() {
		// Gives the keypad the listener that forwards its presses to newInput.
		return mKeyPadListener;
	}//-- end of getListener()
	@Override
	protected void onResume() {
		super.onResume();
		// Restores focus to the field remembered in mFocused; the expiry and holder-name cases
		// leave focus as it is.
		switch(mFocused){
		case NUM_EDIT:
			mCardNumEdit.requestFocus();
			mCardNumEdit.requestFocusFromTouch();
			break;
		case EXP_EDIT:
			break;
		case CVV_EDIT:
			mCvvEdit.requestFocus();
			break;
		case ZIP_EDIT:
			if(mNumericZip == true)
				mZipEdit.requestFocus();
			break;		
		case 5:
			break;
		default:
			break;
		}
	}
	@Override
	public void newInput(String aInputChar) {
		// The holder name, and the postal code when it is not numeric, take no keypad input
		// because the system keyboard edits them.
		if(mFocused == NUM_EDIT){
			cardNumberEdited(aInputChar);
			
		}else if (mFocused == CVV_EDIT){
			cvvNumberEdited(aInputChar);
			
		}else if (mFocused == ZIP_EDIT){
			if(mNumericZip == true)
				zipNumberEdited(aInputChar);
			
		}else if(mFocused == EXP_EDIT){
			expDateEdited(aInputChar);
			//
		}
	}
	//-- end of newInput(String aInputChar)
	//==================================================================================
	private void cvvNumberEdited(String aInputChar) {
		String temp;
		// The cursor position doubles as the index into mCvvNum.
		int			cur      = mCvvEdit.getSelectionEnd();
	   Spannable span;
	   
	   // Backspace clears the slot before the cursor; after three digits of a 3-digit CVV the
	   // cursor sits at 3, so index 2 is cleared and the cursor stays at 2. A cursor beyond cvvLen
	   // is pulled back to cvvLen first.
	   if (aInputChar == "BACK_SPACE"){
			if(cur != 0){
				if (cur > mCard.cvvLen)
					cur = mCard.cvvLen;
				else
					cur--;
				mCvvNum[cur] = (char)0x2022;
		    	span = new SpannableString(new String(mCvvNum));
		        span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, span.length(),
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        mCvvEdit.setText(span);
		        //
		        mValidCvv = false;
		        setButtonState();
		        //  fixing the cursor position
				//
		        mCvvEdit.setSelection(cur);
				//--
			}
	   }else{ 
			// Each digit is written at the cursor, and the CVV becomes valid once no placeholder
			// is left in the buffer.
			if(cur <= mCard.cvvLen){
				mCvvNum[cur] = aInputChar.charAt(0);
				cur++;
				temp = new String(mCvvNum);
				//--
		    	span = new SpannableString(temp);
		        span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, span.length(),
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mCvvEdit.setText(span);
				//
				if(temp.contains(String.valueOf((char)0x2022))){
					mValidCvv = false;
				}else{
					mValidCvv = true;
				}
				setButtonState();
				//  fixing the cursor postion
				//
				if(cur > mCard.cvvLen)
					cur = mCard.cvvLen + 1; 
				mCvvEdit.setSelection(cur);

			}
		}
	}

	//----------------------------------------------------------------------------------
	private void zipNumberEdited(String aInputChar) {
		String temp;
		int			cur      = mZipEdit.getSelectionEnd();
	   Spannable span;
	   
	   // Backspace clears the slot before the cursor; with mZipMaxLen 5 and the cursor at 5, the
	   // position is clamped to 4, so the fifth slot is cleared.
	   if (aInputChar == "BACK_SPACE"){
			if(cur != 0){
				if (cur > mZipMaxLen - 1)
					cur = mZipMaxLen - 1;
				else
					cur--;
				mZipNum[cur] = (char)0x2022;
		    	span = new SpannableString(new String(mZipNum));
		        span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, span.length(),
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        mZipEdit.setText(span);
		        //
		        mValidZip = false;
		        setButtonState();
		        //  fixing the cursor position
				//
		        mZipEdit.setSelection(cur);
				//--
			}
	   }else{ 
			// Typing stops once the cursor reaches mZipMaxLen, and the code is valid only when
			// every slot holds a digit.
			if(cur != mZipMaxLen){
				mZipNum[cur] = aInputChar.charAt(0);
				cur++;
				temp = new String(mZipNum);
				//--
		    	span = new SpannableString(new String(temp));
		        span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, span.length(),
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mZipEdit.setText(span);
				//
				if(temp.contains(String.valueOf((char)0x2022))){
					mValidZip = false;
				}else{
					mValidZip = true;
				}
				setButtonState();
				//  fixing the cursor postion
				//
				if(cur == mZipMaxLen)
					cur = mZipMaxLen; 
				mZipEdit.setSelection(cur);

			}
		}
	}
	//-- end of  zipNumberEdited(String aInputChar) 
	//----------------------------------------------------------------------------------
	private void expDateEdited(String aInputChar) {
		String temp;
		int			cur      = mExpEdit.getSelectionEnd();
		int		val;
	   Spannable span;
		//
		if (aInputChar == "BACK_SPACE"){
			if(cur != 0){
				if (cur > 4)
					cur = 4;
				else
					cur--;
				if(cur == 2)
					cur--;
				mExp[cur] = (char)0x2022;
		    	span = new SpannableString(new String(mExp));
		        span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, span.length(),
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        mExpEdit.setText(span);
		        //
		        mValidExp = false;
				// Disables the button directly, since an incomplete expiry fails setButtonState's
				// check anyway.
				mAuthBtn.setEnabled(false);
				//  fixing the cursor position
				//
		        mExpEdit.setSelection(cur);
				//--
			}
		}else{ 
			if(cur <= 4){
				// Subtracting 0x30 turns an ASCII digit character into its numeric value.
				val		= aInputChar.charAt(0) - 0x30;
				// Typing while the cursor is on the slash writes the first year digit instead.
				if(cur == 2)
					cur++;
				//
				if(cur == 0) {  // first  - month
					// Rejects a first month digit above 1; when a real second digit is already
					// present, it also rejects 1 before a digit above 2 and 0 before 0. A
					// placeholder minus 0x30 is never below 10, so those checks apply only to real
					// digits. For example, typing 1 over an existing 5 is refused because 15 is
					// not a month.
					if((val  > 1) || (((mExp[1] - 0x30) < 10) && (((val == 1)&&((mExp[1] - 0x30) > 2)) || ((val == 0)&&(mExp[1] == 0x30)))))
							return;
				}else if(cur == 1){
					if(mExp[0] == 0x30){
						// month 00 is not allowed
						if(val == 0)
							return;
					}else if(mExp[0] == 0x31){
						// the second digit can't be greater than two if the first digit of the month is 1
						if(val > 2)
							return;
					}
				}else if(cur == 3){
					// year can't start with 0
					if(val == 0)
						return;
				}
				mExp[cur] = aInputChar.charAt(0);
				cur++;
				//--
				temp = new String(mExp);
		    	span = new SpannableString(new String(temp));
		        span.setSpan(new ForegroundColorSpan(Color.BLACK), 0, span.length(),
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mExpEdit.setText(span);
				//
				if(temp.contains(String.valueOf((char)0x2022))){
					mValidExp = false;
				}else{
					// isCardExpired returns true for the current month or later, so false here
					// means the date has passed and a toast is shown.
					mValidExp = isCardExpired(temp);
					if (mValidExp  == false) {
						showToast(R.string.Card_Expired_text);
					}
				}
				setButtonState();
				
				//  fixing the cursor postion
				//
				if(cur > 4)
					cur = 5;
				if(cur == 2)
					cur++;
				
				mExpEdit.setSelection(cur);
			}
		}
	}

	//-- end of expDateEdited(String aInputChar)
	//---------------------------------------------------------------------------------
	private void cardNumberEdited(String aInputChar) {
		// Backspace drops the last digit; reaching one digit clears the detected type, picture and
		// CVV size, and sets mValidCardType back to true so typing can resume.
		int len = mCardNum.length();
		if (aInputChar == "BACK_SPACE") {
			if(mCardNum.length() != 0){
				mCardNum = mCardNum.substring(0,len - 1) ;
				len--;
				//
				if(len == 1){
					//-- card type digits no longer complete
					mValidCardType = true;
					mPrevCard = mCard;
					mCard = Card.EMPTY;
					setCardImage();
					resetCvv();
				}
				
			}else{
				return;
			}
		}else{
			//
			if((len == mCard.digits) || (mValidCardType == false)){
				return;
			}
			//
			mCardNum = mCardNum + aInputChar;
			len++;
			
			// The type is detected as soon as two digits exist; an unknown or non-accepted type
			// shows a note and blocks further digits.
			if(len == 2){
				//-- check the Card  and set additional parameters
				//
				checkType();
				//
				if(mValidCardType == false){
					showNoteWithOK(getString(R.string.Sorry_text), getString(R.string.Card_not_accepted_text));
					
				}
				//
			}
		}
		ZallenixDEBUG.log(" cardNum edited : LEN = " + len);
		
		// The displayed text is rebuilt from mCardNum on every edit, and the cursor is placed at
		// its end.
		String formatted = formatCardNum();
		mCardNumEdit.setText(formatted);
		mCardNumEdit.setSelection(formatted.length());
		setButtonState();
	}
	//-- end of cardNumberEdited(String aInputChar)
	//---------------------------------------------------------------------------------------------------------------
	private void authorize(){
		
 		// Stays null if the resource lookup throws; in that case nothing is sent, and the click
 		// handler's setButtonState call restores the button.
 		String uri = null;
 		//
		try{
	 		uri = RESTkit.resourceFor("members");
 		}catch (ResourceNotFoundException e) {
 			ZallenixDEBUG.log(e.toString());
 		}catch (Exception e) {
 		  ZallenixDEBUG.log(e.toString());
 		}
 		//-- connect with WebService engine
 		//
 		if(uri != null){
 			// The URI is members resource + "/" + member id + "/" + category + "/" + passion id +
 			// "/payments?as=json", for example ".../42/passions/7/payments?as=json".
 			uri = uri + "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/" + mDataCache.customerInfo.mCategory + "/" +  mPassionId + "/payments?as=json";
 			
 			mWebService = WebServiceEngine.connect();
 			// The handler is bound to the thread running authorize, the one that posted the click
 			// handler's delayed task.
 			mHandler    = new Handler();
 			
 	    // Shown before submit, so onRequestComplete always has it to dismiss, whatever the status.
 	    mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Authorizing_text), false);
 	    // The category "passions", in any letter case, sends the passion model; any other category
 	    // sends the merchant model.
 	    if(mDataCache.customerInfo.mCategory.equalsIgnoreCase("passions")){
 	     	// is a passion - send a passion request
 	    	//
 	  		mPostPassionReq = new HttpPost<PassionCardAuthModel>(uri, fillPassionOutputData(), PassionCardAuthModel.class, this);
 	  		mWebService.submit(mPostPassionReq);
 	    }else{
 	    	// is a merchant - send a merchant request
 	    	//
 	  	  mPostMerchantReq  = new HttpPost<MerchantCardAuthModel>(uri, fillMerchantOutputData(), MerchantCardAuthModel.class, this);
 	  	  mWebService.submit(mPostMerchantReq);
 	    }
 		}
	}//-- end of authorize();

	//---------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onBackPressed() {
		// Back reports a cancelled result to the calling activity before closing.
		setResult(RESULT_CANCELED);		
		finish();
	}//-- end of onBackPressed
	
	//---------------------------------------------------------------------------------------------------------------
	//
	private PassionCardAuthModel fillPassionOutputData(){
		//
		String numEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mCardNum);
		String cvvEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mCvvEdit.getText().toString().trim());
		//
 		String  lat =  new String(""); 
		String  lon =  new String(""); 
		//
		mLocEngine  =  LocationEngine.connect(this);
		if(mLocEngine != null){
			Location loc        = mLocEngine.getCurrentLocation();
			if(loc != null){
				lat = Double.toString(loc.getLatitude());
				lon = Double.toString(loc.getLongitude());
			}
		}
		mDataCache.customerInfo.mPaymentType =  "CREDIT";
	  // The "MM/YY" expiry text is split by position, so "08/29" gives the year "29" from
	  // substring(3,5) and the month "08" from substring(0,2); the postal field is passed in two
	  // argument positions.
	  return new PassionCardAuthModel( mDataCache.customerInfo.mNote, mZipEdit.getText().toString(), mHolderEdit.getText().toString(), "",
				  														mAmount,  mExpEdit.getText().toString().substring(3,5),
				  														 numEncrypted,"", mZipEdit.getText().toString(),
					  												 	     lon, lat, "CREDIT",
					  												 	     cvvEncrypted,  mExpEdit.getText().toString().substring(0,2), 
					  												 	     mDataCache.customerInfo.mTax, mDataCache.customerInfo.mTip, mDataCache.customerInfo.mConvenienceFee);
		}
	//---------------------------------------------------------------------------------------------------------------
	//
	private void setButtonState() {
		
		// The card number must reach the type's digit count (length greater than digits - 1), the
		// expiry must be valid and the holder name must be valid; the cache's cvvRequired and
		// zipRequired then decide. For example, with the CVV required and the postal code not
		// required, the button enables once the CVV is complete.
		if(mCardNum.length() > (mCard.digits - 1)  && mValidExp == true && mValidHolderName == true){
			
			if(mDataCache.customerInfo.cvvRequired == true && mDataCache.customerInfo.zipRequired == true){
				//-- both the cvv and zip are required
				if(mValidCvv == true && mValidZip == true){
					mAuthBtn.setEnabled(true);
				}else{
					mAuthBtn.setEnabled(false);
				}
				return;
			}
			// only one of them is required
			// if both are not  required
			if(mDataCache.customerInfo.cvvRequired == false && mDataCache.customerInfo.zipRequired == false ){
				mAuthBtn.setEnabled(true);
				return;
			}
			
			// cvv is  required but not zip
			if(mDataCache.customerInfo.cvvRequired == true ){
				if(mValidCvv == true){
					mAuthBtn.setEnabled(true);
				}else{
					mAuthBtn.setEnabled(false);
				}
				return;
			}
			// zip is  required but not cvv
			if(mDataCache.customerInfo.zipRequired == true ){
				if(mValidZip == true){
					mAuthBtn.setEnabled(true);
				}else{
					mAuthBtn.setEnabled(false);
				}
				return;
			}
			
		}else{
			mAuthBtn.setEnabled(false);
		}
	}
	//--
	//---------------------------------------------------------------------------------------------------------------
	//
  @Override
  public void onRequestComplete(final int aStatus, final int aReqId) {
  	// The dialog is dismissed first, and the UI work is then posted through mHandler to the thread
  	// that created it in authorize.
  	ZallenixDEBUG.log("PassionPayCard::onRequestComplete() : status = " + aStatus + " -----");
  	//--
  	
  	mProgressDialog.dismiss();
  	
    mHandler.post(new Runnable() {
    	
      public void run() {
      	// Only status 200 is parsed; any other status shows a network error toast.
      	if(aStatus == 200){
  	    	PassionAuthResponse  data;
  	    	//
  	    	if(mPostPassionReq != null){
  	    		// The reply is read from whichever request authorize built, checking the passion
  	    		// request first.
  	    		data = mPostPassionReq.getDataAsInstance(PassionAuthResponse.class);
  	    	}else{
  	    		data = mPostMerchantReq.getDataAsInstance(PassionAuthResponse.class);
  	    	}
  	    	//
  	    	if(data.response.getCode().equalsIgnoreCase("00")){
  	    		// ==> authorization was OK
  	    		ZallenixDEBUG.log("--- PAY CARD AUTHENTICATION OK ---");
  	    		//
  	    		mDataCache.customerInfo.mNameOnCard = mHolderEdit.getText().toString();
  	    		mDataCache.customerInfo.mProcessingMethod = data.processingMethod;
  	    		int len;
  	    			len = mCardNum.length();
  	    			// Stores the last four digits; a 16-digit number gives substring(12,16).
  	    			mDataCache.customerInfo.mDigits = mCardNum.substring(len - 4, len);
					mDataCache.customerInfo.mCardNum = mCardNum;
  	    		//
  	    		mDataCache.customerInfo.mApprovalCode = data.approvalCode;
  	    		mDataCache.customerInfo.mTransactionIdentifier = data.transactionIdentifier;
  	    		mDataCache.customerInfo.mPaymentMerchantEmail = data.paymentMerchantEmail;
  	    		//
  	    		mDataCache.customerInfo.mCardExpiration = mExpEdit.getText().toString();
  	    		// The cache receives the text exactly as the fields show it, with the CVV trimmed
  	    		// of its trailing blank.
  	    		mDataCache.customerInfo.mCVV            = mCvvEdit.getText().toString().trim();
  	    		mDataCache.customerInfo.mZip            = mZipEdit.getText().toString();
  	    		//
  	    		startActivityForResult(new Intent(PassionPayCard.this, Signature.class), 1);  		
  	    	}else{
  	    		//-- authorization was failed
  	    		showNoteWithOK(getString(R.string.Error_text), data.response.getMessage());
  	    	}
  	    	//
      	}else{
      	  showToast(R.string.Network_Error_text);
      	}
      }
    });
  	//--
  }//--- end of onRequestComplete(final int aStatus, final int aReqId)
	//---------------------------------------------------------------------------------------------------------------
  //
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	// Handles the signature screen's result: TIMEOUT logs out, CANCELED keeps this page for
  	// another attempt, OK_SUMMARY_NEXT passes the result up and finishes, and other codes are
  	// ignored.
  	if (resultCode == AppSettings.TIMEOUT){
  		//-- need to logout and finish everything
  		super.onLogout();
  	}else if (resultCode == RESULT_CANCELED){
  		// stay on this page
  	}else if(resultCode == AppSettings.OK_SUMMARY_NEXT){
  		// return the result to the main activity
  		//
  		setResult(AppSettings.OK_SUMMARY_NEXT);
  		finish();
  		//
  	}
  	//
  	
  }//-- end of  onActivityResult(int requestCode, int resultCode, Intent data)

	//---------------------------------------------------------------------------------------------------------------
  //
	private MerchantCardAuthModel fillMerchantOutputData() {
		// Uses the same encryption and location steps as fillPassionOutputData, and adds the
		// customer's contact and purchase details from the cache.
		String numEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mCardNum);
		String cvvEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mCvvEdit.getText().toString().trim());
		//
 		String  lat =  new String(""); 
		String  lon =  new String(""); 
		//
		mLocEngine  =  LocationEngine.connect(this);
		if(mLocEngine != null){
			Location loc        = mLocEngine.getCurrentLocation();
			if(loc != null){
				lat = Double.toString(loc.getLatitude());
				lon = Double.toString(loc.getLongitude());
			}
		}

		mDataCache.customerInfo.mPaymentType =  "CREDIT";
		MerchantCardAuthModel model = new MerchantCardAuthModel(mDataCache.customerInfo.mBundleTrackingNumber, mDataCache.customerInfo.address1, 
																														numEncrypted,
	  																													mZipEdit.getText().toString(), mDataCache.customerInfo.mProcessingAccountNumber,
	  																													mDataCache.customerInfo.lastname, mHolderEdit.getText().toString(), "CREDIT",
	  																												  mDataCache.customerInfo.address2, mDataCache.customerInfo.relationshipInfo, mDataCache.customerInfo.purchaseType, mDataCache.customerInfo.state,
	  																												  mExpEdit.getText().toString().substring(3,5), mDataCache.customerInfo.firstname, mDataCache.customerInfo.country, 
	  																												  mAmount, mExpEdit.getText().toString().substring(0,2), mDataCache.customerInfo.phone, mDataCache.customerInfo.company,
	  																												  mDataCache.customerInfo.clientNumber, lat,
	  																												  mDataCache.customerInfo.occupation, mDataCache.customerInfo.email, mDataCache.customerInfo.relationshipType, mDataCache.customerInfo.city,
	  																												mDataCache.customerInfo.mNote, mZipEdit.getText().toString(), lon, "", cvvEncrypted,
	  																												mDataCache.customerInfo.purchaseInfo,
	  																												mDataCache.customerInfo.mTax, mDataCache.customerInfo.mTip, mDataCache.customerInfo.mConvenienceFee);
		// The shopping cart id is attached only when CartUtil returns one.
		String strShoppingCartID = new CartUtil(this).getShoppingCartID();
		if (strShoppingCartID != null) {
			model.shoppingcartid = strShoppingCartID;
		}
		return(model);
	}
	//---------------------------------------------------------------------------------------------------------------
  //
	boolean isCardExpired(String aEdit) {
		// Returns true when the expiry is this month or later; a failed parse leaves month 0 and
		// year 2000.
		boolean  rc = false;
		int month = 0;
		int year = 2000;
		//
	  try{
  		month	= Integer.parseInt(aEdit.substring(0,2));
	  }catch (NumberFormatException e){
	  }
	  //
	  try{
  		year    = 2000 + Integer.parseInt(aEdit.substring(3,5));
	  }catch (NumberFormatException e){}
  		//
  		if((year >= mCurYear)){
  			if(year == mCurYear){
  				if(month >= mCurMonth){
  					rc =  true;
  				}else{
  					rc =  false;
  				}
  			}else{
  				rc =  true;
  			}
  		}else{
  			rc =  false;
  		}
		return rc;
	}
	//------------------------------------------------------------------------------------------------
	//
	private void setCardImage(){
		// The default picture size is 70x40, raised to 85x65 on screens wider than 1000 and taller
		// than 1800.
		int w = 70;
		int h = 40;
		if(mDataCache.deviceScreenWidth > 1000 &&  mDataCache.deviceScreenHeight > 1800){
			w = 85;
			h = 65;
		}
		
		Bitmap srcBitmap    = BitmapFactory.decodeResource(getResources(), mCard.resId);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, w, h, true);
    
		mCardImg.setImageBitmap(scaledBitmap);
		// The source bitmap is recycled once the scaled copy is set on the view.
		srcBitmap.recycle();
	}
	//------------------------------------------------------------------------------------------------
	
	private void showOrHideIcon(int id, boolean isAccepted) {
		final View view = findViewById(id);
		view.setVisibility(isAccepted ? View.VISIBLE : View.GONE);
	}
	//------------------------------------------------------------------------------------------------
	private void checkType() {
		
		// The type is treated as rejected until a match is found, and the previous type is saved
		// for resetCvv.
		mValidCardType = false;
		mPrevCard = mCard;
		
		boolean found = false;
		for (Card type : Card.values()) {
			
			// Types without a pattern are skipped; the first type whose pattern is found in the
			// digits wins, so the enum order decides any overlaps.
			if (type.regex == null)
				continue;
			
			Pattern regEx = Pattern.compile(type.regex);
			if (regEx.matcher(mCardNum).find()) {
				mCard			= type;
				found 	= true;
				break;
			}	
		}

		
		// When nothing matches or the brand is not accepted, mCard keeps its value and
		// mValidCardType stays false.
		if(found && mCard.accepted){
			mValidCardType = true;
			setCardImage();
			resetCvv();
		}

	}
	//------------------------------------------------------------------------------------------------
	//
	private String formatCardNum() {
		// With spacer1 4, spacer2 9 and spacer3 14, "1234567890123456" becomes "1234 5678 9012
		// 3456"; each later index already counts the spaces inserted before it, and a number
		// shorter than spacer1 + 1 is returned unchanged.
		int len = mCardNum.length();
		String str;
		if(len < (mCard.spacer1 + 1)){
			return mCardNum;
		} 
		StringBuffer temp = new StringBuffer(mCardNum) ;
		temp = temp.insert(mCard.spacer1, " ");
		len = temp.length();
		if(len > mCard.spacer2){
			temp = temp.insert(mCard.spacer2, " ");
			len = temp.length();
		}
		if(len > mCard.spacer3){
			temp = temp.insert(mCard.spacer3, " ");
		}
		str = new String(temp);
		return str;
	}
	//--
	//------------------------------------------------------------------------------------------------
	//
	private void resetCvv() {
		
		// Clears the CVV only when its required length changes, for example when switching between
		// a 3-digit type and a 4-digit type.
		if(mPrevCard.cvvLen != mCard.cvvLen){
			mValidCvv = false;
			mCvvEdit.setText(R.string.CVV_text);
			//
			// four placeholders for four-digit CVVs, three (plus a blank) for three-digit CVVs
			//
			if((mCard.cvvLen + 1) == 4)
				mCvvNum = new char[] {(char)0x2022, (char)0x2022, (char)0x2022, (char)0x2022};
			else if((mCard.cvvLen + 1) == 3)
				mCvvNum = new char[] {(char)0x2022, (char)0x2022, (char)0x2022, ' '};
			//
			mCvvEdit.setSelection(0);
			// Disabled because the CVV has just been emptied.
			mAuthBtn.setEnabled(false);
		}
		

	}
	//------------------------------------------------------------------------------------------------
	
}//--- end of class PassionPayCard

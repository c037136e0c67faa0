/*
 * Collects a new payment card's holder name, number, expiry, CVV and postal code, formats and
 * checks each field as it is typed, and posts the card to the member's wallet. Text watchers copy
 * field text into the shared string fields and call setSaveBtnState, which enables saving only
 * when the length and expiry rules hold. The number watcher calls checkType at two digits to pick
 * the card type, which sets the length limit, spacing and picture. Once the number is complete, it
 * is masked to its last four digits and the other fields appear. save encrypts the number and CVV
 * and submits a POST, and onRequestComplete handles the reply on the handler.
 */
package zallenix.android.ui.wallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import zallenix.android.R;
import zallenix.android.REST.representations.login.PinCodeResponse;
import zallenix.android.REST.representations.wallet.NewCard;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.PostalCodeFormater;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.util.Calendar;
import java.util.regex.Pattern;

public class AddCard extends Activity {
	
	InputMethodManager mIm = null;
	
	Button mSaveBtn = null;
	
	EditText mCardHolderEdit = null;
	String mCardHolder = "";
	
	ImageView mCardImg = null;
	/**
	 * Card type detected from the first two digits. Its len, digits, spacer positions,
	 * numOfSpacers, cvvLen and resId drive the spacing, the length filter and the picture.
	 * mPrevCard keeps the previous type so the filter and picture are replaced only when the type
	 * changes.
	 */
	Card mCard = Card.NONE;
	Card mPrevCard = Card.NONE;
	
	
	EditText mCardNumEdit = null;
	String mCardNum = "";
	int mCardLen = 0;
	/**
	 * Set just before each programmatic setText on the number field, so the watcher skips the one
	 * callback that setText causes and mCardNum, the full spaced number, is not overwritten by the
	 * masked text.
	 */
	boolean mTrimming = false;
	
	
	EditText mExpEdit = null;
	/**
	 * Length of the expiry text after the previous callback. Comparing it with the new length
	 * tells typing from deleting, so the "/" is only added while the text grows.
	 */
	int mExpLen = 0;
	String mExp = null;
	boolean mValidExp = false;
	int mYear = 0;
	int mMonth = 0;
	
	
	EditText mZipEdit = null;
	String mZip = "";
	
	EditText mCvvEdit = null;
	String mCvv = "";
	
	
	HttpPost<NewCard> mPostReq = null;
	
	/**
	 * Pixel size the card picture is scaled to. onCreate raises it to 100x70 on screens wider than
	 * 1000 and taller than 1800 pixels.
	 */
	int wh = 60;  //card img width
	int hh = 45;	//card img height
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_card);
		
		//get keyboard
		mIm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		//create data manager
		mDataCache = DataCacheEngine.connect();

		if(mDataCache.deviceScreenWidth > 1000 && mDataCache.deviceScreenHeight > 1800){
			wh = 100;
			hh = 70;
		}
		
		//connect to webservice
		mWebService = WebServiceEngine.connect();
		mHandler = new Handler();
		
		//set current time for validation
		mYear = Calendar.getInstance().get(Calendar.YEAR) - 2000; //two-digit year
		// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12 to compare with the typed MM.
		// mYear above keeps two digits, for example 2024 gives 24.
		mMonth = Calendar.getInstance().get(Calendar.MONTH) + 1; //get current month
		
		//save button
		mSaveBtn = (Button) findViewById(R.id.add_card_save_btn);
		//disable it until all fields will get value
		mSaveBtn.setEnabled(false);
		// Hides the soft keyboard before saving so the progress dialog is not covered.
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				save();
			}
		});
		
		//set output for card holder's name
		mCardHolderEdit = (EditText) findViewById(R.id.add_card_cardholder_edit);
		mCardHolderEdit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
			public void afterTextChanged(Editable s) {
				mCardHolder = s.toString();
				setSaveBtnState();
			}
		});
		
		//set image format
		mCardImg = (ImageView) findViewById(R.id.add_card_image);
		setCardImage();
		
		
		//Card number edit box ---------
		mCardNumEdit = (EditText) findViewById(R.id.add_card_num_edit);
		mCardNumEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		mCardNumEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
			public void afterTextChanged(Editable s) {
				// This callback came from a setText made by this class, so it clears the flag and
				// leaves the stored number alone.
				if(mTrimming == true){
					mTrimming = false;
					return;
				}
				
				//track length and manage " " (space)
				int len = s.length(); //update
				
				// An emptied field clears mCardNum. The card type is only reset to NONE in the
				// one-digit branch below.
				if(len == 0) { //restart
					mCardLen = len;
					mCardNum = ""; 
					setSaveBtnState();
				} else {
					
					// One digit is not enough to tell the type, so it falls back to NONE and the
					// picture is redrawn only if the type changed.
					if(len < 2){ //reset everything
						mPrevCard = mCard;
						mCard = Card.NONE;
						if(mPrevCard != mCard) {
							setCardImage();
						}
					}else if(len == 2){ //find it and deside digits length and spaces.
						checkType();
					}
					
					
					// A space is appended only while the text grows and its length hits one of the
					// type's spacer positions, so deleting back across a space does not add it
					// again. For example, with spacer1 of 4, typing the fourth digit gives "1234
					// ".
					if (mCardLen < len && ((len == mCard.spacer1) || (len == mCard.spacer2) || (len == mCard.spacer3))) { //add ' '
						mCardNumEdit.setKeyListener(DigitsKeyListener.getInstance(" "));
						s.append(" ");
						mCardNumEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
					}


					// len is the length before any appended space, but mCardNum is read back from
					// the field and so includes it.
					mCardLen = len;
					mCardNum = mCardNumEdit.getText().toString();
					setSaveBtnState();
				
					// Subtracting the type's space count gives the digit count. For example, with
					// numOfSpacers 3 and digits 16 the number is complete at length 19.
					int test = len - mCard.numOfSpacers;
		
					if (test ==  mCard.digits){
						// The field then shows only the last four characters, while mCardNum keeps
						// the full spaced number that save sends.
						mTrimming = true; //setText() to camm back watcher. Flag it.
						
						//set last 4 digits to show
						mCardNumEdit.setText(mCardNum.substring(len - 4, len));
						
						//display next set of post fields.
						setEditsVisibility(View.VISIBLE);
						
						//send focus to next field
						mExpEdit.requestFocus();
							
						}	
				}		
			}
		
		});

		
		mCardNumEdit.setOnClickListener(new View.OnClickListener() { //always set cursor at the end
			
			public void onClick(View v) {
				mCardNumEdit.setSelection(mCardNumEdit.getText().length());
				
			}
		});
		
		mCardNumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus the other fields are hidden and the full number is put back for
				// editing, with the cursor at its end.
				if(hasFocus) {
					setEditsVisibility(View.GONE);
					
					mTrimming = true; //ONE-time skip
					mCardNumEdit.setText(mCardNum);
					int len = mCardNum.length();
					if(len > 0) mCardNumEdit.setSelection(len);
				}else{
					//check what user have leave.
					//remove spaces ' '
					String trimmed = mCardNum.replace(" ", "");
					
					//get length
					int len = trimmed.length();
					
					// On focus loss the field shows the last four digits of the space-stripped
					// number, or all of it when it has four or fewer. An empty field is left as
					// is.
					if (len > 4){ //teily if longer
						
						mTrimming = true; //ONE-time skip
						mCardNumEdit.setText(trimmed.substring(len - 4, len)); // tail it
						
					} else if (len < 5 && len > 0) {
						mTrimming = true; //ONE-time skip
						mCardNumEdit.setText(trimmed);
					}
					//then display next set of post fields.
					setEditsVisibility(View.VISIBLE);
				}
				
			}
		});

		
		
		//Expiraton Number ---------
		mExpEdit = (EditText) findViewById(R.id.add_card_exp_edit);
		mExpEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		mExpEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
			public void afterTextChanged(Editable s) {

				// Each check below may delete the character just typed and lower len, so later
				// steps treat the text as shorter.
				int len = s.length();
				if(len == 0){ //reset
					mExpLen = 0;
					mExp = "";
					mValidExp = false;
					mSaveBtn.setEnabled(false);
				}else {
				
				
					//get last char
					char c = s.charAt(len -1);
					
					
					//validate value based on digit and len
					if(len == 1){ //check the 1-st number
						// A month must start with 0 or 1, so any other first digit is removed.
						if(c != '0' && c != '1'){
							s.delete(0,1); //delete
							len = 0;
						}
					}
				
					// Rejects "00" and months above 12. For example, "13" loses its "3" and leaves
					// "1".
					if(len == 2){ //check month range MM/YY 
			
						if(s.charAt(0) == '0' && c == '0'){ 
							s.delete(1,2); //delete	
							len = 1;
						} else if(s.charAt(0) == '1' && c != '0' && c != '1' && c != '2') { 
							s.delete(1,2); //delete
							len = 1;
						}
					}
				
					// At length 4 the text is "MM/Y", and the first year digit can't be 0.
					if(len == 4){ //check first digit of the year
						if(c < '1'){
							s.delete(3,4); //delete
							len = 3;
						}
					}
				
					// A year before the current two-digit year loses its last digit. For example,
					// with mYear 24, "12/23" becomes "12/2". If parsing fails, y stays 0 and is
					// handled the same way.
					if(len == 5){ //check year
						int cy = mYear; //two-digit year
						int y = 0;
						try{
							y = Integer.parseInt(s.toString().substring(3, 5));
						}catch(NumberFormatException nfe){
							ZallenixDEBUG.log("Could not parse " + nfe);
						}
					
						if(y < cy ){
							ZallenixDEBUG.log("---- YEAR NOT VALID --- ");
							s.delete(4,5); //delete
							len = 3;
						}
					}
				
					// The key listener is switched to one allowing only "/" while it is added,
					// then digit entry is restored.
					if (mExpLen < len && len == 2){ //insert "/"
						mExpEdit.setKeyListener(DigitsKeyListener.getInstance("/"));
						s.append("/");
						mExpEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
					}
					else if (mExpLen < len && len == 3 && s.charAt(2) != '/'){
						mExpEdit.setKeyListener(DigitsKeyListener.getInstance("/"));
						s.insert(2, "/");
						mExpEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
					}
				
					mExpLen = len;
					mExp = s.toString();
				
					// Only a full MM/YY can be valid. In the current year, a month before mMonth
					// shows the expired toast and returns with saving disabled. Earlier years were
					// already cut above.
					if(len == 5){ //check if exp date not expired
						int m = 0;
						try{
							m =  Integer.parseInt(mExp.substring(0,2)); //month
						}catch(NumberFormatException nfe){
							ZallenixDEBUG.log("Could not parse " + nfe);
						}
					
						int y = 0;
						try{
							y = Integer.parseInt(mExp.substring(3,5)); //year
						}catch(NumberFormatException nfe){
							ZallenixDEBUG.log("Could not parse " + nfe);
						}

						if(y == mYear){//same year
							if( m < mMonth) {//month is already expired
								mSaveBtn.setEnabled(false);
								showToast(R.string.Card_Expired_text); //show message
								mValidExp = false;
								return;
							}
						}
						mValidExp = true;
					} else {
						mValidExp = false;
					}
					setSaveBtnState();
				} 
			}
		});
		
		mExpEdit.setOnClickListener(new View.OnClickListener() { //always set cursor at the end
			
			public void onClick(View v) {
				mExpEdit.setSelection(mExpEdit.getText().length());
				
			}
		});


		//CVV ---------
		mCvvEdit = (EditText) findViewById(R.id.add_card_cvc_edit);
		mCvvEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
			public void afterTextChanged(Editable s) {
				mCvv = s.toString();
				setSaveBtnState();
			}
		});
		
		
		//Postal Code -----
		mZipEdit = (EditText) findViewById(R.id.add_card_zip_edit);
		mZipEdit.setInputType(PostalCodeFormater.getInputType());
		mZipEdit.setFilters(PostalCodeFormater.getMaxLenght());
		// The postal code is only stored here. It does not affect the save button, so it can still
		// be empty when save runs.
		mZipEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
			public void afterTextChanged(Editable s) {
				mZip = s.toString();
			}
		});
	}
	
	private void setSaveBtnState() {
		
		// Requires a holder name of at least 4 characters, a number of at least mCard.len
		// characters counting spaces, a valid expiry, and the CVV length test against
		// mCard.cvvLen.
		if(mCardHolder.length() > 3 && mCardNum.length() > (mCard.len-1) && mCvv.length() > mCard.cvvLen && mValidExp == true) {
			mSaveBtn.setEnabled(true);
		} else {
			mSaveBtn.setEnabled(false);
		}
	}
	
	public void onBackPressed(){ //Override Back key and hardware buttons
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
	/**
	 * The first matching branch wins, and the AMEX pattern is tried before the numeric ranges. For
	 * example, "45" gives VISA and "52" gives MASTERCARD. Unparseable digits leave two at 0, which
	 * ends in UNKNOWN unless the pattern matches.
	 */
	private void checkType() {
		int two = 0;
		try{
			two = Integer.parseInt(mCardNumEdit.getText().toString().substring(0, 2)); //first 2 digits
		}catch(NumberFormatException nfe){
			ZallenixDEBUG.log("Could not parse " + nfe);
		}
		
		mPrevCard = mCard;
		
		Pattern regEx = Pattern.compile(Card.AMEX.regex);
		if (regEx.matcher(mCardNumEdit.getText().toString().substring(0, 2)).find()) {
			mCard = Card.AMEX;
		} else if (two > 50 && two < 56) {
			mCard = Card.MASTERCARD;
		} else if (two > 39 && two < 50) {
			mCard = Card.VISA;
		} else if (two == 60) {
			mCard = Card.DISCOVER;
		} else if ((two == 30) || (two == 36) || (two == 38)) {
			mCard = Card.DINERS;
		} else if((two == 30) || (two == 21) || (two == 18) || (two == 35)) {
			mCard = Card.JCB;
		} else {
			mCard = Card.UNKNOWN;
		}
		
		// On a type change the field's maximum length becomes the new type's len and the picture
		// is redrawn.
		if( mPrevCard != mCard){
			mCardNumEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mCard.len) });//set max lenght
			setCardImage();
		}
		
	}
	

	private void setEditsVisibility(int aVisibility){
		mExpEdit.setVisibility(aVisibility);
		mZipEdit.setVisibility(aVisibility);
		mCvvEdit.setVisibility(aVisibility);
	}
	

	
	/**
	 * Decodes the picture for the current type and scales it to wh by hh. The source is recycled
	 * because only the scaled copy is displayed.
	 */
	private void setCardImage() {
		Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), mCard.resId);
		Bitmap scaled = Bitmap.createScaledBitmap(srcBitmap, wh, hh, true);
		mCardImg.setImageBitmap(scaled);
		srcBitmap.recycle();
	}

	/*
	 * Go to back server | send new card
	 */
	private void save(){
		
		//get resource
		String uri = null;
		// Any failure to resolve the resource leaves uri null, and save then does nothing with no
		// dialog or message.
		try{
			uri = RESTkit.resourceFor("members");
		} catch (ResourceNotFoundException e) {
		} catch (Exception e) {
		}
		
		
		
		//encrypt data
		if( uri != null ) {
			// Spaces are removed before encrypting with the session key. mExp is MM/YY, so the
			// substrings 0-2 and 3-5 below give the month and the year.
			final String numEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mCardNum.replace(" ", ""));//remove spaces
			final String cvvEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mCvv);
		
			//prepare out
			NewCard out = new NewCard(
					numEncrypted, 
					mZip,
					cvvEncrypted, 
					mExp.substring(0, 2), //month
					"Credit Card",
					mExp.substring(3, 5), mCardHolder, "", "", "", "", "", "", "", ""
				);
		
			//prepare uri
			uri+= "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/wallet/card?as=json";
		
			//send it out | get response
			mPostReq = new HttpPost<NewCard>(uri, out, NewCard.class, this);
			// The progress dialog cannot be cancelled and stays up until onRequestComplete
			// dismisses it.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
			mWebService.submit(mPostReq);
		}
	}

	
	/**
	 * Dismisses the dialog, then handles the result on the handler. Status 200 with response code
	 * "00" broadcasts the tabs action and finishes with RESULT_OK. Any other code shows the
	 * server's message, and any other status shows the network error toast.
	 */
	public void onRequestComplete(final int aStatus, int aReqId) {
		
		mProgressDialog.dismiss();
		
		mHandler.post(new Runnable() {
			public void run() {
				
				if(aStatus == 200){ //OK! card valid and added to server
					
					PinCodeResponse data = mPostReq.getDataAsInstance(PinCodeResponse.class);
					
					if(data.response.getCode().equalsIgnoreCase("00")){
						//go back to wallet
						Intent broadcast = new Intent();
        	    		broadcast.setAction("zallenix.android.ui.show.tabs");
        	    		sendBroadcast(broadcast);

						setResult(RESULT_OK);
						finish();
        	    		
					} else {
						//show message
						String err = data.response.getMessage();
						showNoteWithOK(getString(R.string.Error_text), err);
					}
					
					
				} else {
					showToast(R.string.Network_Error_text);
				}
			}
		});
		
	}
}

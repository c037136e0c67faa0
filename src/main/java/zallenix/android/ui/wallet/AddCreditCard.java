/*
 * Collects a new payment card for a wallet and posts it to the members web service. onCreate wires
 * each field's TextWatcher to copy its text into a member string and call setSaveBtnState, which
 * enables the save button once name, holder, number, CVV and expiry reach their minimum lengths.
 * The card number and expiry watchers also insert separators and reject some digits as they are
 * typed. save reads the remaining address fields, encrypts number and CVV with the session key and
 * submits a POST. onRequestComplete then dismisses the progress dialog and, through mHandler,
 * either finishes with RESULT_OK or reports the failure.
 */
package zallenix.android.ui.wallet;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.login.PinCodeResponse;
import zallenix.android.REST.representations.wallet.NewCard;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.PostalCodeFormater;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class AddCreditCard extends Activity {
	/**
	 * Kept as a field so onRequestComplete can read the response body of the request that save
	 * started.
	 */
	HttpPost<NewCard> mPostReq = null;
    EditText mWalletNameEdit = null;
	String mWalletName = "";
	EditText mCardHolderEdit = null;
	String mCardHolder = "";
	EditText mCardNumEdit = null;
	String mCardNum = "";
	/**
	 * Length of the card number text at the previous watcher call; comparing it with the new
	 * length tells typing from deleting, so dashes are added only while the text grows.
	 */
	int mCardLen = 0;
	EditText mExpEdit = null;
	/**
	 * Same role as mCardLen, for the expiry field.
	 */
	int mExpLen = 0;
	String mExp = "";
	EditText mZipEdit = null;
	String mZip = "";
	InputMethodManager mIm = null;
	ImageView mDefault = null;
	/**
	 * Flipped on each tap of the mDefault slider, which swaps its image to match.
	 */
	Boolean mDefaultON = false;
	EditText mCvvEdit = null;
	String mCvv = "";
	Spinner mTypeSpinner = null;
	Parcelable[] mWallet = null;
	Button mSaveBtn = null;
	Spinner mStateSpinner = null;
	/**
	 * Empty until a state is picked, and cleared again by hideStateSelection.
	 */
	String mState = new String("");
	Spinner mCountrySpinner = null;
	String mCountry = new String("United States");
	
    /**Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // All setup runs only when isGlobalVariableExist returns true; otherwise no layout is set
        // and no listeners exist.
        if (isGlobalVariableExist() == true) {
        	setContentView(R.layout.add_creditcard);
        	mIm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 

        	mWebService = WebServiceEngine.connect();
        	mHandler = new Handler();

        	mSaveBtn = (Button)findViewById(R.id.add_creditcard_save_btn);
        	// Starts disabled; from here on only the text watchers change it.
        	mSaveBtn.setEnabled(false);
        	mSaveBtn.setOnClickListener(new android.view.View.OnClickListener() {
        		public void onClick(View v) {
        			save();
        		}
        	});
        	
        	mWalletNameEdit = (EditText)findViewById(R.id.add_creditcard_name_edit);
        	mWalletNameEdit.setSelected(true);
        	mWalletNameEdit.setOnKeyListener(mKeyListener);
        	mWalletNameEdit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					mWalletName = s.toString();
					setSaveBtnState();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
        	});
        	
        	mDefault = (ImageView)findViewById(R.id.add_creditcard_default);
        	mDefault.setOnClickListener(new android.view.View.OnClickListener() {
        		public void onClick(View v) {
        			if (mDefaultON) {
        				mDefault.setImageResource(R.drawable.slider_off);
        				mDefaultON = false;
        			} else {
        				mDefault.setImageResource(R.drawable.slider_on);
        				mDefaultON = true;
        			}
        		}
        	});
        	
        	mTypeSpinner = (Spinner)findViewById(R.id.add_creditcard_type_spinner);
            ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.cardTypes, android.R.layout.simple_spinner_item);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mTypeSpinner.setAdapter(typeAdapter);
            mTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				}
        		public void onNothingSelected(AdapterView<?> parent) {}
        	});
            
        	mCardHolderEdit = (EditText)findViewById(R.id.add_creditcard_cardholder_edit);
        	mCardHolderEdit.setOnKeyListener(mKeyListener);
        	mCardHolderEdit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					mCardHolder = s.toString();
					setSaveBtnState();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
        	});
        	
        	mCardNumEdit = (EditText)findViewById(R.id.add_creditcard_number_edit);
        	mCardNumEdit.setOnKeyListener(mKeyListener);
        	// Only digits come from the keyboard; dashes are inserted by the watcher below.
        	mCardNumEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        	mCardNumEdit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					int len = s.length();
					if (len == 0) {
						mCardLen = 0;
						mCardNum = "";
						setSaveBtnState();
					}
					else {
						// Dashes go in only while typing forward, so backspacing over one is not
						// undone. Example: the fourth digit gives "1234", so len 4 exceeds
						// mCardLen 3 and "-" is appended. That append runs the watcher again at
						// length 5, where no dash is added. Dashes at lengths 4, 9 and 14 yield a
						// 19-character "1234-5678-9012-3456".
						if (mCardLen < len) {
							if (len == 4 || len == 9 || len == 14) {
								mCardNumEdit.setKeyListener(DigitsKeyListener.getInstance("-"));
								s.append("-");
								mCardNumEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
							}
						}
						mCardLen = len;
						// Read back from the field so the stored number includes any dash just
						// appended.
						mCardNum = mCardNumEdit.getText().toString();
						setSaveBtnState();
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
        	});
        	mCardNumEdit.setOnClickListener(new android.view.View.OnClickListener() {
        		public void onClick(View v) {
        			// Putting the cursor at the end makes new digits extend the number, which the
        			// dash positions in the watcher assume.
        			mCardNumEdit.setSelection(mCardNumEdit.getText().length());
        		}
        	});
        	
        	mExpEdit = (EditText)findViewById(R.id.add_creditcard_expiration_edit);
        	mExpEdit.setOnKeyListener(mKeyListener);
        	mExpEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        	mExpEdit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					int len = s.length();
					if (len == 0) {
						mExpLen = 0;
						mExp = "";
						// An emptied expiry disables saving directly, without going through
						// setSaveBtnState.
						mSaveBtn.setEnabled(false);
					}
					else {
						// c is the last character, taken as the digit just typed.
						char c = s.charAt(len-1);
						if (len == 1) {
							// The month's first digit must be 0 or 1; anything else is removed at
							// once.
							if (!(c == '0' || c == '1')){
								s.delete(0, 1);
								len = 0;
							}
						}
						// Rejects month "00" and any second digit above 2 after a leading 1, so
						// "13" goes back to "1".
						if (len == 2) {
							if (s.charAt(0) == '0' && c == '0') {
								s.delete(1, 2);
								len = 1;
							}
							else if (s.charAt(0) == '1' && !(c == '0' || c == '1' || c == '2')) {
								s.delete(1, 2);
								len = 1;
							}
						}
						// The year's first digit, just after the slash, can't be 0.
						if (len == 4) {
							if (c < '1') {
								s.delete(3, 4);
								len = 3;
							}
						}
						// A year of 10 or 11 has its last digit removed.
						if (len == 5) {
							if (s.charAt(3) == '1' && (c == '0' || c == '1')) {
								s.delete(4, 5);
								len = 3;
							}
						}

						if (mExpLen < len) {
							// Example: typing "12" appends "/" to give "12/". If the slash was
							// deleted and a digit typed, "123" becomes "12/3" through the insert
							// below.
							if (len == 2) {
								mExpEdit.setKeyListener(DigitsKeyListener.getInstance("/"));
								s.append("/");
								mExpEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
							}
							else if (len == 3 && s.charAt(2) != '/') {
								mExpEdit.setKeyListener(DigitsKeyListener.getInstance("/"));
								s.insert(2, "/");
								mExpEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
							}
						}
						mExpLen = len;
						// After these steps mExp holds "MM/YY"; save reads the month from
						// characters 0-1 and the year from 3-4.
						mExp = s.toString();
						setSaveBtnState();
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
        	});
        	mExpEdit.setOnClickListener(new android.view.View.OnClickListener() {
        		public void onClick(View v) {
        			mExpEdit.setSelection(mExpEdit.getText().length());
        		}
        	});
        	
        	mZipEdit = (EditText)findViewById(R.id.add_creditcard_postal_edit);
        	mZipEdit.setInputType(PostalCodeFormater.getInputType());
        	mZipEdit.setFilters(PostalCodeFormater.getMaxLenght());
        	// The postal code is only stored; it plays no part in enabling the save button.
        	mZipEdit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					mZip = s.toString(); 
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
        	});
        	
        	mCvvEdit = (EditText)findViewById(R.id.add_creditcard_cvv_edit);
        	// The CVV field gets no key listener or separators here; setSaveBtnState needs at
        	// least 3 characters.
        	mCvvEdit.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					mCvv = s.toString(); 
					setSaveBtnState();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
        	});
        	
            mStateSpinner = (Spinner)findViewById(R.id.add_creditcard_state_spinner);
            ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource(this, R.array.States, android.R.layout.simple_spinner_item);
            stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mStateSpinner.setAdapter(stateAdapter);
            mStateSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        			// The name is looked up by position in the same array resource that fills the
        			// adapter.
        			mState = getResources().getStringArray(R.array.States)[position];
				}
        		public void onNothingSelected(AdapterView<?> parent) {}
        	});
            mCountrySpinner = (Spinner)findViewById(R.id.add_creditcard_country_spinner);
            ArrayAdapter<CharSequence> countryAdapter = ArrayAdapter.createFromResource(this, R.array.Countries, android.R.layout.simple_spinner_item);
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mCountrySpinner.setAdapter(countryAdapter);
            mCountrySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        			mCountry = getResources().getStringArray(R.array.Countries)[position];
        			// state selection is only shown for the country at index 224
        			if (position != 224) {
            			hideStateSelection();
            		} else {
            			showStateSelection();
            		}
				}
        		public void onNothingSelected(AdapterView<?> parent) {}
        	});
            
            mCountrySpinner.setSelection(PostalCodeFormater.getCountryArrayIndex());
            // Hides the state row right away rather than waiting for the country selection
            // callback.
            if (PostalCodeFormater.getCountryArrayIndex() != 224)
            	hideStateSelection();
            
        }		
    }        

    /**
     * Address fields are read straight from their views at save time instead of being tracked by
     * watchers. The postal code fills two arguments of NewCard.
     */
    private void save() {
    	//FIXME check also CVV matches type specifications
       	EditText ed = (EditText)findViewById(R.id.add_creditcard_firstname_edit);
    	String firstname = ed.getText().toString();
    	ed = (EditText)findViewById(R.id.add_creditcard_lastname_edit);
    	String lastname = ed.getText().toString();
    	ed = (EditText)findViewById(R.id.add_creditcard_address1_edit);
    	String addr1 = ed.getText().toString();
    	ed = (EditText)findViewById(R.id.add_creditcard_address2_edit);
    	String addr2 = ed.getText().toString();
    	ed = (EditText)findViewById(R.id.add_creditcard_city_edit);
    	String city = ed.getText().toString();

		ZallenixDEBUG.log(" wallet name=" + mWalletName + " cardHold=" + mCardHolder + " month=" + mExp.substring(0, 2) + " year=" + mExp.substring(3, 5) + " zip=" + mZip);
		
    	String uri = null;
		try {
			// If the resource lookup throws, uri stays null and nothing is sent and no dialog
			// appears.
			uri = RESTkit.resourceFor("members");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			// Dashes are removed so only the digits are encrypted with the session key.
			String numEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mCardNum.replace("-", ""));
    		String cvvEncrypted = SecurityHelper.encryptData(RESTkit.sharedClient().getSessionKey(), mCvv);
		    NewCard out = new NewCard(numEncrypted, mZip, cvvEncrypted, mExp.substring(0, 2), mWalletName, mExp.substring(3, 5), mCardHolder, firstname, lastname, addr1, addr2, city, mState, mCountry, mZip);
			// Example: with member id 42 the path gains "/42/wallet/card?as=json".
			uri += "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/wallet/card?as=json";
			mPostReq = new HttpPost<NewCard>(uri, out, NewCard.class, this);
			// The dialog stays up until onRequestComplete dismisses it.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
			mWebService.submit(mPostReq);
		}
    }
    
	@Override public boolean onKeyDown(int key_code, KeyEvent event) {
		// Back ends the screen with RESULT_CANCELED and consumes the key.
		if ((key_code == KeyEvent.KEYCODE_BACK)) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown( key_code, event ); 
	}
	
    private View.OnKeyListener mKeyListener = new View.OnKeyListener() {
    	public boolean onKey(View v, int keyCode, KeyEvent event) {
    		boolean retVal = true;
    		
        	// Only the release of Enter hides the soft keyboard and is consumed; every other
        	// event, including Enter's key-down, returns false so the field handles it normally.
        	if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
        		mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        	} else {
        		retVal = false;
        	}
       		return retVal;
    	}
    };
    
    private void setSaveBtnState() {
    	// Thresholds match the formatted input: number over 18 means 16 digits plus three dashes
    	// (19 characters), CVV at least 3 characters, expiry 5 as in "12/25".
    	if (mWalletName.length() > 0 && mCardHolder.length() > 0 && mCardNum.length() > 18 && mCvv.length() > 2 && mExp.length() > 4)
    		mSaveBtn.setEnabled(true);
    	else
    		mSaveBtn.setEnabled(false);
    }

	@Override
	public void onRequestComplete(final int aStatus, int aReqId) {
		ZallenixDEBUG.log("-------- AddCreditCard::onRequestComplete() : status =  " + aStatus + " -----");
		// The dialog is dismissed on the calling thread; the rest of the handling is posted to
		// mHandler.
		mProgressDialog.dismiss();
		mHandler.post(new Runnable() {
			public void run() {
				if (aStatus == 200){
					PinCodeResponse data = mPostReq.getDataAsInstance(PinCodeResponse.class);
					// A status of 200 is not enough on its own: only response code "00" counts as
					// saved; any other code shows a failure note.
					if (data.response.getCode().equalsIgnoreCase("00")) {
						ZallenixDEBUG.log("--- CARD OK ---");
						setResult(RESULT_OK);
				        finish();
					} else {
						//ADD entry failed
						showNoteWithOK(getString(R.string.Save_text) + " " + getString(R.string.Failed_text), getString(R.string.Unable_to_text));
					}
				} else {
					// Any non-200 status is reported as a network error and the screen stays open.
					showToast(R.string.Network_Error_text);
				}
			}
		});
	}
	
	private void hideStateSelection() {
		View div = findViewById(R.id.add_creditcard_state_divider);
		// mState is cleared only when the divider is visible, so a state chosen for the earlier
		// country does not stay after switching.
		if (div.isShown() == true) {
			mState = "";
			div.setVisibility(View.GONE);
		}
		TextView tv = (TextView)findViewById(R.id.add_creditcard_state_label);
		if (tv.isShown() == true)
			tv.setVisibility(View.GONE);
		if (mStateSpinner.isShown())
			mStateSpinner.setVisibility(View.GONE);
	}
    private void showStateSelection() {
		// mState is left unchanged here; it is set again when the state spinner reports a
		// selection.
		View div = findViewById(R.id.add_creditcard_state_divider);
		if (div.isShown() == false)
			div.setVisibility(View.VISIBLE);
		TextView tv = (TextView)findViewById(R.id.add_creditcard_state_label);
		if (tv.isShown() == false)
			tv.setVisibility(View.VISIBLE);
		if (mStateSpinner.isShown() == false)
			mStateSpinner.setVisibility(View.VISIBLE);
	}
}

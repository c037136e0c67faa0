/*
 * Collects a bank routing number and account number through an app keypad instead of the system
 * keyboard, and posts them to the member's wallet as a check account. keyListener passes each key
 * to newInput, which edits whichever string mRoutingFocused points to. The two focus listeners
 * keep that flag and the guide picture in step with the focused field. Each edit rewrites the
 * field text and rechecks setSaveBtnState. save builds the POST, and onRequestComplete handles the
 * reply on the handler, finishing with RESULT_OK on success.
 */
package zallenix.android.ui.wallet;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import zallenix.android.R;
import zallenix.android.REST.representations.login.PinCodeResponse;
import zallenix.android.REST.representations.wallet.NewBankAccount;
import zallenix.android.app.keypad.KeypadBase;
import zallenix.android.app.keypad.KeypadListener;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class AddCheck extends Activity implements KeypadBase  {
	
	Button mSaveBtn = null;
	HttpPost<NewBankAccount> mPostReq = null;
	
	EditText mAccNumEdit = null;
	String mAccString = "";
	EditText mRoutingEdit = null;
	/**
	 * Starts true so keypad input goes to the routing number until the account field gains focus.
	 */
	boolean mRoutingFocused = true;
	String mRoutingString = "";
	/**
	 * Given this activity as its observer in onCreate and returned by getListener, so keypad
	 * presses reach newInput.
	 */
	KeypadListener keyListener = new KeypadListener();
	
	ImageView mCheckImg = null;
	Bitmap mSrcBitmap = null;
	Bitmap mScaled = null;
	/**
	 * Height of the scaled check picture, a third of the screen height plus 10. For example, a
	 * 1920-pixel screen gives 650.
	 */
	int mH = 0; //image height
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_check);

		keyListener.setObserver(this);
		
		mWebService = WebServiceEngine.connect();
		mHandler = new Handler();
		mDataCache = DataCacheEngine.connect();
		
		mH = (mDataCache.deviceScreenHeight)/3 + 10;
		
		//check image
		mCheckImg = (ImageView) findViewById(R.id.add_check_image);
		
		
		//Routing Number edit box
		mRoutingEdit = (EditText) findViewById(R.id.add_check_routing_edit);
		mRoutingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(hasFocus) {
					setCheckImage(R.drawable.check_routing_number);
					mRoutingFocused = true;
					mRoutingEdit.setSelection(mRoutingEdit.getText().toString().length());
					mRoutingEdit.setSelected(true);
				}else{
					mRoutingEdit.setSelected(false);
					mRoutingFocused = false;
				}
				
			}
		});
		
		mRoutingEdit.setOnClickListener(new View.OnClickListener() { //always set cursor at the end
			
			public void onClick(View v) {
				mRoutingEdit.setSelection(mRoutingEdit.getText().length());
				
			}
		});

		// The routing field starts marked as selected with the cursor at its start, matching
		// mRoutingFocused's initial value.
		mRoutingEdit.setSelection(0); //move to begin
		mRoutingEdit.setSelected(true);
		
		
		//Account Number edit box
		mAccNumEdit = (EditText) findViewById(R.id.add_check_acc_edit);
		mAccNumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					// Shows the account-number guide and sends keypad input to the account string.
					setCheckImage(R.drawable.check_account_number);
					mRoutingFocused = false;
					mAccNumEdit.setSelection(mAccNumEdit.getText().toString().length());
					mAccNumEdit.setSelected(true);
				}else{
					mAccNumEdit.setSelected(false);
					mRoutingFocused = true;
				}
				
			}
		});
		
		mAccNumEdit.setOnClickListener(new View.OnClickListener() { //always set cursor at the end
			
			public void onClick(View v) {
				mAccNumEdit.setSelection(mAccNumEdit.getText().length());
				
			}
		});
		
		//Save Btn
		mSaveBtn = (Button) findViewById(R.id.add_check_save_btn);
		mSaveBtn.setEnabled(false); //disable it until all fields will get its value
		mSaveBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				save();
				
			}
		});
	}
	
	public void onBackPressed(){ //Override Back key and hardware buttons
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void setSaveBtnState() { //min 10 >> 
		// Needs at least 10 account digits and 9 routing digits. Since setRoutingNumValue stops at
		// 9, the routing number must be exactly 9.
		if(mAccString.length() > 9 && mRoutingString.length() > 8) {
			mSaveBtn.setEnabled(true);
		} else {
			mSaveBtn.setEnabled(false);
		}
	}

	/*
	 * send bank acc | routing
	 */
	private void save(){
		
		//get resource
		String uri = null;
		// If the resource lookup fails, the error is logged and a failure note is shown instead of
		// sending.
		try{
			uri = RESTkit.resourceFor("members");
		}catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		
		if( uri != null ) {//prepare
			//prepare uri
			uri+= "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/wallet/check?as=json";
			
			//prepare POST object
			NewBankAccount out = new NewBankAccount("Bank Check", mRoutingString, mAccString, "", "", "", "", "", "", "", "", "");
			
			//send
			mPostReq = new HttpPost<NewBankAccount>(uri, out, NewBankAccount.class, this);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
			mWebService.submit(mPostReq);
		} else {
			showNoteWithOK(getString(R.string.Save_text) + " " + getString(R.string.Failed_text), getString(R.string.Unable_to_text));
		}
		
	}
	
	/**
	 * Dismisses the dialog and handles the result on the handler. Status 200 with code "00"
	 * broadcasts the tabs action and finishes with RESULT_OK. Any other code shows a generic
	 * failure note, and any other status shows the network error toast.
	 */
	public void onRequestComplete(final int aStatus, int aReqId) {
		
		ZallenixDEBUG.log("-------- AddCheck::onRequestComplete() : status =  "+aStatus+" -----");
		
		mProgressDialog.dismiss();
		
		mHandler.post(new Runnable() {

			public void run() {
				if(aStatus == 200){ //OK! account valid and added to server
					
					PinCodeResponse data = mPostReq.getDataAsInstance(PinCodeResponse.class);
					
					if(data.response.getCode().equalsIgnoreCase("00")){
						//go back to wallet
						ZallenixDEBUG.log("--- BANK ACC ADDED OK ---");
						
						Intent broadcast = new Intent();
        	    		broadcast.setAction("zallenix.android.ui.show.tabs");
        	    		sendBroadcast(broadcast);

						setResult(RESULT_OK);
						finish();
        	    		
					} else {
						//show message
						showNoteWithOK(getString(R.string.Save_text) + " " + getString(R.string.Failed_text), getString(R.string.Unable_to_text));
						
					}
					
				} else {
					showToast(R.string.Network_Error_text);
				}
			}
		});
		
		
	}
	
	public KeypadListener getListener(){
		return keyListener;
	}
	
	public void newInput(String aKeyString){
		
		if(mRoutingFocused){ //Routing Number
			setRoutingNumValue(aKeyString);
		} else {	//Account Number
			setAccountNumValue(aKeyString);
		}
	}
	
	/**
	 * BACK_SPACE drops the last character and empties the string at length 1 or 0. Any other input
	 * is appended unless 9 characters are already there. The field is then rewritten with the
	 * cursor at its end.
	 */
	void setRoutingNumValue(String aInput){
		int len = mRoutingString.length();
		if(aInput == "BACK_SPACE") {
			if(len > 1){
				String temp = mRoutingString.substring(0, len-1);
				mRoutingString = new String(temp);
			}else{
				mRoutingString = "";
			}
		}else {
			if(len == 9) return;//max length reached
			mRoutingString += aInput;
		}
		mRoutingEdit.setText(mRoutingString);
		mRoutingEdit.setSelection(mRoutingString.length());
		setSaveBtnState();
	}
	

	/**
	 * Same steps as setRoutingNumValue, but capped at 19 characters.
	 */
	void setAccountNumValue(String aInput){
		int len = mAccString.length();
		if(aInput == "BACK_SPACE") {
			if(len > 1){
				String temp = mAccString.substring(0, len-1);
				mAccString = new String(temp);
			}else{
				mAccString = "";
			}
		}else {
			if(len == 19) return;//max length reached
			mAccString += aInput;
		}
		mAccNumEdit.setText(mAccString);
		mAccNumEdit.setSelection(mAccString.length());
		setSaveBtnState();
	}

	
	/**
	 * Scales the guide picture to the full screen width by mH and recycles the unscaled source
	 * once the scaled copy is set.
	 */
	private void setCheckImage(int aResId) {
		mSrcBitmap = BitmapFactory.decodeResource(getResources(), aResId);
		mScaled = Bitmap.createScaledBitmap(mSrcBitmap, mDataCache.deviceScreenWidth, mH, true);//get size
		mCheckImg.setImageBitmap(mScaled);
		mSrcBitmap.recycle();
	}

	
}

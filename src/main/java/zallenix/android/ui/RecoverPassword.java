/*
 * Starts password recovery: the user types a username, the server is asked for that user's secret
 * question, and the user is sent to a question screen or a PIN screen. The Next button clears the
 * shared REST client and submits an asynchronous GET, and onRequestComplete hands the reply to a
 * Handler on the UI thread. The user id from the reply is kept so that, after a successful PIN
 * step, onActivityResult can open the change-password screen. A later RESULT_OK from a child
 * screen closes this screen with that result, while a cancel clears the input.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.net.HttpURLConnection;

import zallenix.android.R;
import zallenix.android.REST.representations.login.SecretQuestion;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class RecoverPassword extends Activity{
	
	/**
	 * Request code for the PIN screen; onActivityResult tests it to decide whether to go on to the
	 * change-password screen.
	 */
	final static int  ENTER_PIN = 7;
	/**
	 * onActivityResult never tests this code, so an OK from the question screen reaches the
	 * generic RESULT_OK branch and closes this screen.
	 */
	final static int  SHOW_SEC_QUESTION = 8;
	
	EditText		mUserNameEdit = null;
	/**
	 * Follows the edit box on every change, and is URL-encoded into the request URI and sent as
	 * USERNAME to child screens.
	 */
	String			mUserName	  = "";
	
	ImageView		mClearBtn 	= null;
	Button			mNextBtn  	= null;
	
	HttpGet			mGetReq	= null;
	
	InputMethodManager mIm = null;
	
	/**
	 * Set from the server reply before any child screen starts, then passed on to the
	 * change-password screen after the PIN step.
	 */
	Integer  mUserId = 0;
	
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.recover_password);
	        
	        mIm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        
	        mNextBtn = (Button) findViewById(R.id.recoverpwd_next_btn);
	        mNextBtn.setEnabled(false);
	        mNextBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
					// Resets the shared REST client before each lookup.
					RESTkit.sharedClient().clear();
					getSecretQuestion();
				}
			});
	        
	        mUserNameEdit = (EditText) findViewById(R.id.recoverpwd_username_input);
	        mUserNameEdit.addTextChangedListener( new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Example: "a" shows the clear icon but keeps Next disabled, while "ab" also
					// enables Next.
					mUserName = s.toString();
					
					if ( mUserName.length() > 0 )
						mClearBtn.setVisibility(View.VISIBLE);
					else
						mClearBtn.setVisibility(View.GONE);
					
					if ( mUserName.length() > 1 ){
						mNextBtn.setEnabled(true);
					}else{
						mNextBtn.setEnabled(false);
					}
				}
			});
	        
	        mClearBtn = (ImageView) findViewById(R.id.recover_pwd_clear_btn);
			mClearBtn.setVisibility(View.GONE);
			mClearBtn.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Setting the text fires afterTextChanged, which hides this icon; Next is also
					// disabled here directly.
					mUserName = "";
					mUserNameEdit.setText(mUserName);
					
					mNextBtn.setEnabled(false);
				}
			});
	        
	 }
	
	@Override
	protected boolean onIsGlobalVariableExist() {
		return true;
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		
		setResult(RESULT_CANCELED);
	    finish();
	}
	
	@Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
       super.onActivityResult(aRequestCode, aResultCode, aData);
       
       if ( aRequestCode == ENTER_PIN && aResultCode == RESULT_OK ){
    	   Intent i = new Intent(this, ChangePassword.class);
    	   i.putExtra("USERID", mUserId);
    	   i.putExtra("USERNAME", mUserName);
    	   // Request code 222 is never tested, so a cancel from that screen clears the username
    	   // and an OK closes this screen.
    	   startActivityForResult(i, 222);    	   
       }else if ( aResultCode == RESULT_CANCELED ){
    	  
    	   //User pressed back button..
    	   mUserName = "";
    	   mUserNameEdit.setText(mUserName);
    	   
    	   mNextBtn.setEnabled(false);
    	   
       }else if ( aResultCode == RESULT_OK){
    	   setResult(aResultCode);
    	   finish();
       }
	}
	
	/**
	 * Nothing is sent and no dialog appears if the "secret_question_user" resource cannot be
	 * resolved; the error is only logged.
	 */
	private void getSecretQuestion(){
		
	    String uri = null;
	   
		try {
			
	        uri = RESTkit.resourceFor("secret_question_user");
	        
	        
			
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		}catch ( Exception e){
			ZallenixDEBUG.log(e.toString());
		}
		
	    if ( uri != null){
	    	
	    	// Example: the username "jo smith" is sent as "jo%20smith" followed by "?as=json".
	    	uri = uri +Uri.encode(mUserName) +"?as=json";
	    	
	    	mWebService = WebServiceEngine.connect();
	    	mGetReq = new HttpGet(uri, this);
	    	mHandler = new Handler();
	    	// Shown before submitting; onRequestComplete dismisses it before handling the reply.
	    	mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Accessing_text), false);
	    	mWebService.submit(mGetReq);
	    }
	}
	
	@Override
	public void onRequestComplete(int aStatus, int aReqId) {
		   ZallenixDEBUG.log("-------- RecoverPassword::onRequestComplete() status =  " +aStatus +" -----");
		
		   mProgressDialog.dismiss();
	       
	       // The Handler was created in getSecretQuestion, which runs from a click, so toasts and
	       // activity starts run on the UI thread.
	       mHandler.post( new Runnable() {
	    	   public void run() {
	    		   if ( aStatus != HttpURLConnection.HTTP_OK)
	    			   showToast(R.string.Network_Error_text);
	    		   else{
	    			   //Process server response
	    			   SecretQuestion data = mGetReq.getDataAsInstance(SecretQuestion.class);
	    			   // A null result means the body could not be mapped to SecretQuestion.
	    			   if ( data == null ){
	    				   showToast(R.string.Internal_Server_error_text);
	    			   }else{
	    				   // Only code "00" counts as success; any other code shows the server's
	    				   // message.
	    				   if (data.response.getCode().equals("00")){
	    					   
	    					   mUserId = data.userid;
	    					   
	    					   // A non-empty question goes to the question screen; an empty one
	    					   // goes straight to PIN entry with RESET_PWD set.
	    					   if ( data.question.length() > 0 ){
	    						   Intent i = new Intent(RecoverPassword.this, ShowSecurityQuestionOrPin.class);
	    						   i.putExtra("SEC_QUESTION", data.question);
	    						   i.putExtra("USERID", data.userid);
	    						   i.putExtra("USERNAME", mUserName);
	    						   startActivityForResult(i, SHOW_SEC_QUESTION);
	    					   } else{
	    						   Intent i = new Intent(RecoverPassword.this, EnterPincode.class);
	    						   i.putExtra("USERID", data.userid);
	    						   i.putExtra("USERNAME", mUserName);
	    						   i.putExtra("RESET_PWD", true); //To identify that view being used is being used for resetting password...
	    										
	    						   startActivityForResult(i, ENTER_PIN);
	    					   }
	    				   }else{
	    					   showNoteWithOK(getString(R.string.Error_text), data.response.getMessage());	    					   
	    				   }
	    			   }
	    		   }
	    	   }
	       });
	}

}

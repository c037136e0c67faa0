/*
 * Lets the user type a reset code and posts it to the "validate_secret_code" resource once it has
 * at least four characters. Replies are handled on the UI thread. A "00" reply opens EnterPincode
 * in create mode, a "-01" reply offers the security question instead, and any other code shows the
 * server's message. Whatever result either child activity returns is passed straight back to this
 * screen's caller.
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import zallenix.android.R;
import zallenix.android.REST.representations.login.PinCode;
import zallenix.android.REST.representations.login.PinCodeResponse;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

/**
 * EnterTempSecretCode
 * 
 * That is the activity that allows user to enter the temporary reset code
 * 
 *  HTTP data and action flow:
 *  
 *  POST data >
 *  validate_secret_code
 */

public class EnterTempSecretCode extends Activity {
	
	/**
	 * Id of the validation post, the only request this screen sends.
	 */
	static final int HTTP_REQ_SEND_SECRET_ANSWER = 1;
	
	EditText    mAnswerEdit 				= null;
	/**
	 * Current text of the code field, kept in step by the text watcher.
	 */
	String      mAnswer                     = "";
	ImageView   mClearBtn                   = null;
	Button      mValidateBtn                = null;
	InputMethodManager mIm                  = null;
	HttpPost<PinCode>mPostReq               = null;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView(R.layout.enter_temp_secret_code);
		
		mIm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
		
        /* The validate button: */
		mValidateBtn = (Button)findViewById( R.id.enter_temp_code_validate_btn );
		mValidateBtn.setEnabled(false);
		mValidateBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View btn) {
				mIm.hideSoftInputFromWindow( btn.getWindowToken(), 0 );
				validate();
			}
		});

		/* Get reference to code edit: */
		mAnswerEdit = (EditText)findViewById( R.id.enter_temp_code_edit );
		mAnswerEdit.addTextChangedListener( new TextWatcher() {
			public void afterTextChanged(Editable s) {
				mAnswer = s.toString();
				// Four or more characters enable Validate and show the clear icon: "123" keeps
				// Validate disabled, while "1234" enables it.
				if (mAnswer.length() > 3){
					mClearBtn.setVisibility( View.VISIBLE );
					mValidateBtn.setEnabled(true);
				}
				else {
					mValidateBtn.setEnabled(false);
					mClearBtn.setVisibility( View.GONE );
				}
			}
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		/* Clear code button: */
		mClearBtn = (ImageView)findViewById( R.id.enter_temp_code_clear_btn );
		mClearBtn.setVisibility( View.GONE );
		mClearBtn.setOnClickListener( new View.OnClickListener() {
			public void onClick(View btn) {
				mAnswer = "";
				// Setting the text to empty also fires the watcher, which hides the clear icon.
				mAnswerEdit.setText( mAnswer );
				mValidateBtn.setEnabled(false);
			}
		} );	    
	}

	/********************************************************************************************************
	 * @see android.app.Activity#onBackPressed()
	 */
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult( Activity.RESULT_CANCELED );
		finish();		
	}
	
	private void validate() {
		String resource = null;
		try {
			resource = RESTkit.resourceFor( "validate_secret_code" );
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log( e.toString() );
		}
		catch (Exception e) {
			ZallenixDEBUG.log( e.toString() );				
		}
		
		if (resource != null) {
			// encode the entered code so it stays a single path segment
			resource = resource + Uri.encode( mAnswerEdit.getText().toString() ) + "?as=json";
			// The web service and handler are created here rather than in onCreate, so
			// onRequestComplete relies on a validation having run first.
			mWebService = WebServiceEngine.connect();
			mPostReq = new HttpPost<PinCode>( resource, null, PinCode.class, HTTP_REQ_SEND_SECRET_ANSWER, this );
			mHandler = new Handler();
			mProgressDialog = ProgressDialog.show(this, null, getString( R.string.Validating_text ), false);
			mWebService.submit(mPostReq);
		}
	}
	
	public void onRequestComplete(final int aStatus, final int aReqId) {
		ZallenixDEBUG.log( "-------- ShowSecurityQuestion::onRequestComplete() status =  " + aStatus + ", regID = " + aReqId);
		mProgressDialog.dismiss();
		mHandler.post(new Runnable() {
	    	public void run() {		
				if (aStatus != 200) {
					// present user with a invalid network connection
					EnterTempSecretCode.this.showToast( R.string.Network_Error_text );
				}
				else {
					
					// A null parse counts as a server error, and the screen stays open for another
					// try.
					PinCodeResponse rsp = mPostReq.getDataAsInstance( PinCodeResponse.class );
					
					// deal with a Server error first
					if (rsp == null) {
						showToast( R.string.Internal_Server_error_text );
						return;
					}
					
					// check on the secret answer
					if (rsp.response.getCode().equals( "00" ) ) {
						onValidSecretCode();
					}
					else if (rsp.response.getCode().equals( "-01" ) ) {
						onInvalidSecretCode();
					}
					else {
						showNoteWithOK( getString( R.string.Error_text ), rsp.response.getMessage() );
					}
				}
	    	}
		});
	}
	
	@Override
	protected void onActivityResult(int aReqCode, int aResultCode, Intent aData) {
		super.onActivityResult(aReqCode, aResultCode, aData);
		
		// Any result from a child screen is forwarded unchanged, and this screen closes.
		setResult( aResultCode );
		finish();		
	}

	 /**
	  * OK opens ShowSecurityQuestion with the challenge from the user settings and the stored
	  * username; its result returns through onActivityResult.
	  */
	 private void onInvalidSecretCode() {
		 final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle( getString( R.string.Invalid_reset_code_text ) );
		 builder.setMessage( getString( R.string.OK_new_code_text ) );
		 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {
				 Intent intent = new Intent( EnterTempSecretCode.this, ShowSecurityQuestion.class );
				 intent.putExtra( "SEC_QUESTION", RESTkit.getUserSettings().security_challenge );
				 intent.putExtra( "USERNAME", AppSettings.settings().getString( "username", "unknownUsername" ) );
				 intent.putExtra("RESET_PIN", true );
				 startActivityForResult( intent, 1 );				
			 }
		 });
		 builder.show();
	 }
	
	/**
	 * Opens EnterPincode in create mode; whatever it returns is forwarded by onActivityResult.
	 */
	private void onValidSecretCode() {
		// we are good, go to the activity to enter a new pin
		Intent intent = new Intent( EnterTempSecretCode.this, EnterPincode.class );
		intent.putExtra( "CREATE_NEW_PIN", true );
		startActivityForResult( intent, 1 );		
	}
}

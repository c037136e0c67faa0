/*
 * Collects a four-digit PIN from an on-screen keypad and handles it in one of three modes chosen
 * by the launching intent. In create mode the PIN is taken twice and stored encrypted. In reset
 * mode it is checked for a user id passed in the intent. Otherwise it is checked for the signed-in
 * member. Keypad presses arrive through newInput, which fills the digit buffer and the dot images;
 * the fourth digit triggers either validatePIN or the create/confirm branch, and each of these
 * posts a request to the web service. Replies return through onRequestComplete, which dispatches
 * on the request id to a secret-question lookup, a reset-code send, or finishing with a result
 * code for the caller. mPostReq is shared by the validate, store and reset requests, so the reply
 * handler reads whichever of them was submitted last.
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.login.PinCode;
import zallenix.android.REST.representations.login.PinCodeResponse;
import zallenix.android.REST.representations.login.SecretQuestion;
import zallenix.android.app.keypad.KeypadBase;
import zallenix.android.app.keypad.KeypadListener;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class EnterPincode extends Activity implements KeypadBase {

    /**
     * Request ids passed with each HTTP request and handed back to onRequestComplete to choose the
     * branch; HTTP_REQ_SEC_QUESTION also serves as the request code when the security-question
     * activity is started.
     */
    static final int HTTP_REQ_SEC_QUESTION   = 1;
    static final int HTTP_REQ_VALIDATE_PIN   = 2;
    static final int HTTP_REQ_STORE_PIN      = 3;
    static final int HTTP_REQ_RESET_PIN      = 4;
    
    /**
     * Runs when OK is pressed in the failed-attempts dialog and starts the secret-question lookup.
     */
    private DialogInterface.OnClickListener mListener   = null;
	
	KeypadListener  mNumPadListener						= new KeypadListener();
	TableLayout     mKeypad 							= null;
	LinearLayout    mNumpad 							= null;
	/**
	 * Slot for the next digit, from 0 to 4; at 4 the PIN is complete and newInput ignores input
	 * until a reset puts it back to 0.
	 */
	private int     mIndex						        = 0;
	private char[]  mPinString							= new char[4];
	private ImageView mPIN 								= null;
	/**
	 * Number of the current attempt, starting at 1: the first two wrong replies raise it to 2 and
	 * then 3, and the third wrong reply, seeing 3 > 2, takes the lockout path.
	 */
	private int     mTries								= 1;
	Vibrator        mVib								= null;	
	HttpPost<PinCode>mPostReq							= null;
	Button          mForgotBtn 							= null;
	HttpGet         mGetQuestionReq						= null;
	private boolean mCreatePin 							= false;
	TextView        mLabel								= null;
	/**
	 * PIN from the first pass in create mode; stays null until four digits are entered, then the
	 * confirmation entry is compared against it.
	 */
	String          mNewPin								= null;
	private boolean mResetPwd							= false;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView( R.layout.enter_passcode );
		
		// With CREATE_NEW_PIN the PIN is asked for twice. With RESET_PWD it is validated for the
		// USERID extra. With neither flag it is validated for the signed-in member, and the forgot
		// button is offered.
		mCreatePin = this.getIntent().getBooleanExtra( "CREATE_NEW_PIN", false);
		mResetPwd = this.getIntent().getBooleanExtra( "RESET_PWD", false);
		
		mVib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		
		// configure the key pad
		mKeypad = (TableLayout)findViewById( R.id.numeric_keypad );
		mKeypad.setVisibility( View.VISIBLE );
		// Makes this activity the receiver of keypad presses, which arrive in newInput.
		mNumPadListener.setObserver( this );
		mNumpad = (LinearLayout)findViewById( R.id.enter_passcode_numpad ); 
		mNumpad.setMinimumHeight( 300 );
		
		// ready the web service
		mWebService = WebServiceEngine.connect();
		// onRequestComplete posts its UI work through this handler, which belongs to the thread
		// running onCreate.
		mHandler = new Handler();

		mListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				getSecretQuestion();
			}
		};
		
		// configure the buttons
		mForgotBtn = (Button)findViewById( R.id.enter_passcode_forgot_btn );
		// mLabel is only looked up in create mode, the only mode that later writes to it.
		if (mCreatePin) {
			mForgotBtn.setVisibility( View.INVISIBLE );
			mLabel = (TextView)findViewById( R.id.enter_passcode_label );
			mLabel.setText( getString(R.string.Create_new_pin_text) );
		} 
		else if (mResetPwd) {
			mForgotBtn.setVisibility( View.INVISIBLE );
			TextView titleLabel = (TextView)findViewById( R.id.enter_passcode_headline_label );
			titleLabel.setText( getString(R.string.Recover_Password_text) );
		}
		else {
			mForgotBtn.setEnabled(true);
			mForgotBtn.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					showSendAsDialog();
				}
			});
		}
	}
		
	/********************************************************************************************************
	 * @see zallenix.android.app.keypad.KeypadBase#getListener()
	 */
	@Override
	public KeypadListener getListener() {
		return mNumPadListener;
	}
	
	/********************************************************************************************************
	 * @see zallenix.android.app.keypad.KeypadBase#newInput(java.lang.String)
	 */
	@Override
	public void newInput(String aInput) {
		// Once four digits are in, every input is dropped, backspace included, until some path
		// resets mIndex to 0.
		if (mIndex <= 3) {
			// handle back button differently
			if (aInput != "BACK_SPACE") {
				switch (mIndex) {
				case 0: mPIN = (ImageView)findViewById( R.id.enter_passcode_pin0 ); break;
				case 1: mPIN = (ImageView)findViewById( R.id.enter_passcode_pin1 ); break;
				case 2: mPIN = (ImageView)findViewById( R.id.enter_passcode_pin2 ); break;
				case 3: mPIN = (ImageView)findViewById( R.id.enter_passcode_pin3 ); break;
				}		
				mPIN.setImageResource( R.drawable.icn_passcode_done );				
				// Only the first character of the key's string is stored.
				mPinString[mIndex] = aInput.charAt(0);
				mIndex++;
				if (mIndex > 3) {
					// pin entered, check if it's valid
					if (!mCreatePin) {
						// Validation runs 200 ms later on a fresh handler, so the fourth filled
						// dot is set before the progress dialog opens.
						new Handler().postDelayed( new Runnable() {
				            public void run() {
				            	validatePIN();
				            }}, 200 );
					}
					else {
						// creating new PIN - come here twice
						if (mNewPin != null) {
							// check if new PIN and confirm PIN are equal
							if (mNewPin.equalsIgnoreCase( new String(mPinString) )) {
								ZallenixDEBUG.log( "----- PIN MATCHES ------" );
								sendNewPIN();
							} else {
								showToast( R.string.Pin_mismatch_text );
								mIndex = 0;
								// Zeroing the buffer and restoring all four empty dot images
								// returns the pad to its starting state; the same reset appears in
								// the other retry paths.
								mPinString[0] = 0; mPinString[1] = 0; mPinString[2] = 0; mPinString[3] = 0;
								mPIN = (ImageView)findViewById( R.id.enter_passcode_pin0 );
								mPIN.setImageResource( R.drawable.icn_passcode );
								mPIN = (ImageView)findViewById( R.id.enter_passcode_pin1 );
								mPIN.setImageResource( R.drawable.icn_passcode );
								mPIN = (ImageView)findViewById( R.id.enter_passcode_pin2 );
								mPIN.setImageResource( R.drawable.icn_passcode );
								mPIN = (ImageView)findViewById( R.id.enter_passcode_pin3 );
								mPIN.setImageResource( R.drawable.icn_passcode );
							}
						}
						else {
							// first go around, store it and reset for confirmation
							mNewPin = new String(mPinString);
							// First pass done: the prompt switches to confirmation and the pad is
							// cleared for the second entry.
							mLabel.setText( getString(R.string.Confirm_new_pin_text) );
							mIndex = 0;
							mPinString[0] = 0; mPinString[1] = 0; mPinString[2] = 0; mPinString[3] = 0;
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin0 );
							mPIN.setImageResource( R.drawable.icn_passcode );
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin1 );
							mPIN.setImageResource( R.drawable.icn_passcode );
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin2 );
							mPIN.setImageResource( R.drawable.icn_passcode );
							mPIN = (ImageView)findViewById( R.id.enter_passcode_pin3 );
							mPIN.setImageResource( R.drawable.icn_passcode );
						}
					}
				}
			}
			else {
				// Backspace steps back one slot and empties it; after two digits mIndex goes from
				// 2 to 1 and dot 1 is cleared, while at slot 0 it just clears slot 0 again.
				if (mIndex > 0)
					mIndex--;
				switch (mIndex) {
				case 0: mPIN = (ImageView)findViewById( R.id.enter_passcode_pin0 ); break;
				case 1: mPIN = (ImageView)findViewById( R.id.enter_passcode_pin1 ); break;
				case 2: mPIN = (ImageView)findViewById( R.id.enter_passcode_pin2 ); break;
				case 3: mPIN = (ImageView)findViewById( R.id.enter_passcode_pin3 ); break;
				}		
				mPIN.setImageResource( R.drawable.icn_passcode );	
				mPinString[mIndex] = 0;
			}
		}
	}	
	
	@Override
	public void onBackPressed() {
		// Back reports cancel to the caller without contacting the server.
		setResult( Activity.RESULT_CANCELED );
		finish();
	}	

	/**
	 * Builds the path from the "general" resource plus a user id and "/mypin?as=json", then posts
	 * the raw digits with a progress dialog. If the resource lookup throws, the error is only
	 * logged and nothing is sent, leaving the full keypad in place.
	 */
	private void validatePIN() {
		String resource = null;
		try {
			resource = RESTkit.resourceFor( "general" );
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log( e.toString() );
		}
		catch (Exception e) {
			ZallenixDEBUG.log( e.toString() );				
		}
		
		if (resource != null) {
			// add the member ID to the resource path
			PinCode pin;
			
			if (mResetPwd == true) {
				// In reset mode the user id comes from the USERID extra, defaulting to 1, and the
				// shared client's session key is replaced before posting.
				resource += "/"+ Integer.toString((this.getIntent().getIntExtra("USERID", 1))) +"/mypin?as=json";
				pin = new PinCode( new String(mPinString) );
				RESTkit.sharedClient().setSessionKey( "12345678" );
			}
			else {
				// Uses the member id held by the shared client, so member 42 gives
				// "<general>/42/mypin?as=json".
				resource += "/"+ Integer.toString(RESTkit.sharedClient().getMemberId()) + "/mypin?as=json";
				pin = new PinCode( new String(mPinString) );
			}
			
			// send the PIN for validation
			mPostReq = new HttpPost<PinCode>( resource, pin, PinCode.class, HTTP_REQ_VALIDATE_PIN, this );
			mProgressDialog = ProgressDialog.show(this, null, getString( R.string.Validating_text ), false);
			mWebService.submit( mPostReq );
		}		
	}
	
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		ZallenixDEBUG.log( "-------- EnterPincode::onRequestComplete() : status =  " + aStatus + " , reqId = " + aReqId  );
		// The progress dialog is dismissed at once; the branching below runs later through
		// mHandler.
		mProgressDialog.dismiss();
		
		mHandler.post( new Runnable() {
	    	public void run() {
				// Any non-200 status only shows a network-error toast and leaves the screen and
				// the digit buffer as they were.
				if (aStatus == 200) {
					if (aReqId == EnterPincode.HTTP_REQ_VALIDATE_PIN) {
						// check if pin correct or not
						PinCodeResponse response = mPostReq.getDataAsInstance( PinCodeResponse.class );
						if (response == null) {
							showToast( R.string.Internal_Server_error_text );
							return;
						}
						// Code "00" means the PIN is correct and the caller receives RESULT_OK.
						if ((response.response.getCode()).equalsIgnoreCase("00")) {
							// pin correct - return succes to caller
							ZallenixDEBUG.log( "--- PIN CORRECT ---");
							EnterPincode.this.setResult( Activity.RESULT_OK );
							EnterPincode.this.finish();	
						}
						else {																
							// Third wrong PIN: the device vibrates, and the reset-mode and normal
							// cases then split.
							if (mTries > 2){
								// incorrect PIN too many times - return cancel to caller
								mVib.vibrate(250);
								// if on reset screen, cancel. It was called by Resetpin screen
								if (mResetPwd) {
									// In reset mode the caller gets RESULT_CANCELED; in normal
									// mode the failed-attempts dialog leads on to the secret
									// question.
									EnterPincode.this.setResult( Activity.RESULT_CANCELED );
									EnterPincode.this.finish();									
								}
								else
									showFailedAttemps();
							}
							else {
								// not correct try again but show reason and vibrate
								showToast( R.string.Wrong_PIN );
								mVib.vibrate(250);
								// Wrong PIN below the limit: the attempt counter advances and the
								// pad is cleared for another entry.
								mTries++;
								mIndex = 0;
								mPinString[0] = 0; mPinString[1] = 0; mPinString[2] = 0; mPinString[3] = 0;
								mPIN = (ImageView)findViewById( R.id.enter_passcode_pin0 );
								mPIN.setImageResource( R.drawable.icn_passcode );
								mPIN = (ImageView)findViewById( R.id.enter_passcode_pin1 );
								mPIN.setImageResource( R.drawable.icn_passcode );
								mPIN = (ImageView)findViewById( R.id.enter_passcode_pin2 );
								mPIN.setImageResource( R.drawable.icn_passcode );
								mPIN = (ImageView)findViewById( R.id.enter_passcode_pin3 );
								mPIN.setImageResource( R.drawable.icn_passcode );	
							}
						}
					}
					else if (aReqId == EnterPincode.HTTP_REQ_STORE_PIN) {
						onSendNewPIN();
					}
					else if (aReqId == HTTP_REQ_RESET_PIN) {
						// deal with a Server error first
						PinCodeResponse rsp = mPostReq.getDataAsInstance( PinCodeResponse.class );
						if (rsp == null) {
							showToast( R.string.Internal_Server_error_text );
							return;
						}
						if ( rsp.response.getCode().equals( "00" ) ) {
							// successfully reset PIN or password
							ZallenixDEBUG.log( "---- EnterPincode::onRequestComplete() : RESET PIN COMPLETED ----" );
							
							// Flag that a new temp pin is assigned to user -start
							// A "new" temp pin is a code in an email or sms gets used to reset the pin
							SharedPreferences sharedPreferences = 
									PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							// The flag is set to true here; the success dialog shown after a new
							// PIN is stored sets it back to false.
							sharedPreferences.edit().putBoolean("PROMPT_FOR_TEMP_PIN", true).commit();
							// Flag that a new temp pin is assigned to user -stop
							
							EnterPincode.this.setResult( AppSettings.RESET_PIN_OK );
							// The caller receives AppSettings.RESET_PIN_OK.
							EnterPincode.this.finish();
						}
						else {
							// show failure reason
							showNoteWithOK( getString(R.string.Error_text), rsp.response.getMessage() );
						}
					}
					else {
						// Any other request id is treated as the secret-question reply.
						onGetSecretQuestion();
					}
				}
				else {
					EnterPincode.this.showToast( R.string.Network_Error_text );
				}
	    	}
		});			
	}
	
	/**
	 * Shown after the third wrong PIN; its only button runs mListener, which fetches the secret
	 * question.
	 */
	private void showFailedAttemps() {
    	final AlertDialog.Builder builder = new AlertDialog.Builder( this );
    	builder.setTitle( getString(R.string.Error_text) );
    	builder.setMessage( getString(R.string.Failed_attempts_text) );
    	builder.setPositiveButton("OK", mListener);
   		builder.show();		
	}
	
	/**
	 * Appends the stored username (default "unknownUsername") and "?as=json" to the
	 * "secret_question" resource and submits a GET; if the lookup fails, the screen finishes with
	 * cancel.
	 */
	private void getSecretQuestion() {
		String resource = null;
		
		try {
			resource = RESTkit.resourceFor( "secret_question" );	
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log( e.toString() );
		}
		catch (Exception e) {
			ZallenixDEBUG.log( e.toString() );				
		}
		
		if (resource == null) {
			EnterPincode.this.setResult( Activity.RESULT_CANCELED );
			EnterPincode.this.finish();	
		}
		else {
			// add the app username to the resource path
			resource += "/"+ AppSettings.settings().getString( "username", "unknownUsername" ) +"?as=json";
			
			// submit request for secret question
			mGetQuestionReq = new HttpGet(  resource, HTTP_REQ_SEC_QUESTION, this );
			mProgressDialog = ProgressDialog.show(this, null, getString( R.string.Secret_Question_Load_text ), false);	
			mWebService.submit( mGetQuestionReq );
		}			
	}

	private void onGetSecretQuestion() {
		// On "00" opens ShowSecurityQuestion with the question, the username and RESET_PIN, and
		// its result comes back in onActivityResult; any other code finishes with cancel.
		SecretQuestion rsp = mGetQuestionReq.getDataAsInstance( SecretQuestion.class );
		
		// ok, go to the activity to answer the question
		if ( rsp.response.getCode().equalsIgnoreCase("00") ) {
			Intent intent = new Intent( this, ShowSecurityQuestion.class );
			intent.putExtra( "SEC_QUESTION", rsp.question );
			intent.putExtra( "USERNAME", AppSettings.settings().getString( "username", "unknownUsername" ) );
			intent.putExtra( "RESET_PIN", true );
			startActivityForResult( intent, HTTP_REQ_SEC_QUESTION );
		}
		else {
			// cancel result	
			EnterPincode.this.setResult( Activity.RESULT_CANCELED );
			EnterPincode.this.finish();				
		}
	}
	
	/********************************************************************************************************
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	
	@Override
	protected void onActivityResult(int aReqCode, int aResultCode, Intent aData) {
		super.onActivityResult(aReqCode, aResultCode, aData);

		// Cancel and RESET_PIN_OK from the child activity are passed up to this screen's caller,
		// TIMEOUT logs out, and any other result leaves this screen open.
		if ((aResultCode == Activity.RESULT_CANCELED) || (aResultCode == AppSettings.RESET_PIN_OK)) {
			// return result back below
			setResult( aResultCode );
			// cancel result and pass it to the caller below
			EnterPincode.this.finish();	
		}
		else if (aResultCode == AppSettings.TIMEOUT){
			super.onLogout();	
		}
	}
	
	/**
	 * resourceFor throws before the suffix is appended, so a failed lookup leaves resource null
	 * and nothing is sent.
	 */
	private void sendNewPIN() {
		String resource = null;
		// phase 2 - send the pin for saving
		try {
			// store resetted PIN
			resource = RESTkit.resourceFor( "pin_reset" ) + "?as=json";
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log( e.toString() );
		}
		catch (Exception e) {
			ZallenixDEBUG.log( e.toString() );				
		}
		
		if (resource != null) {
			// let's encrypt the PIN before sending 
			String encryptedData = SecurityHelper.encryptData( RESTkit.sharedClient().getSessionKey(), mNewPin );
			PinCode pin = new PinCode( encryptedData );
			mPostReq = new HttpPost<PinCode>( resource, pin, PinCode.class, HTTP_REQ_STORE_PIN, this );
			mProgressDialog = ProgressDialog.show(this, null, getString( R.string.Saving_text ), false);
			mWebService.submit( mPostReq );
		}
	}

	private void onSendNewPIN() 
	{
		// On "00" the success dialog opens; otherwise the server's message is shown in a toast and
		// the screen finishes with cancel.
		PinCodeResponse rsp = mPostReq.getDataAsInstance( PinCodeResponse.class );
		
		// check if update was successful
		if ( rsp.response.getCode().equalsIgnoreCase("00") ) {
			showDialog();
		}
		else {
			showToast( getString(R.string.Failure_Reason_text) + " " + rsp.response.getMessage() + " -" + getString(R.string.Try_Again_text) );
			// cancel result
			EnterPincode.this.setResult( Activity.RESULT_CANCELED );
			EnterPincode.this.finish();				
		}
	}
	
	private void showDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( getString(R.string.Success_text) );
		builder.setMessage( getString(R.string.Pin_changed_text) );
		// Only OK clears the temp pin flag, so Back must not dismiss this.
		builder.setCancelable( false );
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Flag that the new temp pin is NO longer a temp pin - start				
				SharedPreferences sharedPreferences = 
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// After clearing the flag the screen finishes with RESULT_CANCELED, the same code
				// used on the failure path.
				sharedPreferences.edit().putBoolean("PROMPT_FOR_TEMP_PIN", false).commit();
				// Flag that the new temp pin is NO longer a temp pin - stop
				
				// return result
				EnterPincode.this.setResult( Activity.RESULT_CANCELED );
				EnterPincode.this.finish();			
			}
		});	
		builder.show();						
	}
	
	/**
	 * The positive button requests the reset code by SMS and the negative button by email.
	 */
	private void showSendAsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( getString(R.string.Reset_Code_text) );
		builder.setMessage( getString(R.string.Reset_Code_howto_text) );
		builder.setPositiveButton( getString(R.string.SMS_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface aDlg, int aVal) {
				sendResetAs(true);
			}} );
		builder.setNegativeButton(getString(R.string.Email_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface aDlg, int aVal) {
				sendResetAs(false);
			}} );
		builder.show();		
	}
	
	/**
	 * Appends "SMS" or "Email" directly to the "reset_pin_as" resource and posts with no body
	 * under HTTP_REQ_RESET_PIN; a failed lookup only logs the error.
	 */
	private void sendResetAs( boolean aSMS )
	{
		String resource = null;		
		try {
			resource = RESTkit.resourceFor( "reset_pin_as" );
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log( e.toString() );
		}
		catch (Exception e) {
			ZallenixDEBUG.log( e.toString() );				
		}
		
		if (resource != null)
		{
			if (aSMS) {
				resource += "SMS?as=json";
			}
			else {
				resource += "Email?as=json";
			}
			
			mPostReq = new HttpPost<PinCode>( resource, null, PinCode.class, HTTP_REQ_RESET_PIN, this );
			mProgressDialog = ProgressDialog.show(this, null, getString( R.string.Sending_text ), false);
			mWebService.submit( mPostReq );
		}		
	}
}

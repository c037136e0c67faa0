/*
 * Collects first name, last name, email and phone for registration and posts them to the members
 * resource. On a success code it saves them to shared preferences and opens the PIN-creation
 * screen. Text watchers on all four fields call setNextBtnState, so the Next button is enabled
 * only when every field passes its check. The Next click builds an emailCheckPost and submits it
 * through WebServiceEngine behind a progress dialog, and onRequestComplete handles the reply
 * through mHandler. onActivityResult either clears the form after the PIN screen is cancelled or
 * passes that screen's result up and finishes.
 */
package zallenix.android.ui.register;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.Utility;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.io.Serializable;
import java.net.HttpURLConnection;

public class SecuritySettings extends  Activity {

	EditText 		mFirstNameEdit = null;
	String 			mFirstName = "";
	EditText 		mLastNameEdit = null;
	String 			mLastName = "";
	EditText 		mEmailEdit = null;
	String 			mEmail = "";
	/**
	 * The email watcher updates this, but setNextBtnState re-checks the email text itself rather
	 * than reading this flag.
	 */
	Boolean 		mValidEmailFormat = false;

	EditText 		mPhoneEdit = null;
	String 			mPhone = "";
	Button			mNextBtn = null;
	ImageView 		profileImage = null;

	InputMethodManager mIm = null;
	
	String SHARED_PREFERENCES_FILENAME	= "sharedPrefUserReg";
	/**
	 * Kept as a field so onRequestComplete can read the reply data from the same request object.
	 */
	HttpPost<emailCheckPost>	mPostReq = null;
	/**
	 * Created on each Next click before the request is submitted; onRequestComplete posts its UI
	 * work through it.
	 */
	private Handler 			mHandler = null;
	ProgressDialog				mProgressDialog = null;

	SharedPreferences settings;
	SharedPreferences.Editor editor;
	String mUsername=null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView(R.layout.security_settings);
		settings = getSharedPreferences(SHARED_PREFERENCES_FILENAME,MODE_PRIVATE);
		
		profileImage = (ImageView)findViewById( R.id.security_settingProfileImage );
		mFirstNameEdit = (EditText)findViewById( R.id.sec_sett_firstname);
		mLastNameEdit = (EditText)findViewById( R.id.sec_sett_lastname);
		mEmailEdit = (EditText)findViewById( R.id.sec_sett_email);
		editor = settings.edit();
		// Sent as the username in the request; defaults to empty when the key is absent.
		mUsername=settings.getString("username", "");
		
		
		
		// For a social sign-in, the fields are prefilled from stored values and the profile image
		// is loaded from external storage. decodeFile returns null when the file cannot be read,
		// which leaves the image empty.
		if(settings.getBoolean("isSocial", false)){
			mFirstNameEdit.setText(settings.getString("firstName", ""));
			mLastNameEdit.setText(settings.getString("lastName", ""));
			mEmailEdit.setText(settings.getString("email", ""));
			Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+"//DCIM//myProfile.png");
			profileImage.setImageBitmap(bmp);
		}
		
		
		mFirstNameEdit.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{

			}

			@Override
			public void afterTextChanged(Editable s) 
			{
				mFirstName = s.toString();
				setNextBtnState();
			}
		});

		mLastNameEdit.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{

			}

			@Override
			public void afterTextChanged(Editable s) 
			{
				mLastName = s.toString();
				setNextBtnState();
			}
		});

		mEmailEdit.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{

			}

			@Override
			public void afterTextChanged(Editable s) 
			{
				mEmail = s.toString();
				// The flag is stored for reference; the button state below recomputes the check
				// from the view text.
				mValidEmailFormat = Utility.checkForEmailFormat(mEmail);
				setNextBtnState();
			}
		});

		mPhoneEdit = (EditText)findViewById( R.id.sec_sett_mobilephone);
		
		mPhoneEdit.addTextChangedListener( new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{

			}

			@Override
			public void afterTextChanged(Editable s) 
			{
				mPhone = s.toString();
				setNextBtnState();

			}
		});
		// This second watcher reformats the number as it is typed, so formatting characters count
		// toward the length check in setNextBtnState.
		mPhoneEdit.addTextChangedListener( new PhoneNumberFormattingTextWatcher() );
		mNextBtn = (Button) findViewById( R.id.sec_sett_next_btn );
		// Stays disabled until setNextBtnState sees every field pass.
		mNextBtn.setEnabled(false);
		mNextBtn.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				/* post the entered details to the members resource */
				String uri = null;
				try {
					// Any lookup failure is only logged and leaves uri null, which leads to the
					// internal-server-error toast below.
					uri = RESTkit.resourceFor("members");
				} catch (ResourceNotFoundException e) {
					ZallenixDEBUG.log(e.toString());
				}catch (Exception e) {
					ZallenixDEBUG.log(e.toString());
				}

				if(null != uri)
				{
					uri = uri + "/?as=json";
					// userType and password are sent empty. The names come from the
					// watcher-tracked fields, while email and phone are read straight from the
					// views.
					emailCheckPost data = new emailCheckPost("",
							"",
							mUsername,
							mEmailEdit.getText().toString(),
							mPhoneEdit.getText().toString(),
							mFirstName,
							mLastName);

					mPostReq = new HttpPost<emailCheckPost>(uri, data, emailCheckPost.class, SecuritySettings.this);

					mWebService = WebServiceEngine.connect();
					mHandler = new Handler();
					mWebService.submit(mPostReq);

					// The dialog cannot be cancelled by the user; onRequestComplete dismisses it.
					mProgressDialog = ProgressDialog.show(SecuritySettings.this, null, getString(R.string.Verifying_text), false);
				}
				else
				{
					showToast( R.string.Internal_Server_error_text );
				}
			}
		});

	}
	
	@Override
	protected boolean onIsGlobalVariableExist() {
		return true;
	}

	@Override
	public void onRequestComplete( final int aStatus, final int aReqId )
	{
		super.onRequestComplete( aStatus, aReqId );

		// Posting through mHandler runs the dialog and toast work on the thread that created the
		// handler in onClick, which is the UI thread.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressDialog.dismiss();

				emailCheckResponse resp = mPostReq.getDataAsInstance(emailCheckResponse.class);
				// A missing or unparsed body is reported as an internal server error whatever the
				// HTTP status was.
				if(resp == null || resp.mResponse == null)
				{
					showToast( R.string.Internal_Server_error_text );
					return;
				}

				// Success requires both HTTP 200 and response code "00"; any other outcome shows
				// the server's own message.
				if(aStatus == HttpURLConnection.HTTP_OK)
				{

					/* HTTP_OK */
					if(resp.mResponse.getCode().equalsIgnoreCase("00"))
					{
						editor.putString("firstName", mFirstNameEdit.getText().toString());
						editor.putString("lastName", mLastNameEdit.getText().toString());
						editor.putString("email", mEmailEdit.getText().toString());
						editor.putString("phoneNumber", mPhoneEdit.getText().toString());
						editor.commit();

						/*goto next screen for signup pin*/
						Intent iCreatePin = new Intent(SecuritySettings.this, Signup_Create_Pin.class);
						// Request code 1; the PIN screen's result comes back through
						// onActivityResult.
						startActivityForResult(iCreatePin, 1);
					}
					else
					{
						showToast( resp.mResponse.getMessage());
					}
				}
				else
				{
					showToast( resp.mResponse.getMessage());
				}
			}
		} );

	}

	private void setNextBtnState() 
	{
		// Names need at least two characters each, and the phone needs more than 11 characters
		// including formatting. For example, "555-123-4567" has 12 and passes, while "5551234567"
		// has 10 and fails.
		if(mFirstNameEdit.getText().length() > 1 && mLastNameEdit.getText().length() > 1 && 
				Utility.checkForEmailFormat(mEmailEdit.getText().toString()) && 
				mPhoneEdit.getText().length() > 11)
		{
			mNextBtn.setEnabled(true);
		}
		else
			mNextBtn.setEnabled(false);
	}

	@Override
	public void onBackPressed()
	{
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A cancel from the PIN screen wipes the form and the saved values so the user starts
		// over. Any other result code is forwarded and this screen closes.
		if(resultCode == Activity.RESULT_CANCELED)
		{
			mFirstNameEdit.setText("");
			mLastNameEdit.setText("");
			mEmailEdit.setText("");
			mPhoneEdit.setText("");
			mFirstName = "";
            mLastName = "";
            mEmail = "";
            mPhone = "";

            editor.putString("firstName", "");
    		editor.putString("lastName", "");	
    		editor.putString("email", "");
    		editor.putString("phoneNumber", "");
    		editor.commit();
            
            // setText already fires the watchers; this keeps the button off regardless of their
            // outcome.
            mNextBtn.setEnabled(false);
		}
		else
		{
			setResult(resultCode);
			finish();
		}

	}

	/*
	 *	
	 *  Request emailCheckPost structure
	 *  
	 {
	    "userType":"",
	    "password":"",
	    "username":"",
	    "email":"",
	    "phone":"",
	    "firstname":"",
	    "lastname":""
	 }
	 */
	public class emailCheckPost implements Serializable 
	{	
		/**
		 * Request body; Gson uses the SerializedName keys as the JSON field names.
		 */
		public static final long serialVersionUID	= 0L;
		@SerializedName("userType") 
		String mUserType = null;
		@SerializedName("password") 
		String mPassword = null;
		@SerializedName("username") 
		String mUsername = null;
		@SerializedName("email") 
		String mEmail = null;
		@SerializedName("phone") 
		String mPhone = null;
		@SerializedName("firstname") 
		String mFirstname = null;
		@SerializedName("lastname") 
		String mLastname = null;

		public emailCheckPost(	String userType, 
				String password, 
				String username,
				String email,
				String phone,
                String firstname,
                String lastname)
		{
			this.mUserType	 	= userType;
			this.mPassword		= password;
			this.mUsername 		= username;
			this.mEmail			= email;
			this.mPhone 			= phone;
			this.mFirstname = firstname;
			this.mLastname = lastname;
		}
	}

	/**
	 * Reply shape; this activity reads only mResponse, for its code and message.
	 */
	public class emailCheckResponse implements Serializable 
	{		
		public static final long serialVersionUID	= 0L;

		@SerializedName("response")
		ServerResponse mResponse = null;
		@SerializedName("ResponseCode") 
		String mResponseCode = null;		
		@SerializedName("ResponseMessage") 
		String mResponseMessage = null;
		@SerializedName("id") 
		String mId = null;
		@SerializedName("sessionKey") 
		String mSessionKey = null;

		public emailCheckResponse(ServerResponse response, String ResponseCode, String ResponseMessage,
				String id, String sessionKey )
		{
			mResponse = response;
			mResponseCode = ResponseCode;
			mResponseMessage = ResponseMessage;
			mId = id;
			mSessionKey = sessionKey;

		}
	}

}

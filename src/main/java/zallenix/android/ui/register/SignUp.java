/*
 * Collects a username and a password typed twice, and enables Next only when the username has more
 * than two characters and both password fields are longer than PASSWORD_MIN_LEN. Pressing Next
 * checks that the two passwords are equal, then runs a chain of server requests: a session-key
 * handshake, validation of the hashed key, and a POST of the username with the password encrypted
 * under that key. Each request is submitted to the shared web service with this activity as
 * listener. onRequestComplete posts each reply through mHandler and dispatches on the request id
 * to a response handler, which either starts the next request or stops with a toast. On success
 * the credentials go into a shared preferences file and SecuritySettings is opened for a result.
 * mUri is shared scratch state that getUri rebuilds before every request.
 */
package zallenix.android.ui.register;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.login.LoginData;
import zallenix.android.REST.representations.login.LoginResponse;
import zallenix.android.REST.representations.login.SessionKeyResponse;
import zallenix.android.REST.representations.signup.Question;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * This is the Sign up screen UI
 */
public class SignUp extends Activity {
    /**
     * Each request object is kept so that its response handler can read the deserialized body from
     * the same instance that was submitted.
     */
    HttpGet mHandshakeReq = null;
    HttpGet mValidateReq = null;
    HttpPost<LoginData> mPostReq = null;
    
    EditText mUsrNameEdit = null;
    ImageView mUserClearBtn = null;
    String mUsername = "";  
    EditText mPwdEdit = null;
    String mPassword = "";  
    EditText mRePwdEdit = null;
    String mRePassword = "";        
    boolean mPasswordMatch = false;
    Button mNextBtn = null;
    InputMethodManager mIm = null;   
    
    String mHeaderSessionKey = null;
    String mSessionKey = null;
    String mSessionId = null;
    String mUri = null;
    
    /**
     * Request ids are handed to HttpGet/HttpPost and come back as aReqId in onRequestComplete,
     * which dispatches on ids 1, 2, 3 and 7.
     */
    static final int REQ_POST_ACCOUNT_INFO  = 6;
    static final int HTTP_REQ_HANDSHAKE = 1;
    static final int HTTP_REQ_VALIDATE_SESSIONKEY = 2;
    static final int HTTP_REQ_VALIDATE_CREDENTIALS = 3;
    static final int HTTP_REQ_GET_SECRET_QUESTIONS = 7;    // GET SECRET QUESTIONS
    static final int REQ_VALIDATE_CREDENTIALS = 8;
    
    static final int CREATE_ACC = 5;
    /**
     * Compared with a strict greater-than, so a password needs at least 8 characters.
     */
    static final int PASSWORD_MIN_LEN = 7;
    
    HttpGet mGetQuestionsReq = null;
    
    Boolean mQuestionsDataReceived = false;
    Boolean mValidityReceived = false;
    Boolean mHasValidCredentials = false;
    
    ProgressDialog mProgressDialog = null;
    
    /**
     * Created on the UI thread when Next is pressed, before the handshake is submitted;
     * onRequestComplete posts every reply through it so the handlers can touch views.
     */
    Handler mHandler = null;    // for server request + UI update
    
    Boolean mConnectionTimeoutError = false;
    
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    private ArrayList<Question> questions = new ArrayList<Question>();
    
    /**
     * Same file name that Signup_Create_Pin opens to read "username" and "password" back.
     */
    String SHARED_PREFERENCES_FILENAME = "sharedPrefUserReg";
    
    /* (non-Javadoc)
     * @see zallenix.android.base.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used only to raise the soft keyboard when the username field gains focus.
        mIm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setContentView(R.layout.signup);
        
        // Must run before tuneLayout, which reads the screen size from mDataCache.
        mWebService = WebServiceEngine.connect();
        mDataCache = DataCacheEngine.connect();

        mNextBtn = (Button)findViewById(R.id.signup_next_btn);      
        // Starts disabled; every text watcher re-evaluates it through setNextBtnState.
        mNextBtn.setEnabled(false);
        mNextBtn.setOnClickListener( new View.OnClickListener()
            {
            @Override
              public void onClick(View v)
                {                                   
                // Only this click compares the two password strings; an enabled button guarantees
                // only their lengths.
                if ( mPassword.equals( mRePassword ) )
                    {
                    ZallenixDEBUG.log("----- OK : MOVE ON ------");
                    // Must exist before doHandshake submits, because the reply is posted to it.
                    mHandler = new Handler();
                    v.startAnimation(AnimationUtils.loadAnimation (SignUp.this,R.anim.image_click));
                    // The 200 ms delay lets the click animation start before the progress dialog
                    // covers the screen; the check inside skips a second handshake while a request
                    // chain still shows its dialog.
                    new Handler().postDelayed(new Runnable()
                        {
                        public void run()
                            {
                            if ( mProgressDialog != null && mProgressDialog.isShowing() )
                                return;
                            doHandshake();
                            }
                        }, 200L);
                    
                    }
                else
                    {
                    // -600 is the code showErrorNote maps to the "passwords do not match" note.
                    showErrorNote( -600 );      // show common error : ERROR - passwords do not match! : -600
                    }
                }
            });
        mUsrNameEdit = (EditText)findViewById(R.id.signup_username_input);
        mUsrNameEdit.addTextChangedListener( new TextWatcher()
            {
                @Override
                public void afterTextChanged( Editable s )
                {
                mUsername = s.toString();
                if ( mUsername.length()>0 )
                    {
                    // mUserClearBtn is assigned later in onCreate; the watcher only fires on edits
                    // made after that.
                    mUserClearBtn.setVisibility(View.VISIBLE);
                    }
                else
                    {
                    mUserClearBtn.setVisibility(View.GONE);
                    }
                // Runs after mUsername is updated, because setNextBtnState reads the field rather
                // than the Editable.
                setNextBtnState();
                }
            @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after )
                {
                }
            @Override
                public void onTextChanged( CharSequence s, int start, int before, int count )
                {
                }
            });
        mUsrNameEdit.setOnFocusChangeListener( new View.OnFocusChangeListener()
            {
            public void onFocusChange(View arg0, boolean hasFocus)
                {
                if (hasFocus == true)
                    mIm.showSoftInput(mUsrNameEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        mUserClearBtn = (ImageView)findViewById(R.id.signup_username_clear_btn);
        mUserClearBtn.setVisibility(View.GONE);
        mUserClearBtn.setOnClickListener( new View.OnClickListener()
            {
            @Override
              public void onClick(View v)
                {
                // Setting empty text fires the username watcher, which hides this button and
                // disables Next.
                mUsername = "";
                mUsrNameEdit.setText(mUsername);
                }
            });
        mPwdEdit = (EditText)findViewById(R.id.signup_password_input);
        mPwdEdit.addTextChangedListener( new TextWatcher()
            {
                @Override
                public void afterTextChanged( Editable s )
                {
                    mPassword = s.toString();
                    // Order matters: the length flag is recomputed before setNextBtnState reads
                    // it.
                    setPasswordMatch();
                    setNextBtnState();
                }
            @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after )
                {}
            @Override
                public void onTextChanged( CharSequence s, int start, int before, int count )
                {}
            });
        mRePwdEdit = (EditText)findViewById(R.id.signup_repassword_input);
        mRePwdEdit.addTextChangedListener( new TextWatcher()
            {
            @Override
                public void afterTextChanged( Editable s )
                {
                    mRePassword = s.toString();
                    // Same order as the first password watcher, so either field can be typed last.
                    setPasswordMatch();
                    setNextBtnState();
                }
            @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after )
                {}
            @Override
                public void onTextChanged( CharSequence s, int start, int before, int count )
                {}
            });
        tuneLayout();
        }

    /**
     * In this method we have to modify fake text  image  
     */
    private void tuneLayout()
        {
                      
        ImageView topImg = (ImageView)findViewById( R.id.signin_zallenix_text_img );
        // Scales the logo to half the screen width and a twelfth of the height minus 5 px; for
        // example, 1080x1920 gives 540x155. A height below 72 px gives a non-positive size, which
        // createScaledBitmap rejects.
        Bitmap srcBitmap = BitmapFactory.decodeResource( getResources(), R.drawable.home_0003_zallenix_large );
        int dstWidth = mDataCache.deviceScreenWidth/2;
        
        int dstHeight = (mDataCache.deviceScreenHeight/12)-5;
        Bitmap scaled = Bitmap.createScaledBitmap( srcBitmap, dstWidth, dstHeight, true );
         topImg.setImageBitmap( scaled );
     
        }
    
    /**
     * here we need to check if everything is ok with parameters to activate/deactivate "create acc" btn
     */
    private void setNextBtnState()
        {
        // Example: username "abc" with two 8-character passwords enables the button, while "ab"
        // leaves it disabled whatever the passwords are.
        if ( mPasswordMatch && (mUsername.length() > 2) )
            {
            mNextBtn.setEnabled( true );
            }
        else
            {
            mNextBtn.setEnabled( false );
            }
        }
    
    /**
     * parses the error code and shows corresponding pop-up note
     * @param aErrorCode
     */
    private void showErrorNote( int aErrorCode )
        {
        // Codes: -100 timeout, -1 username taken, -2 network, -600 mismatch; any other value shows
        // a generic toast. Within this class only -600 is passed.
        switch( aErrorCode )
            {
            case( -100 ):
                {
                showNoteWithOK( R.string.Error_text, R.string.Timeout_error_text );
                break;
                }
            case( -1 ):
                {
                showNoteWithOK( R.string.Warning_text, R.string.Username_already_exists_text );
                break;
                }
            case( -2 ):
                {
                showNoteWithOK( R.string.Error_text, R.string.Network_Error_text );
                break;
                }
            case( -600 ):
                {
                showNoteWithOK( R.string.Error_text, R.string.Passwords_do_not_match_text );
                break;
                }
            default:
                {
                showToast( R.string.ERROR_text );
                }
            }
        }   
    
    
    /**
     * check if both passwords are longer than the minimum length
     */
    private void setPasswordMatch()
        {
        // Checks length only, not equality: "abcdefg" (7) fails, and "abcdefgh" against "12345678"
        // passes.
        if ( (mPassword.length()>PASSWORD_MIN_LEN) && (mRePassword.length()>PASSWORD_MIN_LEN) )
            {
            mPasswordMatch = true;
            }
        else
            {
            mPasswordMatch = false;
            }
        }   
    
    /**
     * On back pressed handler
     */
    @Override
    public void onBackPressed()
        {       
        // Reports result 0 to the caller before finishing.
        setResult(0);
        this.finish();
        super.onBackPressed();              
        }   
    
    
    /** (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult( int aRequestCode, int aResultCode, Intent data )
        {
        // Result 0 from the started screen resets every field and disables Next, so the user
        // starts over. Any other code is forwarded as this activity's result and the activity
        // closes. The request code is ignored.
        if ( aResultCode == 0 )
            {
            mUsrNameEdit.setText("");
            mUsername = "";
            mRePwdEdit.setText("");
            mRePassword = "";
            mPwdEdit.setText("");
            mPassword = "";
            mNextBtn.setEnabled( false );
            }
        else
            {
            setResult( aResultCode );
            this.finish();
            }
       
        }
    
    
    /**
     *  Here we need to handle all pending requests to server instance
     */
    @Override
    public void onRequestComplete(final int aStatus, final int aReqId)
        {
        ZallenixDEBUG.log("-------- SignUp::onRequestComplete() : ID = "+aReqId+" ,status =  "+aStatus+" -----");
                
        // Runs on the UI thread. A non-200 status dismisses the dialog and shows a network error
        // whichever request it was.
        mHandler.post( new Runnable()
            {
            public void run()
                {
                if ( aStatus == 200 )
                    {
                    switch( aReqId )
                        {
                        case ( HTTP_REQ_HANDSHAKE ):    // LOGIN : 1st handshake done. Lets do Sessionkey validation request.
                            {
                            onHandshakeResponse();
                            break;
                            }
                        case ( HTTP_REQ_VALIDATE_SESSIONKEY ):    //  LOGIN: 2ndhandshake done. Now we can do Account request.
                            {
                            onValidateSessionKeyResponse();
                            break;
                            }
                        case ( HTTP_REQ_VALIDATE_CREDENTIALS ):    // POST: To Validate Username & Password
                            {
                            onValidateCredentialsResponse();
                            break;
                            }
                            case(HTTP_REQ_GET_SECRET_QUESTIONS):
 {
  onSecretQuestionsResponse();
  break;
 }
                        
                        default:
                            break;
                        }
                    }
                else
                    {
                    mProgressDialog.dismiss();
                    showToast( R.string.Network_Error_text );
                    }
                }       
            }); 
        }
    /**
     * construct proper URL for GET
     * @param aTag
     */
    private void getUri(String aTag )
        {
        try
            {
            // Any lookup failure leaves mUri null; every caller checks for null and abandons its
            // step.
            mUri = new String(RESTkit.resourceFor( aTag ));
            }
        catch (ResourceNotFoundException e)
            {
            ZallenixDEBUG.log(e.toString());
            mUri = null;
            }
        catch (Exception e)
            {
            ZallenixDEBUG.log(e.toString());
            mUri = null;
            }
        }   
    
    /**
     * Go to settings screen
     */
    
    private void moveOn()
        {
            Intent i = new Intent(this, SecuritySettings.class);
            
            // Mode 0 is a private file. The commit is synchronous, so the values are on disk
            // before the next screen reads them.
            settings = getSharedPreferences(SHARED_PREFERENCES_FILENAME, 0);
            editor = settings.edit();   
            
            
            editor.putString("username", mUsername);
            editor.putString("password", mPassword);
            editor.commit();
            
            // Request code 1; the result comes back to onActivityResult above.
            startActivityForResult( i, 1);
        }   


    /**
     *  Here is handshake request & update  
     */
    private void doHandshake()
        {       
        getUri("sessionkey");
        // Returning here happens before any dialog is shown, so there is nothing to dismiss.
        if( mUri == null )
            return;
        
        String version = AppSettings.settings().getString("versionCode", "1.0");        
        
        // Example with the defaults: base ".../sessionkey" becomes
        // ".../sessionkey/CorMobile/1.0/1?as=json".
        mUri = mUri + "/" + AppSettings.settings().getString("appName", "CorMobile") + "/" +version + "/1?as=json";
        mHandshakeReq = new HttpGet( mUri, HTTP_REQ_HANDSHAKE, SignUp.this );
        mWebService.submit( mHandshakeReq );
        // The dialog stays up until one of the response handlers, or a non-200 status, dismisses
        // it.
        mProgressDialog = ProgressDialog.show(this, null , getString( R.string.Validating_Availability_text ), false );
        }   

    /**
     *   Handshake response
     */
    private void onHandshakeResponse()
        {
        ZallenixDEBUG.log("----- SignUp::onHandshakeResponse() IN : ------------");
        // Null means the body could not be mapped to SessionKeyResponse.
        SessionKeyResponse rsp = mHandshakeReq.getDataAsInstance(SessionKeyResponse.class);
        if ( rsp == null )
            {
            // Probably we do not have proper marshaller to deserialize necessary instance
            mProgressDialog.dismiss();
            showToast(R.string.Internal_Server_error_text);
            ZallenixDEBUG.log("----- Login::onHandshakeResponse() OUT. ------------");
            }
        else
            {
            //server reported some status 
            ZallenixDEBUG.log("server rsp status :" + rsp.Response.getCode());       
            // Only code "00" continues the chain; any other code shows the server's message and
            // ends it.
            if (rsp.Response.getCode().equals( "00" ) )
                {
                try
                    {
                    //we have to validate returned sessionkey.
                    doValidateSessionKey( SecurityHelper.hashSessionKey( rsp.SessionKey ), rsp.SessionId );                 
                    }
                    catch (Exception e)
                    {
                    ZallenixDEBUG.log(e.toString());
                    mProgressDialog.dismiss();
                    showToast(R.string.Internal_Server_error_text);
                    return;
                    }
                ZallenixDEBUG.log("----- Login::onHandshakeResponse() OUT. ------------");
                return;
                }
            else
                {
                mProgressDialog.dismiss();
                showToast(rsp.Response.getMessage());
                }       
            }   
        }
    
    /**
     *   generate and launch Validate Session Key request
     */
    private void doValidateSessionKey( byte[] aEncryptedKey, int aSessionId )
        {
        ZallenixDEBUG.log("----- SignUp::doValidateSessionKey() IN: Encrypted Key = " + aEncryptedKey);
        getUri("sessionkey");
        if( mUri == null )
            {
            mProgressDialog.dismiss();
            return;
            }
        // Prepare URI String
        String keyString = SecurityHelper.convertToHex(aEncryptedKey).toUpperCase().replace(" ", "").replace(">","").replace("<","");
        // Builds base/validate/<sessionId>/<key>/<hw_id>?as=json.
        mUri = mUri + "/validate/" + Integer.toString(aSessionId) + "/" + keyString + "/" + AppSettings.settings().getString("hw_id", "111-222-333-444-555") + "?as=json";
        ZallenixDEBUG.log("validate sessionkey URI : " + mUri);
        
        mValidateReq = new HttpGet( mUri, HTTP_REQ_VALIDATE_SESSIONKEY, SignUp.this );
        mWebService.submit( mValidateReq );
        ZallenixDEBUG.log("----- SignUp::doValidateSessionKey() OUT. ------------");
        }   
    
    
    /**
     *  Validate Session Key response
     */    
    private void onValidateSessionKeyResponse()
        {
        SessionKeyResponse rsp = mValidateReq.getDataAsInstance(SessionKeyResponse.class);
        if ( rsp == null )
            {
            mProgressDialog.dismiss();
            showToast(R.string.Internal_Server_error_text);
            }
        else
            {
            ZallenixDEBUG.log("server rsp code :" + rsp.Response.getCode());
            if ( rsp.Response.getCode().equals("00") )
                {
                // The validated key is stored in the shared client, where Signup_Create_Pin later
                // reads it to encrypt the password and PIN.
                RESTkit.sharedClient().setSessionKey( rsp.SessionKey);              
                // The password is read from the field itself, not from mPassword, and is encrypted
                // with the raw session key.
                doValidateCredentials( SecurityHelper.encryptData(rsp.SessionKey, mPwdEdit.getText().toString()) );
                }
            else
                {
                mProgressDialog.dismiss();
                showToast(rsp.Response.getMessage());
                }
            ZallenixDEBUG.log("----- SignUp::onValidateSessionKeyResponse() OUT. ------------");
            }
        }   
    
    /**
     *  generate and launch POST request
     * @param aHashPwd 
     */
    private void doValidateCredentials( String aHashPwd )
        {
        ZallenixDEBUG.log("---- SignUp::doValidateCredentials() IN ------");
        getUri("members");
        if( mUri == null )
            {
            mProgressDialog.dismiss();
            return;
            }
        else
            {
            // The POST body carries the username and the encrypted password.
            mUri = mUri + "/?as=json";
            LoginData out = new LoginData(0, aHashPwd, mUsername, 0);
            mPostReq = new HttpPost<LoginData>(mUri, out, LoginData.class, HTTP_REQ_VALIDATE_CREDENTIALS, SignUp.this);
            mWebService.submit(mPostReq);
            ZallenixDEBUG.log("---- SignUp::doValidateCredentials() OUT. ------");
            }       
        }   
    
    /**
     * Validate Username & Password response
     */
    private void onValidateCredentialsResponse()
        {
        ZallenixDEBUG.log("----- onValidateCredentialsResponse() IN : ------------");
        LoginResponse rsp = mPostReq.getDataAsInstance(LoginResponse.class);
        if (rsp == null)
            {
            // Probably we do not have proper marshaller to deserialize necessary instance
            mProgressDialog.dismiss();
            showToast( R.string.Internal_Server_error_text );
            }
        else
            {
            // These values are stored before the response code is checked, so a non-"00" reply
            // also overwrites them. Signup_Create_Pin reads the key, member id and user type from
            // the shared client.
            RESTkit.sharedClient().setSessionKey(rsp.mSessionKey);
            RESTkit.sharedClient().setMemberId(rsp.mUserId);
            RESTkit.sharedClient().setUserType(rsp.mUserType);

            if (rsp.mSrvResponse.getCode().equals("00"))
                {
                mProgressDialog.dismiss();
                // The dialog is dismissed before moving on, so it does not outlive this screen.
                moveOn();
                }
            else
                {
                mProgressDialog.dismiss();
                showToast( rsp.mSrvResponse.getMessage() );
                }
            ZallenixDEBUG.log("----- onValidateCredentialsResponse() OUT. ------------");
            }   
        }   
    
    
 /**
  * Secret Questions response Handler
  */
    private void onSecretQuestionsResponse()
        {
        
        ZallenixDEBUG.log("----- onSecretQuestionsResponse() IN: ------------");
        mProgressDialog.dismiss();
        
        // An anonymous TypeToken keeps the generic element type that Gson needs to build a list of
        // Question.
        Type list = new TypeToken<ArrayList<Question>>() {}.getType();
        questions = (ArrayList<Question>) mGetQuestionsReq.getDataAsArrayList(list);
        
        if (questions != null)
            {
            moveOn();
            }
        else
            {
            showToast(R.string.No_Records_Found_text); 
            }
        ZallenixDEBUG.log("----- onSecretQuestionsResponse() OUT. ------------");

        }   
 
 
 /**
  * In this method we should free all used resources with sensetive data.
  * 
  * @see android.app.Activity#onDestroy()
  */
 @Override
 protected void onDestroy()
     {
     // Clears the secret questions held in the shared data cache before the activity is destroyed.
     mDataCache.resetSecretQuestions();
     super.onDestroy();     
     }
 
 
 /**
  * @see zallenix.android.base.Activity#onIsGlobalVariableExist()
  */
    @Override
    protected boolean onIsGlobalVariableExist()
        {
        return true;
        }   
    }

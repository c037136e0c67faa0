/*
 * Runs the sign-in screen: it mirrors the username and password fields into fields of its own, and
 * enables Login only when the password is non-empty and the username has at least two characters.
 * A login attempt is a chain of four requests: a session-key handshake, validation of the hashed
 * key, the login POST with the password encrypted under the returned key, and a user-settings
 * fetch. Each request carries an id, and onRequestComplete posts to the UI thread and dispatches
 * on that id, so each response handler starts the next step. Every failure path dismisses the
 * progress dialog, shows a toast and re-registers the accelerometer listener, and a detected shake
 * opens customer support. Intent extras at creation and result codes from child screens clear the
 * password field and show a note.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.login.LoginData;
import zallenix.android.REST.representations.login.LoginResponse;
import zallenix.android.REST.representations.login.SessionKeyResponse;
import zallenix.android.REST.representations.settings.Settings;
import zallenix.android.app.cardswipe.CardSwipe;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.app.pushnotification.InboxManager;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.ImageDownloader;
import zallenix.android.helpers.PostalCodeFormater;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.register.SignUp;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * mWebService, mHandler, mDataCache, mProgressDialog, showToast and showNoteWithOK are used here
 * but not declared here, so they come from the base Activity.
 */
public class Login extends Activity {

    /**
     * Request ids are passed into each HttpGet or HttpPost and come back as aReqId in
     * onRequestComplete to pick the handler, so they must stay distinct from one another.
     */
    static final int HTTP_REQ_HANDSHAKE = 1;
    static final int HTTP_REQ_VALIDATE = 2;
    static final int HTTP_REQ_LOGIN = 3;
    private static final int HTTP_REQ_GET_SETTINGS = 4;
    
    /**
     * Request codes for startActivityForResult. onActivityResult acts on CREATE_ACC and
     * RECOVER_PWD only when the result is RESULT_OK.
     */
    static final int CREATE_ACC = 5;
    static final int RECOVER_PWD = 6;
    
    static final int CUSTOMER_SUPPORT = 7;
    
    /**
     * Each request object is kept so its handler can read the body with getDataAsInstance after
     * completion. A new attempt replaces the field, so a handler always reads the latest request
     * of its kind.
     */
    HttpPost<LoginData> mPostReq = null;
    HttpGet mHandshakeReq = null;
    HttpGet mValidateReq = null;
    private HttpGet mHttpGet;
    
    TextView mForgotPasswordBtn= null;
    Button mLoginBtn = null;
    Button mRegisterBtn = null;

    SharedPreferences mSettings = null;
    SharedPreferences.Editor settingsEditor;

    /**
     * Used to hide the soft keyboard on a Login tap and on an Enter release.
     */
    WeakReference<InputMethodManager> mIm = null;

    EditText mUsrNameEdit = null;
    /**
     * Kept equal to the username field by its text watcher and clear button. It is read by
     * setLoginBtnState, by the click guard and by doLogin.
     */
    String mUserName = "";
    ImageView mUserClearBtn = null;

    EditText mPwdEdit = null;
    String mPassword = "";
    final int PWD_MIN_LEN = 0;
    ImageView mPasswordClearBtn = null;
    ImageView mPwdClearBtn = null;
    
    /**
     * Shake detection state: the latest and previous accelerometer readings in m/s². firstUpdate
     * makes the first sample its own previous, and shakeInitiated records that one large change
     * has already been seen.
     */
    private SensorManager mSensorManager = null;
    private float xAccel;
    private float yAccel;
    private float zAccel;
    private float xPreviousAccel;
    private float yPreviousAccel;
    private float zPreviousAccel;
    private boolean firstUpdate = true;
    private final float SHAKE_TRESHOLD = 3.0f;
    private boolean shakeInitiated = false;
    
    @Override
    protected boolean onIsGlobalVariableExist() {
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        //..reading application settings
        if(!AppSettings.isInitialized()) {
        	SharedPreferences settings  = PreferenceManager.getDefaultSharedPreferences(this);
        	AppSettings.initialize(settings);
        }
        
        // AppSettings and RESTkit are global and are set up only if not yet initialised, so
        // reopening this screen keeps their state. Every URI built below is resolved through
        // RESTkit.resourceFor and AppSettings.settings().
        if(!RESTkit.isInitialized()) {
            RESTkit.initialize();
        }
        
        mIm = new WeakReference<InputMethodManager>((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));

        //..start Web Service
        mWebService = WebServiceEngine.connect();

        // Created on the main thread, so work that onRequestComplete posts here runs on the UI
        // thread and may touch views.
        mHandler = new Handler();

        try {
            // If AppSettings cannot supply its preferences, the default shared preferences are
            // used. AppSettings.initialize is also given that store above.
            mSettings = AppSettings.settings();
        }
        catch(Exception e) {
            mSettings = PreferenceManager.getDefaultSharedPreferences(this);
        }
        
        InboxManager.reset();

        //..initializing data cache
        mDataCache = DataCacheEngine.connect();
        
        //..get the Currency Symbol for a Locale
        Locale locale = getResources().getConfiguration().locale;
        
        // Seeded with the mobile country code from the configuration, which Android reports as 0
        // when no code is known.
        PostalCodeFormater.init(getResources().getConfiguration().mcc);
        
        // The symbol goes into the shared data cache and the format into a static field, so later
        // readers of mDataCache and CurrencyConverter use this device locale.
        mDataCache.currSymbol = Currency.getInstance(locale).getSymbol();
        
        CurrencyConverter.CURRENCY_FORMAT = NumberFormat.getCurrencyInstance(locale);

        mUserClearBtn = (ImageView)findViewById(R.id.login_username_clear_btn);
        mUsrNameEdit = (EditText)findViewById(R.id.login_username);
        mUsrNameEdit.setOnKeyListener(mKeyListener);
        try {
            // The saved name is shown only when "show_username" is true; otherwise the field
            // starts empty with its clear icon hidden. Any preference error is logged and the
            // field is left as is.
            if(mSettings.getBoolean("show_username", false)) {
                mUserName = mSettings.getString("username", "");
                mUsrNameEdit.setText(mUserName);
            }
            else
                mUserClearBtn.setVisibility(View.INVISIBLE);
        }
        catch (Exception e0) {
            ZallenixDEBUG.log(e0.toString());
        }

        mUsrNameEdit.addTextChangedListener(new TextWatcher() {

            // Keeps mUserName in step with the field, shows the clear icon only while text is
            // present, and recomputes whether Login is enabled.
            public void afterTextChanged(Editable s) {
                mUserName = s.toString();
                if(mUserName.length() > 0)
                    mUserClearBtn.setVisibility(View.VISIBLE);
                else
                    mUserClearBtn.setVisibility(View.INVISIBLE);

                setLoginBtnState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mUserClearBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // setText("") also fires the watcher above, which hides the icon and re-runs
                // setLoginBtnState.
                mUserName = "";
                mUsrNameEdit.setText("");
                mLoginBtn.setEnabled(false);
            }
        });

        mPassword = "";
        mPwdEdit = (EditText)findViewById(R.id.login_password);
        mPwdEdit.setOnKeyListener(mKeyListener);
        mPwdEdit.addTextChangedListener(new TextWatcher() {

            // Same sync as the username watcher, but for mPassword and the password clear icon.
            public void afterTextChanged(Editable s) {
                mPassword = s.toString();
                if(mPassword.length() > 0)
                    mPasswordClearBtn.setVisibility(View.VISIBLE);
                else
                    mPasswordClearBtn.setVisibility(View.INVISIBLE);

                setLoginBtnState(); 
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The password watcher above uses this view, so it is looked up before any setText on the
        // password field in this method.
        mPasswordClearBtn = (ImageView)findViewById(R.id.login_password_clear_btn);
        mPasswordClearBtn.setVisibility(View.INVISIBLE);
        mPasswordClearBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                mPassword = "";
                mPwdEdit.setText("");
                mLoginBtn.setEnabled(false);
                mPwdEdit.setTextColor(getResources().getColor(R.color.login_blue_bgrd));
            }
        });

        mLoginBtn = (Button)findViewById(R.id.login_login_btn);
        // Starts disabled and becomes enabled through setLoginBtnState once both fields satisfy
        // its length rule.
        mLoginBtn.setEnabled(false);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                
                // Repeats the enable rule as a guard. For example, username "a" with any password
                // returns here and sends no request.
                if(mPassword.length() <= 0 || mUserName.length() <= 1)
                    return;
                
                // hide soft keyboard
                mIm.get().hideSoftInputFromWindow(v.getWindowToken(), 0);
                
                // cache login name
                settingsEditor = mSettings.edit();
                // The name is saved under "username" on every attempt, before the result is known.
                // onCreate shows it again only if "show_username" is true.
                settingsEditor.putString("username", mUserName);
                settingsEditor.commit();
                
                // The shake listener is off for the whole attempt. Each failure path calls
                // registerShakeListener to restore it, and on success it stays off until the next
                // onResume.
                mSensorManager.unregisterListener(mSensorEventListener);
                
                // button Login click animation
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(Login.this, R.anim.image_click);
                v.startAnimation(myFadeInAnimation);

                // The handshake starts 100 ms later, after the click animation has been started on
                // the button.
                final Handler handler = new Handler();
                
                handler.postDelayed( new Runnable() {
                    public void run() {
                        doHandshake();
                    }

                }, 100);
            }
        });

        // Must run after mDataCache is connected above, because tuneLayout writes the screen size
        // into it.
        tuneLayout();
        
        mForgotPasswordBtn = (TextView)findViewById(R.id.login_forgot_pwd_btn);
        mForgotPasswordBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(Login.this, R.anim.image_click);
                v.startAnimation(myFadeInAnimation);

                final Handler handler = new Handler();
                
                // Password recovery opens after a 200 ms delay, and its result returns as
                // RECOVER_PWD.
                handler.postDelayed( new Runnable() {
                    public void run() {
                        startActivityForResult(new Intent(Login.this, RecoverPassword.class), RECOVER_PWD);
                    }

                }, 200);
            }
        });


        mRegisterBtn = (Button)findViewById(R.id.login_register_btn);
        mRegisterBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Animation myFadeInAnimation = AnimationUtils.loadAnimation(Login.this, R.anim.image_click);
                v.startAnimation(myFadeInAnimation);

                final Handler handler = new Handler();
                
                handler.postDelayed( new Runnable() {
                    public void run() {
                        // The shared REST client is cleared before sign-up opens. The sign-up
                        // result returns as CREATE_ACC.
                        RESTkit.sharedClient().clear();
                        startActivityForResult(new Intent(Login.this, SignUp.class), CREATE_ACC);
                    }

                }, 100);
            }
        });

        // Extras are checked in the order LOGOUT, TIMEOUT, RESET_PIN_OK, so only the first true
        // one applies. LOGOUT leaves the password field and data cache alone; the other two clear
        // the password and clean the cache.
        if(getIntent().getBooleanExtra("LOGOUT", false)) {
        	ImageDownloader.disconnect();
            LocationEngine.requestStop();
        	showNoteWithOK(R.string.Logout_Successful_text, R.string.You_are_now_logged_out_text);
        }
        else if (getIntent().getBooleanExtra("TIMEOUT", false)) {
        	mPwdEdit.setText("");
            mPassword = "";
            mLoginBtn.setEnabled(false);
            LocationEngine.requestStop();
            ImageDownloader.disconnect();
            mDataCache.clean(this);
        	showNoteWithOK(R.string.Session_Timeout_text, R.string.Please_login_again_text);
        }
        else if (getIntent().getBooleanExtra("RESET_PIN_OK", false)) {
        	mPwdEdit.setText("");
            mPassword = "";
            mLoginBtn.setEnabled(false);
            ImageDownloader.disconnect();
            mDataCache.clean(this);
        	showNoteWithOK(R.string.Thank_You_text, R.string.Your_temp_pin_text);
        }
    }

    /**
     * Records the screen size in the data cache and scales the logo to a fraction of the screen,
     * ignoring the bitmap's own aspect ratio.
     */
    private void tuneLayout() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int h = dm.heightPixels;
        int w  = dm.widthPixels;
        mDataCache.deviceScreenHeight = h;
        mDataCache.deviceScreenWidth = w;

        ZallenixDEBUG.log("--- Login::tuneLayout() SCREEN width = " + w + " ,height = " + h + " [px]");

        //..scaling zallenix logo
        ImageView zallenix1 = (ImageView)findViewById(R.id.login_zallenix_text);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.navbarlogo);
        // Logo size is 3/7 of the screen width by 1/16 of the height. For example, a 720x1280
        // screen gives 2160/7 = 308 by 1280/16 = 80 pixels, after integer division.
        int destWidth  = (w * 3) / 7;
        int destHeight = h / 16;
        
        Bitmap outBmp = Bitmap.createScaledBitmap(bmp, destWidth, destHeight, true);
        bmp.recycle();
        zallenix1.setImageBitmap(outBmp);
    }

    /**
     * Sends the login POST with the password already encrypted under the validated session key. If
     * the "login" resource cannot be resolved, the error is logged, no request is sent and no
     * completion callback follows.
     */
    private void doLogin(String aHashPwd) {
        
        String uri = null;
        try {
            uri = RESTkit.resourceFor("login") + "?as=json";
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        
        if(uri != null) {
            // aHashPwd is the output of SecurityHelper.encryptData from
            // onValidateSessionKeyResponse, not the plain password.
            LoginData out = new LoginData(0, aHashPwd, mUserName, 0);
            mPostReq = new HttpPost<LoginData>(uri, out, LoginData.class, HTTP_REQ_LOGIN, this);
            mWebService.submit(mPostReq);
        }
    }

    /**
     * Last step of the chain: fetches user settings under HTTP_REQ_GET_SETTINGS, and its response
     * is read back from mHttpGet.
     */
    private void doGetSettings() {
        
    	String uri = null;
        try {
            uri = RESTkit.resourceFor("user_settings") + "?as=json";
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        
        if(uri != null) {
	        mHttpGet = new HttpGet(uri, HTTP_REQ_GET_SETTINGS, this);
	        mWebService.submit(mHttpGet);
        }
    }
    
    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {

        ZallenixDEBUG.log("-------- Login::onRequestComplete() : ID = " + aReqId + " ,status =  " + aStatus + " -----");
    	
        // The progress dialog is created in doHandshake right after the first submit. Because
        // completions are posted to the main looper, the dismiss calls here run after it exists.
        mHandler.post(new Runnable() {
            public void run() {
                // Only status 200 continues the chain. Any other status at any step closes the
                // dialog, shows a network error and restores the shake listener.
                if (aStatus == 200) {
                    switch (aReqId) {
                    // Each handler starts the next request: the handshake leads to validate,
                    // validate to login, and login to settings.
                    case HTTP_REQ_HANDSHAKE:
                        onHandshakeResponse();
                        break;
                    case HTTP_REQ_VALIDATE:
                        onValidateSessionKeyResponse();
                        break;
                    case HTTP_REQ_LOGIN:
                        onLoginResponse();
                        break;
                    case HTTP_REQ_GET_SETTINGS:
                        onGetSettingsResponse();
                        break;
                    default:
                        break;
                    }
                } else {
                    mProgressDialog.dismiss();
                    showToast(R.string.Network_Error_text);
                    registerShakeListener();
                }
            }
        });
    }

    /**
     * Tears down the process-wide engines, marks the login screen not visible and clears the data
     * cache. System.exit then ends the process, so the cleanup before it is all that runs.
     */
    @Override
    public void onBackPressed() {
        
        if(mDataCache != null) {
            mDataCache.clean(this);
            mDataCache = null;
        }
        
        LocationEngine.requestStop();
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Login.this);
        prefs.edit().putBoolean("LOGIN_SCREEN_VISIBLE", false).commit();
        
        ImageDownloader.disconnect();
        
        WebServiceEngine.requestStop();
        mWebService = null;
        
        CardSwipe.stop();
        
        System.runFinalizersOnExit(true);
        System.exit(0);
        finish();
    }

    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent data) {
        
        // TIMEOUT from any child screen clears the password and stops the image and location
        // engines, whatever request code started that screen.
        if(aResultCode == AppSettings.TIMEOUT) {
        	mPwdEdit.setText("");
            mPassword = "";
            mLoginBtn.setEnabled(false);
            ImageDownloader.disconnect();
            LocationEngine.requestStop();
        	showNoteWithOK(R.string.Session_Timeout_text, R.string.Please_login_again_text);
        }
        else {
            // A cancelled child only clears the password; the username and the engines are left as
            // they are.
            if (aResultCode == RESULT_CANCELED) {
                mPassword = "";
                mPwdEdit.setText("");
                mLoginBtn.setEnabled(false);
            }
            else if (aResultCode == RESULT_OK) {
              
                // Only CREATE_ACC and RECOVER_PWD have cases. A RESULT_OK for CUSTOMER_SUPPORT or
                // for the temp-PIN request (code 1) does nothing.
                switch(aRequestCode) {
                case CREATE_ACC:
                    showNoteWithOK(R.string.Thank_You_text, R.string.Account_created_text);
                    try {
                        // After sign-up the name is reloaded from "username" in preferences,
                        // whatever "show_username" holds.
                        mUserName = mSettings.getString("username", "");
                        mUsrNameEdit.setText(mUserName);
                    } catch (Exception e) {
                        ZallenixDEBUG.log(e.toString());
                    }
                    break;
                            
                case RECOVER_PWD:
                    mPassword = "";
                    mPwdEdit.setText(mPassword);
                    mPasswordClearBtn.setVisibility(View.INVISIBLE);
                    showNoteWithOK(R.string.Password_Changed_text, R.string.Use_new_password_text);
                    break;
                }
            }
            else if (aResultCode == AppSettings.RESET_PIN_OK) {
                mPwdEdit.setText("");
                mPassword = "";
                mLoginBtn.setEnabled(false);
                ImageDownloader.disconnect();
                mDataCache.clean(this);
            	showNoteWithOK(R.string.Thank_You_text, R.string.Your_temp_pin_text);
            }
        }
    }

    /**
     * Shared by both fields. It consumes only the Enter key-up, after hiding the keyboard; Enter
     * key-down and all other keys return false and reach the field.
     */
    private View.OnKeyListener mKeyListener = new View.OnKeyListener() {

        public boolean onKey(View view, int aKeyCode, KeyEvent keyEvent) {

            boolean resp = false;

            if(aKeyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                //..Enter released: hide the soft keyboard
                mIm.get().hideSoftInputFromWindow(view.getWindowToken(), 0);  
                resp = true;
            }

            return resp;
        }
    };


    @Override
    protected void onDestroy() {
        // Paired with onResume, which sets the flag true. The sensor listener is released here too
        // in case onPause left it registered.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Login.this);
        prefs.edit().putBoolean("LOGIN_SCREEN_VISIBLE", false).commit();

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
            mSensorManager = null;
        }
        
        InboxManager.reset();
        super.onDestroy();
    }

    /**
     * Step one of the chain: builds <sessionkey>/<appName>/<versionCode>/1?as=json. For example,
     * appName "App" and versionCode "7" give .../App/7/1?as=json. The progress dialog is shown
     * only if the URI resolved.
     */
    private void doHandshake() {

        String uri = null;

        try {
            uri = RESTkit.resourceFor("sessionkey");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }

        if(uri != null) {

            String version = AppSettings.settings().getString("versionCode", "1.0");
            uri += ("/" + AppSettings.settings().getString("appName", "CorMobile") + "/" + version + "/1?as=json");
            mHandshakeReq = new HttpGet(uri, HTTP_REQ_HANDSHAKE, this);
            mWebService.submit(mHandshakeReq);
            mProgressDialog = ProgressDialog.show(Login.this, null, getString(R.string.Authorizing_text), false);
        }
    }

    private void onHandshakeResponse() {


        // A null body means the response could not be parsed into SessionKeyResponse.
        SessionKeyResponse rsp = mHandshakeReq.getDataAsInstance(SessionKeyResponse.class);

        if (rsp == null) {
            mProgressDialog.dismiss();
            showToast(R.string.Security_Error_text);
            registerShakeListener();
        } else if (rsp.Response.getCode().equals("00")) {
            try {
                doValidateSessionKey(SecurityHelper.hashSessionKey(rsp.SessionKey), rsp.SessionId);
            } catch (Exception e) {
                ZallenixDEBUG.log(e.toString());
                mProgressDialog.dismiss();
                showToast(getString(R.string.Failure_Reason_text) + e.toString());
                registerShakeListener();
                e.printStackTrace();
            }
        } else {
            mProgressDialog.dismiss();
            showToast(getString(R.string.Failure_Reason_text) + rsp.Response.getMessage());
            registerShakeListener();
        }

    }

    /**
     * Step two: sends the hashed key as upper-case hex to
     * <sessionkey>/validate/<id>/<hex>/<hw_id>?as=json. If the URI is missing, the attempt ends
     * with the dialog closed and the shake listener restored.
     */
    private void doValidateSessionKey(byte[] aEncryptedKey, int aSessionId) {

        String uri = null;
        try {
            uri = RESTkit.resourceFor("sessionkey");
        } catch (ResourceNotFoundException e) {

            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }

        if(uri == null)  {
            mProgressDialog.dismiss();
            registerShakeListener();
            return;
        }

        // Any spaces and angle brackets in the convertToHex output are removed after upper-casing,
        // so "<ab 0f>" becomes "AB0F". With session id 42, the path is then
        // .../validate/42/AB0F/<hw_id>.
        String keyString = SecurityHelper.convertToHex(aEncryptedKey).toUpperCase().replace(" ", "").replace(">", "").replace("<", "");
        uri += ("/validate/" + Integer.toString(aSessionId) + "/" + keyString + "/" + AppSettings.settings().getString("hw_id", "111-222-333-444-555") + "?as=json");
        mValidateReq = new HttpGet(uri, HTTP_REQ_VALIDATE, this); 
        mWebService.submit(mValidateReq);
    }

    private void onValidateSessionKeyResponse() {

        SessionKeyResponse rsp = mValidateReq.getDataAsInstance(SessionKeyResponse.class);

        if (rsp == null) {
            mProgressDialog.dismiss();
            showToast(R.string.Internal_Server_error_text);
            registerShakeListener();
        } else if (rsp.Response.getCode().equals("00")) {

            // On "00", the returned key is stored on the shared client before login. The password
            // is then read from the field itself, not mPassword, and encrypted with that key.
            RESTkit.sharedClient().setSessionKey(rsp.SessionKey);

            doLogin(SecurityHelper.encryptData(rsp.SessionKey, mPwdEdit.getText().toString()));
        } else {
            mProgressDialog.dismiss();
            showToast(getString(R.string.Failure_Reason_text) + rsp.Response.getMessage());
            registerShakeListener();
        }
    }

    private void onLoginResponse() {

        // Step three. The session fields are written to RESTkit and to the USER_ID preference
        // before the result code is checked, so a non-"00" reply still replaces the member id,
        // name and key.
        LoginResponse rsp = mPostReq.getDataAsInstance(LoginResponse.class);
        if (rsp == null) {
            mProgressDialog.dismiss();
            showToast(R.string.Internal_Server_error_text);
            registerShakeListener();
        }
        else {
            RESTkit.setLoginResponse(rsp);
            RESTkit.setCurrentMember(rsp.mUserId);
            RESTkit.setName(rsp.mFirstName);
            RESTkit.sharedClient().setSessionKey(rsp.mSessionKey);
            RESTkit.sharedClient().setMemberId(rsp.mUserId);
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Login.this);
            prefs.edit().putString("USER_ID", Integer.toString(rsp.mUserId)).commit();

            if (rsp.mSrvResponse.getCode().equals("00")) {
            	// Only the value 1 means a wallet exists; any other value stores false.
            	mDataCache.mWalletExists = rsp.mWalletExists == 1 ? true : false;
            	
            	doGetSettings();
            }
            else {
                showToast(getString(R.string.Failure_Reason_text) + rsp.mSrvResponse.getMessage());
                mProgressDialog.dismiss();
                registerShakeListener();
            }
            
        } 
    }
    
    /**
     * Final step: it stores the settings, starts HeartBeat and closes the dialog. It then opens
     * the temp-PIN screen with request code 1 and keeps Login open, or opens the main tabs and
     * finishes Login.
     */
    private void onGetSettingsResponse() {
    	
    	Settings rsp = mHttpGet.getDataAsInstance(Settings.class);
    	
    	RESTkit.setUserSettings(rsp);
    	
		HeartBeat.start();
		
		mProgressDialog.dismiss();
		
		if(mSettings.getBoolean("PROMPT_FOR_TEMP_PIN", false))
		{
			Intent i = new Intent(this, EnterTempSecretCode.class);
			startActivityForResult(i, 1);
		}
		else {
	    	startActivity(new Intent(Login.this, ShowPrimaryTabs.class));
	    	finish();
		}
    }
    
    /**
     * Works as a small state machine. One reading with a large change arms it, a second large
     * change in a row fires onShakeAction, and a calm reading disarms it. For example, changes of
     * 5, 4, then 1 on two axes arm it, fire it, and reset it.
     */
    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent se) {
            updateAccelParameters(se.values[0], se.values[1], se.values[2]);
            if (!shakeInitiated && isAccelerationChanged()) {
                shakeInitiated = true;
            } else if (shakeInitiated && isAccelerationChanged()) {
                onShakeAction();
            } else if (shakeInitiated && !isAccelerationChanged()) {
                shakeInitiated = false;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    
    
    /**
     * Shifts the current reading into the previous slot. On the first sample both slots hold the
     * same values, so the first delta is zero and cannot arm a shake.
     */
    private void updateAccelParameters(float xNewAccel, float yNewAccel,
            float zNewAccel) {
        if (firstUpdate) {
            xPreviousAccel = xNewAccel;
            yPreviousAccel = yNewAccel;
            zPreviousAccel = zNewAccel;
            firstUpdate = false;
        } else {
            xPreviousAccel = xAccel;
            yPreviousAccel = yAccel;
            zPreviousAccel = zAccel;
        }
        xAccel = xNewAccel;
        yAccel = yNewAccel;
        zAccel = zNewAccel;
    }
    
    /**
     * At least two of the three axes must each change by more than 3.0 between readings. For
     * example, x changing 0 to 4 and y changing 0 to 3.5 counts, while a change of 10 on x alone
     * does not.
     */
    private boolean isAccelerationChanged() {
        final float deltaX = Math.abs(xPreviousAccel - xAccel);
        final float deltaY = Math.abs(yPreviousAccel - yAccel);
        final float deltaZ = Math.abs(zPreviousAccel - zAccel);
        return (deltaX > SHAKE_TRESHOLD && deltaY > SHAKE_TRESHOLD) || (deltaX > SHAKE_TRESHOLD && deltaZ > SHAKE_TRESHOLD)
                || (deltaY > SHAKE_TRESHOLD && deltaZ > SHAKE_TRESHOLD);
    }
    
    private void onShakeAction() {
        startActivityForResult(new Intent(Login.this, CustomerSupport.class), CUSTOMER_SUPPORT);
    }

    /**
     * Registers the shake listener on resume, and again when a login attempt ends, as the Login
     * tap removed it. registerListener returns false when there is no accelerometer, and in that
     * case the listener is removed again.
     */
    private void registerShakeListener() {
        if (mSensorManager != null) {
            final boolean accelSupported = mSensorManager.registerListener(mSensorEventListener,
                    mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
            if (!accelSupported) {
                mSensorManager.unregisterListener(mSensorEventListener);
            }
        }
        // Resets the readings and the armed state, so values from before the pause or the login
        // attempt cannot count toward a new shake.
        firstUpdate = true;
        shakeInitiated = false;
    }

    @Override
    protected void onResume() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Login.this);
        // Marks the login screen visible while resumed. The flag is set false in onDestroy and
        // onBackPressed, not in onPause.
        prefs.edit().putBoolean("LOGIN_SCREEN_VISIBLE", true).commit();
        
        // The manager is fetched again on every resume because onPause releases it.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        registerShakeListener();
        super.onResume();
    }

    @Override
    protected void onPause() {
        
        // Releases the listener and the manager so no shake is detected while another screen is on
        // top. onResume gets the manager again.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
            mSensorManager = null;
        }
        
        super.onPause();
    }
    
    /**
     * Enabled when the password has at least one character and the username at least two. For
     * example, "ab" with "x" enables it, and "a" with "x" does not.
     */
    private void setLoginBtnState() {
        if(mPassword.length() > 0 && mUserName.length() > 1)
            mLoginBtn.setEnabled(true);
        else
            mLoginBtn.setEnabled(false);
    }
}

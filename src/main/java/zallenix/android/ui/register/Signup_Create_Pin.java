/*
 * Final registration step: it shows the user's name and stored profile picture when the saved data
 * marks a social sign up, and lets the user create a PIN in CreatePIN. Next is enabled once a PIN
 * exists, either from a "Pin" extra or from CreatePIN returning -1. Next reads every registration
 * value saved in the shared preferences file, encrypts the password and PIN with the session key
 * held by RESTkit's shared client, and POSTs them with the last known location. A reply whose
 * message is "Success" copies the username into app settings, wipes the registration data and
 * finishes with result -1.
 */
package zallenix.android.ui.register;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.signup.RegistrationDataNew;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.io.File;

/**
 * Handlables of this class:
 * Default continuation from sign up screen
 * Settings alike screen which displays options to create a pin number
 * Lauch a popup with keypad when user clicks on the pin
 * 
 * After pin number is enterd user should click "Next" to confirm entered pin 
 */
public class Signup_Create_Pin extends Activity
{
    Button      createPinBtn,
                nextBtn_Secret_Ques;
    ImageView   pinCreatedImg;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    /**
     * Same file SignUp writes the username and password into.
     */
    String SHARED_PREFERENCES_FILENAME = "sharedPrefUserReg";
    
    
    HttpPost<RegistrationDataNew> mPostReq = null;
     SharedPreferences mSettings = null;
     TextView txUserName;
    ImageView imgUserProfile;
    SharedPreferences.Editor settingsEditor;
    
    /**
     * @see zallenix.android.base.Activity#onCreate(android.os.Bundle)
     */
    @Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature( Window.FEATURE_NO_TITLE );
     setContentView(R.layout.signup_create_pin);
        
     // Set the user profile Pic from the twitter or Facebook
     imgUserProfile = (ImageView) findViewById(R.id.signup_createpin_userimage);
     txUserName = (TextView) findViewById(R.id.signup_createpin_username);
     // Opened here and reused by saveSecuritySettings and resetRegistration, so both rely on
     // onCreate having run.
     settings = getSharedPreferences(SHARED_PREFERENCES_FILENAME,0);
     boolean socialMedia =  settings.getBoolean("isSocial",false);
     
     if (socialMedia)
     {
         txUserName.setText(settings.getString("firstName", "") +  " " + settings.getString("lastName", ""));
        
         // decodeFile returns null when the file is missing, and a null bitmap leaves the view
         // empty.
         Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "//DCIM//myProfile.png");
         imgUserProfile.setImageBitmap(bmp);
         
     }
     
     pinCreatedImg = (ImageView)findViewById( R.id.signup_img_pincreated );
     // Hidden until a PIN is known to exist.
     pinCreatedImg.setVisibility( View.INVISIBLE );
         
    createPinBtn = (Button)findViewById( R.id.signup_createpin_btn );
    createPinBtn.setOnClickListener(new View.OnClickListener()
    {
    @Override
        public void onClick(View v)
        {
        Intent i = 
            new Intent(Signup_Create_Pin.this,
                        CreatePIN.class);           
        // Request code 1; onActivityResult treats a -1 result as a created PIN.
        startActivityForResult( i, 1);              
        }
    });

    nextBtn_Secret_Ques = (Button)findViewById( R.id.signup_createpin_next_btn );
    nextBtn_Secret_Ques.setOnClickListener(new View.OnClickListener()
    {
    @Override
        public void onClick(View v)
        {   
            saveSecuritySettings();
                  
        }
    });
    Bundle extras = getIntent().getExtras();
    if(extras != null) 
    {
      // equalsIgnoreCase returns false for a missing extra, so only an explicit "CREATED" value
      // skips PIN creation.
      if ( "CREATED".equalsIgnoreCase( extras.getString("Pin") ) )
        {   
      pinCreatedImg.setVisibility( View.VISIBLE );
      createPinBtn.setText( R.string.PIN_Created_text ); 
      createPinBtn.setEnabled( false );
      nextBtn_Secret_Ques.setEnabled( true ); 
        }
    }
}
   
    private void saveSecuritySettings (){
        
     String uri = null;
    try 
        {
        // If the lookup fails, uri stays null and the block below is skipped, so nothing is sent
        // and no dialog appears.
        uri = RESTkit.resourceFor( "signup_complete" );
        } 
    catch (ResourceNotFoundException e)
        {
        ZallenixDEBUG.log( e.toString() );
        }
    
    catch (Exception e)
        {
        ZallenixDEBUG.log( e.toString() );
        } 
    if ( uri!= null ) {
        
        
     
     uri += "?as=json";
     
     
     LocationManager locator = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
     
     // GPS fix first, then the network fix; with neither, both coordinates are sent as "00".
     Location l = locator.getLastKnownLocation( LocationManager.GPS_PROVIDER );
     
     if( l == null )
        {
        l = locator.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
        }
    
    String lat = new String( "00" );  // latitude coordinates used for registration
    String lon = new String( "00" );  // longitude coordinates used for registration

    if( l != null )
        {
        lat = Double.toString( l.getLatitude() );
        lon = Double.toString( l.getLongitude() );
        }
     String lastName = settings.getString("lastName", "");
     Boolean isSocial = settings.getBoolean("isSocial", false);
     String username = settings.getString("username", "");
     String phoneNumber = settings.getString("phoneNumber", "");
     String email = settings.getString("email", "");
     settings.getString("answer", "");
     String fbaccess = settings.getString("fbaccess", "");
     String facebookExpirationDate = settings.getString("facebookExpirationDate", "");
     String PIN = settings.getString("PIN", "");
     String twtaccess = settings.getString("twtaccess", "");
     String twtaccessSecret = settings.getString("twtaccessSecret", "");
     String firstName = settings.getString("firstName", "");
     // Defaults to "0"; a stored value that is not an integer makes parseInt throw
     // NumberFormatException.
     String quesID = settings.getString("quesID", "0");
     String password = settings.getString("password", "");
     String imageUserB64 = "";
     
     
     if (isSocial)
       {
           // Only social sign ups send a picture; otherwise an empty string is sent.
           imageUserB64 = SecurityHelper.imageToBase64();
       }
     // The key was stored in the shared client by SignUp after it validated the session key.
     String key = RESTkit.sharedClient().getSessionKey();
     
     ZallenixDEBUG.log("--- saveSecuritySettings() :: encrypting with session key -----");
     
     

     // Password and PIN are both encrypted with the same session key; all other values are sent as
     // read from preferences.
     RegistrationDataNew dataNew = new RegistrationDataNew(new String(""), RESTkit.sharedClient().getUserType(), RESTkit.getMemberId(),RESTkit.getMemberId(), 
             Integer.parseInt(quesID), SecurityHelper.encryptData(key, password),
             lon, phoneNumber, phoneNumber, email, new String(""), new String(""), lat, SecurityHelper.encryptData(key, PIN),//userPin
             username,lastName,firstName,fbaccess,new String(""),facebookExpirationDate,twtaccess,new String(""),twtaccessSecret,imageUserB64);
     
     
     
     // No request id is passed, so onRequestComplete does not dispatch on aReqId; mHandler is
     // created on the UI thread before the submit so the reply can be posted to it.
     mPostReq = new HttpPost<RegistrationDataNew>( uri, dataNew, RegistrationDataNew.class, this );        
     mWebService = WebServiceEngine.connect();
     mHandler = new Handler();
     
     mWebService.submit( mPostReq );
     
     mProgressDialog = ProgressDialog.show(this, null , getString( R.string.Saving_text ), false );
    }
    
}   
   
    /* (non-Javadoc)
     * @see zallenix.android.base.Activity#onRequestComplete(int, int)
     */
    @Override
    public void onRequestComplete(final int aStatus, final int aReqId)
        {
        
        ZallenixDEBUG.log("-------- Signup_Create_Pin::onRequestComplete() status =  "+aStatus+" -----");
        
        mHandler.post( new Runnable()
        {
        public void run()
            {
            // Dismissed first, whatever the status.
            mProgressDialog.dismiss();
            
            // get output object
            int result = mPostReq.getStatus();
            ZallenixDEBUG.log("-------- Result = " + result + " -----");

            if ( aStatus == 200 )
                {
                // Success is judged by the message text "Success", ignoring case, not by a
                // response code.
                if ( mPostReq.getResponseMessage().equalsIgnoreCase( "Success") )
                    {
                    
                    mSettings = AppSettings.settings();
                    settingsEditor = mSettings.edit();
                    // Copied before resetRegistration clears the registration file, which would
                    // otherwise lose the username.
                    settingsEditor.putString("username", settings.getString("username", ""));
                    settingsEditor.commit();
                    
                    // Clears the registration data only after a successful save; any failure
                    // leaves the saved values in place.
                    resetRegistration();
                    
                    
                    // -1 tells the calling screen that registration is complete.
                    Signup_Create_Pin.this.setResult( -1 );
                    Signup_Create_Pin.this.finish();
                    }
                else
                    {
                    showToast( mPostReq.getResponseMessage() );
                    }
                }
            else
                {
                showToast( aStatus );       // show common network error
                }
                
            }       
        });
        }
    
    
private void resetRegistration () {
    // Clears and commits, then deletes the preferences XML and the profile picture so nothing from
    // this registration remains on disk.
    settings.edit().clear().commit();
    File fileSharedPref = new File(getFilesDir().getParentFile(), "shared_prefs/" + SHARED_PREFERENCES_FILENAME + ".xml");
    File fileProfilePic = new File(Environment.getExternalStorageDirectory().toString() + "//DCIM//myProfile.png");

    if (fileSharedPref.exists()) {
        fileSharedPref.delete();
    }
    
    if (fileProfilePic.exists()) {
        fileProfilePic.delete();
    }
}
    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult( int aRequestCode, int aResultCode, Intent data )
        {
        // Same UI change as the "CREATED" extra path in onCreate.
        if ( aResultCode == -1 )
            {
            pinCreatedImg.setVisibility( View.VISIBLE );
            createPinBtn.setText( R.string.PIN_Created_text ); 
            createPinBtn.setEnabled( false );
            nextBtn_Secret_Ques.setEnabled( true );
            }
        }
/**
    * On back pressed handler
 * @see android.app.Activity.onBackPressed()
 */
 @Override
    public void onBackPressed()
    {       
    // super.onBackPressed is not called; setting result 0 and finishing is the whole back action.
    setResult(0);   
    finish();
    }
}

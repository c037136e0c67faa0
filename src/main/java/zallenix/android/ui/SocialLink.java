/*
 * Links a Twitter account during registration and saves the collected credentials. Tapping the
 * Twitter image clears the name and email fields and starts PrepareRequestTokenActivity; a Twitter
 * result delivered to onNewIntent stores the OAuth token and secret. The Next button writes the
 * tokens, the isSocial flag and the name and email fields to a preferences file, then opens
 * SecuritySettings. profileImageToSD downloads a profile picture to external storage, shows it,
 * and is the only place isSocial becomes true.
 */
package zallenix.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.base.Activity;
import zallenix.android.ui.register.SecuritySettings;
import zallenix.twitter.PrepareRequestTokenActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

public class SocialLink extends Activity {


	Button social_Next_btn;
	/**
	 * Saved under "isSocial" on Next; set true only after a profile image has been downloaded and
	 * shown.
	 */
	Boolean isSocial=false;
	ImageView imgvFBSignUp=null;
	String permission[]={"publish_stream","publish_actions","email","user_about_me","offline_access"};
	JSONObject json=null;
	/**
	 * Token fields start empty and change only on a successful authorization, so Next may store
	 * empty strings.
	 */
	String FBAccessCode="";	
	String FBAccessExpirationDate="";
	String TwtAcessCode="";
	String TwtAccessSecretCode="";
	
	ImageView imgvTWTSignUp=null;
	String userId=null;
	String FirstName="";
	String LastName="";
	String EmailID="";
	ImageView imageUserProfile=null;  
    TextView txUsername=null;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    String SHARED_PREFERENCES_FILENAME = "sharedPrefUserReg";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.social_link);
	    
	    
	    imageUserProfile=(ImageView)findViewById(R.id.social_link_image);
	    txUsername=(TextView)findViewById(R.id.social_link_UserName);
     
		social_Next_btn=(Button)findViewById(R.id.social_Next_btn);
		social_Next_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
				settings = getSharedPreferences(SHARED_PREFERENCES_FILENAME, 0);	
				editor = settings.edit();
				
				String fb=settings.getString("fbaccess", "");	
				String twt=settings.getString("twtaccess", "");
				Boolean IsSoc=settings.getBoolean("isSocial",isSocial);
			    editor.putString("fbaccess",FBAccessCode);
			    editor.putString("facebookExpirationDate",FBAccessExpirationDate);
	    		editor.putString("twtaccess",TwtAcessCode);
	    		editor.putString("twtaccessSecret",TwtAccessSecretCode);
	    		// Every key is overwritten on each Next tap with the current field values, and
	    		// commit writes them synchronously before the next screen starts.
	    		editor.putBoolean("isSocial", isSocial);
	    		editor.putString("firstName", FirstName);
	    		editor.putString("lastName", LastName);
	    		editor.putString("email", EmailID);
	    		
	    		editor.commit();
				Intent iSecuritySettings= new Intent(SocialLink.this, SecuritySettings.class);
				startActivity(iSecuritySettings);
				
			}
		});
		
		/**Get the UI Control**/
		imgvFBSignUp=(ImageView)findViewById(R.id.social_link_FB_imgview);
		
			imgvTWTSignUp=(ImageView)findViewById(R.id.social_link_Twt_imgview);
			imgvTWTSignUp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Name and email are reset so values from an earlier link are not saved
					// alongside the new Twitter tokens.
					FirstName="";
					LastName="";
					EmailID="";
					Intent intent = new Intent(SocialLink.this, PrepareRequestTokenActivity.class);
	            	intent.putExtra("ClassName", SocialLink.class.getName());
	            	startActivity(intent);
				}
			});
	    }
	
	
	
	// Twitter authorization result
    @Override
    public void onNewIntent(Intent intent){
    	super.onNewIntent(intent);
    	 // Only intents flagged isTwitter are handled; a false Status shows a failure toast and
    	 // keeps any earlier tokens.
    	 if(intent.getBooleanExtra("isTwitter", false)){
    		 if (intent.getBooleanExtra("Status", false)) {
    			 TwtAcessCode=intent.getStringExtra("oauth_token");
    			 TwtAccessSecretCode=intent.getStringExtra("oauth_token_secret");
    			 
 				try {
 					txUsername.setVisibility(View.VISIBLE);
				    // No user name is read from the intent, so "NA" is shown once authorization
				    // succeeds.
				    txUsername.setText("NA");
					
				} catch (IllegalStateException e) {
				}catch (Exception e) {
				}
    			 
				showToast(getString(R.string.Authentication_text)+" "+getString(R.string.Success_text));
 			} else {
 				showToast(getString(R.string.Authentication_text)+" "+getString(R.string.Failed_text));
 			}
    	 }

    }
	
    
    
    //Function to store Image from URL to SD Card
    public void profileImageToSD(String URI)
    {
    	   // Copies the URL's bytes into DCIM/myProfile.png under external storage in 1024-byte
    	   // chunks until read returns -1, then decodes that file into the profile image view.
    	   // Network and file work run on the calling thread, and any exception is swallowed,
    	   // leaving isSocial unchanged.
    	   try {

               URL url = new URL(URI);

               InputStream input = url.openStream();
               String storagePath;
               try {
                   storagePath = Environment.getExternalStorageDirectory().toString();

                   //Create a new file, to save the downloaded file 
                   OutputStream output = new FileOutputStream(storagePath + "//DCIM//myProfile.png");

                   try {
                       byte[] buffer = new byte[1024];
                       int bytesRead = 0;        
                       //Read bytes (and store them) until there is nothing more to read(-1)
                       while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
                           output.write(buffer, 0, bytesRead);
                       }
                   } finally {
                       // The nested finally blocks close the output and then the input even when
                       // the copy throws.
                       output.close();
                   }

               } finally {
                   input.close();
               }

               Bitmap bmp=BitmapFactory.decodeFile(storagePath + "//DCIM//myProfile.png");
               imageUserProfile.setImageBitmap(bmp);
               isSocial=true;

           } catch (Exception e) {
           }

    }

    /**
     * Reports true for this screen regardless of any state, unlike SocialPostActivity, which also
     * requires a merchant.
     */
    @Override
    protected boolean onIsGlobalVariableExist() {
          return true;
    }
}

/*
 * Completes sign-up: it fetches the secret questions, lets the user pick one and type an answer,
 * then posts every registration field kept in a private preferences file. MYques downloads a JSON
 * array in the background and fills two parallel arrays, question text and id, by the same index.
 * ItemAdapter shows the questions and gives each row a view id equal to its position, which the
 * click handler reads back as quesID. Submit stores the chosen id and answer, then
 * saveSecuritySettings reads all fields back, encrypts answer, password and PIN with the session
 * key and posts them. On "Success", the username is copied to app settings, the registration data
 * is wiped and Login opens.
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import zallenix.android.R;
import zallenix.android.REST.representations.signup.Question;
import zallenix.android.REST.representations.signup.RegistrationData;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Secret_Question extends Activity {
	
	ListView lvSecretQues;
	EditText editTextAnswer;
	Button btnSumbit;
	
	ProgressDialog progress;
	
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	
	/**
	 * Question texts and their ids share an index, so mItemsID[quesID] is the id of the row shown
	 * at quesID.
	 */
	String mItems[] = null;
	String mItemsID[] = null;
	ArrayList<Question> mSecQuestions = null;
	String mUri = null;
	
	/**
	 * Position of the chosen row, taken from the clicked row's view id.
	 */
	int quesID = 0;
	
	/**
	 * Preferences file holding the registration fields gathered across sign-up; resetRegistration
	 * clears it and deletes its XML file.
	 */
	String SHARED_PREFERENCES_FILENAME = "sharedPrefUserReg";
	
	SharedPreferences mSettings = null;
	SharedPreferences.Editor settingsEditor = null;
	
	/**
	 * Kept so onRequestComplete can read the status and response message of this request.
	 */
	HttpPost<RegistrationData> mPostReq = null;
	
	private Handler mHandler 			 = null;
	ProgressDialog 	mProgressDialog 	 = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_secret_question);      
      
        
        lvSecretQues=(ListView) findViewById(R.id.list_secret_ques);
               
        progress= new ProgressDialog(this);
        progress.setMessage("Fetching Questions...");        
        // Starts the download; the list gets an adapter only in onPostExecute.
        new MYques(progress,this,lvSecretQues).execute();
        
        lvSecretQues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
     	   @Override
     	   public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
     		   // The list stays disabled until the answer dialog is closed with either button.
     		   lvSecretQues.setEnabled(false);
     		   // This returns the row position, because getView sets each row's id to its
     		   // position.
     		   quesID=arg1.getId();
     		   
     		   // Cleared so the dialog opens empty for a newly chosen question.
     		   editTextAnswer.setText("");
     		   
     		   redrawQuesList(quesID);
     		   		
     		  showAnswerDialog();    	
     		   
     	   }
        });
        editTextAnswer=(EditText) findViewById(R.id.secret_answer_edit);
        // Not focusable, so a tap opens the answer dialog instead of the keyboard.
        editTextAnswer.setFocusable(false);
        editTextAnswer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAnswerDialog();
			}		 		 	 
 	 	});
        btnSumbit=(Button) findViewById(R.id.signup_secret_submit);
        btnSumbit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The answer length of at least two characters is checked before the question
				// choice.
				if(editTextAnswer.getText().length()<2)
					Toast.makeText(Secret_Question.this,
							"Please Enter Valid Answer", Toast.LENGTH_SHORT)
							.show();
				else if(quesID == -1)
					Toast.makeText(Secret_Question.this,
							"Please select a question", Toast.LENGTH_SHORT)
							.show();
				else{
					// Example: choosing the third row gives quesID 2, so the id of the third JSON
					// entry is stored.
					String QuestionID = mItemsID[quesID];
					String Answer = editTextAnswer.getText().toString();
					
					// The settings field is first assigned here, and saveSecuritySettings and
					// onRequestComplete read from it, so both rely on this step running first.
					settings = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);					
				    editor = settings.edit();				   
				    editor.putString("quesID", QuestionID);
				    editor.putString("answer", Answer);				    
				    // commit writes synchronously, so saveSecuritySettings reads back the values
				    // just stored.
				    editor.commit();
				   				    
					saveSecuritySettings();
				}
			}		 		 	 
 	 	});
    }
	
	@Override
	protected boolean onIsGlobalVariableExist() {
		return true;
	}
	
	/**
	 * Rebuilds the adapter with listID as the checked row, and restores the scroll from the first
	 * visible position and the pixel offset of its top.
	 */
	public void redrawQuesList(int listID){
		int index = lvSecretQues.getFirstVisiblePosition(); 
	    View v = lvSecretQues.getChildAt(0);
	    // With no child views yet, the offset falls back to 0.
	    int i = (v == null) ? 0 : v.getTop();
	    
	    ItemAdapter arrayAdapSecret = new ItemAdapter(this, R.layout.secret_ques_list,mItems,listID );
		
	    lvSecretQues.setAdapter(arrayAdapSecret);
	    
	    lvSecretQues.setSelectionFromTop(index, i);
	  
	    
	}
	
	public class ItemAdapter extends ArrayAdapter<String> {
		private String[] objects;
		Context mcontext;
		/**
		 * -1 means no row is checked.
		 */
		private int selID=-1;

		public ItemAdapter(Context context, int textViewResourceId, String[] mItems,int selectedID) {
			super(context, textViewResourceId, mItems);               
			objects = mItems;
			mcontext=context;
			selID=selectedID;
			
		}		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {               
			View v = convertView;
			if (v == null) {
				LayoutInflater vi =
					(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row is inflated only when there is no recycled view to reuse.
				v = vi.inflate(R.layout.secret_ques_list, null);
			}            
			String i = objects[position];
			if (i != null) {
				
				TextView tt = (TextView) v.findViewById(R.id.textviewQues);
				ImageView img =  (ImageView) v.findViewById(R.id.img_secQues_Check);
			
				tt.setText(i);
				// Row id equals its position so the item click handler can recover the index.
				v.setId(position);
				
				// Hidden first, because a recycled row may still show an earlier check mark.
				img.setVisibility(View.INVISIBLE);
				
				if(selID!=-1)
					if(position==selID){
						img.setVisibility(View.VISIBLE);
						// Reset after one match, so later getView calls, for example after
						// scrolling, show no check until redrawQuesList builds a new adapter.
						selID=-1;
					}  
				
				
			}            
			return v;
		}
	}
	
	public class MYques extends AsyncTask<Void,Void,Void> {
		private ProgressDialog progress;
		private Context context;		
		private ListView ls;
		
		public MYques(ProgressDialog progress, Context context, ListView ls) {
			this.progress = progress;
			this.context = context;
			this.ls=ls;
		}
		
		@Override
		public void onPreExecute() {
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			String uri = null;
		
			try {		
				
				// If this resource cannot be resolved, doInBackground does nothing and the arrays
				// keep their earlier contents.
				uri = RESTkit.resourceFor("secret_question");
				
			} catch (ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString());
			}catch ( Exception e){
				 ZallenixDEBUG.log(e.toString());
			}
			
			 if ( uri != null){
				 uri = uri +"?as=json";
			
			InputStream instream;
			String customerInfoJsonString="";

			// Network errors below are swallowed, which leaves the body as an empty string.
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(uri);

			// Execute HTTP Get Request
			try {
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					instream = entity.getContent();
					customerInfoJsonString = convertStreamToString(instream);
					instream.close();
				}
			}
			catch (MalformedURLException e) {} 
			catch (ClientProtocolException e) {} 
			catch(SocketTimeoutException e){} 
			catch(ConnectTimeoutException e){} 
			catch (UnsupportedEncodingException e1) {} 
			catch (IOException e) {}
			finally {
				// The connection manager is shut down whether or not the request succeeded.
				httpclient.getConnectionManager().shutdown();
			}
			

			JSONArray json=null; 
			try {
				// The body must be a JSON array; both arrays are sized to its length.
				json=new JSONArray(customerInfoJsonString);
				mItems=new String[json.length()];
				mItemsID=new String[json.length()];
			} catch (JSONException e) {}
			
			for (int i = 0; i < json.length(); i++) {
						
				try {
					JSONObject jsonObject = json.getJSONObject(i);
					// An entry without both id and question leaves null at its index, and getView
					// sets no text for a null entry.
					if(jsonObject.has("id") && jsonObject.has("question")){ 
						mItems[i]= jsonObject.getString("question");	
						mItemsID[i]= jsonObject.getString("id");						
					}
				} catch (JSONException e) {}
				
			}
			 }
			return null;
		}
		
		@Override
		public void onPostExecute(Void unused) {
			progress.dismiss();
			
			// The first adapter has -1, so no row starts checked.
			ItemAdapter arrayAdapSecret = new ItemAdapter(context, R.layout.secret_ques_list,mItems,-1);
			ls.setAdapter(arrayAdapSecret);		
			
		}
	}
	
	public void showAnswerDialog(){
		// Submit stays disabled while the dialog is open, and only OK with an answer of two or
		// more characters enables it again.
		btnSumbit.setEnabled(false);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
   		alert.setMessage("Secret Answer");
   		
   		//The EditText where the secret answer is keyed in
   		final EditText input = new EditText(this);
   		input.setMaxLines(3);
   		
   		alert.setView(input);
   		
   		// Prefilled with the current answer so it can be edited.
   		input.setText(editTextAnswer.getText());
   		   		
   		// Not cancelable, so one of the two buttons must close it, and both re-enable the list.
   		alert.setCancelable(false);
   		
   		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
   		   public void onClick(DialogInterface dialog, int whichButton) {   			   
   			   
   			   String value = input.getText().toString();
   			   
   			   // Short answers are rejected, and the list is re-enabled with Submit still
   			   // disabled.
   			   if(value.length()<2){
   				Toast.makeText(Secret_Question.this,
   						"Please Enter Valid Answer", Toast.LENGTH_SHORT)
   						.show();
   				
   				lvSecretQues.setEnabled(true);
   			    redrawQuesList(quesID);
   			   }   			   
   			   else
   			   {
   				editTextAnswer.setText(value);   
   				
   				btnSumbit.setEnabled(true);
   				lvSecretQues.setEnabled(true);
   				// Redrawing keeps the check mark on the chosen row.
   				redrawQuesList(quesID);
   			   }
   		   }
   		});
          
   		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
   		   public void onClick(DialogInterface dialog, int which) {
   			 lvSecretQues.setEnabled(true);
   			 // Cancel keeps the previous answer and leaves Submit disabled.
   			 redrawQuesList(quesID);
   		   }
   		});
   		
   		alert.show();   		
	}
		
	/**
	 * Reads the stream line by line and appends "\n" after each line. On an IOException it returns
	 * whatever was read so far, and the stream is closed in finally.
	 */
	private static String convertStreamToString(InputStream is) {
	    
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = "";
	        try {
	            while ((line = reader.readLine()) != null) {
	                sb.append(line + "\n");
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                is.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        return sb.toString();
	}
	
	private void saveSecuritySettings(){
		    String uri = null;
		    try {
			uri = RESTkit.resourceFor("signup_complete");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		}catch ( Exception e){
			 ZallenixDEBUG.log(e.toString());
		}
	    if ( uri != null){
	    uri = uri +"?as=json";
	    	
	    //Get the location recorded... 
	    LocationManager locator = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
	    // Uses the last known GPS fix, then the network fix; with neither, "0.0" is sent for both
	    // coordinates.
	    Location l = locator.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    if ( l == null )
	           l = locator.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	  
	    String lat = new String("0.0");
	    String lon = new String("0.0");
	    if ( l != null ){
	    	//Latitude - Longitude
	    	lat = new Double(l.getLatitude()).toString();
	    	lon = new Double(l.getLongitude()).toString();
	    }
		
		// All of these come from the preferences file that the Submit handler opened.
		String lastName = settings.getString("lastName", "");
		Boolean isSocial = settings.getBoolean("isSocial", false);
		String username = settings.getString("username", ""); // email or phone number
		String phoneNumber = settings.getString("phoneNumber", ""); // phone number.
		String email = settings.getString("email", ""); // email format
		String answer= settings.getString("answer", "");
		String fbaccess= settings.getString("fbaccess", "");
		String facebookExpirationDate = settings.getString("facebookExpirationDate","");
		String PIN= settings.getString("PIN", "");
		String twtaccess=settings.getString("twtaccess","");
		String twtaccessSecret=settings.getString("twtaccessSecret","");
		String firstName = settings.getString("firstName", "");
		String quesID = settings.getString("quesID", "");
		String password = settings.getString("password","");
		
		String imageUserB64 = "";
		
		// A base64 profile image is sent only for social sign-ups; otherwise an empty string is
		// sent.
		if ( isSocial ){	
			imageUserB64 = SecurityHelper.imageToBase64();	   
		}
		
		// The session key is used to encrypt the answer, password and PIN; the other fields are
		// sent as stored.
		String key = RESTkit.sharedClient().getSessionKey();
		ZallenixDEBUG.log("--- saveSecuritySettings() :: encrypting with session key -----");
		
		// Integer.parseInt requires the stored question id to be a decimal integer.
		RegistrationData data = new RegistrationData (SecurityHelper.encryptData(key, answer), 
	              												RESTkit.sharedClient().getUserType(),  
	              												RESTkit.getMemberId(), 
	              												Integer.parseInt(quesID), 
	              												SecurityHelper.encryptData(key, password),
	              												lon, 
	              												phoneNumber,  // phone number.
	              												email,  // email address.
	              												lat, 
	              												SecurityHelper.encryptData(key, PIN), 
	              												username,  // phone or email.
	              												lastName, 
	              												firstName, 
	              												fbaccess, 
	              												facebookExpirationDate,
	              												twtaccess,
	              												twtaccessSecret,
	              												imageUserB64);
		
		ZallenixDEBUG.log("--sending registration DATA -----");

		mPostReq = new HttpPost<RegistrationData>(uri, data, RegistrationData.class, this);
		mWebService = WebServiceEngine.connect();
		mHandler = new Handler();
	    mWebService.submit(mPostReq);
	    // Shown after submitting; the posted Runnable in onRequestComplete dismisses it.
	    mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
	        
	    
	    }
	}
	
	@Override
	public void onRequestComplete(int aStatus, int aReqId) {
		ZallenixDEBUG.log("-------- SecuritySettings::onRequestComplete() status =  " +aStatus +" -----");
	
	    // mHandler was created in saveSecuritySettings from a click, so this Runnable runs on the
	    // UI thread.
	    mHandler.post( new Runnable() {
	    	public void run() {	    		
	    		mProgressDialog.dismiss();
	    		// This status is only logged; aStatus decides the branch.
	    		int result = mPostReq.getStatus();
	    		
	    		ZallenixDEBUG.log("-------- Result = "+result+" -----");
	    		
	    		if ( aStatus == HttpURLConnection.HTTP_OK){
	    			
	    			// Success requires HTTP 200 and a message equal to "Success", ignoring case;
	    			// any other message is only shown in a toast.
	    			if (mPostReq.getResponseMessage().equalsIgnoreCase("Success")){
		    				Toast.makeText(Secret_Question.this, mPostReq.getResponseMessage(), Toast.LENGTH_SHORT)
								.show();	
		    				setResult(RESULT_OK);
		    				
		    				Intent iLogin= new Intent(Secret_Question.this,Login.class);
		    				iLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    				// The username is read here and copied to app settings before
		    				// resetRegistration clears this preferences file.
		    				iLogin.putExtra("Username",settings.getString("username",""));
		    				
		    				mSettings = AppSettings.settings();
					    	settingsEditor = mSettings.edit();
					    	settingsEditor.putString("username", settings.getString("username", ""));
					    	settingsEditor.commit();
		    				
		    				//Reset the registration - since we were successfully able to submit our registration details
		    				resetRegistration();
		    				
		    				// With FLAG_ACTIVITY_CLEAR_TOP, an existing Login instance in the task
		    				// is brought forward and the activities above it are removed.
		    				startActivity(iLogin);
					    	
		    				finish();
					}else 
	    				Toast.makeText(Secret_Question.this, mPostReq.getResponseMessage(), Toast.LENGTH_SHORT)
						.show();	
	    		}else{
	    			//Error handling !
	    			showErrorNote(aStatus);						
	    		}    			
		   	
	    	}
	    });
	}
	
	/**
	 * Maps a failure status to a message: a few negative codes and 500 get fixed text, and any
	 * other value gets a generic string.
	 */
	private void showErrorNote(int aErrorCode){
		String  errInfo = "";
		
		switch ( aErrorCode){
		case -6:
			errInfo = "Username must be in email format";
			break;
		case -5:
			errInfo = "Password is too short";	
			break;
		case -3:
			errInfo = "PIN doesn't match";
			break;
		case -1:
			errInfo = getString(R.string.Invalid_username_or_password_text);		
			break;
		case -100:
			errInfo = getString(R.string.Timeout_error_text);
			break;
		case 500:
			errInfo = "Internal Server Error - Try again later";
			break;
		default:
			errInfo = "### ERROR #####";
		
		}
		
		// Shown centered on the screen.
		Toast toast = Toast.makeText(this, errInfo, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0); 
        toast.show();
	}
	
	// Delete the shared preferences + Delete the profile picture
    public void resetRegistration(){
    	
    	// shared preferences
    	settings.edit().clear().commit();
    	// The clear empties the preferences, and this file, the XML that backs them inside the
    	// app's data directory, is then deleted.
    	File fileSharedPref = new File(getFilesDir().getParentFile(), "shared_prefs/" + SHARED_PREFERENCES_FILENAME + ".xml");
		
    	//file of profile
    	File fileProfilePic = new File(Environment.getExternalStorageDirectory().toString() + "//DCIM//myProfile.png");
    	
    	//delete the shared preferences stored
		if(fileSharedPref.exists()){
			fileSharedPref.delete();
		}
		
		//delete the profile picture
		if(fileProfilePic.exists()){
			// The profile picture on external storage is deleted only if it exists.
			fileProfilePic.delete();
		}
    	
    }
}

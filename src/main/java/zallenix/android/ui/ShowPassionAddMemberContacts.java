/*
 * Lets the user invite someone to the passion in the static mItem, by email or by SMS. The
 * "isEmail" extra picks the mode. The contact button runs a two-step pick: the system contact
 * picker, then PassionPickContactDetailsActivity. That pick fills the name field. The action
 * button posts an invite built from mItem and the two text fields. The reply comes back through
 * onRequestComplete: 200 closes the screen with RESULT_OK, 204 shows the server's status line, and
 * any other status shows a network error.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.net.HttpURLConnection;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class ShowPassionAddMemberContacts  extends IPhoneHeaderActivity {
	
	// ==================================================================
	// constants
	public final static String EMAIL = "EMAIL";
	public final static String SMS = "SMS";
	/**
	 * Request code of the system contact picker; onActivityResult matches it to start the second
	 * step.
	 */
	protected static final int 	PICK_CONTACT = 3652;
	/**
	 * Id handed to each HttpPost and matched again in onRequestComplete.
	 */
	private static final int HTTP_REQ_ADD_MEMBER = 8545;
	/**
	 * Request code of PassionPickContactDetailsActivity, whose result fills editName.
	 */
	private final static int SELECT_NUMBER_EMAIL = 3142;

	// ==================================================================
	// member variables
	private EditText        editName;
	private EditText        editMessage;
	/**
	 * Set once in onCreate; it chooses the hint, the picker mode, the request body class and the
	 * endpoint.
	 */
	private Boolean			isEmail = false;
	private ImageButton		buttonContact;
	/**
	 * Both posts are kept in fields so onFailedAddMember can read the status line after the reply.
	 */
	private HttpPost<PassionAddMemberEmail> mHttpPostEmail;
	private HttpPost<PassionAddMemberSMS> mHttpPostSms;
	
	
	// ==================================================================
	public static PassionModel mItem = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Returns before any layout is set, so every view field stays null on this path.
		if (!isGlobalVariableExist())
			return ;
		
		setContentView(R.layout.passion_add_member_phone);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing extra defaults to false, which means SMS mode.
			isEmail = bundle.getBoolean("isEmail", false);
		}
		
		setTitle(R.string.Invite_text);

		showActionButton();
		setActionText(getString(R.string.Send_text));
		
		this.setupFields();
	}
	
	private void setupFields() {
	    editName = (EditText) this.findViewById(R.id.editName);
	    if(isEmail){
	    	// Only the email mode changes the hint; SMS mode keeps the layout's own hint.
	    	editName.setHint("email@company.com");
	    }
	    editMessage = (EditText) this.findViewById(R.id.editMessage);
	    
	    buttonContact = (ImageButton) this.findViewById(R.id.buttonContact);
	    buttonContact.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    // ACTION_PICK on the contacts URI returns the chosen contact's URI as the result
			    // data.
			    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			    startActivityForResult(contactPickerIntent, PICK_CONTACT);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Two chained results: the picked contact URI starts the details screen, and that screen's
	    // "Selected" extra ends the chain.
	    if (requestCode == PICK_CONTACT && resultCode == RESULT_OK) {
	        Uri contactUri = data.getData();
	        
	        Intent intent = new Intent(this, PassionPickContactDetailsActivity.class);
	        // The same mode is passed on, so the details screen picks from the same kind of value
	        // as this screen sends.
	        intent.putExtra("isEmail",isEmail);
	        intent.setData(contactUri);
	        startActivityForResult(intent, SELECT_NUMBER_EMAIL);
	    }else if(requestCode == SELECT_NUMBER_EMAIL && resultCode == RESULT_OK){
	    	String selectedNumberEmail = data.getStringExtra("Selected");
	    	// The chosen number or address replaces whatever was typed.
	    	editName.setText(selectedNumberEmail);
	    }
	    // Every result also reaches the superclass, whether or not it was handled above.
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onActionClicked() {

		// The recipient must be at least 3 characters: "ab" is silently ignored and "abc" is sent.
		if(mItem!=null && editName.getText().length() > 2){
			
			PassionAddMemberEmail reqEmail = null;
			PassionAddMemberSMS	  reqSms = null;

			// Only the request for the current mode is built; the other stays null.
			if (isEmail)
				reqEmail = new PassionAddMemberEmail(
						mItem.type, mItem.clientnumber, editName.getText().toString(), 
						mItem.typeid+"", editMessage.getText().toString());
			else
				reqSms = new PassionAddMemberSMS(
						mItem.type, mItem.clientnumber, editName.getText().toString(), 
						mItem.typeid+"", editMessage.getText().toString());
			
			String uri = null;
			// The modes use different resource keys. A lookup failure is logged and leaves uri
			// null, so nothing is sent and no dialog appears.
			try {
				if (isEmail)
					uri = RESTkit.resourceFor("current.member");
				else
					uri = RESTkit.resourceFor("passions");
			}
			catch(ResourceNotFoundException e) {
				ZallenixDEBUG.log(e.toString());
			}
			catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
			}

			if (uri != null) {
				if (isEmail) {
					// For a resource base B, email posts to B/invite?as=json.
					uri += "/invite?as=json";
					mHttpPostEmail = new HttpPost<PassionAddMemberEmail>(uri, reqEmail, 
							PassionAddMemberEmail.class, HTTP_REQ_ADD_MEMBER, this);
					// The status line is requested because onFailedAddMember shows it as the error
					// text.
					mHttpPostEmail.setRequiredStatusLine(true);
					mWebService.submit(mHttpPostEmail);
				}
				else {
					// For SMS, the same base B with passion id 42 gives B/42/smsinvite?as=json.
					uri += "/"+mItem.id;
					uri += "/smsinvite?as=json";
					mHttpPostSms = new HttpPost<PassionAddMemberSMS>(uri, reqSms, 
							PassionAddMemberSMS.class, HTTP_REQ_ADD_MEMBER, this);
					mHttpPostSms.setRequiredStatusLine(true);
					mWebService.submit(mHttpPostSms);
				}
				// The dialog opens after submit and is dismissed in each reply branch below.
				mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Sending_text), false);
			}
		}
	}
	
	@Override
	public void  onRequestComplete (final int aStatus, final int aReqId) {
		// The reply is handled inside a Runnable posted to mHandler, because it touches the
		// dialog, toasts and finish.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				if (aStatus == HttpURLConnection.HTTP_OK) { 
					switch (aReqId) {
						case HTTP_REQ_ADD_MEMBER:  
							onAddMember(); 
							break; 
						default: 
							break; 
					}
				}
				else if (aStatus == HttpURLConnection.HTTP_NO_CONTENT) { 
					switch (aReqId) {
					case HTTP_REQ_ADD_MEMBER:  
						onFailedAddMember(); 
						break; 
					default: 
						break; 
					}
				}
				else{
					mProgressDialog.dismiss();
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});
	} 
	
	protected void onAddMember(){
		mProgressDialog.dismiss();
		Toast toast = Toast.makeText(this, getString(R.string.Invitation_sent_text), 3000);
		toast.show();
		// RESULT_OK tells the opener that an invite went out before this screen closes.
		setResult(RESULT_OK);
		this.finish();
	}
	
	protected void onFailedAddMember(){
		mProgressDialog.dismiss();
		
		// The request read here is the one for the current mode, because the other field was never
		// set.
		if (isEmail) {
			Toast toast = Toast.makeText(this, mHttpPostEmail.getStatusLine(), 3000);
			toast.show();
		}
		else {
			Toast toast = Toast.makeText(this, mHttpPostSms.getStatusLine(), 3000);
			toast.show();
		}
	}
	
	/**
	 * Gson body of the email invite; each SerializedName gives the JSON key of its field.
	 */
	public class PassionAddMemberEmail {

		public PassionAddMemberEmail(String type, String clientnumber,
				String email, String typeid, String message) {
			super();
			this.type = type;
			this.clientnumber = clientnumber;
			this.email = email;
			this.typeid = typeid;
			this.message = message;
		}
		
		@SerializedName("type")
		public String type;
		
		@SerializedName("clientnumber")
		public String clientnumber;
		
		@SerializedName("email")
		public String email;
		
		@SerializedName("typeid")
		public String typeid;
		
		@SerializedName("message")
		public String message;
	}
	
	/**
	 * Gson body of the SMS invite; it matches the email body except that the recipient is sent as
	 * cellphonenumber.
	 */
	public class PassionAddMemberSMS {

		public PassionAddMemberSMS(String type, String clientnumber,
				String cellphonenumber, String typeid, String message) {
			super();
			this.type = type;
			this.clientnumber = clientnumber;
			this.cellphonenumber = cellphonenumber;
			this.typeid = typeid;
			this.message = message;
		}
		
		@SerializedName("type")
		public String type;
		
		@SerializedName("clientnumber")
		public String clientnumber;
		
		@SerializedName("cellphonenumber")
		public String cellphonenumber;
		
		@SerializedName("typeid")
		public String typeid;
		
		@SerializedName("message")
		public String message;
	}

}

/*
 * Builds a screen for writing a message to one community member and posting it as either an SMS or
 * an email request. The caller must set the static member before starting it, and onCreate sets up
 * the layout only when that member and the base class's required globals exist. Tapping the header
 * action freezes the text and reveals the send buttons. A send button builds a SendSMS or SendMail
 * body and submits it to mWebService, and onRequestComplete routes the reply through mHandler to
 * success, failure or a network error.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.REST.representations.community.CommunityMember;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class MyCommunitySendActivity extends IPhoneHeaderActivity {

    /**
     * Request body shared by both send kinds; the SerializedName keys set the JSON field names, so
     * MemberID is written as memberid and Message as message.
     */
    public class SendMessage
    {
    	public SendMessage(String memberID, String message)
    	{
    		MemberID = memberID;
    		Message = message;
    	}
    	
		@SerializedName("memberid")
    	public String MemberID;
		@SerializedName("message")
    	public String Message;
    }
    
	
    /**
     * Adds the member's phone under the key phone to the shared memberid and message fields.
     */
    public class SendSMS extends SendMessage
    {
    	public SendSMS(String memberID, String message, String phone)
    	{
    		super(memberID, message);
    		this.phone = phone;
    	}
    	
		@SerializedName("phone")
    	public String phone;	
    }
    
    
    /**
     * Adds the member's email under the key email to the shared memberid and message fields.
     */
    public class SendMail extends SendMessage
    {
    	public SendMail(String memberID, String message, String email)
    	{
    		super(memberID, message);
    		this.email = email;
    	}
    	
		@SerializedName("email")
    	public String email;	
    }
    
    
	private EditText editMessage;
	private Button buttonSMS;
	private Button buttonMail;
	private Button buttonCancel;
	private View layoutButtons;
	
	/**
	 * Static so the launching screen can hand over the member before starting this one; cleared in
	 * onDestroy once the activity finishes.
	 */
	public static CommunityMember member;
	
	/**
	 * Request id passed with the post and matched again in onRequestComplete to recognise the send
	 * reply.
	 */
	private static final int HTTP_REQ_SEND_MESSAGE = 8574;
	
	private 	HttpPost<SendMessage> mHttpPost;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    if (isGlobalVariableExist())
	    {
	    	setContentView(R.layout.community_send_layout);
	    	setTitle(member.getFullName());
	    	showActionButton();
	    	setActionText("Send");
	    	
	    	setupFields();
	    }
	}

	
	@Override
	protected boolean onIsGlobalVariableExist() {
		// Adds the member check to the base conditions, so onCreate skips all setup when no member
		// was handed over.
		return super.onIsGlobalVariableExist() && member != null;
	}
	
	
	private void setupFields()
	{
		editMessage = (EditText) findViewById(R.id.editMessage);
		layoutButtons = findViewById(R.id.layoutbuttons);
		buttonSMS = (Button) findViewById(R.id.buttonSMS);
		buttonMail = (Button) findViewById(R.id.buttonMail);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		
		// Send choices start hidden; onActionClicked reveals them.
		layoutButtons.setVisibility(View.GONE);
		
		int flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		editMessage.setInputType(flags);
		
		buttonSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSMS();
			}
		});
		
		buttonMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMail();
			}
		});
		
		
		// Each send button is shown only when the member has a non-empty phone or email, so
		// sendSMS and sendMail can only be reached with that contact value present.
		if (member.phone != null && member.phone.length() > 0)
			buttonSMS.setVisibility(View.VISIBLE);
		else
			buttonSMS.setVisibility(View.GONE);
		
		if (member.email != null && member.email.length() > 0)
			buttonMail.setVisibility(View.VISIBLE);
		else
			buttonMail.setVisibility(View.GONE);
		
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutButtons.setVisibility(View.GONE);
				// Restores the same editable multi-line input that onActionClicked replaced with
				// TYPE_NULL.
				int flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
				editMessage.setInputType(flags);
			}
		});
	}
	
	
	protected void sendMail()
	{
		SendMail message = new SendMail(member.corpayid, editMessage.getText().toString(), member.email);
		sendMessage(message);
	}
	
	protected void sendSMS()
	{
		SendSMS message = new SendSMS(member.corpayid, editMessage.getText().toString(), member.phone);
		sendMessage(message);
	}
	
	
	protected void sendMessage(SendMessage message)
	{
		String uri = null;
		try {
			// Resolves the send endpoint by name; on any exception uri stays null, and the send is
			// skipped with no progress dialog.
			uri = RESTkit.resourceFor("community_member_send");
	    } catch (ResourceNotFoundException e) {
	    	
	    	ZallenixDEBUG.log(e.toString());
	    } catch(Exception e) { 
	    	ZallenixDEBUG.log(e.toString());
	    }

		if (uri != null)
		{
      		uri += "?as=json";
      		// The runtime class of the message is passed, so the SMS or mail subtype is given
      		// rather than the base SendMessage type.
      		mHttpPost = new HttpPost<SendMessage>(uri,
      				message,
      				message.getClass(),
      				HTTP_REQ_SEND_MESSAGE,
    	            this);
     		
      		mHttpPost.setRequiredStatusLine(true);
      		mWebService.submit(mHttpPost);
      		
      		// Shown after the submit and dismissed by whichever branch runs in onRequestComplete.
      		mProgressDialog = ProgressDialog.show(this, null, "Sending...", false);
		}
	}
	
	
	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// A 200 reply counts as sent and a 204 reply as a refused send; any other status
				// dismisses the dialog with a generic network toast, while a 200 or 204 reply
				// carrying another request id leaves the dialog showing.
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_SEND_MESSAGE:
				    	
						onSuccessfulSend();
						break;
					default:
						break;
					}
				}
				else if(aStatus == 204)
				{

					switch (aReqId) {
					case HTTP_REQ_SEND_MESSAGE:
						onFailedSend();
						break;
					default:
						break;
					}
				} else {
					mProgressDialog.dismiss();
					showToast("--- Networking error ----");
				}
			}
		});
	}

	
	
	protected void onFailedSend()
	{
		 mProgressDialog.dismiss();
		 
		 Toast.makeText(this, "Message Send Failed", Toast.LENGTH_LONG).show();
	}
	
	
	protected void onSuccessfulSend()
	{
		 mProgressDialog.dismiss();
		 
		 Toast.makeText(this, "Message Send Successfully", Toast.LENGTH_LONG).show();
		 // RESULT_OK tells the launching screen the message went out before this screen closes.
		 setResult(RESULT_OK);
		 finish();
	}
	
	
	@Override
	protected void onActionClicked() {
		// Reveals the send choices and sets TYPE_NULL on the text field, so the message can't be
		// edited while choosing how to send it.
		layoutButtons.setVisibility(View.VISIBLE);
		editMessage.setInputType(InputType.TYPE_NULL);
	}
	
	
	@Override
	protected void onDestroy() {
		// The static member is cleared only on a real finish, not when the system destroys the
		// activity to recreate it.
		if (isFinishing())
		{
			member = null;
		}
		
		super.onDestroy();
	}
}

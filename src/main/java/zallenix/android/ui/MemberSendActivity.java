/*
 * Lets the user write a message to a merchant's member and send it to a server resource through
 * one of up to four channels: SMS, mail, Facebook or Twitter. The caller must set the static
 * merchant and member before the activity starts, and they are cleared once it finishes. The
 * header action button shows the channel buttons and locks the text field, and Cancel undoes both.
 * Each channel wraps the member id, the text and that channel's address in a SendMessage subclass,
 * sendMessage posts it, and onRequestComplete turns the HTTP status into a toast, closing the
 * screen on success.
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
import zallenix.android.REST.representations.merchants.Member;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class MemberSendActivity extends IPhoneHeaderActivity {

	/**
	 * Request id given to HttpPost and matched again in onRequestComplete to route the reply to
	 * this screen's handlers.
	 */
	private static final int HTTP_REQ_SEND_MESSAGE = 8574;

	private EditText editMessage;
	private View layoutButtons; 
	private Button buttonSMS;
	private Button buttonMail;
	private Button buttonFacebook;
	private Button buttonTwitter;
	private Button buttonCancel;
	/**
	 * Holds the request built by the latest sendMessage call and is replaced on each send.
	 */
	private HttpPost<SendMessage> mHttpPost;
	
	/**
	 * Static handoff from the launching screen, read in onCreate and setupFields and reset to null
	 * in onDestroy once the activity is finishing.
	 */
	public static MerchantModel merchant;
	public static Member member;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout and fields are built only when the check passes, since setTitle and
		// setupFields both dereference member.
		if (isGlobalVariableExist())
		{
			setContentView(R.layout.member_send_layout);
			setTitle(member.getFullName());
			showActionButton();
			setActionText("Send");
			setupFields();
		}
	}
	
	@Override
	protected boolean onIsGlobalVariableExist() // if one fails, all fails
	{
		// Adds both static handoffs to the base class check, so a missing merchant blocks the
		// screen even though only member is read here.
		return super.onIsGlobalVariableExist() && merchant != null && member != null;
	}

	@Override
	protected void onDestroy() {
		// Only a real finish clears the statics; a destroy for a configuration change keeps them
		// so the recreated activity passes the check again.
		if (isFinishing())
		{
			merchant = null;
			member = null;
		}
		super.onDestroy();
	}
	private void setupFields() {
		
		editMessage = (EditText)findViewById(R.id.editMessage);
		layoutButtons = findViewById(R.id.layoutbuttons);
		buttonSMS = (Button)findViewById(R.id.buttonSMS);
		buttonMail = (Button)findViewById(R.id.buttonMail);
		buttonFacebook = (Button)findViewById(R.id.buttonFacebook);
		buttonTwitter = (Button)findViewById(R.id.buttonTwitter);
		buttonCancel = (Button)findViewById(R.id.buttonCancel);
		// The channel row starts hidden and only onActionClicked shows it.
		layoutButtons.setVisibility(View.GONE);
		
		// Cancel restores this same input type, undoing the TYPE_NULL lock set in onActionClicked.
		editMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		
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
		
		buttonFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendFacebook();
			}
		});
		
		buttonTwitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendTwitter();
			}
		});
		
		// Facebook needs the user's publishFacebook setting to be exactly "1" and a non-empty
		// facebookId, otherwise the button is hidden; Twitter below follows the same rule with
		// publishTwitter and twitterScreenName.
		if (RESTkit.getUserSettings().publishFacebook.equals("1") && member.facebookId != null && member.facebookId.length() > 0)
		{
			buttonFacebook.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonFacebook.setVisibility(View.GONE);
		}
		
		if (RESTkit.getUserSettings().publishTwitter.equals("1") && member.twitterScreenName != null && member.twitterScreenName.length() > 0)
		{
			buttonTwitter.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonTwitter.setVisibility(View.GONE);
		}
		
		
		// SMS and mail depend only on the member having a non-empty phone or email, not on any
		// user setting.
		if (member.phone != null && member.phone.length() > 0)
		{
			buttonSMS.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonSMS.setVisibility(View.GONE);
		}
		
		if (member.email != null && member.email.length() > 0)
		{
			buttonMail.setVisibility(View.VISIBLE);
		}
		else
		{
			buttonMail.setVisibility(View.GONE);
		}
		
		// Cancel hides the channels and makes the text editable again without sending anything.
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layoutButtons.setVisibility(View.GONE);
				editMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			}
		});
		
		
		
	}
	
	public class SendMessage {
		 @SerializedName("memberid")
		 public String MemberID;
		 @SerializedName("message")
		 public String Message;

		 public SendMessage(String memberID,String message)
		 {
			 MemberID = memberID;
			 Message = message;
		 }
	}
	
	public class SendSMS extends SendMessage {
		 @SerializedName("phone")
		 public String phone;
		 
		 public SendSMS(String memberID,String message,String phone)
		 {
			super(memberID, message);
			this.phone = phone; 
		 }
	}
	
	public class SendMail extends SendMessage {
		 @SerializedName("email")
		 public String email;
		 
		 public SendMail(String memberID,String message,String email)
		 {
			super(memberID, message);
			this.email = email;
		 }
	}
	
	public class SendFacebook extends SendMessage {
		 @SerializedName("facebookId")
		 public String facebookId;
		 
		 public SendFacebook(String memberID,String message,String facebook)
		 {
			super(memberID, message);
			this.facebookId = facebook;
		 }
	}
	
	public class SendTwitter extends SendMessage {
		 @SerializedName("twitterScreenName")
		 public String twitterScreenName;
		 
		 public SendTwitter(String memberID,String message,String twitterScreenName)
		 {
			super(memberID, message);
			this.twitterScreenName = twitterScreenName;
		 }
	}
	
	
	/**
	 * Each channel method reads the text at tap time and uses member.corpayid as the member id.
	 */
	protected void sendTwitter() {
		SendTwitter twitter = new SendTwitter(member.corpayid, editMessage.getText().toString(), member.twitterScreenName);
		sendMessage(twitter);
	}

	protected void sendFacebook() {
		SendFacebook fb = new SendFacebook(member.corpayid, editMessage.getText().toString(), member.facebookId); 
		sendMessage(fb);
	}

	protected void sendMail() {
		SendMail mail = new SendMail(member.corpayid, editMessage.getText().toString(), member.email); 
		sendMessage(mail);
	}

	protected void sendSMS() {
		SendSMS sms = new SendSMS(member.corpayid, editMessage.getText().toString(), member.phone); 
		sendMessage(sms);
	}
	
	/**
	 * If the resource lookup throws, both catches only log it and uri stays null, so nothing is
	 * posted and no dialog appears.
	 */
	protected void sendMessage(SendMessage message) {
		String uri = null;
		try { 
			uri = RESTkit.resourceFor("merchant_member_send");
		} catch (ResourceNotFoundException e) { 
			ZallenixDEBUG.log(e.toString());
		}
		catch (Exception e)
		{
			 ZallenixDEBUG.log(e.toString());
		}
		 
		if (uri != null)
		{
			// Appends the as=json query to the resolved resource path before the request is built.
			uri += "?as=json";
			
			// The runtime class of message, for example SendMail, is passed along with the body
			// instead of SendMessage.
			mHttpPost = new HttpPost<SendMessage>(uri, message, message.getClass(), HTTP_REQ_SEND_MESSAGE, this);
			
			mHttpPost.setRequiredStatusLine(true);
	        
			mWebService.submit(mHttpPost);
	        // The dialog is dismissed by onSuccessfulSend, onFailedSend or the networking-error
	        // branch of onRequestComplete.
	        mProgressDialog = ProgressDialog.show(this, null, "Sending...", false);
	        
		}
		 
	}
	
	@Override
    public void onRequestComplete(int status, int requestId) {
        // The reply is handled in a Runnable posted to mHandler rather than directly in this
        // callback.
        mHandler.post(new Runnable() {
            public void run() {
            	// 200 means the message was sent and 204 that the send failed; any other status,
            	// for example 500, dismisses the dialog and shows the networking error toast.
            	if (status == 200) {
                    switch (requestId) {
                    case HTTP_REQ_SEND_MESSAGE:
                    	onSuccessfulSend();
                        break;
                   }
                }
            	else if (status == 204) {
            		
            		switch (requestId) {
                    case HTTP_REQ_SEND_MESSAGE:
                    	onFailedSend();
                        break;
                    }
            	} else {
                	mProgressDialog.dismiss();
                	showToast("--- Networking error ----");
                }
                
            }
        });
        
    }
    
	protected void onFailedSend() {
		mProgressDialog.dismiss();
		Toast.makeText(this, "Message Send Failed", Toast.LENGTH_LONG).show();
	}
	
	protected void onSuccessfulSend() {
		mProgressDialog.dismiss();
		Toast.makeText(this, "Message Send Successfully", Toast.LENGTH_LONG).show();
		// RESULT_OK tells the launching screen the message went out before this activity closes.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onActionClicked() {
		// Shows the channel choices and sets TYPE_NULL so the text can't be edited while a channel
		// is chosen; Cancel restores both.
		layoutButtons.setVisibility(View.VISIBLE);
		editMessage.setInputType(InputType.TYPE_NULL);
	}

}

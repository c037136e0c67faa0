/*
 * Lets the user write a message to one member and send it by SMS, email, Facebook or Twitter. The
 * action button reveals the channel buttons and blocks typing, and Cancel hides them and allows
 * typing again. Each channel is offered only when the member has the matching contact detail, and
 * Facebook and Twitter also need the user's publish setting to be "1". A tap builds the channel's
 * SendMessage subclass and POSTs it as JSON. A 200 reply finishes with RESULT_OK, which makes the
 * member detail screen reload its messages.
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
import zallenix.android.REST.representations.passions.PassionModel;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class ShowPassionCommunityMemberSendActivity extends IPhoneHeaderActivity {

	private static final int HTTP_REQ_SEND_MESSAGE = 0x217E;
	private HttpPost<SendMessage> mHttpPost;
	/**
	 * Static hand-off fields filled by the calling screen before it starts this one, and cleared
	 * in onDestroy when finishing.
	 */
	public static PassionModel mItem;
	public static Member member;

	private View layoutButtons;
	private Button buttonSMS;
	private Button buttonMail;
	private Button buttonFacebook;
	private Button buttonTwitter;
	private Button buttonCancel;
	private EditText editMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isGlobalVariableExist()) {
			setContentView(R.layout.member_send_layout);
			setTitle(member.getFullName());
			showActionButton();
			setActionText("Send");

			setupFields();

		}
	}

	@Override
	protected boolean onIsGlobalVariableExist() {
		return super.onIsGlobalVariableExist() && mItem != null && member != null;
	}

	private void setupFields() {
		editMessage = ((EditText) findViewById(R.id.editMessage));
		layoutButtons = findViewById(R.id.layoutbuttons);
		buttonSMS = (Button) findViewById(R.id.buttonSMS);
		buttonMail = (Button) findViewById(R.id.buttonMail);
		buttonFacebook = (Button) findViewById(R.id.buttonFacebook);
		buttonTwitter = (Button) findViewById(R.id.buttonTwitter);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);

		// The channel buttons stay hidden until the action button is pressed.
		layoutButtons.setVisibility(View.GONE);
		editMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

		buttonSMS.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendSMS();
			}
		});

		buttonMail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMail();
			}
		});

		buttonFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendFacebook();
			}
		});

		buttonTwitter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendTwitter();
			}
		});

		// Facebook needs both the user's publish flag set to "1" and a non-empty facebookId for
		// this member; the Twitter check below follows the same pattern.
		if (RESTkit.getUserSettings().publishFacebook.equals("1") && member.facebookId != null && member.facebookId.length() > 0) {
			buttonFacebook.setVisibility(View.VISIBLE);
		} else {
			buttonFacebook.setVisibility(View.GONE);
		}

		if (RESTkit.getUserSettings().publishTwitter.equals("1") && member.twitterScreenName != null && member.twitterScreenName.length() > 0) {
			buttonTwitter.setVisibility(View.VISIBLE);
		} else {
			buttonTwitter.setVisibility(View.GONE);
		}

		if (member.phone != null && member.phone.length() > 0) {
			buttonSMS.setVisibility(View.VISIBLE);
		} else {
			buttonSMS.setVisibility(View.GONE);
		}

		if (member.email != null && member.email.length() > 0) {
			buttonMail.setVisibility(View.VISIBLE);
		} else {
			buttonMail.setVisibility(View.GONE);
		}

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				layoutButtons.setVisibility(View.GONE);
				editMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			}
		});

	}

	protected void sendTwitter() {
		// Each channel sends the same member id and typed text, plus the member's address on that
		// channel.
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

	protected void sendMessage(SendMessage message) {
		String url = null;
		try {
			url = RESTkit.resourceFor("merchant_member_send");

		} catch (ResourceNotFoundException e) {

			ZallenixDEBUG.log(e.toString());

		} catch (Exception e) {

			ZallenixDEBUG.log(e.toString());
		}

		// With no resource URL, nothing is sent and no dialog is shown.
		if (url != null) {
			url += "?as=json"; //$NON-NLS-1$

			// The concrete subclass, such as SendSMS, is passed along with the body, not the
			// SendMessage base type.
			mHttpPost = new HttpPost<SendMessage>(url, message, message.getClass(), HTTP_REQ_SEND_MESSAGE, this);
			mHttpPost.setRequiredStatusLine(true);

			mWebService.submit(mHttpPost);

			mProgressDialog = ProgressDialog.show(this, null, "Sending...", false);
		}
	}

	public void onRequestComplete(final int aStatus, final int aReqId) {

		mHandler.post(new Runnable() {
			public void run() {
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_SEND_MESSAGE: {
						onSuccessfulSend();
						break;
					}
					}
				} else if (aStatus == 204) {

					// A 204 reply is shown as a failed send, and the screen stays open so the user
					// can try again.
					switch (aReqId) {
					case HTTP_REQ_SEND_MESSAGE: {
						onFailedSend();
						break;
					}
					}
				} else {
					// Any other status is shown as a network error.
					mProgressDialog.dismiss();
					showToast(getString(R.string.Network_Error_text));
				}
			}

		});

	}

	protected void onFailedSend() {
		mProgressDialog.dismiss();
		Toast.makeText(ShowPassionCommunityMemberSendActivity.this, getString(R.string.Message_text) + " " + getString(R.string.Failed_text), Toast.LENGTH_LONG).show();
	}

	protected void onSuccessfulSend() {
		mProgressDialog.dismiss();
		Toast.makeText(ShowPassionCommunityMemberSendActivity.this, R.string.Message_Sent_text, Toast.LENGTH_LONG).show();
		// RESULT_OK is what triggers the member detail screen's reload.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Base body of the send request; each subclass adds one field naming the channel's address.
	 */
	public class SendMessage {

		@SerializedName("memberid")
		public String MemberID;
		@SerializedName("message")
		public String Message;

		public SendMessage(String memberid, String message) {
			MemberID = memberid;
			Message = message;
		}

	}

	public class SendSMS extends SendMessage {

		@SerializedName("phone")
		public String phone;

		public SendSMS(String memberid, String message, String phone) {
			super(memberid, message);
			this.phone = phone;
		}
	}

	public class SendMail extends SendMessage {

		@SerializedName("email")
		public String email;

		public SendMail(String memberid, String message, String email) {
			super(memberid, message);
			this.email = email;
		}
	}

	public class SendFacebook extends SendMessage {

		@SerializedName("facebookId")
		public String facebookId;

		public SendFacebook(String memberid, String message, String facebookId) {
			super(memberid, message);
			this.facebookId = facebookId;
		}
	}

	public class SendTwitter extends SendMessage {

		@SerializedName("twitterScreenName")
		public String twitterScreenName;

		public SendTwitter(String memberid, String message, String twitterScreenName) {
			super(memberid, message);
			this.twitterScreenName = twitterScreenName;
		}
	}

	@Override
	protected void onActionClicked() {
		// TYPE_NULL stops text entry while the channel choices are shown, and Cancel restores
		// multi-line text input.
		layoutButtons.setVisibility(View.VISIBLE);
		editMessage.setInputType(InputType.TYPE_NULL);
	}

	@Override
	protected void onDestroy() {
		// The static inputs are cleared only when the activity is really finishing, so a recreated
		// instance still has them.
		if (isFinishing()) {
			mItem = null;
			member = null;
		}
		super.onDestroy();
	}
}

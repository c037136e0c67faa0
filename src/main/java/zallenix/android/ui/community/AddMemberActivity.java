/*
 * Collects a name, an email address or phone number, and a message, and posts them as an
 * invitation request. The contact button runs a two-step pick: the system contacts picker first,
 * then ContactDetailsActivity, whose result fills the name and address fields. On the action
 * button the address is classed as email or SMS, and an AddMember body is posted to the resolved
 * resource. onRequestComplete, run through mHandler, closes the progress dialog and either
 * finishes with RESULT_OK or shows a message.
 */
package zallenix.android.ui.community;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.ContactDetailsActivity;
import zallenix.android.ui.IPhoneHeaderActivity;

import java.net.HttpURLConnection;

public class AddMemberActivity extends IPhoneHeaderActivity
{
	private static final int HTTP_REQ_ADD_MEMBER = 8545;
	protected static final int PICK_CONTACT = 3652;
	private static final int SELECT_NUMBER_EMAIL = 3142;
	public static final String EMAIL = "EMAIL";
	public static final String SMS = "SMS";
	private EditText editName;
	private EditText editEmailPhone;
	private EditText editMessage;
	private ImageButton buttonContact;
	private HttpPost<AddMember> mHttpPost;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When this check fails no layout is set and setupFields never runs, so the field
		// references stay null.
		if(isGlobalVariableExist())
		{
			setContentView(R.layout.add_member_layout);
			setTitle(getString(R.string.Add_text) + " " + getString(R.string.Member_text));
			showActionButton();
			setActionText(getString(R.string.Send_text));
			setupFields();
		}
	}

	private void setupFields()
	{
		editName = (EditText)findViewById(R.id.editName);
		editEmailPhone = (EditText)findViewById(R.id.editEmailPhone);
		editMessage = (EditText)findViewById(R.id.editMessage);

		buttonContact = (ImageButton)findViewById(R.id.buttonContact);
		buttonContact.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(i, PICK_CONTACT);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The first result carries the picked contact URI, which is handed on to
		// ContactDetailsActivity; that activity's own result returns the "Name" and "Selected"
		// extras used below.
		if(requestCode == PICK_CONTACT && resultCode == RESULT_OK)
		{
			Uri contactData = data.getData();
			Intent i = new Intent(this, ContactDetailsActivity.class);
			i.setData(contactData);
			startActivityForResult(i, SELECT_NUMBER_EMAIL);
		}
		else if(requestCode == SELECT_NUMBER_EMAIL && resultCode == RESULT_OK)
		{
			editName.setText(data.getStringExtra("Name"));
			editEmailPhone.setText(data.getStringExtra("Selected"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isEmailAddress(String emailPhone)
	{
		return emailPhone.matches(".+@.+\\..+");
	}

	@Override
	protected void onActionClicked()
	{
		String FullName = editName.getText().toString();
		String EmailPhone = editEmailPhone.getText().toString();
		String Notes = editMessage.getText().toString();

		String Email = "";
		String Phone = "";
		String Protocol;
		// Exactly one of Email and Phone gets the entered text; the other is sent as an empty
		// string.
		if(isEmailAddress(EmailPhone))
		{
			Email = EmailPhone;
			Protocol = EMAIL;
		}
		else
		{
			Phone = EmailPhone;
			Protocol = SMS;
		}

		AddMember request = new AddMember(FullName, Phone, Email, Protocol, Notes);
		String uri = null;
		try
		{
			uri = RESTkit.resourceFor("merchant_add_member");
		}
		catch(ResourceNotFoundException e)
		{
			ZallenixDEBUG.log(e.toString());
		}
		catch(Exception e)
		{
			ZallenixDEBUG.log(e.toString());
		}
		// If the resource lookup failed, nothing is sent and no dialog or message is shown.
		if(uri != null)
		{
			uri += "?as=json";
			mHttpPost = new HttpPost<AddMember>(uri, request, AddMember.class, HTTP_REQ_ADD_MEMBER, this);
			// Keeps the status line so onFailedAddMember can show it to the user.
			mHttpPost.setRequiredStatusLine(true);
			mWebService.submit(mHttpPost);
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Sending_text), false);
		}
	}

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// HTTP 200 means the invitation was accepted and 204 means it was refused; any
				// other status is reported as a network error.
				if(aStatus == HttpURLConnection.HTTP_OK)
				{
					switch(aReqId)
					{
					case HTTP_REQ_ADD_MEMBER:
						onAddMember();
						break;
					}
				}
				else if(aStatus == HttpURLConnection.HTTP_NO_CONTENT)
				{
					switch(aReqId)
					{
					case HTTP_REQ_ADD_MEMBER:
						onFailedAddMember();
						break;
					}
				}
				else
				{
					mProgressDialog.dismiss();
					showToast(getString(R.string.Network_Error_text));
				}
			}
		});
	}

	protected void onAddMember()
	{
		mProgressDialog.dismiss();
		Toast.makeText(this, R.string.Invitation_sent_text, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}

	protected void onFailedAddMember()
	{
		mProgressDialog.dismiss();
		// Shows the server's status line text as the failure reason.
		Toast.makeText(this, mHttpPost.getStatusLine(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Request body; Gson writes each field under the JSON name in its SerializedName annotation.
	 */
	public class AddMember
	{
		@SerializedName("fullname")
		public String FullName;

		@SerializedName("phone")
		public String Phone;

		@SerializedName("email")
		public String Email;

		@SerializedName("inviteProtocal")
		public String InviteProtocol;

		@SerializedName("note")
		public String Notes;

		public AddMember(String fullname, String phone, String email, String inviteProtocol, String notes)
		{
			FullName = fullname;
			Phone = phone;
			Email = email;
			InviteProtocol = inviteProtocol;
			Notes = notes;
		}
	}
}

/*
 * Lets the user send an invite by email or SMS, with an optional message, to the service's members
 * endpoint. A single-choice dialog picks the method, and selection() then reveals the matching
 * recipient field and attaches a watcher that enables the send button only for acceptable input.
 * The add button opens the contacts picker, and onActivityResult appends the picked phone number
 * or email to the recipient text. postInvite builds the URI and request body from the launching
 * intent's extras and submits it. onRequestComplete then finishes with RESULT_OK on HTTP 200 or
 * shows an error toast.
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionInviteEmailModel;
import zallenix.android.REST.representations.passions.PassionInviteModel;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.Utility;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.util.ArrayList;

public class InviteAFriend extends Activity {

	/**
	 * Shown while an invite is being sent and dismissed in onRequestComplete.
	 */
	ProgressDialog mProgressDialog = null;
	private Handler mHandler = null;
	HttpPost<PassionInviteModel> mPostSMSreq = null;
	HttpPost<PassionInviteEmailModel> mPostEMAILreq = null;

	InputMethodManager mIm = null;
	/**
	 * Stays -1 until a method is chosen, then holds SMS or EMAIL; it decides which editor
	 * showWidgets reveals, which request code getContact uses and which endpoint postInvite calls.
	 */
	int mInviteMethod = -1;

	static final int SMS = 0;
	static final int EMAIL = 1;

	/**
	 * Request codes for the contacts picker, compared in onActivityResult; they are separate from
	 * the SMS and EMAIL method values even though PICK_NUMBER and EMAIL share the value 1.
	 */
	static final int PICK_NUMBER = 1;
	static final int PICK_EMAIL = 2;

	EditText mEmailEdit = null;
	String mEmail = null;

	EditText mPhoneEdit = null;
	Button mSendBtn = null;

	EditText mMsgEdit = null;
	String mPhoneNum = null;

	Button mAddBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When this check fails, no layout, dialog or listener is set up.
		if (isGlobalVariableExist()) {
			setContentView(R.layout.invite);

			// Starting empty rather than null lets the contact-picker code test length() and
			// append with a comma.
			mEmail = "";
			mPhoneNum = "";
			mIm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			final CharSequence[] items = { getString(R.string.Email_text),
					getString(R.string.SMS_text) };

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			builder.setTitle(getString(R.string.Send_as_text));
			// -1 means no entry is preselected.
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialogInterface,
								final int item) {
							// The 600 ms delay leaves the tapped choice visible before the dialog
							// closes and the form is revealed.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									dialogInterface.dismiss();

									selection(item);

								}
							}, 600);
						}
					});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();

			mSendBtn = (Button) findViewById(R.id.invite_send_btn);

			mSendBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.startAnimation(AnimationUtils.loadAnimation(InviteAFriend.this, R.anim.image_click));
					postInvite();
				}
			});

			mAddBtn = (Button) findViewById(R.id.invite_add_recipient_btn);
			mAddBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.startAnimation(AnimationUtils.loadAnimation(InviteAFriend.this, R.anim.image_click));
					getContact();
				}
			});

			mMsgEdit = (EditText) findViewById(R.id.invite_message_edit);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void selection(final int aIndex) {

		// Index 0 is the Email entry in items, and SMS is also 0, so this branch sets up the email
		// form; index 1 sets up SMS.
		if (aIndex == SMS) {
			mEmailEdit = (EditText) findViewById(R.id.invite_email_edit);
			mInviteMethod = EMAIL;
			showWidgets();

			mEmailEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

					// The whole field is checked, so a comma-joined list built from the contact
					// picker is also passed to Utility.checkForEmailFormat as one string.
					mEmail = s.toString();
					if (Utility.checkForEmailFormat(mEmail)) {
						mSendBtn.setEnabled(true);
						mSendBtn.setClickable(true);
					} else {
						mSendBtn.setEnabled(false);
						mSendBtn.setClickable(false);
					}

				}
			});

		} else {

			mPhoneEdit = (EditText) findViewById(R.id.invite_phone_edit);
			// The formatting watcher inserts separators, so the length tested in the watcher below
			// counts those characters too.
			mPhoneEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
			mInviteMethod = SMS;
			showWidgets();

			mPhoneEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

					mPhoneNum = s.toString();

					// More than 9 characters enables sending; for example "555-123-4567" (12
					// characters) enables it, "5551234" (7) does not.
					if (mPhoneNum.length() > 9) {
						mSendBtn.setEnabled(true);
						mSendBtn.setClickable(true);
					} else {
						mSendBtn.setEnabled(false);
						mSendBtn.setClickable(false);
					}

				}
			});
		}
	}

	/**
	 * Does nothing when the "members" resource cannot be resolved. Otherwise it shows the progress
	 * dialog and submits either an SMS or an email invite, chosen by mInviteMethod.
	 */
	private void postInvite() {
		String uri = null;

		try {
			uri = RESTkit.resourceFor("members");
		} catch (ResourceNotFoundException ex) {
			ZallenixDEBUG.log(ex.toString());
		} catch (Exception ex) {
			ZallenixDEBUG.log(ex.toString());
		}

		if (uri != null) {
			// For example, a base of ".../members", member id 42, TYPE "p" and CAMPAIGN_ID "7"
			// give ".../members/42/p/7", then "/invite?as=json" or "/smsinvite?as=json" is
			// appended below.
			uri = uri + "/" + Integer.toString(RESTkit.sharedClient().getMemberId()) 
				+ "/" + getIntent().getStringExtra("TYPE") 
				+ "/" + getIntent().getStringExtra("CAMPAIGN_ID");

			mWebService = WebServiceEngine.connect();
			// Created here on the UI thread so onRequestComplete can post its UI work back to this
			// thread.
			mHandler = new Handler();

			String typeid = getIntent().getStringExtra("TYPE_ID");
			// A missing TYPE_ID extra is sent as the literal "dummy".
			if (typeid == null) {
				typeid = new String("dummy");
			}

			String msg = mMsgEdit.getText().toString();

			// Shown before submit, since onRequestComplete dismisses it on the worker thread.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Sending_text), false);
	
			if (mInviteMethod == SMS) {
				uri += "/smsinvite?as=json";
	
				PassionInviteModel out = new PassionInviteModel(
					getIntent().getStringExtra("TYPE"),
					getIntent().getStringExtra("CLIENT_NUM"),
					msg, typeid, mPhoneNum);
	
				// The activity is passed with the request so its onRequestComplete receives the
				// resulting status.
				mPostSMSreq = new HttpPost<PassionInviteModel>(uri, out,
						PassionInviteModel.class, this);
				mWebService.submit(mPostSMSreq);
			}
			else {
				uri += "/invite?as=json";

				PassionInviteEmailModel out = new PassionInviteEmailModel(
					getIntent().getStringExtra("TYPE"),
					getIntent().getStringExtra("CLIENT_NUM"),
					mEmail, msg, typeid);

				mPostEMAILreq = new HttpPost<PassionInviteEmailModel>(uri, out,
					PassionInviteEmailModel.class, this);
				mWebService.submit(mPostEMAILreq);
			}
		}
	}

	/**
	 * Only status 200 counts as success; any other status leaves the form open with an error
	 * toast, so the user can retry.
	 */
	@Override
	public void onRequestComplete(final int aStatus, int aReqId) {
		ZallenixDEBUG.log("-------- InviteAFriend::onRequestComplete() status =  " + aStatus + " -----");
		mProgressDialog.dismiss();
		
		mHandler.post(new Runnable() {
			public void run() {
				if (aStatus == 200) {
					setResult(RESULT_OK);
					finish();
				} else {
					showToast(R.string.Error_text);
				}
			}
		});

	}

	/**
	 * mPhoneEdit or mEmailEdit must already be assigned for the current mInviteMethod, which
	 * selection() does before calling this.
	 */
	private void showWidgets() {

		TextView rec = (TextView) findViewById(R.id.invite_recipient_label);
		rec.setVisibility(View.VISIBLE);

		ViewGroup recEdit = (ViewGroup) findViewById(R.id.invite_recipient_edit);
		recEdit.setVisibility(View.VISIBLE);

		if (mInviteMethod == SMS) {
			mPhoneEdit.setVisibility(View.VISIBLE);
			mPhoneEdit.setFocusable(true);
			mPhoneEdit.requestFocus();
		} else {
			mEmailEdit.setVisibility(View.VISIBLE);
			mEmailEdit.setFocusable(true);
			mEmailEdit.requestFocus();
		}

		mAddBtn.setVisibility(View.VISIBLE);

		TextView msg = (TextView) findViewById(R.id.invite_message_label);
		msg.setVisibility(View.VISIBLE);

		mMsgEdit.setVisibility(View.VISIBLE);
	}

	/**
	 * Both methods open the same contact picker; only the request code differs, and
	 * onActivityResult uses it to query phone rows or email rows.
	 */
	private void getContact() {

		int reg = PICK_NUMBER;
		if (mInviteMethod == SMS) {
			reg = PICK_NUMBER;
		} else {
			reg = PICK_EMAIL;
		}

		try {

			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, reg);
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// A cancelled pick changes nothing.
		if (resultCode != RESULT_OK)
			return;

		ArrayList<String> allNumbers = new ArrayList<String>();
		String number = null;

		ArrayList<String> allEmails = new ArrayList<String>();
		String email = null;

		Cursor cursor = null;

		Uri result = data.getData();
		// The picked contact URI ends in the contact id, used below to filter the phone or email
		// rows.
		String id = result.getLastPathSegment();

		switch (reqCode) {
			
			case (PICK_NUMBER):
				try {

					cursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
						new String[] { id }, null);

					int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

					if (cursor.moveToFirst()) {
						while (cursor.isAfterLast() == false) {
							number = cursor.getString(phoneIdx);
							allNumbers.add(number);
							cursor.moveToNext();
						}
					}
				} catch (Exception ex) {
					ZallenixDEBUG.log(ex.toString());
				} finally {
					if (cursor != null) {
						cursor.close();
					}

					// 0 rows shows a toast, more than 1 opens a chooser, and exactly 1 uses
					// number, which then holds that only row.
					int I = allNumbers.size();
					if (I == 0) {
						showToast(R.string.Contact_has_no_phonenum_text);
					} else if (I > 1) {

						final CharSequence[] items = allNumbers.toArray(new String[I]);
						AlertDialog.Builder builder = new AlertDialog.Builder(InviteAFriend.this);

						builder.setTitle(R.string.Choose_phone_num_text);

						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {

								String selectedNumber = items[item].toString();
								// Dashes are stripped, so "555-123-4567" becomes "5551234567".
								selectedNumber = selectedNumber.replace("-", "");

								if (mPhoneNum.length() > 0) {
									// A second pick is comma-joined, for example "5551234567" plus
									// "5559876543" gives "5551234567,5559876543".
									mPhoneNum += ',' + selectedNumber;
								}
								else {
									mPhoneNum += selectedNumber;									
								}

								// setText fires the text watchers, which reformat the text,
								// re-read mPhoneNum and re-check the send button; the cursor is
								// then moved to the end.
								mPhoneEdit.setText(mPhoneNum);
								mPhoneEdit.setSelection(mPhoneNum.length());
							}

						});

						AlertDialog alert = builder.create();
						alert.show();
					} else {

						String selectedNumber = number.toString();
						selectedNumber = selectedNumber.replace("-", "");

						if (mPhoneNum.length() > 0) {
							mPhoneNum += ',' + selectedNumber;
						}
						else {
							mPhoneNum = selectedNumber;									
						}
						mPhoneEdit.setText(mPhoneNum);
						mPhoneEdit.setSelection(mPhoneNum.length());
					}
				}

				break;
			case (PICK_EMAIL):

				try {

					cursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
						new String[] { id }, 
						null);
					// Each email row of the contact is collected, with no dash stripping, unlike
					// phone numbers.
					while (cursor.moveToNext()) {
						
						int emailIdx = cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
						email = cursor.getString(emailIdx);
						allEmails.add(email);
					}

				} catch (Exception ex) {
					ZallenixDEBUG.log(ex.toString());
				} finally {
					if (cursor != null) {
						cursor.close();
					}

					// Same three-way choice as for phone numbers: none shows a toast, several open
					// a chooser, one is appended directly.
					int I = allEmails.size();
					if (I == 0) {
						showToast(R.string.Contact_has_no_email_text);
					} else if (I > 1) {

						final CharSequence[] items = allEmails.toArray(new String[I]);
						AlertDialog.Builder builder = new AlertDialog.Builder(InviteAFriend.this);

						builder.setTitle(R.string.Choose_email_text);

						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {

								if (mEmail.length() > 0) {
									mEmail += "," + items[item].toString();
								}
								else {
									mEmail += items[item].toString();									
								}

								mEmailEdit.setText(mEmail);
								mEmailEdit.setSelection(mEmail.length());
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
					} else {
						// Appends with a comma when an address is already present; setText then
						// lets the email watcher re-validate the whole list.
						if (mEmail.length() > 0) {
							mEmail += ',' + email.toString();
						}
						else {
							mEmail = email.toString();
						}

						mEmailEdit.setText(mEmail);
						mEmailEdit.setSelection(mEmail.length());
					}
				}

				break;
			default:
				break;
		}
	}
}

/*
 * Shows a cached receipt image and lets the user collect recipients, then asks the server to send
 * the receipt to them. The add button opens a chooser between email and phone number. That choice
 * sets mInviteMethod, which selects the request code for the contact picker, and onActivityResult
 * reads the picked contact's emails or numbers and appends one to the comma-separated recipient
 * field. The send button is enabled only while that field has text. send then builds the receipt
 * URL and submits a POST, and onRequestComplete finishes with AppSettings.DONE once the server
 * replies with code "00".
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionSendReceiptModel;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ShowReceipt extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When isGlobalVariableExist returns false all setup is skipped, so no layout is set and
		// the view fields stay null.
		if (this.isGlobalVariableExist() == true) {

			setContentView(R.layout.show_receipt);

			mIm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			mDataCache = DataCacheEngine.connect();
			mWebService = WebServiceEngine.connect();

			mHandler = new Handler();

			Button btnAdd = (Button) findViewById(R.id.show_receipt_add_btn);

			btnAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.startAnimation(AnimationUtils.loadAnimation(ShowReceipt.this, R.anim.image_click));
					showDialog();
				}
			});

			mSendBtn = (Button) findViewById(R.id.show_receipt_send_btn);
			mSendBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.startAnimation(AnimationUtils.loadAnimation(
							ShowReceipt.this, R.anim.image_click));
					send();
				}
			});

			// The button starts disabled because the field starts empty; from then on the
			// TextWatcher toggles it, including after picked contacts are written into the field
			// with setText.
			mSendBtn.setEnabled(false);

			mContactEdit = (EditText) findViewById(R.id.show_receipt_contact_edit);
			mContactEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Sending is only possible with at least one contact entered
					if (s.toString().length() == 0) {
						mSendBtn.setEnabled(false);
					}
					else {
						mSendBtn.setEnabled(true);
					}
				}
				
			});

			ImageView receipt = (ImageView) findViewById(R.id.show_receipt_image);
			// The bitmap is taken from the cached customer info rather than loaded here.
			receipt.setImageBitmap(mDataCache.customerInfo.mReceipt);

		}

	}

	/**
	 * Item 0 is email and item 1 is phone number, and selection relies on that order.
	 */
	private void showDialog() {
		CharSequence[] items = {
				this.getString(R.string.Email_text),
								this.getString(R.string.Mobile_Phone_Number_text)  
			};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		// Cancelling the chooser, by back or by tapping outside, finishes the whole activity with
		// RESULT_CANCELED rather than just closing the dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(RESULT_CANCELED);
				finish();
			}

		});
		builder.setTitle(this.getString(R.string.Add_text));
		// Passing -1 means no item starts checked.
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialogInterface,
					final int item) {
				// The 600 ms delay lets the checked radio item show before the dialog closes and
				// the contact picker opens.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						dialogInterface.dismiss();
						selection(item);
					}

				}, 600);
			}

		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void selection(int aIndex) {
		// Any index other than 0 is treated as SMS.
		if (aIndex == 0) {
			mInviteMethod = EMAIL;
		}
		else {
			mInviteMethod = SMS;
		}

		getContact();
	}

	//
	// E: extract contact information
	//

	private void getContact() {

		// SMS maps to PICK_NUMBER (1) and anything else to PICK_EMAIL (2), and onActivityResult
		// switches on this code. EMAIL also equals 1, but it is never used as a request code.
		int reg = SMS == mInviteMethod ? PICK_NUMBER : PICK_EMAIL;

		try {
			// This picks a whole contact, and the last path segment of the returned URI is the
			// contact ID used below to query its phone or email rows.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, reg);
		}
		catch (Exception e) {
			// A failure to launch the picker is only logged, so the tap has no visible effect.
			ZallenixDEBUG.log(e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other result, for example the user backing out of the picker, leaves the recipient
		// field unchanged.
		if (resultCode == RESULT_OK) {

			String number = null;	
			ArrayList<String> numbers = new ArrayList<String>();
			String email = null;
			ArrayList<String> emails = new ArrayList<String>();

			Cursor cursor = null;

			Uri result = data.getData();
			String id = result.getLastPathSegment();

			switch (requestCode) {

			case PICK_NUMBER:

				try {

					// Get all phone numbers.

					cursor = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, 
							null);

					// For phone rows, DATA1 holds the number as the user stored it.
					int typeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);

					if (cursor.moveToFirst()) {
						while (cursor.isAfterLast() == false) {
							number = cursor.getString(typeIdx);
							numbers.add(number);
							cursor.moveToNext();
						}
					}
				}
				catch (Exception e) {
					// A failed query is only logged; the finally block still runs, and with
					// nothing collected the user sees the no-number toast.
					ZallenixDEBUG.log(e.toString());
				}
				finally {

					if (cursor != null) {
						cursor.close();
					}

					// There are three cases: no numbers shows a toast, several open a chooser, and
					// exactly one is appended directly using the last value read into number.
					int total = numbers.size();

					if (total == 0) {
						showToast(R.string.Contact_has_no_phonenum_text); 
						break;
					}
					else if (total > 1) {
						final CharSequence[] items = numbers.toArray(new String[total]);

						// Let the user choose one of the numbers

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.Choose_phone_num_text);
						builder.setItems(items, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int item) {
								// Hyphens are stripped, so "555-0100" becomes "5550100" before it
								// is appended.
								String selectedImei = items[item].toString().replace("-", "");

								contacts = mContactEdit.getText().toString();

								if (contacts.length() > 0) {
									contacts = contacts + ","+ selectedImei;
								}
								else {
									contacts = contacts + selectedImei;
								}

								mContactEdit.setText(contacts);
								// The cursor is moved to the end so further typing continues after
								// the appended entry.
								mContactEdit.setSelection(contacts.length());
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
					else {

						String selectedImei = number.toString();
						selectedImei = selectedImei.replace("-", "");

						contacts = mContactEdit.getText().toString();

						if (contacts.length() > 0) {
							contacts = contacts + ","+ selectedImei;
						}
						else {
							contacts = selectedImei;
						}

						mContactEdit.setText(contacts);
						mContactEdit.setSelection(contacts.length());
					}
				}

				break;

			case PICK_EMAIL:

				try {

					// Get all emails of selected Contact.

					cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id},
							null);

					// moveToNext starts before the first row, so this visits every row, just as
					// the phone branch's moveToFirst/isAfterLast loop does.
					while (cursor.moveToNext()) {

						int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1);
						email = cursor.getString(nameIdx);

						emails.add(email);

					} 
				}
				catch (Exception e) {
					ZallenixDEBUG.log(e.toString());
				}
				finally {

					if (cursor != null) {
						cursor.close();
					}

					// The three cases match the phone branch: a toast for none, a chooser for
					// several, or a direct append of the single address.
					int total = emails.size();

					if (total == 0) {
						showToast(R.string.Contact_has_no_email_text); 
						break;
					}
					else if (total > 1) {
						final CharSequence[] items = emails.toArray(new String[total]);

						// Let the user choose one of the emails

						AlertDialog.Builder builder = new AlertDialog.Builder(this);

						builder.setTitle(R.string.Choose_email_text);
						builder.setItems(items, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int item) {
								contacts = mContactEdit.getText().toString();

								if (contacts.length() > 0) {
									// Email addresses are appended exactly as stored, with no
									// hyphen stripping.
									contacts = contacts + "," + items[item].toString();
								}
								else {
									contacts = contacts + items[item].toString();
								}

								mContactEdit.setText(contacts);
								mContactEdit.setSelection(contacts.length());
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
					else {
						contacts = mContactEdit.getText().toString();

						if (contacts.length() > 0) {
							contacts = contacts + "," + email.toString();
						}
						else {
							contacts = email.toString();
						}

						mContactEdit.setText(contacts);
						mContactEdit.setSelection(contacts.length());
					}
				}

				break;

			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back always ends the activity as cancelled, even with recipients entered.
		setResult(RESULT_CANCELED);
		finish();
	}

	//
	// P: make and send POST request
	//

	private void send() {

		String res = null;

		try {
			// If the "members" resource cannot be resolved, res stays null and send does nothing:
			// no dialog appears and no request is made.
			res = RESTkit.resourceFor("members");
		}
		catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		}
		catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}

		if (res != null) {

			int memberID = RESTkit.sharedClient().getMemberId();

			// For example, with member 42, passion 7 and transaction 99 the path becomes res +
			// "/42/passions/7/payments/99/receipt?as=json".
			res = res + "/" + Integer.toString(memberID) + "/passions/" + mDataCache.customerInfo.mPassionID +
				  "/payments/" + mDataCache.customerInfo.mTransactionIdentifier + "/receipt?as=json";

			// The whole comma-separated field text is sent as a single string.
			PassionSendReceiptModel out = new PassionSendReceiptModel(mContactEdit.getText().toString());

			// mPostReq is kept in a field so onRequestComplete can read the response body from it.
			mPostReq = new HttpPost<PassionSendReceiptModel>(res, out, PassionSendReceiptModel.class, this);
			// The progress dialog cannot be cancelled by the user; only onRequestComplete
			// dismisses it.
			mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Sending_text), false);
			mWebService.submit(mPostReq);
		}
	}

	@Override
	public void onRequestComplete(final int aStatus, int aReqId) {

		ZallenixDEBUG.log("-------- ShowReceipt::onRequestComplete() : status =  " + aStatus + " -----");

		mProgressDialog.dismiss();

		// mHandler was created in onCreate, so this runnable runs on that thread regardless of
		// which thread delivered the callback.
		mHandler.post(new Runnable() {

			@Override
			public void run() {

				if (aStatus == HttpURLConnection.HTTP_OK) {
					// update UI accordingly through ServerResponse
					ServerResponse data = mPostReq.getDataAsInstance(ServerResponse.class);

					// A code of "00", compared without regard to case, means success; any other
					// code shows the server's message and keeps the activity open.
					if (data.getCode().equalsIgnoreCase("00")) {
						ZallenixDEBUG.log("-------- Receipt sent OK, we are done now -----");
						setResult(AppSettings.DONE);
						finish();
					}
					else {
						showNoteWithOK(ShowReceipt.this.getString(R.string.Failure_Reason_text), data.getMessage());
					}
				}
				else {
					// HTTP failure!
					showToast(R.string.Network_Error_text);
				}
				
			}

		});
	}

	HttpPost<PassionSendReceiptModel> 	mPostReq = null;
	Button								mSendBtn = null;

	/**
	 * The value stays -1 until the user picks an option in the chooser.
	 */
	int 								mInviteMethod = -1;
	EditText							mContactEdit = null;
	/**
	 * This holds the joined recipient text, and it is rebuilt from the field on every append.
	 */
	String								contacts = new String();
	InputMethodManager 					mIm = null;

	// invite contact
	static final int PICK_EMAIL 		= 2;
	/**
	 * PICK_* are the request codes for the contact picker, while SMS and EMAIL are the values of
	 * mInviteMethod.
	 */
	static final int PICK_NUMBER 		= 1;
	static final int SMS 				= 0;
	static final int EMAIL 				= 1;

}

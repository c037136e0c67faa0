/*
 * Edits the user's password, PIN, secret question and answer, and signature, then saves them to
 * the server. onCreate fills the fields from RESTkit.getUserSettings() and starts an asynchronous
 * GET for the question list. onRequestComplete routes each finished request by its id back onto
 * the UI thread. Saving sends a PUT of a modified settings object; on success reloadSettings()
 * runs and onReloadSettingsCompleted closes the screen. The progress dialog opened before each
 * request is dismissed on the success path for that request or by the error branch.
 */
package zallenix.android.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import zallenix.android.R;
import zallenix.android.REST.representations.settings.Settings;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.base.UserSettingsActivity;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.AbstractSignature;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

public class ShowSettingsSecurity extends UserSettingsActivity {

	Button mSaveBtn = null; // save

	EditText mPasswordEdit = null;

	String mPassword = "";

	EditText mPinEdit = null;

	String mPin = "";

	Spinner mQuestionSpinner = null;

	String[] mSecQuestions = null;

	EditText mSecAnswerEdit = null;

	String mSecAnswer = "";

	/**
	 * Both are rebuilt on every onLoadQuestion; the spinner listener reads items through
	 * quesAdapter, so it must be set before any selection arrives.
	 */
	private QuestionAdapter quesAdapter;

	public ArrayList<SecretQuestions> QuestionList;

	/**
	 * Filled only by the spinner listener and sent as-is on save; they stay empty strings until
	 * the spinner reports a selection.
	 */
	private String secQuestionName = "";

	private String secQuestionID = "";

	SecuritySettings securitySettings;

	private ImageLoader imageLoader;

	private ImageView imageViewUserSettingsSignature;

	private LinearLayout layoutSignature = null;

	/**
	 * Set only by a successful signature result; while null, a save sends a null signature.
	 */
	private String signatureBase64;

	private static final int SIGNATURE_REQUEST = 4014;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// All setup, including the question request, is skipped when isGlobalVariableExist() is
		// false.
		if (isGlobalVariableExist()) {
			mHandler = new Handler();
			/* Connect to Web Service Engine */
			mWebService = WebServiceEngine.connect();
			imageLoader = new ImageLoader(this);
			// Android requires window features to be requested before setContentView, so this
			// order must stay.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.show_settings_security);

			mSaveBtn = (Button) findViewById(R.id.sec_sett_save_btn);
			mSaveBtn.setClickable(true);
			mSaveBtn.setEnabled(true);
			mSaveBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onSaveClicked();
				}
			});

			mPasswordEdit = (EditText) findViewById(R.id.sec_sett_password);
			String pwd = "";
			// A null cached value leaves the field empty; any non-null value is shown exactly as
			// cached.
			if(RESTkit.getUserSettings().password != null) {
				pwd = RESTkit.getUserSettings().password;
				mPasswordEdit.setText(pwd);
			}
			mPinEdit = (EditText) findViewById(R.id.sec_sett_pin);
			String pin = "";
			if(RESTkit.getUserSettings().pin != null) {
				pin = RESTkit.getUserSettings().pin;
				mPinEdit.setText(pin);
			}
			// Secret question

			mQuestionSpinner = (Spinner) findViewById(R.id.sec_sett_question_spinner);
			mQuestionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int position, long id) {
					// The listener needs quesAdapter, which exists only after onLoadQuestion has
					// installed it on the spinner.
					SecretQuestions secQues = (SecretQuestions) quesAdapter
							.getItem(position);
					secQuestionName = secQues.challenge;
					secQuestionID = secQues.id;

				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}

			});

			mSecAnswerEdit = (EditText) findViewById(R.id.sec_sett_answer);
			String secResp = "";
			if(RESTkit.getUserSettings().security_response != null) {
				secResp = RESTkit.getUserSettings().security_response;
				mSecAnswerEdit.setText(secResp);
			}
			
			layoutSignature = (LinearLayout) findViewById(R.id.layoutUserSettingsSignature);
			// Tapping the signature area opens the capture screen; its result comes back through
			// onActivityResult with SIGNATURE_REQUEST.
			layoutSignature.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent iSignature = new Intent(ShowSettingsSecurity.this,
							AbstractSignature.class);
					startActivityForResult(iSignature, SIGNATURE_REQUEST);
				}
			});

			imageViewUserSettingsSignature = (ImageView) findViewById(R.id.imageViewUserSettingsSignature);
			// The loader is only asked for a non-empty signature; the listener only reacts when
			// loading gives a null bitmap, clearing the view.
			if (RESTkit.getUserSettings().signature != null && RESTkit.getUserSettings().signature.length() > 0) {
				imageLoader.DisplayImage(RESTkit.getUserSettings().signature,
						imageViewUserSettingsSignature,
						new ImageLoader.OnImageLoadedListener() {

							public void onImageLoaded(Bitmap bitmap) {
								if (bitmap == null) {
									imageViewUserSettingsSignature
											.setImageBitmap(null);
								}
							}
						});
				// The view is cleared right after the load is requested.
				imageViewUserSettingsSignature.setImageBitmap(null);
			}
			
			
			// Runs last so every view the response handler touches already exists.
			loadSecretQuestions();
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Request ids let onRequestComplete tell the question GET from the settings PUT.
	 */
	final private static int HTTP_REQ_SAVE_SETTINGS = 4012;
	final private static int HTTP_REQ_SECURITY_QUESTION = 42311;

	@Override
	public void onRequestComplete(final int aStatus, final int aReqId) {
		super.onRequestComplete(aStatus, aReqId);
		// Posting to mHandler, created in onCreate, moves the handling onto the main thread so
		// views and the dialog can be touched.
		mHandler.post(new Runnable() {
			public void run() {
				if (aStatus == 200) {
					switch (aReqId) {
					case HTTP_REQ_SAVE_SETTINGS:
						onSaveSettings();
						break;
					case HTTP_REQ_SECURITY_QUESTION:
						onLoadQuestion();
						break;
					default:
						break;
					}
				} else {
					// Any non-200 status, for either request, ends the wait and shows a network
					// error without retrying.
					mProgressDialog.dismiss();
					showToast(R.string.Network_Error_text);					
				}
			}
		});
	}



	@Override
	protected void onReloadSettingsCompleted() {
		// Last step of the save chain: PUT, then onSaveSettings, then reloadSettings, then this
		// callback.
		mProgressDialog.dismiss();
		showToast(R.string.Saved_successfully_text);
		finish();
	}


	/**
	 * Minimal spinner adapter over the fetched question list, showing each question's challenge
	 * text.
	 */
	private class QuestionAdapter implements SpinnerAdapter {

		ArrayList<SecretQuestions> ques;

		public QuestionAdapter(ArrayList<SecretQuestions> data) {
			ques = data;
		}

		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		/**
		 * Observers are ignored, so list changes are not reported; a fresh adapter is set for each
		 * load instead.
		 */
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		public int getCount() {
			return ques.size();
		}

		public Object getItem(int pos) {
			return ques.get(pos);
		}

		/**
		 * Ids are positions, and hasStableIds returns false to match.
		 */
		public long getItemId(int position) {
			return position;
		}

		public boolean hasStableIds() {
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call; convertView is not reused.
			TextView v = new TextView(getApplicationContext());
			v.setTextColor(Color.BLACK);
			v.setText(ques.get(position).challenge);
			v.setPadding(0, 8, 0, 8);
			v.setTextSize(16);
			return v;
		}

		public int getItemViewType(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public boolean isEmpty() {
			return getCount() == 0;
		}
	}

	// member class for parsing the questions

	public class SecretQuestions {

		/**
		 * Gson fills these fields from the "question", "id" and "uri" JSON keys; the constructor
		 * allows building one by hand.
		 */
		public SecretQuestions(String question, String id, String uri) {
			this.challenge = question;
			this.id = id;
			this.uri = uri;
		}

		@SerializedName("question")
		public String challenge;

		@SerializedName("id")
		public String id;

		@SerializedName("uri")
		public String uri;
	}

	private HttpGet mHttpGet;

	private HttpPut<Settings> mHttpPut;

	/**
	 * Looks up the question resource; if the lookup fails or gives null, nothing is requested and
	 * no dialog appears.
	 */
	protected void loadSecretQuestions() {
		String uri = null;
		String url = null;
		try {
			uri = RESTkit.resourceFor("secret_question");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			url = uri + "?as=json";
			Log.d(" SECURITY SETTINGS URI", url);
			mHttpGet = new HttpGet(url, HTTP_REQ_SECURITY_QUESTION, this);
			mWebService.submit(mHttpGet);
			// The dialog is opened after submit and closed by onLoadQuestion or by the error
			// branch of onRequestComplete.
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.Loading_Security_Question_text), false);
		}

	}

	protected void onLoadQuestion() {
		Type list = new TypeToken<ArrayList<SecretQuestions>>() {
		}.getType();
		// The GET body is parsed as a JSON array into SecretQuestions objects through the
		// TypeToken type.
		QuestionList = mHttpGet.getDataAsArrayList(list);
		quesAdapter = new QuestionAdapter(QuestionList);

		mQuestionSpinner.setAdapter(quesAdapter);
		
		// The stored challenge id is treated as a one-based position: stored "3" selects position
		// 2, the third entry. A missing or unparsable id keeps 1 and selects the first entry.
		int qeusID = 1 ;
		if (RESTkit.getUserSettings().security_challengeid != null && RESTkit.getUserSettings().security_challengeid != " " && RESTkit.getUserSettings().security_challengeid.length() > 0) {
			try {
				qeusID = Integer.parseInt(RESTkit.getUserSettings().security_challengeid);
			} catch (Exception e) {
			}
		}
		mQuestionSpinner.setSelection(qeusID-1);


		mProgressDialog.dismiss();

	}

	/**
	 * Builds and submits the settings PUT from the current field values; the session key is
	 * fetched first because it is the encryption key for the three secret fields.
	 */
	protected void onSaveClicked() {
		String uri = null;
		String url = null;
		String key = RESTkit.sharedClient().getSessionKey();

		try {
			uri = RESTkit.resourceFor("user_settings");
		} catch (ResourceNotFoundException e) {
			ZallenixDEBUG.log(e.toString());
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
		}
		if (uri != null) {
			url = uri + "?as=json";
			
			// Changes go to the object returned by Clone(), not the one getUserSettings() returns,
			// which is only refreshed by the reload after a successful save.
			Settings userSettings = RESTkit.getUserSettings().Clone();
			
			// Password, PIN and answer are sent encrypted with the session key; challenge text and
			// id are sent unencrypted.
			userSettings.password = SecurityHelper.encryptData(key, mPasswordEdit.getText().toString());
			userSettings.pin = SecurityHelper.encryptData(key, mPinEdit.getText().toString());
			userSettings.security_challenge = secQuestionName;
			userSettings.security_challengeid = secQuestionID;
			userSettings.security_response = SecurityHelper.encryptData(key, mSecAnswerEdit.getText().toString());
			
			// The picture is always sent as null from this screen.
			userSettings.picture =null;
			// With no new signature the field is sent as null; with a new one, any cached image
			// for the previous value is removed from the loader before it is replaced.
			if (signatureBase64 == null) {
				userSettings.signature = null;
			} else {
				if (userSettings.signature != null && userSettings.signature.length()>0) {
					imageLoader.removeImage(userSettings.signature);
				}
				userSettings.signature = signatureBase64;
			}
			
			mHttpPut = new HttpPut<Settings>(url, userSettings,Settings.class,
					HTTP_REQ_SAVE_SETTINGS, this);
			mWebService.submit(mHttpPut);
			mProgressDialog = ProgressDialog.show(this, null,
					getString(R.string.Saving_text), false);
		}
	}

	protected void onSaveSettings() {
		reloadSettings();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result for the signature request is handled; cancellation changes
		// nothing.
		if (requestCode == SIGNATURE_REQUEST && resultCode == RESULT_OK) {
			String filepath = data.getStringExtra("SignatureBitmap");
			// A missing file path means the capture did not produce an image, so a failure message
			// is built from three strings.
			if (filepath == null) {
				showToast(getString(R.string.Signature_text) + " "
						+ getString(R.string.Save_text) + " "
						+ getString(R.string.Failed_text));
			} else {
				imageViewUserSettingsSignature.setImageURI(Uri.fromFile(new File(
						filepath)));
				// The preview comes from the file, while the Base64 text is what onSaveClicked
				// sends.
				signatureBase64 = data
						.getStringExtra("SignatureBase64");
			}
		}
	}

	/**
	 * JSON shape for the security fields; two keys use hyphens while the challenge id key uses an
	 * underscore.
	 */
	public class SecuritySettings {

		@SerializedName("password")
		public String password;

		@SerializedName("pin")
		public String pin;

		@SerializedName("security-challenge")
		public String security_challenge;

		@SerializedName("security_challengeid")
		public String security_challengeid;

		@SerializedName("security-response")
		public String security_response;

		@SerializedName("signature")
		public String signature;
	}

}

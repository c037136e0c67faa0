/*
 * Asks the user the security question passed in the launching intent and sends the typed answer,
 * together with the intent's user name, as a GET to the secret_question_user REST resource. A text
 * watcher keeps the validate and clear buttons in step with whether any answer is typed. When the
 * server returns code "00", the RESET_PIN extra picks the next step. In reset mode a dialog offers
 * SMS or email and then POSTs to reset_pin_as. Otherwise the member id is stored on the shared
 * REST client and ChangePassword is started. Replies to both requests arrive in onRequestComplete
 * and are told apart by their request id.
 */
package zallenix.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.login.LoginResponse;
import zallenix.android.REST.representations.login.PinCode;
import zallenix.android.REST.representations.login.PinCodeResponse;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class ShowSecurityQuestion extends Activity {
    /**
     * Request ids are handed to each request and passed back to onRequestComplete to tell which
     * reply arrived, so the two values must stay distinct.
     */
    static final int HTTP_REQ_SEND_SECRET_ANSWER = 1;
    static final int HTTP_REQ_RESET_PIN = 2;
    
    EditText mAnswerEdit = null;
    /**
     * Mirror of the answer field, kept current by the text watcher and encoded into the request
     * URL.
     */
    String mAnswer = "";
    ImageView mClearBtn = null;
    Button mValidateBtn = null;
    HttpGet mGetReq = null;
    InputMethodManager mIm = null;
    /**
     * Taken from the RESET_PIN extra; when true, a correct answer leads to the SMS/email reset
     * dialog instead of ChangePassword.
     */
    private boolean mResetPIN = false;
    HttpPost<PinCode> mPostReq = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.show_security_question);
        
        // Without the extra the default false keeps the layout's own headline and instruction
        // texts.
        mResetPIN = getIntent().getBooleanExtra("RESET_PIN", false);
        if(mResetPIN) {
            TextView headlineView = (TextView)findViewById(R.id.sec_question_headline);
            headlineView.setText(R.string.Secret_Question_text);
            
            TextView instruction = (TextView)findViewById(R.id.sec_question_instructions);
            instruction.setText(R.string.Answer_Security_Question_text);
        }
        
        // If the intent carries no extras or no SEC_QUESTION string, the copy into a new String
        // throws a NullPointerException before any listener is attached.
        TextView question = (TextView)this.findViewById(R.id.sec_question_label);
        
        // Get the secure question
        String q = new String(getIntent().getExtras().getString("SEC_QUESTION"));
        question.setText(q);
        
        mIm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        
        mValidateBtn = (Button)findViewById(R.id.sec_question_validate_btn);
        // Starts disabled so an empty answer can't be sent; the watcher below enables it once text
        // exists.
        mValidateBtn.setEnabled(false);
        
        mValidateBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before validate() puts up its progress dialog.
                mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                validate();
            }
        });
        
        
        mAnswerEdit = (EditText)findViewById(R.id.sec_question_answer_edit);
        mAnswerEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                // Every change lands here, including the clear button's setText(""); for example,
                // typing "a" shows the clear button and enables validate, and returning to ""
                // hides and disables both.
                mAnswer = s.toString();
                if(mAnswer.length() > 0) {
                    mClearBtn.setVisibility(View.VISIBLE);
                    mValidateBtn.setEnabled(true);
                } else {
                    mValidateBtn.setEnabled(false);
                    mClearBtn.setVisibility(View.GONE);
                }
            }
        });
        
        // Assigned after the watcher is attached; the watcher reads this field only when the text
        // changes later.
        mClearBtn = (ImageView)findViewById(R.id.sec_question_clear_btn);
        mClearBtn.setVisibility(View.GONE);
        
        mClearBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mAnswer = "";
                // Setting the text to "" also fires afterTextChanged, which hides this clear
                // button.
                mAnswerEdit.setText(mAnswer);
                mValidateBtn.setEnabled(false);
            }
        });        
    }
    
    @Override
    protected boolean onIsGlobalVariableExist() {
        // Always reports true to the base Activity.
        return true;
    }
    
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // RESULT_CANCELED tells the caller the question was not answered.
        setResult(RESULT_CANCELED);
        finish();
    }   

    private void validate() {
        
        String resourceUrl = null;
        try {
            // A missing resource or any other failure is only logged, leaving resourceUrl null, so
            // nothing is sent and no progress dialog appears.
            resourceUrl = RESTkit.resourceFor("secret_question_user");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        
        if (resourceUrl != null) {
            // User name and answer are URI-encoded as path segments; for example, user "ann" and
            // answer "red car" give base + "/ann/answer/red%20car/questionid/-1?as=json".
            resourceUrl += "/" + Uri.encode(getIntent().getStringExtra("USERNAME")) + "/answer/" + Uri.encode(mAnswer) + "/questionid/-1?as=json";
            
            // mWebService and mHandler are created here and reused by sendResetAs and
            // onRequestComplete, so a reset request can only follow a run of this method.
            mWebService = WebServiceEngine.connect();
            
            mGetReq = new HttpGet(resourceUrl, HTTP_REQ_SEND_SECRET_ANSWER, this);
            
            mHandler = new Handler();
            // Non-cancelable progress dialog that stays up until onRequestComplete dismisses it.
            mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.Validating_text), false);
            
            mWebService.submit(mGetReq);
        }
        
    }
        
    
    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
        mProgressDialog.dismiss();
        // Result handling is posted through mHandler, which was created in validate() on the
        // thread that handled the click.
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                // A non-200 status only shows a network error toast and leaves the answer in
                // place, so the user can press validate again.
                if (aStatus != 200) {
                    showToast(R.string.Network_Error_text);
                }
                else if (aReqId == HTTP_REQ_SEND_SECRET_ANSWER) {
                    LoginResponse data = mGetReq.getDataAsInstance(LoginResponse.class);
                    if (data == null) {
                        showToast(R.string.Internal_Server_error_text);
                    }
                    else if (data.mSrvResponse.getCode().equals("00")) {
                        if (mResetPIN) {
                            showDialog();
                        }
                        else {
                            // The member id from the reply is stored on the shared client before
                            // ChangePassword starts.
                            RESTkit.sharedClient().setMemberId(data.mUserId);
                            Intent i = new Intent(ShowSecurityQuestion.this, ChangePassword.class);
                            i.putExtra("USERNAME", getIntent().getStringExtra("USERNAME"));
                            // Request code 222 is not checked in onActivityResult; only the result
                            // code decides there.
                            startActivityForResult(i, 222);    
                        }    
                    }
                    else {
                        // Clearing the field also hides the clear button and disables validate
                        // through the watcher.
                        mAnswerEdit.setText("");
                        String title = getString(R.string.Error_text);
                        String message = data.mSrvResponse.getMessage();
                        showNoteWithOK(title, message);
                    }                    
                }
                else if (aReqId == HTTP_REQ_RESET_PIN) {
                    // This branch reads mPostReq, which only sendResetAs sets.
                    PinCodeResponse data = mPostReq.getDataAsInstance(PinCodeResponse.class);
                    if(data == null) {
                        showToast(R.string.Internal_Server_error_text);
                    } else if(data.response.getCode().equals("00")) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        // commit() writes the flag to the default shared preferences
                        // synchronously, before finish() runs.
                        prefs.edit().putBoolean("PROMPT_FOR_TEMP_PIN", true).commit();
                       
                        // Tells the caller to prompt for the temporary PIN
                        setResult(AppSettings.RESET_PIN_OK);
                        finish();
                    } else {
                        String title = getString(R.string.Error_text);
                        String message = data.response.getMessage();
                        showNoteWithOK(title, message);                       
                    }
                }
            }           
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from ChangePassword closes this screen and passes OK back; any other
        // result leaves the question on screen.
        if (resultCode == Activity.RESULT_OK) {
            // finish this activity to return to the previous activity
            setResult(resultCode);
            finish();
        }
    }
    
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.Reset_Code_text));
        builder.setMessage(getString(R.string.Reset_Code_howto_text));

        // The positive button sends by SMS and the negative button by email; dismissing the dialog
        // any other way sends nothing.
        builder.setPositiveButton(getString(R.string.SMS_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResetAs(true);
            }
        });
        
        builder.setNegativeButton(getString(R.string.Email_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResetAs(false);
            }
        });

        builder.show();

    }
    private void sendResetAs(boolean aSMS) {
        String resourceUrl = null;
        try {
            resourceUrl = RESTkit.resourceFor("reset_pin_as");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        
        // As in validate(), a lookup failure has already been logged and the reset is silently
        // skipped.
        if (resourceUrl == null)
            return;
        
        if(aSMS) {
            // The channel name is appended directly to the resource string as returned, so SMS
            // yields base + "SMS?as=json".
            resourceUrl += "SMS?as=json";
        } else {
            resourceUrl += "Email?as=json";  
        }
        
        // No PinCode body object is passed here; only the URL selects the delivery channel.
        mPostReq = new HttpPost<PinCode >(resourceUrl, 
                null,
                PinCode.class, HTTP_REQ_RESET_PIN, this);
        
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Sending_text), false);
        // Uses the engine connected in validate(), and the reply is handled through the mHandler
        // created there.
        mWebService.submit(mPostReq);        
    }
}

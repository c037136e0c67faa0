/*
 * Lets the user prove their identity either by answering the security question from the intent or
 * by entering a PIN, and keeps the two input fields mutually exclusive. Typing in one field clears
 * the other, and a pair of cleared flags lets each watcher ignore the echo of that programmatic
 * setText. The validate button POSTs the PIN to the user's mypin resource when the PIN has at
 * least four characters, and otherwise GETs the answer from secret_question. Both replies are
 * parsed as LoginResponse; code "00" stores the member id and opens ChangePassword, whose OK or
 * cancelled result closes this screen.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.login.LoginResponse;
import zallenix.android.REST.representations.login.PinCode;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.Client;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class ShowSecurityQuestionOrPin extends Activity {
    /**
     * Request ids are passed back to onRequestComplete to select which request's data to parse.
     */
    static final int HTTP_REQ_SEND_SECRET_ANSWER = 1;
    static final int HTTP_REQ_VALIDATE_PIN = 2;
    
    InputMethodManager mIm = null;
    
    Button mValidateBtn = null;
    
    EditText mAnswerEdit = null;
    /**
     * Raised just before the PIN watcher empties the answer field, so the answer watcher swallows
     * that one change instead of clearing the PIN in turn.
     */
    Boolean mAnswerCleared = false;
    String mAnswer = "";
    
    EditText mPinEdit = null;
    String mPin = "";
    /**
     * Raised just before the answer watcher empties the PIN field, so the PIN watcher ignores that
     * change.
     */
    Boolean mPinCleared = false;
    
    HttpGet mGetReq = null;
    HttpPost<PinCode> mPostReq = null;
    
    /**
     * Read from the USERID extra, defaulting to 0; it goes into the PIN URL and is forwarded to
     * ChangePassword.
     */
    Integer mUserId = 0;
    
    @Override
    protected void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        this.setContentView(R.layout.show_security_question_pin);
        
        TextView question = (TextView)this.findViewById(R.id.sec_question_pin_question_label);
        
        // Get the secure question
        String q = new String(getIntent().getExtras().getString("SEC_QUESTION"));
        question.setText(q);        
        
        mUserId = getIntent().getIntExtra("USERID", 0);
        
        mIm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The engine and handler are set up here, so either request can be the first one sent.
        mWebService = WebServiceEngine.connect();
        mHandler = new Handler();
        
        mValidateBtn = (Button)findViewById(R.id.sec_question_pin_validate_btn);
        mValidateBtn.setEnabled(false);
        mValidateBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                
                // The button is enabled only when the active field qualifies, so a PIN of three
                // characters or fewer means the answer is being sent; "1234" takes the PIN path.
                if (mPin.length() > 3)
                    validatePin();
                else
                    validateSecretAnswer();
            }
        });
        
        
        mAnswerEdit = (EditText)findViewById(R.id.sec_question_pin_answer_edit);
        mAnswerEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {

                // True only when the PIN watcher has just called setText("") on this field; the
                // flag is reset and the change ignored, leaving the PIN-driven button state alone.
                if (mAnswerCleared) { // Text changed by calling EditText#setText
                    mAnswerCleared = false;
                }
                else {
                    // A real edit of the answer empties any PIN, raising mPinCleared first so the
                    // PIN watcher skips the resulting change.
                    if (mPin.length() > 0) {
                        mPin = "";
                        mPinCleared = true;
                        mPinEdit.setText(""); // Clear PIN text box
                    }
                    
                    mAnswer = s.toString();
                    if(mAnswer.length() > 0) {
                        mValidateBtn.setEnabled(true);
                    } else {
                        mValidateBtn.setEnabled(false);
                    }
                }
            }
        });
        
        mPinEdit = (EditText)findViewById(R.id.sec_question_pin_pin_edit);
        mPinEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the answer watcher: a change caused by its setText("") is consumed once
                // and otherwise ignored.
                if (mPinCleared) {
                    mPinCleared = false; // Text changed by calling EditText#setText
                }
                else {
                    // A real PIN edit empties any answer, raising mAnswerCleared so the answer
                    // watcher does not clear the PIN back.
                    if (mAnswer.length() > 0) {
                        mAnswer = "";
                        mAnswerCleared = true;
                        mAnswerEdit.setText("");
                    }
                    
                    mPin = s.toString();
                    
                    // For example, "123" keeps validate disabled and "1234" enables it.
                    if (mPin.length() > 3)
                        mValidateBtn.setEnabled(true);
                    else
                        mValidateBtn.setEnabled(false);
                }   
            }
        });
    }
    
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }
    
    /**
     * Validates the secret answer; used when the PIN field holds fewer than four characters.
     */
    private void validateSecretAnswer() {
        String resourceUrl = null;
        try {
            resourceUrl = RESTkit.resourceFor("secret_question");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        
        if (resourceUrl != null) {
            // Same URL shape as ShowSecurityQuestion but on the secret_question resource: encoded
            // user name and answer as path segments, with question id -1.
            resourceUrl += "/" + Uri.encode(getIntent().getStringExtra("USERNAME")) + "/answer/" + Uri.encode(mAnswer) + "/questionid/-1?as=json";
            mGetReq = new HttpGet(resourceUrl, HTTP_REQ_SEND_SECRET_ANSWER, this);
            mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.Validating_text), false);
            mWebService.submit(mGetReq);
        }
    }
    
    /**
     * Validate PIN.
     */
    private void validatePin() {
        String resourceUrl = null;
        try {
            resourceUrl = RESTkit.resourceFor("general");
        } catch (ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        } catch (Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        
        if (resourceUrl != null) {
            // For example, user id 42 gives base + "/42/mypin?as=json".
            resourceUrl += "/" + Integer.toString(mUserId) + "/mypin?as=json";
            
            RESTkit.sharedClient().setSessionKey("12345678"); // Placeholder session key for the PIN validation request
            
            // The typed PIN is sent as a PinCode body.
            mPostReq = new HttpPost<PinCode>(resourceUrl, (new PinCode(mPin)), PinCode.class, HTTP_REQ_VALIDATE_PIN, this);                             
            mProgressDialog = ProgressDialog.show(this, null, this.getString(R.string.Validating_text), false);
            mWebService.submit(mPostReq);            
        }        
    }
    
    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
        ZallenixDEBUG.log("-------- ShowSecurityQuestionOrPin::onRequestComplete() status =  " + aStatus + ", regID = " + aReqId);
        // Dismissed before posting; mHandler was created in onCreate, so handling runs on the
        // thread that created the activity.
        mProgressDialog.dismiss();
        mHandler.post(new Runnable() {
            
            @Override
            public void run() {
                if (aStatus != 200) {
                    showToast(R.string.Network_Error_text);
                }
                else {
                    // Both request kinds are parsed as LoginResponse; an unknown request id leaves
                    // data null and shows the server error toast.
                    LoginResponse data = null;
                    if (aReqId == HTTP_REQ_SEND_SECRET_ANSWER) {
                        data = mGetReq.getDataAsInstance(LoginResponse.class);
                    }
                    else if (aReqId == HTTP_REQ_VALIDATE_PIN)
                        data = mPostReq.getDataAsInstance(LoginResponse.class);
                    
                    if (data == null) {
                        showToast(R.string.Internal_Server_error_text);
                    }
                    else if (data.mSrvResponse.getCode().equals("00")) {
                        Client kit = RESTkit.sharedClient();
                        kit.setMemberId(data.mUserId);

                        Intent i = new Intent(ShowSecurityQuestionOrPin.this, ChangePassword.class);
                        // Both the user id and the user name are forwarded to ChangePassword.
                        i.putExtra("USERID", mUserId);
                        i.putExtra("USERNAME", getIntent().getStringExtra("USERNAME"));
                        startActivityForResult(i, 222);
                    }
                    else {
                        // Only the field that was checked is cleared; its watcher treats the clear
                        // as a real edit, so validate becomes disabled.
                        if (aReqId == HTTP_REQ_VALIDATE_PIN) {
                            mPinEdit.setText("");
                            mPin = "";
                        }
                        else {
                            mAnswerEdit.setText("");
                            mAnswer = "";
                        }
                        
                        String title = getString(R.string.Error_text);
                        String message = data.mSrvResponse.getMessage();
                        showNoteWithOK(title, message);
                    }
                }            
            }   
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled ChangePassword also closes this screen, and the same result code is passed
        // back to the caller.
        if ((resultCode == Activity.RESULT_OK) || (resultCode == Activity.RESULT_CANCELED)) {
            // finish this activity to return to the previous activity
            setResult(resultCode);
            finish();
        }
    }
}

/*
 * Shows a username and password form whose header action button posts the two values as JSON to
 * the "merchant_list" REST resource and reports the outcome. onActionClicked reads both fields and
 * calls authenticate, which builds the request, submits it through the inherited web service and
 * opens a progress dialog. onRequestComplete then moves to mHandler and routes by status: 200
 * parses the response, 204 shows the post's status line, and anything else shows a network error.
 * mHttpPost is shared between the submit and the result handlers, which read the most recent post.
 */
package zallenix.android.ui.merchant;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;
import zallenix.android.ui.IPhoneHeaderActivity;

import java.net.HttpURLConnection;

public class AddMerchantActivity  extends IPhoneHeaderActivity {
    /**
     * Request id given to HttpPost and matched in onRequestComplete to recognise this post's
     * result.
     */
    private static final int HTTP_REQ_ADD_MERCHANT = 5411;

    private EditText editUsername;
    private EditText editPassword;

    private HttpPost<AddMerchantRequest> mHttpPost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_merchant_layout);
        setTitle(R.string.Add_text);
        showActionButton();
        setActionText(getString(R.string.Add_text));
        setupFields();
    }

    private void setupFields() {
        editUsername = (EditText)findViewById(R.id.editUsername);
        editPassword = (EditText)findViewById(R.id.editPassword);
    }

    /**
     * If the resource lookup throws, both catch blocks only log, uri stays null, and no request or
     * progress dialog is started.
     */
    private void authenticate(String Username, String Password) {
        AddMerchantRequest request = new AddMerchantRequest(Username, Password);

        String uri = null;
        try {
            uri = RESTkit.resourceFor("merchant_list");
        }
        catch(ResourceNotFoundException e) {
            ZallenixDEBUG.log(e.toString());
        }
        catch(Exception e) {
            ZallenixDEBUG.log(e.toString());
        }
        if (uri != null) {
            uri += "?as=json";
            mHttpPost = new HttpPost<AddMerchantRequest>(uri, request, AddMerchantRequest.class, HTTP_REQ_ADD_MERCHANT, this);
            mHttpPost.setRequiredStatusLine(true);
            mWebService.submit(mHttpPost);
            // The dialog opens after submit, and every status branch in onRequestComplete
            // dismisses it.
            mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Saving_text), false);
        }
    }

    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
        // Work is posted to mHandler so the dialog and toasts are handled from that handler's
        // thread, not the callback's.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (aStatus == HttpURLConnection.HTTP_OK) {
                    switch (aReqId) {
                        case HTTP_REQ_ADD_MERCHANT:
                            onAddMerchant();
                            break;

                    }
                }
                else if (aStatus == HttpURLConnection.HTTP_NO_CONTENT) {
                    switch (aReqId) {
                        case HTTP_REQ_ADD_MERCHANT:
                            onFailedAddMerchant();
                            break;
                    }
                }
                else {
                    mProgressDialog.dismiss();
                    showToast(getString(R.string.Network_Error_text));
                }
            }
        });
    }

    protected void onFailedAddMerchant() {
        mProgressDialog.dismiss();
        showToast(mHttpPost.getStatusLine());
    }

    protected void onAddMerchant() {
        mProgressDialog.dismiss();
        AddMerchantResponse response = mHttpPost.getDataAsInstance(AddMerchantResponse.class);
        // Only an exact "Success" message returns RESULT_OK to the caller and closes the screen;
        // any other message is shown as a toast and the form stays open for another try.
        if (response.ResponseMessage.equals("Success")) {
            showToast(getString(R.string.Saved_successfully_text));
            setResult(RESULT_OK);
            finish();
        } else {
            showToast(response.ResponseMessage);
        }
    }

    @Override
    protected void onActionClicked() {
        authenticate(editUsername.getText().toString(), editPassword.getText().toString());
    }

    public class AddMerchantRequest {
        @SerializedName("username")
        public String UserName;

        @SerializedName("password")
        public String Password;

        public AddMerchantRequest(String userName, String password) {
            UserName = userName;
            Password = password;
        }
    }

    public class AddMerchantResponse {
        @SerializedName("ResponseCode")
        public String RequestCode;

        @SerializedName("ResponseMessage")
        public String ResponseMessage;
    }
}

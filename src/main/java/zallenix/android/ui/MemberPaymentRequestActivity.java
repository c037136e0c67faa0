/*
 * Lets the user ask a member for a payment: the amount is typed on an on-screen numeric keypad,
 * shown as a formatted currency value, and sent with a note to a REST resource. Keypad presses
 * reach newInput through the KeypadListener, which feeds setSumStringValues; each change to the
 * amount text runs the TextWatcher, which enables the submit button only for a positive amount.
 * Submitting builds a reqPaymentPost and posts it with HttpPost. onRequestComplete routes the
 * status back on mHandler to the success or failure handler, and a response code of 00 closes the
 * screen. The member arrives through a static field set by the caller.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.annotations.SerializedName;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.Member;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.app.keypad.KeypadBase;
import zallenix.android.app.keypad.KeypadListener;
import zallenix.android.app.webservice.HttpPost;
import zallenix.android.app.webservice.ServerResponse;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.ImageLoader;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

import java.io.Serializable;

public class MemberPaymentRequestActivity extends IPhoneHeaderActivity implements
         KeypadBase {

   public static Member member;
   public static MerchantModel merchant;
   private ImageView imgMember;
   private TextView txtMemberName;
   private EditText editNotes;
   private Button btnSubmit;
   private static final int HTTP_REQ_PAYMENT = 2423;
   HttpPost<reqPaymentPost> mPostReq = null;
   private ImageLoader imageLoader;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (isGlobalVariableExist()) {

         setContentView(R.layout.member_payment_request_layout);
         setTitle(R.string.Request_Pay);
         imageLoader = new ImageLoader(this);
         
         // Connected before setUpViews because setting the amount text there already fires the
         // TextWatcher, and checkPayment reads currSymbol from this cache.
         mDataCache = DataCacheEngine.connect();
         setUpViews();
      }
   }
   
   @Override
   protected boolean onIsGlobalVariableExist() {
      // Only the member is required here; merchant is not checked.
      return super.onIsGlobalVariableExist() && (MemberPaymentRequestActivity.member != null);
   }

   private Handler mHandler = null;
   ProgressDialog mProgressDialog = null;
   /**
    * Keypad presses reach this activity through newInput once setUpViews registers it as the
    * observer.
    */
   KeypadListener keyListener = new KeypadListener();
   EditText mSumEdit = null;
   /**
    * Starts true, so keypad input counts toward the amount until the field loses focus.
    */
   boolean mSumFocused = true;
   /**
    * Digits typed so far, as whole cents with no leading zero; mSum holds the same value in
    * currency units.
    */
   String mSumString = "";
   double mSum = 0;
   TableLayout mKeypad = null;
   InputMethodManager mIm = null;

   private void setUpViews() {
      mIm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      keyListener.setObserver(this);
      mKeypad = (TableLayout) findViewById(R.id.numeric_keypad);
      // Hidden until the amount field gains focus.
      mKeypad.setVisibility(View.GONE);

      imgMember = (ImageView) findViewById(R.id.imageProfilePhoto);
      if (member.picture != null && member.picture.length() > 0) {
         imageLoader.DisplayImage(member.picture, imgMember, new ImageLoader.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Bitmap bitmap) {
            }
         });
      }
      txtMemberName = (TextView) findViewById(R.id.textName1);
      txtMemberName.setText(member.getFullName());

      btnSubmit = (Button) findViewById(R.id.btnMebmerPayReqSubmit);
      // Stays disabled until checkPayment finds a positive amount.
      btnSubmit.setEnabled(false);
      btnSubmit.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            requestPayment();
         }
      });

      mSumEdit = (EditText) findViewById(R.id.editMemberReqPayment);
      mSumEdit.setHint(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
      mSumEdit.addTextChangedListener(new TextWatcher() {

         @Override
         public void onTextChanged(CharSequence s, int start, int before,
                  int count) {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count,
                  int after) {

         }

         @Override
         public void afterTextChanged(Editable s) {
            setActionButtonState();
         }
      });

      // The amount is typed on the custom keypad, so the soft keyboard stays hidden.
      mSumEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            mIm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            // Gaining focus moves the cursor to the end and shows the keypad; losing focus hides
            // it.
            if (hasFocus) {
               mSumFocused = true;
               mSumEdit.setSelection(mSumEdit.getText().toString().length());
               mSumEdit.setSelected(true);
               if (mKeypad.getVisibility() != View.VISIBLE)
                  mKeypad.setVisibility(View.VISIBLE);
            } else {
               mSumEdit.setSelected(false);
               mKeypad.setVisibility(View.GONE);
            }
         }

      });

      // This setText already runs afterTextChanged, so btnSubmit and mDataCache must exist by now;
      // the zero amount leaves submit disabled.
      mSumEdit.setText(CurrencyConverter.CURRENCY_FORMAT.format(0.00));
      mSumEdit.setSelection(5);
      mSumEdit.setSelected(true);
      mSum = 0;
      editNotes = (EditText) findViewById(R.id.memberPaymentNotes);

   }

   @Override
   public KeypadListener getListener() {
      return keyListener;
   }

   @Override
   public void newInput(String aKeyString) {

      // Only when the amount field is focused does a key reach setSumStringValues; a 0 on an empty
      // amount is dropped, and once eight digits are held only BACK_SPACE is accepted, capping the
      // amount at 99999999 cents.
      if (mSumFocused && mSumString.length() == 0 && aKeyString == "0") {

      }

      else if (mSumFocused && mSumString.length() > 7
               && aKeyString != "BACK_SPACE") {

      } else if (mSumFocused == false && aKeyString == "0") {

      }

      else if (mSumFocused == false && aKeyString == "BACK_SPACE") {

      }

      else {
         if (mSumFocused) {
            setSumStringValues(aKeyString);
         }
      }

   }

   // The digits entered are the amount in cents.
   void setSumStringValues(String aInput) {
      if (aInput == "BACK_SPACE") {
         int len = mSumString.length();
         // Deleting the last remaining digit resets both the string and mSum to zero and shows the
         // formatted zero.
         if (len > 1) {
            String temp = mSumString.substring(0, len - 1);
            mSumString = new String(temp);
         } else {
            mSumString = new String("");
            mSum = 0;
            String s = CurrencyConverter.CURRENCY_FORMAT.format(mSum);
            mSumEdit.setText(s);
            mSumEdit.setSelection(s.length());
            return;
         }
      } else {
         mSumString += aInput;
      }
      // Keys 1, 2, 5 give "125", so mSum = 125 / 100 = 1.25 before formatting; the eight-digit cap
      // in newInput keeps the string within int range.
      int i = Integer.parseInt(mSumString);
      mSum = i;
      mSum /= 100;
      String s = CurrencyConverter.CURRENCY_FORMAT.format(mSum);
      mSumEdit.setText(s);
      mSumEdit.setSelection(s.length());
   }

   private void setActionButtonState() {

      if (checkPayment()) {
         btnSubmit.setEnabled(true);
      } else {
         btnSubmit.setEnabled(false);
      }
   }

   private boolean checkPayment() {
      // Builds a regex character class that removes the currency symbol, commas and dots, so
      // "$1,234.50" becomes "123450", which is positive.
      String clean = "[" + mDataCache.currSymbol + ",.]";
      String cleanString = mSumEdit.getText().toString().toString()
               .replaceAll(clean, "");

      // All separators are stripped, so this comparison only tells zero from non-zero.
      if (Double.parseDouble(cleanString) > 0.0) {
         return true;
      } else {
         return false;
      }
   }

   private void requestPayment() {
      String resourceUri = null;
      try {
         resourceUri = RESTkit.resourceFor("member_payment_request");
      } catch (ResourceNotFoundException e) {
         ZallenixDEBUG.log(e.toString());
      } catch (Exception e) {
         ZallenixDEBUG.log(e.toString());
      }

      if (resourceUri != null) {
         // The amount sent is the field text with every "$" removed, so grouping commas and the
         // decimal point remain in it.
         resourceUri = resourceUri + "?as=json";
         Log.i("MEMBER PAYMENT REQUEST", resourceUri + " member.corpayid "
                  + member.corpayid + " editNotes.getText().toString() "
                  + editNotes.getText().toString() + "  mSumEdit "
                  + mSumEdit.getText().toString().replace("$", ""));
         reqPaymentPost data = new reqPaymentPost(member.corpayid,
                  "PAYMENT_REQUEST", editNotes.getText().toString(), mSumEdit
                           .getText().toString().replace("$", ""));

         mPostReq = new HttpPost<reqPaymentPost>(resourceUri, data,
                  reqPaymentPost.class, HTTP_REQ_PAYMENT, this);
         mWebService = WebServiceEngine.connect();
         // The handler used by onRequestComplete is created here, so it belongs to the thread that
         // submits the request.
         mHandler = new Handler();
         mWebService.submit(mPostReq);
         mProgressDialog = ProgressDialog.show(this, null,
                  getString(R.string.Sending_text), false);

      }
   }

   @Override
   public void onRequestComplete(final int aStatus, final int aReqId) {
      super.onRequestComplete(aStatus, aReqId);
      mHandler.post(new Runnable() {

         @Override
         public void run() {
            // 200 goes to onRequestPaymentSuccess and 204 to onRequestPaymentFailed; every other
            // status, 400 included, dismisses the dialog and shows the network error text.
            if (aStatus == 200) {
               switch (aReqId) {
                  case HTTP_REQ_PAYMENT:
                     onRequestPaymentSuccess();
                     break;
                  default:
                     break;
               }
            } else if (aStatus == 204) {
               switch (aReqId) {
                  case HTTP_REQ_PAYMENT:
                     onRequestPaymentFailed();
                     break;
                  default:
                     break;
               }
            } else {
               mProgressDialog.dismiss();
               MemberPaymentRequestActivity.this.showToast(getString(R.string.Network_Error_text));
            }
         }
      });

   }

   private void onRequestPaymentSuccess() {
      mProgressDialog.dismiss();
      reqPaymentResponse resp = this.mPostReq
               .getDataAsInstance(reqPaymentResponse.class);
      // The screen closes only for response code "00"; any other code just dismisses the dialog
      // and leaves the form as it was.
      if (resp.mResponse.getCode().equalsIgnoreCase("00")) {
         showToast(getString(R.string.Payment_request_sent));
         this.finish();
      }
   }

   private void onRequestPaymentFailed() {
      mProgressDialog.dismiss();
      // The failure toast shows the HTTP status line of the request.
      this.showToast(mPostReq.getStatusLine());
   }

   /**
    * Request body: the SerializedName keys set the JSON names memberid, messageType, message and
    * amount, and requestPayment always passes PAYMENT_REQUEST as the type.
    */
   public class reqPaymentPost implements Serializable {

      public static final long serialVersionUID = 0L;

      public reqPaymentPost(String memberid, String messageType,
               String message, String amount) {

         this.mMemberid = memberid;
         this.mMessageType = messageType;
         this.mMessage = message;
         this.mAmount = amount;

      }

      @SerializedName("memberid")
      String mMemberid;

      @SerializedName("messageType")
      String mMessageType;

      @SerializedName("message")
      String mMessage;

      @SerializedName("amount")
      String mAmount;

   }

   /**
    * Response body parsed by onRequestPaymentSuccess; of its fields, this activity reads only
    * response, which holds the result code.
    */
   public class reqPaymentResponse implements Serializable {

      public static final long serialVersionUID = 0L;

      public reqPaymentResponse(String messageId, ServerResponse response,
               String ResponseCode, String ResponseMessage, String id,
               String sessionKey) {

         this.mMessageId = messageId;
         this.mResponse = response;
         this.mResponseCode = ResponseCode;
         this.mResponseMessage = ResponseMessage;

         this.mId = id;
         this.mSessionKey = sessionKey;

      }

      @SerializedName("messageId")
      String mMessageId;

      @SerializedName("response")
      ServerResponse mResponse;

      @SerializedName("ResponseCode")
      String mResponseCode;

      @SerializedName("ResponseMessage")
      String mResponseMessage;

      @SerializedName("id")
      String mId;

      @SerializedName("sessionKey")
      String mSessionKey;
   }

}

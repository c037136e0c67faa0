/*
 * Collects a customer's signature for a payment and sends it to the server. onCreate builds the
 * screen from the customer record in the shared data cache: a white drawing bitmap sized from the
 * screen, the payment agreement text, the passion name and logo, and a payment-type icon. Continue
 * sends the drawn image, and Skip clears the drawing and sends an empty string instead; both go
 * through sendSignature. sendSignature issues an HTTP PUT and keeps the request in mPutReq so
 * onRequestComplete can read the reply. A reply code of "00" ends the screen with
 * AppSettings.OK_SUMMARY_NEXT, and any other code shows the server message.
 */
package zallenix.android.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import zallenix.android.R;
import zallenix.android.REST.representations.passions.PassionAuthResponse;
import zallenix.android.REST.representations.passions.PassionSignatureModel;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import zallenix.android.app.webservice.HttpPut;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.base.Activity;
import zallenix.android.base.AppSettings;
import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.CreditCardHelper;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public class Signature extends Activity {

	/**
	 * Drawing surface from the layout; it receives the scaled background bitmap in onCreate and
	 * supplies the formatted image that Continue sends.
	 */
	DrawingView mView;
	/**
	 * Kept after submit so onRequestComplete can parse the response body from the same request
	 * object.
	 */
	HttpPut<PassionSignatureModel> mPutReq = null;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature);

        // The web service, handler and cache are set first because the rest of onCreate and the
        // request callbacks all read them.
        mWebService = WebServiceEngine.connect();
        mHandler = new Handler();
        mDataCache = DataCacheEngine.connect();
        
        ViewGroup headline = (ViewGroup)findViewById(R.id.passion_signature_headline);
        // Views have not been laid out yet in onCreate, so the headline is measured with
        // unconstrained specs to learn its natural height.
        headline.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int headlineHeight = headline.getMeasuredHeight();
        int deviceWidth = mDataCache.deviceScreenWidth;
        int deviceHeight = mDataCache.deviceScreenHeight;
        
        Bitmap srcBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.white_background);
        
        // The width argument is the cached screen height and the height argument is the cached
        // screen width less the headline; e.g. a cached width of 480, height of 800 and an 80
        // pixel headline give an 800 by 400 bitmap.
        Bitmap scaled=Bitmap.createScaledBitmap(srcBitmap, deviceHeight, deviceWidth-headlineHeight, true);
        // The source bitmap is only needed to make the scaled copy, so its memory is released
        // here.
        srcBitmap.recycle(); 
        
        mView = (DrawingView)findViewById(R.id.passion_signature);
        mView.mBitmap = scaled;
        
        Button cont = (Button)findViewById(R.id.passion_signature_continue_btn);
        cont.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(Signature.this, R.anim.image_click));
                 sendSignature(true);
              
        	}
      
        });
        
        cont = (Button)findViewById(R.id.passion_signature_skip_btn);
        cont.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(Signature.this, R.anim.image_click));
                // Skip clears the drawing, then sendSignature(false) sends an empty string in
                // place of the image.
                mView.clear();
                sendSignature(false);
        	}
        });
        
        cont = (Button)findViewById(R.id.passion_signature_clear_btn);
        cont.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
                v.startAnimation(AnimationUtils.loadAnimation(Signature.this, R.anim.image_click));
                mView.clear();
        	}
        });
        
        TextView text = (TextView)findViewById(R.id.passion_signature_agreement);
        String agree = null;
        
        // The agreement text depends on the payment type; a type other than CREDIT, CHECK or CASH
        // leaves agree null when it is set on the view.
        if (mDataCache.customerInfo.mPaymentType.equalsIgnoreCase("CREDIT")){
        	
        	String name=mDataCache.customerInfo.mNameOnCard;
        	// With no name on the card, a single space fills the name slot; otherwise a name N is
        	// passed as ", N, ".
        	if (name.equalsIgnoreCase("")){
                agree =getString(R.string.Card_I_XXX_agree_to_pay_text," ",mDataCache.currSymbol,mDataCache.customerInfo.mAmount,mDataCache.customerInfo.mProcessingMethod) +
                        getString(R.string.card_ending_XXX_auth_num_XXX_text,mDataCache.customerInfo.mDigits,mDataCache.customerInfo.mApprovalCode);
        	}else{
        		name=", "+name+", ";
        		agree =getString(R.string.Card_I_XXX_agree_to_pay_text,name,mDataCache.currSymbol,mDataCache.customerInfo.mAmount,mDataCache.customerInfo.mProcessingMethod) + 
        						getString(R.string.card_ending_XXX_auth_num_XXX_text,mDataCache.customerInfo.mDigits,mDataCache.customerInfo.mApprovalCode);
        	}
        }else if (mDataCache.customerInfo.mPaymentType.equalsIgnoreCase("CHECK")){
        	
            agree = getString(R.string.Check_I_XXX_agree_to_pay_text,mDataCache.currSymbol,mDataCache.customerInfo.mAmount,mDataCache.customerInfo.mDigits);
        }else if (mDataCache.customerInfo.mPaymentType.equalsIgnoreCase("CASH")){
        	agree = getString(R.string.Cash_I_XXX_agree_to_pay_text,mDataCache.currSymbol,mDataCache.customerInfo.mAmount,mDataCache.customerInfo.mPassionName);
        }
        text.setText(agree);
        
        TextView passion = (TextView)findViewById(R.id.show_signature_passion_name);
        passion.setText(mDataCache.customerInfo.mPassionName);
        
        ImageView mIcon = (ImageView)findViewById(R.id.show_signature_passion_icon);
        // The placeholder shows until the logo loads; 120000L is passed to the helper as the cache
        // duration in milliseconds.
        UrlImageViewHelper.setUrlDrawable(mIcon, mDataCache.customerInfo.mPassionLogoUrl, R.drawable.placeholder, 120000L);
        
        
        
        // show payment icon
        ImageView mPaymentTypeIcon = (ImageView)findViewById(R.id.show_signature_payment_icon);
        if (mDataCache.customerInfo.mPaymentType.equalsIgnoreCase("CASH")) {
        	mPaymentTypeIcon.setImageResource(R.drawable.cashnew);
        } else if (mDataCache.customerInfo.mPaymentType.equalsIgnoreCase("CHECK")) {
        	mPaymentTypeIcon.setImageResource(R.drawable.checknew);
        } else if (mDataCache.customerInfo.mPaymentType.equalsIgnoreCase("CREDIT")) {
        	// Only the four issuer names below change the icon; a null or any other issuer leaves
        	// the layout's own image.
        	String issuer = CreditCardHelper.getCardIssuer(mDataCache.customerInfo.mCardNum);
            if (issuer != null) {
              if (issuer.equals("American Express")) {
                mPaymentTypeIcon.setImageResource(R.drawable.amexnew);
              } else if (issuer.equals("Discover")) {
                mPaymentTypeIcon.setImageResource(R.drawable.discovernew);
              } else if (issuer.equals("Visa")) {
                mPaymentTypeIcon.setImageResource(R.drawable.visanew);
              } else if (issuer.equals("MasterCard")) {
                mPaymentTypeIcon.setImageResource(R.drawable.mastercardnew);
              }
            }
        }
    }
    
    /**
     * Builds members/{memberId}/{category}/{passionID}/payments/{transactionId}?as=json and PUTs
     * the merchant email with either the drawn image or, when aSignature is false, an empty
     * string.
     */
    private void sendSignature(boolean aSignature){
    	
    	 String uri = null;
         try{
         	 uri = RESTkit.resourceFor("members");

         }catch(ResourceNotFoundException e1) {
         	ZallenixDEBUG.log(e1.toString());
         }catch(Exception e2){
         	ZallenixDEBUG.log(e2.toString());
         }
    
         // If the members resource cannot be resolved, the error is only logged and nothing is
         // sent, so no progress dialog appears and the screen stays open.
         if (uri != null) {
         	uri+="/" + Integer.toString(RESTkit.sharedClient().getMemberId()) + "/" + mDataCache.customerInfo.mCategory +
         			"/" + mDataCache.customerInfo.mPassionID + "/payments/" + mDataCache.customerInfo.mTransactionIdentifier+
         			"?as=json";
         	
         	PassionSignatureModel out = null;
         	if(aSignature){
         		out = new PassionSignatureModel(mDataCache.customerInfo.mPaymentMerchantEmail,mView.getFormatedImage());
         	}else{
         		out =new PassionSignatureModel(mDataCache.customerInfo.mPaymentMerchantEmail,"");
         	}
         		
         	mPutReq = new HttpPut<PassionSignatureModel>(uri, out, PassionSignatureModel.class , this);
         	// The dialog is dismissed in onRequestComplete whatever the status.
         	mProgressDialog = ProgressDialog.show(this, null, getString(R.string.Sending_text), false);
         	mWebService.submit(mPutReq);
         }
    }
    
    /**
     * Back does nothing, so this screen closes through a successful reply in onRequestComplete
     * rather than the Back key.
     */
    @Override
    public void onBackPressed() {
    
    }
    
    @Override
    public void onRequestComplete(final int aStatus,final int aReqId){
  	  ZallenixDEBUG.log("-------- Signature::onRequestComplete() : status =  " + aStatus + " -----");
  	  mProgressDialog.dismiss();
        // Handling goes through mHandler, created in onCreate, so the UI calls run on that thread.
        mHandler.post( new Runnable() {
        @Override
        public void run() {	
      	  if (aStatus == 200) {
			
				  final PassionAuthResponse data = mPutReq.getDataAsInstance(PassionAuthResponse.class);
				  mDataCache.customerInfo.mReceiptUrl=data.receiptImage;
				  // Only response code "00" sets the result and finishes; other codes show the
				  // server's message and leave the screen open for another attempt.
				  if (data.response.getCode().equalsIgnoreCase("00")){
					ZallenixDEBUG.log("-------- Signature::onRequestComplete() : go next to summary via Accept -----");
					setResult(AppSettings.OK_SUMMARY_NEXT);
				    finish();
				  }else{
					  showNoteWithOK(getString(R.string.Failed_text), data.response.getMessage());
				  }
			} else {
				   showToast(R.string.Network_Error_text);
			}
        }
      });
    }
    
    @Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	  // A TIMEOUT result from a child screen logs the user out through the base class.
    	  if (resultCode == AppSettings.TIMEOUT) {
    		  super.onLogout();
    	  }
    }
}

/*
 * Holds the result of an authorization: approval code and status, merchant contact details,
 * processing method, receipt image, transaction id and a ServerResponse. The no-argument
 * constructor leaves every field null.
 */
package zallenix.android.REST.representations.passions;

import zallenix.android.app.webservice.ServerResponse;

/**
 * Model object that handles checkout response
 */
public class PassionAuthResponse {

	   public String approvalCode ;
	   public String approvalStatus ;
	   public String paymentMerchant ;
	   public String paymentMerchantEmail ;
	   public String paymentMerchantPhone ;
	   public String processingMethod ;
	   public String receiptImage ;
	   public ServerResponse response ;
	   public String transactionIdentifier ;
	
	public PassionAuthResponse() {
	}
	
	/**
	 * Parameters map onto fields of the same name. Every argument except aResponse is a String, so
	 * swapping two of them compiles without any warning.
	 */
	public PassionAuthResponse(String aApprovalCode, String aApprovalStatus,
			String aPaymentMerchant, String aPaymentMerchantEmail, String aPaymentMerchantPhone,
			String aProcessingMethod, String aReceiptImage, ServerResponse aResponse, String aTransactionIdentifier) {
	   approvalCode  = aApprovalCode;
	   approvalStatus  = aApprovalStatus;
	   paymentMerchant  = aPaymentMerchant;
	   paymentMerchantEmail  = aPaymentMerchantEmail;
	   paymentMerchantPhone  = aPaymentMerchantPhone;
	   processingMethod  = aProcessingMethod;
	   receiptImage  = aReceiptImage;
	   response  = aResponse;
	   transactionIdentifier  = aTransactionIdentifier;
	}

	
}

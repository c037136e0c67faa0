/*
 * Holds the result of a payment with the same fields as the authorization response: approval code
 * and status, merchant contact details, processing method, receipt image, a ServerResponse and a
 * transaction id. The explicit null initialisers match Java's defaults, so the no-argument
 * constructor gives an all-null instance.
 */
package zallenix.android.REST.representations.passions;

import zallenix.android.app.webservice.ServerResponse;

/**
 * Model object that handles payment response
 */
public class PassionPaymentResponse {

	   public String approvalCode  = null;
	   public String approvalStatus  = null;
	   public String paymentMerchant  = null;
	   public String paymentMerchantEmail  = null;
	   public String paymentMerchantPhone  = null;
	   public String processingMethod  = null;
	   public String receiptImage  = null;
	   public ServerResponse response  = null;
	   public String transactionIdentifier  = null;
	
	public PassionPaymentResponse() {
	}
	
	/**
	 * Parameters map onto fields of the same name. Only aResponse is not a String, so swapping any
	 * two other arguments compiles unnoticed.
	 */
	public PassionPaymentResponse(String aApprovalCode, String aApprovalStatus,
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

/*
 * Holds a pending order using the same JSON keys as MerchantOrder but without the ordered,
 * cancelled and completed dates; Gson fills each public String field from its @SerializedName key.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.SerializedName;

public class MerchantPendingOrder {
	
	@SerializedName("customerphone") public String CustomerPhone;
	@SerializedName("orderid") public String OrderID;
	@SerializedName("orderstatus") public String OrderStatus;
	@SerializedName("datepaid") public String DatePaid;
	@SerializedName("customeremail") public String CustomerEmail;
	@SerializedName("receiptURL") public String ReceiptURL;
	@SerializedName("customer") public String Customer;
	@SerializedName("totalamount") public String TotalAmount;
	
	/**
	 * Sets all eight fields in their declared order, which differs from the argument order of
	 * MerchantOrder's constructor.
	 */
	public MerchantPendingOrder(String aCustomerPhone, String aOrderID, String aOrderStatus, String aDatePaid, String aCustomerEmail, String aReceiptURL, String aCustomer, String aTotalAmount) {
		CustomerPhone = aCustomerPhone;
		OrderID = aOrderID;
		OrderStatus = aOrderStatus;
		DatePaid = aDatePaid;
		CustomerEmail = aCustomerEmail;
		ReceiptURL = aReceiptURL;
		Customer = aCustomer;
		TotalAmount = aTotalAmount;
	}
}

/*
 * Holds one order as Gson maps it from JSON: each @SerializedName gives the lower-case key that
 * fills the matching public field, and every value, dates and amount included, is kept as a
 * String.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.SerializedName;

public class MerchantOrder {

	@SerializedName("dateordered") public String DateOrdered;
	@SerializedName("customer") public String Customer;
	@SerializedName("customeremail") public String CustomerEmail;
	@SerializedName("customerphone") public String CustomerPhone;
	@SerializedName("orderid") public String OrderID;
	@SerializedName("receiptURL") public String ReceiptURL;
	@SerializedName("datecancelled") public String DateCancelled;
	@SerializedName("datecompleted") public String DateCompleted;
	@SerializedName("datepaid") public String DatePaid;
	@SerializedName("totalamount") public String TotalAmount;
	@SerializedName("orderstatus") public String OrderStatus;
	
	/**
	 * Sets only six fields, so DateOrdered, CustomerEmail, CustomerPhone, OrderID and ReceiptURL
	 * stay null on an order built here rather than parsed.
	 */
	public MerchantOrder(String aCustomer, String aDateCancelled, String aDateCompleted, String aDatePaid, String aTotalAmount, String aOrderStatus) {
		Customer = aCustomer;
		DateCancelled = aDateCancelled;
		DateCompleted = aDateCompleted;
		DatePaid = aDatePaid;
		TotalAmount = aTotalAmount;
		OrderStatus = aOrderStatus;
	}
}

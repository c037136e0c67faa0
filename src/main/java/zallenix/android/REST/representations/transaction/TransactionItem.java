/*
 * Holds one transaction mapped from JSON by Gson, keeping each wire value as a string. Getters
 * convert the date and amount strings to typed values on first use and cache them in their own
 * fields. Equality and hashing use transactionIdentifier alone.
 */
package zallenix.android.REST.representations.transaction;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TransactionItem implements Serializable
{
  public static final long serialVersionUID = 0L;
  /**
   * Twelve-hour clock with an AM/PM marker in the US locale, so 02:30:45 PM parses as 14:30:45.
   */
  public static final SimpleDateFormat TRANSACTION_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
  
  @SerializedName("transactionIdentifier")
  public String         transactionIdentifier;
  
  @SerializedName("transactiondate")                public String transactiondate;
  // Parsed lazily from transactiondate
  public Date           transactionDate, transactionDateOnly;
  
  @SerializedName("amount")                         public String amount;
  // Parsed lazily from amount
  private Double        Amount;
  
  @SerializedName("pat")               public String pat;
  @SerializedName("transactiontype")   public String transactiontype;
  @SerializedName("notes")             public String notes;
  public String maskedcard;
  @SerializedName("voidable")          public String voidable;
  @SerializedName("refundable")        public String refundable;
  @SerializedName("receipturl")        public String receipturl;
  @SerializedName("payee")             public String payee;
  @SerializedName("cardholder")        public String cardholder;
  @SerializedName("createdbyuser")     public String createdbyuser;
  @SerializedName("paymenttype")       public String paymenttype;
  @SerializedName("billingfirstname")  public String billingfirstname;
  @SerializedName("billinglastname")   public String billinglastname;
  public String phonenumber;
  public String email;
  
  /**
   * Parses once and caches the result; a null or unparseable string yields null, which is not
   * cached, so the parse is retried on later calls.
   */
  public Date getTransactionDate() { 
	  if( transactionDate == null ) {
		  try {
			  transactionDate = TRANSACTION_DATE_FORMAT.parse(transactiondate);
		  } catch( Exception x ) {
			  transactionDate = null;
		  }
	  }
	  return transactionDate;
  }
  
  /**
   * Zeroes the time fields in the default time zone so items from one local day get equal values;
   * stays null while the date cannot be parsed.
   */
  public Date getTransactionDateOnly() { 
	  if( transactionDateOnly == null ) {
		  Date dt = getTransactionDate();
		  if( dt != null ) {
			  Calendar c = Calendar.getInstance();
			  c.setTime(dt);
			  c.set(Calendar.HOUR_OF_DAY, 0);
			  c.set(Calendar.MINUTE, 0);
			  c.set(Calendar.SECOND, 0);
			  c.set(Calendar.MILLISECOND, 0);
			  transactionDateOnly = c.getTime();
		  }
	  }
	  return transactionDateOnly;
  }

  
  public String getPaymentID() { return transactionIdentifier; }

  /**
   * A null or non-numeric amount is never cached and reads as 0.0.
   */
  public double getAmount() {
	  if( Amount == null ) {
		  try {
			  Amount = Double.parseDouble(amount);
		  } catch(Exception x ) {}
	  }
	  return Amount == null ? 0.0 : Amount.doubleValue();
  }
  
  /**
   * True only for "yes" in any letter case.
   */
  public boolean isVoidable() { return voidable.equalsIgnoreCase("yes"); }
  public boolean isRefundable() { return refundable.equalsIgnoreCase("yes"); }
  
  /**
   * Also matches a bare identifier string; other types fall back to identity comparison.
   */
  @Override
  public boolean equals(Object o) {
	  if( o instanceof TransactionItem )
		  return ((TransactionItem)o).getPaymentID().equals(getPaymentID());
	  else if( o instanceof String )
		  return getPaymentID().equals((String)o);
	  else
		  return super.equals(o);
  }
  @Override
  public int hashCode() { return getPaymentID().hashCode(); }
}

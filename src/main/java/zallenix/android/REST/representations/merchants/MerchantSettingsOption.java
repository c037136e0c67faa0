/*
 * Holds a merchant's settings for Gson, storing most switches as "yes"/"no" strings with typed
 * accessors on top. Each boolean getter compares its string to "yes" ignoring case, so null, empty
 * or any other text reads as false, and each boolean setter writes back exactly "yes" or "no". The
 * Facebook and Twitter flags are worked out from their access codes on first read and then cached.
 * getDefaultSettings builds an instance with every switch off, and clone returns a shallow copy.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.SerializedName;

public class MerchantSettingsOption implements Cloneable
{
	   /**
	    * The is* getters compare against this constant without regard to case, so "YES" or "Yes"
	    * from the server also counts as true.
	    */
	   private static final String YES = "yes";
	   
	   public double deliveryFee;
	   public int minimumOrder;
	   public int maxMembersRange;
	   public int maxPaymentRange;
	   
	   public String cartPOSView;
	   public String allowDelivery;
	   public String allowPickup;
	   public String addressOrGeoLocation;
	   public String notificationPhone;
	   public String notificationEmail;
	   public String printerHeader;
	   public String printerFooter;
	   /**
	    * Fields given "" start non-null on a new instance, so their getters return empty text
	    * rather than null until Gson or a setter replaces them.
	    */
	   public String cartConsumerView = "";
	   public String cartVolunteerAccept = "";
	   
	   /**
	    * Several fields use a JSON key that differs from the Java name, such as convenienceFee
	    * here, cvv for requiredCCV or rate for taxRate; the annotation, not the field name,
	    * decides which key fills the field.
	    */
	   @SerializedName("convenienceFee")
	   public String iConvenienceFee = "";
	   @SerializedName("convenienceFeeType")
 	   public String iConvenienceFeeType = "";
	   public String cultureName = "";
	   @SerializedName("cvv")
	   public String requiredCCV = "";
	   public String facebookAccessCode = "";
	   public String facebookExpirationDate = "";
	   public String facebookId = "";
	   @SerializedName("getPaid")
	   public String iGetPaid = "";
	   @SerializedName("helpMe")
	   public String othersHelpMe = "";
	   public String paymentCampaign = "";
	   public String paymentDepartment = "";
	   public String paymentEvent = "";
	   @SerializedName("paymentEventValue")
	   public double paymentEventValue = 0;
	   public String paymentSessionTimeout = "";
	   public String paymentTeam = "";
	   public String paymentWorkStation = "";
	   public String postActionText = "";
	   public String postAmount = "";
	   public String postName = "";
	   @SerializedName("rate")
	   public String taxRate = "";
	   /**
	    * These fields have no initialiser, like cartPOSView through printerFooter above, so they
	    * start null, and getDefaultSettings does not assign them.
	    */
	   public String registerEnabled;
	   public String registerKickCash;
	   public String registerKickCheck;
	   public String registerKickCredit;
	   public String proximityPayment;
	   public String requireConvFee = "";
	   @SerializedName("signature")
	   public String iSignature = "";
	   @SerializedName("takePayment")
	   public String iTakeAPayment = "";
	   @SerializedName("tax")
	   public String requiredTax = "";
	   @SerializedName("tip")
	   public String allowTip = "";
	   public String twitterAccessCode = "";
	   public String twitterAccessSecretCode = "";
	   public String twitterUserName = "";
	   @SerializedName("zip")
	   public String requiredZip = "";
	   
	   /**
	    * These caches have three states for isFacebook and isTwitter: null means the flag is not
	    * yet derived from the access code, and after that the stored value is returned as is.
	    */
	   private Boolean isFacebookIntegrated = null;
	   private Boolean isTwitterIntegrated = null;

	/**
	 * Every boolean setter writes this value for false, so a field set through this class holds
	 * only "yes" or "no".
	 */
	private static final String NO = "no";
	   
	   /**
	    * Example: requiredTax "Yes" gives true, while null, "" or "1" give false; calling
	    * equalsIgnoreCase on the constant means a null field does not throw.
	    */
	   public boolean isRequiredTax() {
		   return YES.equalsIgnoreCase(requiredTax);
	   }
	   public void setRequiredTax(boolean requiredTax) {
		   this.requiredTax = requiredTax ? YES : NO;
	   }
	   
	   public boolean isConsumerView() {
		   return YES.equalsIgnoreCase(cartConsumerView);
	   }
	   public void setConsumerView(boolean consumerView) {
		   this.cartConsumerView = consumerView ? YES : NO;
	   }
	   
	   public boolean isVolunteerAccept() {
		   return YES.equalsIgnoreCase(cartVolunteerAccept);
	   }
	   public void setVolunteerAccept(boolean volunteerAccept) {
		   this.cartVolunteerAccept = volunteerAccept ? YES : NO;
	   }
	   
	   public String getTimeout() {
		   return paymentSessionTimeout;
	   }
	   public void setTimeout(String Timeout) {
		   this.paymentSessionTimeout = Timeout;
	   }	
	   
	   public String getPaymentCampaign() {
		   return paymentCampaign;
	   }
	   public void setPaymentCampaign(String paymentCampaign) {
		   this.paymentCampaign = paymentCampaign;
	   }

	   public String getPaymentDepartment() {
		   return paymentDepartment;
	   }
	   public void setPaymentDepartment(String paymentDepartment) {
		   this.paymentDepartment = paymentDepartment;
	   }

	   public String getPaymentEvent() {
		   return paymentEvent;
	   }
	   public void setPaymentEvent(String paymentEvent) {
		   this.paymentEvent = paymentEvent;
	   }

	   public double getPaymentEventValue() {
		   return paymentEventValue;
	   }
	   public void setPaymentEventValue(double paymentEventValue) {
		   this.paymentEventValue = paymentEventValue;
	   }	
	   
	   public String getPaymentTeam() {
		   return paymentTeam;
	   }
	   public void setPaymentTeam(String paymentTeam) {
		   this.paymentTeam = paymentTeam;
	   }
	   
	   public String getTaxRate() {
		   return taxRate;
	   }
	   public void setTaxRate(String taxRate) {
		   this.taxRate = taxRate;
	   }	
	     
	   public String getiConvenienceFee() {
		   return iConvenienceFee;
	   }
	   public void setiConvenienceFee(String iConvenienceFee) {
		   this.iConvenienceFee = iConvenienceFee;
	   }	
	     
	   /**
	    * Returns true only for "fixed" in any case; "%", "" and null all give false, so this check
	    * cannot tell a percentage fee from no fee, and isConvFeeNotApplicable is the check that
	    * can.
	    */
	   public boolean isConvenienceFeeType() {
		   return "fixed".equalsIgnoreCase(iConvenienceFeeType);
	   }
	   /**
	    * false stores "%" rather than "no", so the fee type set through this class is one of
	    * "fixed", "%" or "".
	    */
	   public void setConvenienceFeeType(boolean iConvenienceFeeType) {
		   if (iConvenienceFeeType)
           {
               this.iConvenienceFeeType = "fixed";
           }
           else
           {
               this.iConvenienceFeeType = "%";
           }
	   }
	   
	   /**
	    * Replaces a null type with "" before comparing, so the check itself can change the field;
	    * a type of "%" or "fixed" returns false.
	    */
	   public boolean isConvFeeNotApplicable() {
		   if (this.iConvenienceFeeType == null)
               this.iConvenienceFeeType = new String("");

           return this.iConvenienceFeeType.equalsIgnoreCase("");		   
	   }
	   
	   /**
	    * Emptying the type makes this check true and makes isConvenienceFeeType false.
	    */
	   public void setConvFeeNotApplicable() {
		   this.iConvenienceFeeType = new String("");		
	   }
	   
	   public boolean isSignature() {
		   return YES.equalsIgnoreCase(iSignature);
	   }
	   public void setiSignature(boolean iSignature) {
		   this.iSignature = iSignature ? YES : NO;
	   }	
	     
	   public boolean isRequiredCCV() {
		   return YES.equalsIgnoreCase(requiredCCV);
	   }
	   public void setRequiredCCV(boolean requiredCCV) {
		   this.requiredCCV = requiredCCV ? YES : NO;
	   }	

	   public boolean isAllowTip() {
		   return YES.equalsIgnoreCase(allowTip);
	   }
	   public void setAllowTip(boolean allowTip) {
		   this.allowTip = allowTip ? YES : NO;
	   }

	   public boolean isRequiredZip() {
		   return YES.equalsIgnoreCase(requiredZip);
	   }
	   public void setRequiredZip(boolean requiredZip) {
		   this.requiredZip = requiredZip ? YES : NO;
	   }
	   
	   /**
	    * Derived only while the cache is null: a non-empty facebookAccessCode gives true, and a
	    * null or empty one gives false. Later changes to the code are ignored until setFacebook
	    * overwrites the cache.
	    */
	   public boolean isFacebook() {
		   if (this.isFacebookIntegrated == null)
		   {
			   if (facebookAccessCode != null)
				   this.isFacebookIntegrated = (facebookAccessCode.length() > 0 ? true : false);
			   else
				   this.isFacebookIntegrated = false;
		   }
		   return this.isFacebookIntegrated;
	   }
	   public void setFacebook(boolean facebook) {
		   this.isFacebookIntegrated = facebook;
	   }
	   
	   /**
	    * Follows the same lazy rule as isFacebook, based on twitterAccessCode and cached in
	    * isTwitterIntegrated.
	    */
	   public boolean isTwitter() {
		   if (this.isTwitterIntegrated == null)
		   {
			   if (twitterAccessCode != null)
				   this.isTwitterIntegrated = (twitterAccessCode.length() > 0 ? true : false);
			   else
				   this.isTwitterIntegrated = false;
		   }
		   
		   return isTwitterIntegrated;
	   }
	   public void setTwitter(boolean twitter) {
		   this.isTwitterIntegrated = twitter;
	   }	
	   
	   public boolean isITakeAPayment() {
		   return YES.equalsIgnoreCase(iTakeAPayment);
	   }
	   public void setITakeAPayment(boolean iTakeAPayment) {
		   this.iTakeAPayment = iTakeAPayment ? YES : NO;
	   }
	   
	   public boolean isIGetPaid() {
		   return YES.equalsIgnoreCase(iGetPaid);
	   }
	   public void setIGetPaid(boolean iGetPaid) {
		   this.iGetPaid = iGetPaid ? YES : NO;
	   }	 

	   public boolean isOthersHelpMe() {
		   return YES.equalsIgnoreCase(othersHelpMe);
	   }
	   public void setOthersHelpMe(boolean othersHelpMe) {
		   this.othersHelpMe = othersHelpMe ? YES : NO;
	   }	 
	   
	   public boolean isPostAmount() {
		   return YES.equalsIgnoreCase(postAmount);
	   } 
	   public void setPostAmount(boolean iPostAmount) {
		   this.postAmount = iPostAmount ? YES : NO;
	   }
	   
	   public boolean isPostName() {
		   return YES.equalsIgnoreCase(postName);
	   } 
	   public void setPostName(boolean iPostName) {
		   this.postName = iPostName ? YES : NO;
	   }
	   
	   public String getPostActionText() {
		   return postActionText;
	   }
	   public void setPostActionText(String iPostActionText) {
		   this.postActionText = iPostActionText;
	   }
	   
	   /**
	    * Object.clone copies each field, which is a full copy here because every field is a
	    * primitive, a String or a Boolean, including the cached integration flags.
	    */
	   @Override
		public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	/**
	 * Builds settings with every yes/no switch set to "no", a tax rate and convenience fee of
	 * "0.0" and a "fixed" fee type, so isConvFeeNotApplicable returns false on the result.
	 */
	public static MerchantSettingsOption getDefaultSettings() {
		   MerchantSettingsOption settings = new MerchantSettingsOption();
		   settings.taxRate = "0.0";
		   settings.requiredTax = NO;
		   settings.requiredCCV = NO;
		   settings.allowTip = NO;
		   settings.requiredZip = NO;
		   // Empty access codes make isFacebook and isTwitter derive false on their first call on
		   // these defaults.
		   settings.facebookAccessCode = "";
		   settings.facebookId = "";
		   settings.twitterAccessCode = "";
		   settings.twitterAccessSecretCode = "";
		   settings.iTakeAPayment = NO;
		   settings.iGetPaid = NO;
		   settings.othersHelpMe = NO;
		   settings.iConvenienceFee = "0.0";
		   settings.iConvenienceFeeType = "fixed";
		   settings.iSignature = NO;
		   settings.cartConsumerView = NO;
		   settings.cartVolunteerAccept = NO;
		   
		   // The timeout is the string "0" rather than empty; fields not assigned here keep their
		   // declared initial values, for example deliveryFee stays 0 and cartPOSView stays null.
		   settings.paymentSessionTimeout = "0";
		   settings.paymentCampaign = "";
		   settings.paymentDepartment = "";
		   settings.paymentEvent = "";
		   settings.paymentEventValue = 0;
		   settings.paymentTeam = "";
		   settings.postActionText = "";
		   settings.postAmount = NO;
		   settings.postName = NO;
		   
		   return settings;
	   }
}

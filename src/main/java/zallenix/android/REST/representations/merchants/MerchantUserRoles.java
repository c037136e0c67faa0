/*
 * Holds a user's role flags as strings, where "1" marks a granted role, with boolean checks over
 * some of them. Each check calls equalsIgnoreCase on its own field, so that field must be non-null
 * before the check is called. allowDiscount, cashDrawer, inventoryManagement and the proximity
 * flags have no check and are read directly.
 */
package zallenix.android.REST.representations.merchants;

public class MerchantUserRoles {

	public String admin;
	public String allowDiscount;
	public String cartConsumerPay;
	public String cartVolunteerAccept;
	public String cashDrawer;
	public String inventoryManagement;
	public String proximityAdmin;
	public String proximityCashier;
	public String proximityOwner;
	public String refundTrans;
	public String refundVoid;
	public String socialAdmin;
	public String socialInvite;
	public String socialMsg;
	public String viewMembers;
	public String voidTrans;
	
	public boolean isAdmin()
	{
		// Only the string "1" grants the role; "0", "true" and "" all give false.
		return admin.equalsIgnoreCase("1") ? true : false;
	}
	
	public boolean isCartConsumerPay()
	{
		return cartConsumerPay.equalsIgnoreCase("1") ? true : false;
	}
	
	public boolean isCartVolunteerAccept()
	{
		return cartVolunteerAccept.equalsIgnoreCase("1") ? true : false;
	}
	
	public boolean canVoidTrans() {
		return voidTrans.equalsIgnoreCase("1") ? true : false;
	 }
	
	 public boolean canRefundTrans() {
		return refundTrans.equalsIgnoreCase("1") ? true : false;
	 }
	
	 public boolean canRefundVoid() {
		return refundVoid.equalsIgnoreCase("1") ? true : false;
	 }
	 
	 public boolean isSocialAdmin()
	 {
		 return socialAdmin.equalsIgnoreCase("1") ? true : false;
	 }

	 public boolean isSocialInvite()
	 {
		 return socialInvite.equalsIgnoreCase("1") ? true : false;
	 }	

	 public boolean isSocialMsg()
	 {
		 return socialMsg.equalsIgnoreCase("1") ? true : false;
	 }

	 public boolean canViewMembers() {
		return viewMembers.equalsIgnoreCase("1") ? true : false;
	 }
}

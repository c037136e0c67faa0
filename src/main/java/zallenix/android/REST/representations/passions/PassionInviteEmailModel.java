package zallenix.android.REST.representations.passions;

/**
 * This is the model object to interact with the local serverm
 * It takes in information necessary to send invitations
 */
public class PassionInviteEmailModel {

	   public String type  = null;
	   public String  clientnumber = null;
	   public String  email = null;
	   public String message = null;
	   public String typeid = null;
	
	public PassionInviteEmailModel() {
		
	}
	/**
	 * Email comes before message here, unlike PassionInviteModel, where the cellphone number is
	 * passed last.
	 */
	public PassionInviteEmailModel(String type,
			String clientnumber,  String email,
			String message,
			String typeid
			) {
		   this.type  = type;
		   this.clientnumber = clientnumber;
		   this.email = email;
		   this.message = message;		   
		   this.typeid = typeid;
	}



}

package zallenix.android.REST.representations.passions;

/**
 * This is the model object to interact with the local serverm
 * It takes in information necessary to send invitations
 */
public class PassionInviteModel {

	   public String type  = null;
	   public String  clientnumber = null;
	   public String cellphonenumber = null;
	   public String message = null;
	   public String typeid = null;
	
	public PassionInviteModel() {
		
	}
	/**
	 * The cellphone number is the last parameter, after typeid, though its field is declared
	 * third.
	 */
	public PassionInviteModel(String type,
			String clientnumber,  String message,
			String typeid,String aCellphonenumber
			) {
		   this.type  = type;
		   this.clientnumber = clientnumber;
		   this.cellphonenumber = aCellphonenumber;
		   this.message = message;		   
		   this.typeid = typeid;
	}



}

package zallenix.android.REST.representations.passions;

/**
 * Model object that handles creating new Memberships
 */
public class PassionJoinModel {

	public String memberID;
			
	/**
	 * memberID is the only state, and this is the only constructor, so the ID must be supplied.
	 */
	public PassionJoinModel(String aMemberID) {
		super();

		this.memberID = aMemberID;
		
	}

}

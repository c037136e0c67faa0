package zallenix.android.app.location;

/**
 * Coordinates as decimal strings, filled by LocationEngine before posting.
 */
public class LocationDataModel {
	
	public String longitude = null;
	public String latitude = null;
	
	public LocationDataModel() {
	}
	
	public LocationDataModel(String aLongitude, String aLatitude) {
		longitude = aLongitude;
		latitude = aLatitude;
	}
}

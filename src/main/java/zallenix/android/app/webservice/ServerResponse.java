/*
 * Gson model mapping the JSON keys ResponseCode, ResponseMessage and id onto string fields, which
 * only the constructor and Gson set and the getters read.
 */
package zallenix.android.app.webservice;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {

	@SerializedName("ResponseCode")
	String mCode;
	
	@SerializedName("ResponseMessage")
	String mMessage;
	
	@SerializedName("id")
	String mId;
	
	public ServerResponse(String aCode, String aMsg, String aId) {
		mCode = aCode;
		mMessage = aMsg;
		mId = aId;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public String getCode() {
		return mCode;
	}
	
	public String getId() {
		return mId;
	}
}

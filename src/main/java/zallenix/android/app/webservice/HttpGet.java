/*
 * Runnable GET request that stores the RESTkit response, reports its status like the other request
 * tasks, and lets the caller parse the JSON payload afterwards into a collection type.
 */
package zallenix.android.app.webservice;

import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;

import java.lang.reflect.Type;

public class HttpGet extends ZallenixRestTask {
	
	public HttpGet(String aUri, IWebServiceListener aClient) {
		super(aUri,aClient);
	}
	
	public HttpGet(String aUri, int aReqId, IWebServiceListener aClient) {
		super(aReqId,aUri,aClient);
	}
	
    public void run() {       
    	startWatchDog();
        try {
		    mResp = RESTkit.sharedClient().getData(mUri);
             
            if(mListener != null) {
            	cancelWatchDog();	
            	mStatus = getStatus();
     			mListener.onRequestComplete(mStatus, mReqId);
            }            
		} catch (IllegalAccessException e) {
			ZallenixDEBUG.log(e.toString());
			e.printStackTrace();
		} catch (InstantiationException e) {
			ZallenixDEBUG.log(e.toString());
			e.printStackTrace();
		} catch (Exception e) {
			ZallenixDEBUG.log(e.toString());
			e.printStackTrace();
		}
    }
    
	/**
	 * Call only after getStatus returned 200, which fills mPayload and mGson. A null payload, a
	 * literal "[]" in any case, or a non-JSON encoding all give null, so an empty JSON array comes
	 * back as null rather than an empty list.
	 */
	public <T> T getDataAsArrayList(Type aType) {
		T retVal = null;
		
		if(mPayload == null) {
			retVal = null;
		}
		else {
			if(mPayload.equalsIgnoreCase("[]")) {
				//empty json array
				retVal = null;
			}
			else {
				if(RESTkit.sharedClient().getEncoding() == RESTkit.Encoding.JSON)	{
					retVal = mGson.fromJson(mPayload, aType);
				}
				else {
					ZallenixDEBUG.log("----- ERROR : XML format is not supported -------");
				}
			}
		}		
		return retVal;
	}
}

/*
 * Runnable DELETE request: run sends a DELETE to the task's URI through the shared RESTkit client
 * and, when a listener exists, stops the watchdog, reads the status via getStatus and reports it
 * with the request id.
 */
package zallenix.android.app.webservice;

import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;

public class HttpDelete extends ZallenixRestTask {
	private String mReqKey = null;
	private String mReqValue = null;
	
	public HttpDelete(String aUri, int aReqId, IWebServiceListener aClient) {
		super(aReqId,aUri,aClient);
	}
	
	
	public HttpDelete(String aUri, int aReqId, String aReqKey, String aReqValue, IWebServiceListener aClient) {
		super(aReqId,aUri,aClient);
		mReqValue = aReqValue;
		mReqKey = aReqKey;
	}


	/**
	 * Without a request id the inherited mReqId stays -1.
	 */
	public HttpDelete(String aUri, String aReqKey, String aReqValue, IWebServiceListener aClient) {
			super(aUri,aClient);
			mReqValue = aReqValue;
			mReqKey = aReqKey;
	}
	

	    public void run() {       

     		startWatchDog();
               
            // Exceptions are only logged; the watchdog keeps running, so a listener still receives
            // -100 when the 50-second timeout fires.
            try {
				mResp = RESTkit.sharedClient().deleteData(mUri);
	             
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
}

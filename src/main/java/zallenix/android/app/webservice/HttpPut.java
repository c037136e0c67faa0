/*
 * Runnable PUT request, shaped like HttpPost, that sends an optional typed object through
 * RESTkit's putData and reports the status to its listener.
 */
package zallenix.android.app.webservice;

import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.RESTkit;

public class HttpPut<T> extends ZallenixRestTask {
	
	T mSrc = null;
	private Class<T> clazz = null;
	
	
	/**
	 * Leaves mSrc and clazz null, and both are passed as null to putData.
	 */
	public HttpPut(String aUri, int aReqId, IWebServiceListener aClient) {
		super(aReqId, aUri, aClient);		
		mReqId = aReqId;
	}
	
	
	public HttpPut(String aUri, T aData, Class<? extends T> clazz, int aReqId, IWebServiceListener aClient) {
		super(aReqId, aUri, aClient);
		this.clazz = (Class<T>) clazz;
		mSrc = aData;
		mReqId = aReqId;
	}
	
	public HttpPut(String aUri, T aData, Class<? extends T> clazz, IWebServiceListener aClient) {
		super(aUri,aClient);
		this.clazz = (Class<T>) clazz;
		mSrc = aData;
	}
		

    public void run() { 
    	
    	startWatchDog();

    	// Unlike HttpGet and HttpDelete, the handlers here cancel the watchdog, so no -100 timeout
    	// follows a caught exception; other exceptions propagate out of run.
    	try {
			mResp = RESTkit.sharedClient().putData(mUri, mSrc, clazz);
            
            if(mListener != null) {
            	cancelWatchDog();
        	   mStatus = getStatus();
    			mListener.onRequestComplete(mStatus, mReqId);            
            }
		} catch (IllegalAccessException e) {
			cancelWatchDog();
			ZallenixDEBUG.log(e.toString());
			e.printStackTrace();
		} catch (InstantiationException e) {
			cancelWatchDog();
			ZallenixDEBUG.log(e.toString());
			e.printStackTrace();
		}
      }
}

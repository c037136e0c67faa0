/*
 * Base class for the request tasks: a subclass's run starts a watchdog, performs the call, then
 * cancels it and calls getStatus, which checks the response, reads a 200 body into mPayload and
 * builds mGson for the parsing methods. The watchdog reports -100 after 50 seconds and detaches
 * the listener. getStatus returns the HTTP code for 200, 0 for other codes unless a required
 * status line is captured, and -500 for a missing response or entity or an unreadable body.
 */
package zallenix.android.app.webservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.restkit.Client;
import zallenix.android.restkit.RESTkit;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public abstract class ZallenixRestTask implements Runnable {
		
	public static final int COMPLETED = 2;
	public static final int PENDING = 1;
	static final int IDLE = 0;
	public int mState = IDLE;
	HttpResponse mResp = null;
	String mPayload = null;
	Gson mGson = null;
		
	
	protected int mStatus;
	
	protected int mReqId = -1;
	protected String mUri = null;
	
	protected IWebServiceListener mListener = null;
	Timer mTimer = null;
	static final int TIMEOUT_TRESHOLD_IN_SEC = 50;
	/**
	 * One TimerTask per task object, and a TimerTask can be scheduled only once, so startWatchDog
	 * must run at most once per instance.
	 */
	TimerTask mTimeOutTask = new TimerTask() {

	// Runs on the timer thread; nulling mListener stops a later successful run from reporting
	// again, because each run checks the listener first.
	public void run() {
			ZallenixDEBUG.log("------ WARNING : Web Request " + TIMEOUT_TRESHOLD_IN_SEC + " sec TIMEOUT reached !!!! ------");
			mState = COMPLETED;
			if(mListener != null) {
				mListener.onRequestComplete(-100, mReqId);
			}
			mListener = null;
	 }
    };
    
    private boolean mRequiredStatusLine = false;
    private String mStatusLine = "";
	
	public ZallenixRestTask(String aUri, IWebServiceListener aClient) {
		mUri = aUri;
		mListener = aClient;
		mStatus = 0;
		mState = IDLE;
	}

	public ZallenixRestTask(int aReqId, String aUri, IWebServiceListener aClient) {
		mReqId = aReqId;
		mUri = aUri;
		mListener = aClient;
		mStatus = 0;
		mState = IDLE;
	}

	public void run() {	
	}
	
	/**
	 * No listener means no timer, so tasks without a listener never time out.
	 */
	protected  void startWatchDog() { 
		 if(mListener != null) {
			   mTimer = new Timer();
			   ZallenixDEBUG.log("Watchdog STARTED ->");
			   mTimer.schedule(mTimeOutTask, TIMEOUT_TRESHOLD_IN_SEC*1000);
		  }
	}
	
	protected  void cancelWatchDog() { 
		ZallenixDEBUG.log("<- Watchdog STOPPED");
		// no timer is started without a listener
		if(mTimer != null) {
			mTimer.cancel();
		}
	}
	
	/**
	 * Marks the task completed and derives the result: 200 with a body returns 200 and fills
	 * mPayload; 404 returns 0; 204 returns 204 and stores the reason phrase only after
	 * setRequiredStatusLine(true), otherwise 0.
	 */
	public int getStatus() {
		
		mState = COMPLETED;
		int retVal = 0;
		
		
		if(mResp == null) {
			retVal = -500;
		}
		else {
			retVal = mResp.getStatusLine().getStatusCode();	
			
			ZallenixDEBUG.log("-------- RestTask::getStatus() = " + retVal + "  ---------------");
			ZallenixDEBUG.log("-------- RestTask::getStatus() reason phrase= " + mResp.getStatusLine().getReasonPhrase() + "  ---------------");
			//when a status line is required, 204 and 400 responses only keep the reason phrase
			if(((retVal == HttpStatus.SC_NO_CONTENT) || (retVal == HttpStatus.SC_BAD_REQUEST)) && isRequiredStatusLine())
			{
				mStatusLine = mResp.getStatusLine().getReasonPhrase();
			}
			else {
				
							
				// Non-200 codes return before the entity is read, so mPayload and mGson keep their
				// earlier values.
				if(retVal != HttpStatus.SC_OK) {
					retVal = 0;
					return retVal;
				}
				HttpEntity ret = mResp.getEntity();
				
				if(ret == null) {
					ZallenixDEBUG.log("--------- WARNING - RestTask::getStatus() : response entity is NULL !!!  ---------");
					retVal = -500;
				}
				else {
					try{
						InputStream in = ret.getContent();
	    		
						mPayload = Client.convertStreamToString(in);
						
						in.close();
				
						if(ZallenixDEBUG.usingJSONFormatter()) {
							ZallenixDEBUG.log(mResp, ZallenixDEBUG.Options.SKIP_ENTITY);
							ZallenixDEBUG.log(mPayload, ZallenixDEBUG.Options.AS_FORMATTED_JSON);
						}
						else {
							ZallenixDEBUG.log(mResp, mPayload);
						}
						// mGson is created only on this success path, so getDataAsInstance depends
						// on a prior 200 result.
						mGson = new GsonBuilder().serializeNulls().create();
					}
					catch(Exception e) {
						ZallenixDEBUG.log(e.toString());
						retVal = -500;
					}					
				}			
			}
		}	
		
		return retVal;
	}
	
	/**
	 * Requires a response; with mResp null this throws NullPointerException.
	 */
	public String getResponseMessage() {
		return mResp.getStatusLine().getReasonPhrase().toString();
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getDataAsInstance(Class<T> aClass) {
				
		T retVal = null;
				
		if(RESTkit.sharedClient().getEncoding() == RESTkit.Encoding.JSON)	{
			retVal = mGson.fromJson(mPayload, aClass);
		}
		else {
			ZallenixDEBUG.log("------- XML format is not presently supported --------");
		}
		
		return retVal;
	}

	public boolean isRequiredStatusLine() {
		return mRequiredStatusLine;
	}

	public void setRequiredStatusLine(boolean requiredStatusLine) {
		this.mRequiredStatusLine = requiredStatusLine;
	}

	public String getStatusLine() {
		return mStatusLine;
	}

	
	
}

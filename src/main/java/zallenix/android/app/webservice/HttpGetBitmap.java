/*
 * Downloads an image with its own Apache HttpClient instead of RESTkit, decodes it at reduced size
 * and stores the bitmap in the DataCacheEngine campaignAds cache under the id given at
 * construction. run wraps download with the inherited watchdog and reports mStatus directly
 * instead of calling getStatus, so mPayload stays unset and run itself does not change mState.
 * mStatus ends as the HTTP code, or -1 after an exception inside download.
 */
package zallenix.android.app.webservice;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import zallenix.android.base.ZallenixDEBUG;
import zallenix.android.helpers.DataCacheEngine;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpGetBitmap extends ZallenixRestTask {
	private DataCacheEngine mDataCache = null;
	private String mID = null;
	
	public HttpGetBitmap(int aReqId, String aUri, String aID, IWebServiceListener aClient) {
		super(aReqId,aUri,aClient);
		mID = aID;
	}
	

    /**
     * download catches every exception itself, so cancelWatchDog is reached whenever download
     * returns; the catch here only sees exceptions thrown by the listener.
     */
    public void run() {       
    	startWatchDog();
        	
            try {
				download(mUri);
	             
	             cancelWatchDog();	
	             if(mListener != null) {
	            	mListener.onRequestComplete(mStatus, mReqId);
	            }
			} 
            catch (Exception e) {
				ZallenixDEBUG.log(e.toString());
				e.printStackTrace();
			}      
	 }
    
	private void download(String aUrl)	{
    	
		ZallenixDEBUG.log("---- HttpGetBitmap::download() IN : -----");
		
		HttpClient client = new DefaultHttpClient();
        org.apache.http.client.methods.HttpGet getRequest = 
        	new org.apache.http.client.methods.HttpGet(aUrl);
        
        try {
        	
        	ZallenixDEBUG.log("----- Client::downloadBitmap() next executing url : " + aUrl + " ------");
        	
            HttpResponse response = client.execute(getRequest);
            mStatus = response.getStatusLine().getStatusCode();

            // A non-200 code returns before the body is read, leaving mStatus as that code and the
            // cache untouched; the outer finally still shuts the connection manager down.
            if (mStatus != HttpStatus.SC_OK) { 
                ZallenixDEBUG.log("ImageDownloader : Error " + mStatus + 
                        " while retrieving bitmap from " + aUrl); 
                return; 
            }
            
            
            HttpEntity entity = response.getEntity(); 
            if (entity != null) { 
                InputStream inputStream = null; 
                try { 
                    inputStream = entity.getContent();
                    
                    // decode at half width and height
                    BitmapFactory.Options bpo = new BitmapFactory.Options();
                    bpo.inSampleSize=2;
               	    Bitmap bmap = BitmapFactory.decodeStream(inputStream, null, bpo);
               	    
               	    ZallenixDEBUG.log("---- Bitmap uri : " + aUrl + " downloaded successfully -----");
               	    
               	    mDataCache = DataCacheEngine.connect();
                   
               	    mDataCache.campaignAds.put(mID, bmap);
                } 
                finally { 
                    if (inputStream != null) { 
                        inputStream.close(); 
                    }  
                    // Releases the entity after the stream is closed, even if decoding or caching
                    // threw.
                    entity.consumeContent(); 
                }
                
            }
                
        } 
        catch (IOException ioe) {
        	getRequest.abort();
            ZallenixDEBUG.log( " I/O error while retrieving bitmap from " + aUrl + " Exception = " + ioe.getMessage());
            
            // -1 marks a transport or processing failure, distinct from any HTTP status code.
            this.mStatus = -1;
        } catch (IllegalStateException ise) {
        	getRequest.abort();
        	ZallenixDEBUG.log( " Incorrect URL: " + aUrl);
        	
        	this.mStatus = -1;
        } catch (Exception ex) {
        	getRequest.abort();
        	ZallenixDEBUG.log(" Error while retrieving bitmap from " + aUrl + " Exception = " + ex.getMessage());
        	
        	this.mStatus = -1;
        } finally {
        	// Runs on every path, including the early return, so each call's client is closed.
        	client.getConnectionManager().shutdown();
        }
       
        ZallenixDEBUG.log("---- HttpGetBitmap::download() OUT. -----");
        
    }
	
	
    /**
     * Clearing the listener silences both the completion callback and the watchdog timeout, since
     * both check mListener when they run.
     */
    public void resetListener() {
    	mListener = null;
    }
	
}

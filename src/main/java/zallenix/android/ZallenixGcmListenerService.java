package zallenix.android;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

import zallenix.android.base.ZallenixDEBUG;

/**
 * For Google Cloud Messenging (gcm) to receive messages.  It just needs a class in here.
 */
public class ZallenixGcmListenerService extends GcmListenerService
{
	/**
	 * Called by the GCM library for each incoming message; the sender and payload are only logged.
	 */
	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		ZallenixDEBUG.log("ATTENTION:  ZallenixGcmListenerService::onMessageReceived needs to finish being written!!!");
	}
}

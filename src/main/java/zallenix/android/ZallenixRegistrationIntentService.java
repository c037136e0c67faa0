/*
 * Requests a GCM registration token from InstanceID and logs it. The IntentService runs
 * onHandleIntent on a worker thread, so the blocking getToken call stays off the main thread.
 */
package zallenix.android;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;

import zallenix.android.base.ZallenixDEBUG;

/**
 * This class is important for Google Cloud Messaging (GCM).
 * It fetches the GCM registration token and logs it.
 */
public class ZallenixRegistrationIntentService extends IntentService
{
	private static final String[] TOPICS = {"global"};
	
	public ZallenixRegistrationIntentService()
	{
		super("ZallenixRegistrationIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		PreferenceManager.getDefaultSharedPreferences(this);
		
		try
		{
			synchronized("ZallenixRegistrationIntentService")
			{
				InstanceID instanceID = InstanceID.getInstance(this);
				
				String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
				
				ZallenixDEBUG.log("Got registration token: " + token);
			}
		}
		catch (Exception e)
		{
			ZallenixDEBUG.log("Failed to complete token refresh. err msg: " + e.toString());
		}
	}
}

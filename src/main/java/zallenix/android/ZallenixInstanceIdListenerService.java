package zallenix.android;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * For GCM implementation.  This is a place holder.
 */
public class ZallenixInstanceIdListenerService extends InstanceIDListenerService
{
}

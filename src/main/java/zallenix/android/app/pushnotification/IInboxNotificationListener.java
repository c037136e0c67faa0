package zallenix.android.app.pushnotification;

/**
 * Called by InboxManager after a single count changes or all counts are synced.
 */
public interface IInboxNotificationListener {
	public void onPushNotification(InboxManager.MsgType aMsgType);
	public void onInboxSync();
}

package zallenix.android.app.inactivity;

/**
 * Called on each inactivity logout, just before the heartbeat stops.
 */
public interface ILogoutListener {
	public void onLogout();
}

package zallenix.android.helpers;

/**
 * A splash dialog that can be opened and closed.
 */
public interface ISplashScreen {
	void open();

	void close();

	boolean isShowing();
}

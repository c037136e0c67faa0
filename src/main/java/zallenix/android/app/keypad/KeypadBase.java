package zallenix.android.app.keypad;

/**
 * Gets one digit string or "BACK_SPACE" per key press from KeypadListener.
 */
public interface KeypadBase {
	public void newInput(String aInput);
	public KeypadListener getListener();
}

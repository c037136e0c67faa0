package zallenix.android.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import zallenix.android.R;
import zallenix.android.ui.DateRangeSelectorActivity;

/**
 * Opens screens as the app joins them (the intent one screen started opens the next) and closes
 * every screen a test opened, finishing it first, so that the statics a screen clears only when
 * it finishes don't outlive the test.
 */
public final class Screens {

	private static final List<ActivityController<?>> OPEN = new ArrayList<ActivityController<?>>();

	private Screens() {
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		OPEN.add(c);
		return c.get();
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, null);
	}

	/** The intent the screen started last; it must name the given screen. */
	public static Intent started(Activity from, Class<? extends Activity> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started by " + from.getClass().getSimpleName(), i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Opens the screen that from started last, which must be the given one. */
	public static <T extends Activity> T next(Activity from, Class<T> cls) {
		return start(cls, started(from, cls));
	}

	/**
	 * From a member's detail screen: opens its send screen (the action button), writes the message,
	 * sends it by the channel's button and waits until the send screen closes.
	 */
	public static <T extends Activity> T sendMessage(Activity detail, Class<T> sendScreen, String message, int channel) {
		detail.findViewById(R.id.imageButtonAction).performClick();
		T send = next(detail, sendScreen);
		((EditText) send.findViewById(R.id.editMessage)).setText(message);
		send.findViewById(R.id.buttonAction).performClick();
		send.findViewById(channel).performClick();
		Wait.until("the send", send::isFinishing);
		return send;
	}

	/** Hands the result child finished with back to parent, which started it with request. */
	public static void returnResult(Activity parent, Intent request, Activity child) {
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Types a date key by key, as the date fields take it (their filter adds the slashes). */
	public static void typeDate(EditText field, String digits) {
		for (char c : digits.toCharArray()) {
			field.append(String.valueOf(c));
		}
	}

	/** Picks a range (dates as MMddyy keys) with the screen's Select range button and hands it back. */
	public static void chooseRange(Activity screen, String from, String to) {
		screen.findViewById(R.id.buttonSelectRange).performClick();
		Intent rangeIntent = started(screen, DateRangeSelectorActivity.class);
		DateRangeSelectorActivity range = start(DateRangeSelectorActivity.class, rangeIntent);
		typeDate((EditText) range.findViewById(R.id.editStartingDate), from);
		typeDate((EditText) range.findViewById(R.id.editEndDate), to);
		range.getActionButton().performClick();
		assertTrue(range.isFinishing());
		returnResult(screen, rangeIntent, range);
	}

	/** Waits until no progress dialog shows any more: the screen's requests have been answered. */
	public static void settle(String what) {
		Wait.until(what, () -> {
			android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			return !(d instanceof android.app.ProgressDialog) || !d.isShowing();
		});
	}

	/** Finishes and destroys every screen opened since the last call, newest first. */
	public static void closeAll() {
		for (int i = OPEN.size() - 1; i >= 0; i--) {
			ActivityController<?> c = OPEN.get(i);
			try {
				c.get().finish();
				c.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already finished and destroyed by the app itself
			}
		}
		OPEN.clear();
	}
}

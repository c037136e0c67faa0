package zallenix.android.inventory;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Method;

import zallenix.android.testing.LoginScreenState;
import zallenix.android.testing.MerchantDesk;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Wait;
import zallenix.android.ui.merchant.ShowMerchantDetails;

/**
 * Jane's dashboard of the Corner Coffee House (merchant 20), and the screens it starts: from a
 * tile, or from a method a test calls as its layout would, opening the screen with the intent and
 * shared state they leave.
 */
final class Desk {

	private Desk() {
	}

	static ShowMerchantDetails open() {
		LoginScreenState.set();
		return MerchantDesk.dashboard();
	}

	/** Taps the dashboard's tile with the label and opens the screen it starts. */
	static <T extends Activity> T tile(ShowMerchantDetails desk, String label, Class<T> screen) {
		T opened = Screens.start(screen, MerchantDesk.tap(desk, label, screen));
		Screens.settle(screen.getSimpleName());
		return opened;
	}

	/** Calls the dashboard's method (a layout handler gets no view) and opens the screen it starts. */
	static <T extends Activity> T call(ShowMerchantDetails desk, String method, Class<T> screen) {
		try {
			for (Method m : ShowMerchantDetails.class.getDeclaredMethods()) {
				if (m.getName().equals(method)) {
					m.setAccessible(true);
					m.invoke(desk, m.getParameterTypes().length == 0 ? new Object[0] : new Object[] { null });
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		T opened = Screens.start(screen, Opened.screen(desk, screen));
		Screens.settle(screen.getSimpleName());
		return opened;
	}

	/**
	 * Back from a screen the parent started: the parent gets its result and comes to the front
	 * again (paused and resumed, as under a screen that was on top of it).
	 */
	static void back(Activity parent, Intent request, Activity child) {
		Screens.returnResult(parent, request, child);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(parent);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(parent);
		Screens.settle(parent.getClass().getSimpleName());
	}

	/** The list inside a pull-to-refresh view. */
	static ListView list(Activity screen, int id) {
		return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
	}

	/** Clicks the view that shows the text (a button without an id). */
	static void click(Activity screen, String text) {
		View v = find(screen.getWindow().getDecorView(), text);
		if (v == null) {
			throw new AssertionError("no view shows " + text);
		}
		v.performClick();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits until the list's rows show these texts ("|" between rows) in the view. */
	static void expect(ListView list, int viewId, String texts) {
		Wait.until(texts, () -> texts.equals(Rows.texts(list, viewId)));
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}

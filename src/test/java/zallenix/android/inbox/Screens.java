package zallenix.android.inbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import zallenix.android.R;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.testing.Wait;

/** Moves between the inbox, campaign, offer and transaction screens as the app does. */
final class Screens {

	private Screens() {
	}

	/** The app's caches emptied as on logout (they outlive each test in one JVM). */
	static void cleanCache() {
		DataCacheEngine.connect().clean(RuntimeEnvironment.getApplication());
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Starts the screen the activity opened last (waiting for a delayed start). */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Wait.until(screen.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent i = shadowOf(from).getNextStartedActivity();
		if (!i.getComponent().getClassName().equals(screen.getName())) {
			throw new AssertionError("opened " + i.getComponent().getClassName());
		}
		return start(screen, i);
	}

	/** Clicks a row of a list whose header rows come first, as a tap would. */
	static void clickRow(ListView list, int row) {
		int position = list.getHeaderViewsCount() + row;
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	/** The text of the textValue view inside one of the detail screens' label rows. */
	static String value(Activity a, int rowId) {
		return ((TextView) a.findViewById(rowId).findViewById(R.id.textValue)).getText().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}

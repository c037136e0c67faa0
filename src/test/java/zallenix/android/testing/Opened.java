package zallenix.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowActivity;

/**
 * What a screen opened: waits until the newest started activity is the given one, takes it off
 * Robolectric's lists of started activities (both, when it was started for a result), and returns
 * its intent, to build that screen with or to hand a result back for.
 */
public final class Opened {

	private Opened() {
	}

	public static Intent screen(Activity from, Class<?> opened) {
		final ShadowActivity s = shadowOf(from);
		Wait.until(opened.getSimpleName(), () -> s.peekNextStartedActivity() != null
				&& opened.getName().equals(s.peekNextStartedActivity().getComponent().getClassName()));
		Intent intent = s.getNextStartedActivity();
		ShadowActivity.IntentForResult forResult = s.peekNextStartedActivityForResult();
		if (forResult != null && forResult.intent.filterEquals(intent)) {
			s.getNextStartedActivityForResult();
		}
		return intent;
	}
}

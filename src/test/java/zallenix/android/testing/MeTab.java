package zallenix.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import zallenix.android.app.cardswipe.CardSwipe;
import zallenix.android.app.cardswipe.CardSwipeService;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.ui.ShowMe;

/**
 * Starts the Me tab (ShowMe) as its tab does, with the card-reader service bound as the host
 * binds it; stop() ends what ShowMe starts (HeartBeat, the card-reader binding).
 */
public final class MeTab {

	private MeTab() {
	}

	public static ActivityController<ShowMe> start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CardSwipeService.class),
				Robolectric.buildService(CardSwipeService.class).create().get().onBind(null));
		ActivityController<ShowMe> me = Robolectric.buildActivity(ShowMe.class).setup();
		Wait.until("the card reader", () -> true);
		return me;
	}

	public static void stop() {
		HeartBeat.stop();
		CardSwipe.stop();
	}
}

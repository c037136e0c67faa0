package zallenix.android.testing;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import zallenix.android.app.cardswipe.CardSwipe;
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
		CardReader.fresh();
		ActivityController<ShowMe> me = Robolectric.buildActivity(ShowMe.class).setup();
		Wait.until("the card reader", () -> true);
		return me;
	}

	public static void stop() {
		HeartBeat.stop();
		CardSwipe.stop();
	}
}

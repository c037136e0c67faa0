package zallenix.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import IDTech.MSR.uniMag.uniMagReader;
import zallenix.android.app.cardswipe.CardSwipe;
import zallenix.android.app.cardswipe.CardSwipeService;

/**
 * The card-reader service as the host runs it, from a known state. CardSwipe (its binding and
 * service), CardSwipeService (its reader, device state and listener) and the reader stand-in are
 * static, so they live on from one test to the next in one JVM; fresh() ends what an earlier test
 * left through their own calls, in the order that keeps the shared reader registered.
 */
public final class CardReader {

	private CardReader() {
	}

	/**
	 * Drops an earlier binding and listener, then creates the service the next bindService (ShowMe's
	 * CardSwipe.init) gets, waits for its reader to be set up and leaves the reader unplugged.
	 */
	public static CardSwipeService fresh() {
		CardSwipe.removeDeviceStateListener(); // no screen of an earlier test hears the reader
		CardSwipe.stop(); // before the new service registers the shared reader, as stop() unregisters it
		Application app = RuntimeEnvironment.getApplication();
		final CardSwipeService service = Robolectric.buildService(CardSwipeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CardSwipeService.class),
				service.onBind(null));
		Wait.until("the reader set up", () -> service.getReaderInfo() != null);
		uniMagReader.detachReader(); // DISCONNECTED, whatever an earlier test plugged in
		return service;
	}

	/** fresh(), then bound as ShowMe binds it. */
	public static CardSwipeService bind() {
		CardSwipeService service = fresh();
		CardSwipe.init(RuntimeEnvironment.getApplication());
		Wait.until("the service connected", () -> true);
		return service;
	}
}

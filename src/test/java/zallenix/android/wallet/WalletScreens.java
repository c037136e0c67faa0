package zallenix.android.wallet;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import backend.BackendServer;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.testing.Backend;
import zallenix.android.testing.CardReader;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ShowMe;

/** What the wallet tests share: a member behind the login, the Me screen, typing and screen hops. */
final class WalletScreens {

	private WalletScreens() {
	}

	/** Fresh backend, the member logged in, and what Login and the host give the Me screen. */
	static BackendServer loginAs(String user) {
		BackendServer server = Backend.start();
		DataCacheEngine cache = DataCacheEngine.connect();
		cache.wallet.clear();
		cache.mIsWalletRead = false;
		Session.login(user, user + "-secret");
		// Login keeps the screen size for the screens that scale their images to it.
		DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		cache.deviceScreenWidth = dm.widthPixels;
		cache.deviceScreenHeight = dm.heightPixels;
		CardReader.fresh(); // the card-reader service ShowMe binds
		return server;
	}

	/** The Me tab's screen, started as its tab starts it. */
	static ShowMe showMe() {
		return Robolectric.buildActivity(ShowMe.class, new Intent(RuntimeEnvironment.getApplication(), ShowMe.class)).setup().get();
	}

	/** Builds the screen that the given one started last, with the intent it was started with. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
		if (!i.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + i.getComponent().getClassName() + ", not " + type.getName());
		}
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Types the text a key at a time, as the keyboard would. */
	static void type(EditText edit, String text) {
		for (char c : text.toCharArray()) {
			edit.getText().append(c);
		}
	}

	static void waitFinished(Activity a) {
		Wait.until(a.getClass().getSimpleName() + " to finish", () -> a.isFinishing());
	}

	/** Expiry "06/YY" two years on. */
	static String inTwoYears() {
		return String.format("06/%02d", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100);
	}

	/** Expiry "MM/YY" of the current month, the earliest a card may carry. */
	static String thisMonth() {
		Calendar now = Calendar.getInstance();
		return String.format("%02d/%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100);
	}
}

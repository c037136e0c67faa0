package zallenix.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zallenix.android.inbox.Screens.next;
import static zallenix.android.inbox.Screens.start;
import static zallenix.android.inbox.Screens.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code39Reader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.REST.representations.offers.OfferModel;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.testing.Backend;
import zallenix.android.testing.HostLocation;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.offers.AllTab;
import zallenix.android.ui.offers.MyPassionsTab;
import zallenix.android.ui.offers.NearMeTab;
import zallenix.android.ui.offers.ShowOffers;
import zallenix.android.ui.offers.ShowOfferItem;

/** Offers near me, in my passions and all, and an offer's barcode. */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {

	private BackendServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		app = RuntimeEnvironment.getApplication();
		Screens.cleanCache();
		Session.login("jane", "jane-secret");
	}

	/**
	 * The host reports a fix to the location listeners the app registered, as the device does
	 * once it knows where it is. The engine's manager and listeners live on between tests in one
	 * JVM (static), so the fix goes to the listeners on that manager.
	 */
	private void hostLocation(double latitude, double longitude) {
		HostLocation.allow();
		LocationEngine.connect(app);
		Location fix = HostLocation.fix(latitude, longitude);
		for (LocationListener l : shadowOf(HostLocation.manager()).getLocationUpdateListeners()) {
			l.onLocationChanged(fix);
		}
		assertEquals(fix, LocationEngine.connect(app).getCurrentLocation());
	}

	private static final Class<?>[] TABS = { NearMeTab.class, MyPassionsTab.class, AllTab.class };

	/** Opens the offers on a tab; the first tab loads (behind its progress dialog) before another is chosen. */
	private ShowOffers offers(int tab) {
		ShowOffers screen = start(ShowOffers.class, null);
		waitForTab(screen, 0);
		if (tab != 0) {
			screen.getSupportActionBar().selectTab(screen.getSupportActionBar().getTabAt(tab));
			waitForTab(screen, tab);
		}
		return screen;
	}

	private static void waitForTab(ShowOffers screen, int tab) {
		Wait.until("offers", () -> TABS[tab].isInstance(shown(screen)) && shown(screen).getView() != null
				&& (shownList(screen).getAdapter() != null || ((TextView) shownList(screen).getEmptyView()).length() > 0));
	}

	private static ListFragment shown(ShowOffers screen) {
		return (ListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.show_offers_fragment_container);
	}

	private static ListView shownList(ShowOffers screen) {
		return shown(screen).getListView();
	}

	private static List<String> names(ShowOffers screen) {
		List<String> out = new ArrayList<String>();
		ListView list = shownList(screen);
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(((OfferModel) list.getAdapter().getItem(i)).offername);
		}
		return out;
	}

	@Test
	public void allOffersAndAnOffersBarcode() throws Exception {
		ShowOffers screen = offers(2);
		assertEquals(4, names(screen).size());
		assertTrue(HostLocation.lastOffersQuery(server).contains("mode=ALL"));

		shownList(screen).performItemClick(null, 2, 2); // Half-price adoption fee
		ShowOfferItem item = next(screen, ShowOfferItem.class);
		View page = item.getWindow().getDecorView();
		assertEquals("Riverside Animal Shelter", text(page, R.id.show_offer_item_merchant_name));
		assertEquals("Half-price adoption fee", text(page, R.id.show_offer_item_slogan));
		assertEquals("103", text(page, R.id.show_offer_item_barcode_value));
		ImageView barcode = item.findViewById(R.id.show_offer_item_barcode);
		assertEquals(View.VISIBLE, barcode.getVisibility());
		Bitmap b = ((BitmapDrawable) barcode.getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		BinaryBitmap scan = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)));
		assertEquals("103", new Code39Reader().decode(scan).getText());
	}

	@Test
	public void myPassionsOffersAreThoseOfMyPassions() {
		ShowOffers screen = offers(1);
		assertEquals(java.util.Arrays.asList("Free pastry with any coffee", "Half-price adoption fee"), names(screen));
		assertTrue(HostLocation.lastOffersQuery(server).contains("mode=PASSION"));

		server.store.table("relations").clear(); // no passions at all
		screen.finish();
		Screens.cleanCache();
		ListView none = shownList(offers(1));
		assertEquals(null, none.getAdapter());
		assertEquals(app.getString(R.string.No_Passions_Selected), ((TextView) none.getEmptyView()).getText().toString());
	}

	@Test
	public void nearMeOffersFollowTheHostsLocation() throws Exception {
		hostLocation(39.7990, -89.6440); // Springfield, IL
		ShowOffers screen = offers(0);
		assertTrue(HostLocation.lastOffersQuery(server).contains("mode=NEARME&latitude=39.799&longitude=-89.644"));
		// nearest first; the Portland book shop is too far
		assertEquals(java.util.Arrays.asList("Free pastry with any coffee", "Winter camp early bird",
				"Half-price adoption fee"), names(screen));
	}
}

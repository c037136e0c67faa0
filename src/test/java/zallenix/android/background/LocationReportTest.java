package zallenix.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;
import zallenix.android.app.location.LocationEngine;
import zallenix.android.testing.Backend;
import zallenix.android.testing.HostLocation;
import zallenix.android.testing.MeTab;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ShowPrimaryTabs;
import zallenix.android.ui.offers.ShowOffers;

/** The host's location goes to the member's location route, which keeps it, until the member logs out. */
@RunWith(RobolectricTestRunner.class)
public class LocationReportTest {

	private BackendServer server;
	private Application app;
	private ActivityController<ShowPrimaryTabs> home;

	@Before
	public void setUp() throws Exception {
		server = Backend.start();
		app = RuntimeEnvironment.getApplication();
		Session.login("jane", "jane-secret");
		// The engine is static and lives on between tests: stopped as at logout, it starts afresh for jane.
		LocationEngine.requestStop();
		Wait.until("the engine stopped", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof LocationEngine));
		HostLocation.allow();
	}

	@After
	public void tearDown() throws Exception {
		if (home != null) {
			home.destroy();
		}
		HostLocation.allow();
	}

	@Test
	public void theHostsFixIsPostedAndKeptOnTheMember() throws Exception {
		Robolectric.buildActivity(ShowOffers.class).setup(); // the near-me tab connects the engine
		// GPS is on, network location off
		shadowOf(HostLocation.manager()).simulateLocation(HostLocation.fix(45.5152, -122.6784));

		JsonObject jane = server.store.find("members", "id", "1");
		Wait.until("the location kept", () -> jane.has("latitude"));
		assertEquals("45.5152", Store.text(jane, "latitude"));
		assertEquals("-122.6784", Store.text(jane, "longitude"));
	}

	@Test
	public void logoutStopsTheReports() {
		Robolectric.buildActivity(ShowOffers.class).setup(); // the engine reports jane's fixes
		shadowOf(HostLocation.manager()).simulateLocation(HostLocation.fix(45.5152, -122.6784));
		JsonObject jane = server.store.find("members", "id", "1");
		Wait.until("the location kept", () -> jane.has("latitude"));

		MeTab.start().get().findViewById(R.id.me_logout_btn).performClick(); // jane logs out on the Me tab
		MeTab.stop();
		Wait.until("the engine stopped", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof LocationEngine));
	}

	@Test
	public void aRefusedPermissionKeepsTheLocationHome() {
		home = Robolectric.buildActivity(ShowPrimaryTabs.class).setup();
		ShadowActivity.PermissionsRequest asked = shadowOf(home.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		home.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });

		assertNull(LocationEngine.connect(app));
		Robolectric.buildActivity(ShowOffers.class).setup();
		Wait.until("near-me offers asked", () -> HostLocation.lastOffersQuery(server) != null);
		assertTrue(HostLocation.lastOffersQuery(server).endsWith("mode=NEARME&latitude=&longitude="));
	}
}

package zallenix.android.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import zallenix.android.ZallenixGcmListenerService;
import zallenix.android.ZallenixInstanceIdListenerService;
import zallenix.android.ZallenixRegistrationIntentService;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ShowPrimaryTabs;

/** The tab host registers for push messages; the manifest hands push messages to the app's services. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Application app;
	private ActivityController<ShowPrimaryTabs> home;

	@Before
	public void setUp() {
		Backend.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (home != null) {
			home.destroy();
		}
	}

	@Test
	public void theTabHostGetsARegistrationTokenFromInstanceId() {
		Session.login("jane", "jane-secret");
		home = Robolectric.buildActivity(ShowPrimaryTabs.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ZallenixRegistrationIntentService.class.getName(), started.getComponent().getClassName());

		// the host runs the service, which asks Instance ID (the stand-in keeps what it handed out)
		Robolectric.buildService(ZallenixRegistrationIntentService.class, started).create().startCommand(0, 1);
		SharedPreferences tokens = app.getSharedPreferences("instance_id_stand_in", Context.MODE_PRIVATE);
		Wait.until("a token", () -> !tokens.getAll().isEmpty());
		assertEquals(Collections.singleton("token|YOUR_GCM_SENDER_ID|GCM"), tokens.getAll().keySet());
	}

	private String serviceFor(String action) {
		Intent i = new Intent(action).setPackage(app.getPackageName());
		return app.getPackageManager().queryIntentServices(i, 0).get(0).serviceInfo.name;
	}

	@Test
	public void pushMessagesAndTokenRefreshesReachTheAppsServices() {
		assertEquals(ZallenixInstanceIdListenerService.class.getName(), serviceFor("com.google.android.gms.iid.InstanceID"));
		assertEquals(ZallenixGcmListenerService.class.getName(), serviceFor("com.google.android.c2dm.intent.RECEIVE"));

		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/global")
				.putExtra("message", "You have a new payment request");
		ZallenixGcmListenerService gcm = Robolectric.buildService(ZallenixGcmListenerService.class, message).create()
				.startCommand(0, 1).get();
		assertTrue("handled, then stopped", shadowOf(gcm).isStoppedBySelf());
	}
}

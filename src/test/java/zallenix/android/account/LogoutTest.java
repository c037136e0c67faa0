package zallenix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import zallenix.android.R;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.base.AppSettings;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Opened;
import zallenix.android.testing.MeTab;
import zallenix.android.testing.Session;
import zallenix.android.ui.EnterPincode;
import zallenix.android.ui.Login;
import zallenix.android.ui.ShowMe;

/** Logging out from the Me tab, and the inactivity logout of HeartBeat. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	private ShowMe me;

	@Before
	public void setUp() {
		Backend.start();
		Session.login("jane", "jane-secret");
		me = MeTab.start().get();
	}

	@After
	public void tearDown() {
		MeTab.stop();
	}

	@Test
	public void logoutReturnsToLogin() {
		assertTrue(HeartBeat.isRunning());
		me.findViewById(R.id.me_logout_btn).performClick();
		Intent next = Opened.screen(me, Login.class);
		assertTrue(next.getBooleanExtra("LOGOUT", false));
		assertTrue(me.isFinishing());
		assertFalse(HeartBeat.isRunning());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("APP_RUNNING", true));

		Robolectric.buildActivity(Login.class, next).setup();
		assertEquals(me.getString(R.string.Logout_Successful_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void eightIdleBeatsLogOutThroughTheStackToLogin() throws Exception {
		// HeartBeat's ticks are run here rather than every 15 seconds by its timer.
		((Timer) field("mTimer").get(null)).cancel();
		TimerTask tick = (TimerTask) field("mTask").get(null);
		AppSettings.setUserActivity(false);
		me.findViewById(R.id.me_wallet_btn).performClick();
		Intent pinIntent = Opened.screen(me, EnterPincode.class);
		EnterPincode pin = Robolectric.buildActivity(EnterPincode.class, pinIntent).setup().get();

		beat(tick, 7);
		long now = SystemClock.uptimeMillis();
		pin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		beat(tick, 8);
		assertFalse(pin.isFinishing());
		beat(tick, 1);
		assertTrue(pin.isFinishing());
		assertEquals(AppSettings.TIMEOUT, shadowOf(pin).getResultCode());
		assertFalse(HeartBeat.isRunning());

		shadowOf(me).receiveResult(pinIntent, AppSettings.TIMEOUT, null);
		Intent next = Opened.screen(me, Login.class);
		assertTrue(next.getBooleanExtra("TIMEOUT", false));
		assertTrue(me.isFinishing());
		Robolectric.buildActivity(Login.class, next).setup();
		assertEquals(me.getString(R.string.Session_Timeout_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	private static void beat(TimerTask tick, int times) {
		for (int i = 0; i < times; i++) {
			tick.run();
		}
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field f = HeartBeat.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}

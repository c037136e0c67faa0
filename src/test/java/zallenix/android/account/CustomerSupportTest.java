package zallenix.android.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import zallenix.android.R;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Wait;
import zallenix.android.ui.CustomerSupport;
import zallenix.android.ui.Login;

/** Shaking the phone on Login opens customer support, which mails and calls. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSupportTest {

	@Test
	public void aShakeOpensSupportWhichShowsTheVersionMailsAndCalls() {
		Backend.start();
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		for (float[] reading : new float[][] { { 0, 9.8f, 0 }, { 4, 9.8f, 4 }, { 0, 9.8f, 0 } }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
		}
		Intent supportIntent = Opened.screen(login, CustomerSupport.class);

		CustomerSupport support = Robolectric.buildActivity(CustomerSupport.class, supportIntent).setup().get();
		assertEquals("v1.0", ((TextView) support.findViewById(R.id.support_app_version)).getText().toString());
		View call = support.findViewById(R.id.support_call_btn);
		ViewGroup buttons = (ViewGroup) call.getParent();
		buttons.getChildAt(buttons.indexOfChild(call) - 1).performClick();
		Intent chooser = shadowOf(support).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@vendor.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// The call needs CALL_PHONE: the app asks, the user grants it, and the call is placed.
		call.performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(support).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CALL_PHONE }, asked.requestedPermissions);
		shadowOf(support.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		support.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent dial = shadowOf(support).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:555-0100", dial.getDataString());
	}

	@Test
	public void aShakeAfterAFailedLoginStillOpensSupport() {
		Backend.start();
		Context app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText("jane");
		((EditText) login.findViewById(R.id.login_password)).setText("jane-secret");
		login.findViewById(R.id.login_login_btn).performClick();
		Wait.until("the failure toast", () -> ShadowToast.getTextOfLatestToast() != null);

		for (float[] reading : new float[][] { { 0, 9.8f, 0 }, { 4, 9.8f, 4 }, { 0, 9.8f, 0 } }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, reading).build());
		}
		Opened.screen(login, CustomerSupport.class);
	}
}

package zallenix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

import IDTech.MSR.uniMag.uniMagReader;
import zallenix.android.R;
import zallenix.android.app.cardswipe.CardSwipe;
import zallenix.android.app.cardswipe.CardSwipeService;
import zallenix.android.testing.Backend;
import zallenix.android.testing.CardReader;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.settings.ShowSettings;
import zallenix.android.ui.settings.ShowSettingsDevice;

/** The card reader's settings screen and a test swipe, blocked when the reader is not supported. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

	private ShowSettings settings;

	@Before
	public void setUp() {
		Backend.start();
		Session.login("jane", "jane-secret");
		CardReader.bind(); // ShowMe binds the card reader service
		settings = Robolectric.buildActivity(ShowSettings.class).setup().get();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void testSwipeShowsTheCardRead() {
		uniMagReader.detachReader();
		assertTrue(uniMagReader.attachReader(uniMagReader.ReaderType.UM_II));
		assertTrue(CardSwipe.isConnected());

		((View) settings.findViewById(R.id.show_settings_device_next).getParent()).performClick();
		Wait.until("device screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(ShowSettingsDevice.class.getName(), opened.getComponent().getClassName());
		final ShowSettingsDevice device = Robolectric.buildActivity(ShowSettingsDevice.class, opened).setup().get();
		assertEquals("Please, swipe your card", text(device, R.id.device_sett_info_text));
		assertEquals("uniMag SDK stand-in 1.0", text(device, R.id.device_sett_devicetype));

		assertTrue(uniMagReader.deliverSwipe("%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?"
				.getBytes(StandardCharsets.US_ASCII)));
		Wait.until("card shown", () -> text(device, R.id.device_sett_cardnumber).length() > 0);
		assertEquals("4111111111111111", text(device, R.id.device_sett_cardnumber));
		assertEquals("DOE/JOHN", text(device, R.id.device_sett_cardholder));
		assertEquals("12/25", text(device, R.id.device_sett_expired));
		assertEquals("Visa", text(device, R.id.device_sett_cardtype));
		// The screen waits for the next card at once.
		assertTrue(uniMagReader.getLatest().isWaitingForSwipe());

		// A swipe that can't be read clears the card and waits again.
		assertTrue(uniMagReader.deliverSwipe(";4111111111111111=2512101?".getBytes(StandardCharsets.US_ASCII)));
		Wait.until("read error", () -> text(device, R.id.device_sett_info_text).startsWith("Read error"));
		assertEquals("", text(device, R.id.device_sett_cardnumber));
		assertTrue(uniMagReader.getLatest().isWaitingForSwipe());
	}

	@Test
	public void unsupportedReaderIsBlockedFromTheSettingsMenu() {
		// A phone the reader can't be configured for: powering up times out.
		uniMagReader.detachReader();
		uniMagReader.getLatest().setXMLFileNameWithPath(null);
		uniMagReader.getLatest().loadingConfigurationXMLFile(false);
		uniMagReader.attachReader(uniMagReader.ReaderType.UM_II);
		assertEquals(CardSwipeService.State.NOT_SUPPORTED, CardSwipe.readerState());

		((View) settings.findViewById(R.id.show_settings_device_next).getParent()).performClick();
		final String note = settings.getString(R.string.Unimag_not_supported_text);
		Wait.until("the note", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& note.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertNull(shadowOf(settings).getNextStartedActivity());
	}
}

package zallenix.android.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import IDTech.MSR.uniMag.uniMagReader;
import zallenix.android.R;
import zallenix.android.app.cardswipe.CardSwipe;
import zallenix.android.app.cardswipe.CardSwipeListener;
import zallenix.android.app.cardswipe.CardSwipeService;
import zallenix.android.testing.Backend;
import zallenix.android.testing.CardReader;
import zallenix.android.testing.MeTab;
import zallenix.android.testing.Session;
import zallenix.android.ui.ShowMe;

/** The card-reader service ShowMe binds: its configuration, its notification, the tracks it reads. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderServiceTest {

	private Application app;
	private List<Object> read;

	@Before
	public void setUp() {
		Backend.start();
		Session.login("jane", "jane-secret");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		MeTab.stop();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private String notified() {
		Notification n = notification();
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void meTabRunsTheReaderUntilLogout() throws Exception {
		ShowMe me = MeTab.start().get();
		// the reader's configuration is the app's raw/unimag_cfg_5_0_10, copied to its files
		assertTrue(uniMagReader.getLatest().isConfigurationLoaded());
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (InputStream in = app.getResources().openRawResource(R.raw.unimag_cfg_5_0_10)) {
			for (int b; (b = in.read()) >= 0;) {
				raw.write(b);
			}
		}
		assertArrayEquals(raw.toByteArray(), Files.readAllBytes(new File(app.getFilesDir(), "unimag_cfg_5_0_10.xml").toPath()));

		assertTrue(uniMagReader.attachReader(uniMagReader.ReaderType.UM_II));
		assertTrue(CardSwipe.isConnected());
		assertEquals("Connected: The card reader is connected.", notified());
		assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		uniMagReader.detachReader();
		assertEquals(CardSwipeService.State.DISCONNECTED, CardSwipe.readerState());
		assertEquals("Disconnected: The card reader is disconnected.", notified());

		me.findViewById(R.id.me_logout_btn).performClick();
		assertNull(notification());
		assertFalse("the reader is let go", uniMagReader.attachReader(uniMagReader.ReaderType.UM_II));
	}

	/** One swipe through the reader: what the listener that started the swipe receives. */
	private List<Object> swipe(String tracks) {
		read = null;
		CardSwipe.startSwipeCard(new CardSwipeListener() {
			public void onCardData(Boolean ok, String number, String holder, String year, String month, String type, String raw) {
				read = Arrays.<Object>asList(ok, number, holder, year, month, type, raw);
			}

			public void onDeviceStateChanged(CardSwipeService.State state) {
			}
		});
		assertTrue(uniMagReader.deliverSwipe(tracks.getBytes(StandardCharsets.US_ASCII)));
		return read;
	}

	@Test
	public void eachCardTypeIsReadFromItsTrack() {
		CardReader.bind();
		uniMagReader.attachReader(uniMagReader.ReaderType.UM_PRO);
		String[][] cards = { { "5105105105105100", "MasterCard" }, { "5555555555554444", "MasterCard" },
				{ "378282246310005", "Amex" }, { "341111111111111", "Amex" }, { "6500000000000002", "Discover" },
				{ "6445644564456445", "Discover" }, { "6011000990139424", "Discover" }, { "4012888888881881", "Visa" },
				{ "3530111333300000", "Unknown" } };
		for (String[] c : cards) {
			String tracks = "%B" + c[0] + "^ LOPEZ/MARIA ^2807101?;" + c[0] + "=2807101?";
			assertEquals(Arrays.<Object>asList(true, c[0], "LOPEZ/MARIA", "28", "07", c[1], tracks), swipe(tracks));
		}
	}

	@Test
	public void tracksThatCantBeReadFailWithTheirRawData() {
		CardReader.bind();
		uniMagReader.attachReader(uniMagReader.ReaderType.UM_PRO);
		String[] bad = { "%A4111111111111111^DOE/JOHN^2512101?", // not a bank card's format code
				"%B41^DOE/JOHN^2512101?", // number too short
				"%B41111111111111111111^DOE/JOHN^2512101?", // 20 digits
				"%B4111111111111111^DOE/JOHN 2512101?", // no second separator
				"%B4111111111111111^DOE/JOHN^251" }; // expiry cut short
		for (String tracks : bad) {
			List<Object> got = swipe(tracks);
			assertEquals(tracks, false, got.get(0));
			assertEquals(tracks, got.get(6));
		}
	}
}

package zallenix.android.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

import backend.BackendServer;

import zallenix.android.R;
import zallenix.android.restkit.RESTkit;
import zallenix.android.testing.Backend;
import zallenix.android.testing.HostMediaStore;
import zallenix.android.testing.Session;
import zallenix.android.testing.TwitterSignIn;
import zallenix.android.testing.Wait;
import zallenix.android.ui.AbstractSignature;
import zallenix.android.ui.DrawingView;
import zallenix.android.ui.settings.ShowSettings;
import zallenix.android.ui.settings.ShowSettingsActivity;
import zallenix.android.ui.settings.ShowSettingsFacebook;
import zallenix.android.ui.settings.ShowSettingsPersonal;
import zallenix.android.ui.settings.ShowSettingsPrivacy;
import zallenix.android.ui.settings.ShowSettingsSecurity;
import zallenix.android.ui.settings.ShowSettingsTwitter;

/**
 * From the settings menu: my profile and a photo from the host's camera (shown again
 * by ImageLoader), privacy and activity, security and signature, Twitter and Facebook publishing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserSettingsTest {

	private BackendServer server;
	private ShowSettings settings;

	@Before
	public void setUp() {
		server = Backend.start();
		HostMediaStore.install();
		Session.login("jane", "jane-secret");
		// ShowMe opens the settings once the PIN was entered.
		ShowSettings.privacyAndActivitySettings = null;
		settings = Robolectric.buildActivity(ShowSettings.class).setup().get();
		Wait.until("privacy settings", () -> ShowSettings.privacyAndActivitySettings != null);
	}

	/** Clicks a settings row (the one holding the given arrow) and starts the screen it opens. */
	static <T extends Activity> ActivityController<T> open(Activity from, int arrow, Class<T> screen) {
		((View) from.findViewById(arrow).getParent()).performClick();
		Wait.until("next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean on(View row) {
		return ((ToggleButton) row.findViewById(R.id.toggleButton)).isChecked();
	}

	static Button button(View root) {
		if (root instanceof Button && !(root instanceof CompoundButton)) {
			return (Button) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button b = button(((ViewGroup) root).getChildAt(i));
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private JsonObject jane() {
		return server.store.find("members", "id", "1");
	}

	@Test
	public void personalProfileAndCameraPhotoAreSavedAndShown() throws Exception {
		ShowSettingsPersonal personal = open(settings, R.id.show_settings_personal_next, ShowSettingsPersonal.class).get();
		assertEquals("Jane", text(personal, R.id.personal_sett_firstname));
		assertEquals(View.GONE, personal.findViewById(R.id.personal_sett_photo).getVisibility());
		type(personal, R.id.personal_sett_firstname, "Janet");
		type(personal, R.id.personal_sett_employer, "Acme Corp");

		// The host's camera writes its picture where the app asked.
		personal.findViewById(R.id.layoutPhoto).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		menu.getListView().performItemClick(null, 0, 0);
		Intent camera = shadowOf(personal).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		HostMediaStore.write(HostMediaStore.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), Color.RED);
		shadowOf(personal).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, personal.findViewById(R.id.personal_sett_photo).getVisibility());

		personal.findViewById(R.id.personal_sett_save_btn).performClick();
		Wait.until("saved", () -> personal.isFinishing());
		assertEquals(personal.getString(R.string.Saved_successfully_text), ShadowToast.getTextOfLatestToast());
		assertEquals("Janet", jane().get("firstname").getAsString());
		assertEquals("Acme Corp", jane().get("employer").getAsString());
		assertEquals("jane-secret", jane().get("password").getAsString());
		String picture = jane().get("picture").getAsString();
		assertTrue(picture, picture.startsWith(server.url() + "/images/members/1/picture-"));
		assertEquals(picture, RESTkit.getUserSettings().picture);

		// Opened again, the screen shows the uploaded photo.
		final ShowSettingsPersonal again = open(settings, R.id.show_settings_personal_next, ShowSettingsPersonal.class).get();
		final ImageView photo = (ImageView) again.findViewById(R.id.personal_sett_photo);
		Wait.until("photo shown", () -> photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		int px = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
		assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) < 60 && Color.blue(px) < 60);
	}

	@Test
	public void aCancelledCameraSavesNoPhotoAndAScreenRecreatedMeanwhileGetsTheCamerasPhoto() throws Exception {
		ActivityController<ShowSettingsPersonal> c = open(settings, R.id.show_settings_personal_next, ShowSettingsPersonal.class);
		c.get().findViewById(R.id.layoutPhoto).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		c.get().findViewById(R.id.personal_sett_save_btn).performClick();
		Wait.until("saved", () -> c.get().isFinishing());
		assertEquals("", jane().get("picture").getAsString());

		// the system ends the screen while the camera is open; the picture comes back to the new one
		ActivityController<ShowSettingsPersonal> again = open(settings, R.id.show_settings_personal_next, ShowSettingsPersonal.class);
		again.get().findViewById(R.id.layoutPhoto).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		IntentForResult camera = shadowOf(again.get()).getNextStartedActivityForResult();
		again.recreate();
		HostMediaStore.write(HostMediaStore.fileOf((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), Color.RED);
		shadowOf(again.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, new Intent());
		again.get().findViewById(R.id.personal_sett_save_btn).performClick();
		Wait.until("saved", () -> again.get().isFinishing());
		assertTrue(jane().get("picture").getAsString().startsWith(server.url() + "/images/members/1/picture-"));
	}

	@Test
	public void privacyAndActivitySettingsAreSaved() {
		ShowSettingsPrivacy privacy = open(settings, R.id.show_settings_privacy_next, ShowSettingsPrivacy.class).get();
		assertTrue(on(privacy.findViewById(R.id.layoutShareEmail)));
		privacy.findViewById(R.id.layoutShareEmail).performClick();
		privacy.findViewById(R.id.layoutSharePicture).performClick();
		privacy.findViewById(R.id.buttonSave).performClick();
		Wait.until("privacy saved", () -> privacy.isFinishing());
		JsonObject row = server.store.find("privacy", "id", "P1");
		assertEquals("0", row.get("email").getAsString());
		assertEquals("0", row.get("picture").getAsString());
		assertEquals("1", row.get("name").getAsString());
		assertFalse(ShowSettings.privacyAndActivitySettings.Email());

		ShowSettingsActivity activity = open(settings, R.id.show_settings_activity_next, ShowSettingsActivity.class).get();
		assertTrue(on(activity.findViewById(R.id.layoutAutoCheckIn)));
		activity.findViewById(R.id.layoutAutoCheckIn).performClick();
		activity.findViewById(R.id.layoutAcceptOffers).performClick();
		activity.findViewById(R.id.buttonSave).performClick();
		Wait.until("activity saved", () -> activity.isFinishing());
		assertEquals("0", row.get("autocheckin").getAsString());
		assertEquals("0", row.get("acceptoffers").getAsString());
		assertEquals("1", row.get("acceptinvites").getAsString());
		assertEquals("0", row.get("email").getAsString());
	}

	@Test
	public void securityQuestionAndDrawnSignatureAreSaved() throws Exception {
		ActivityController<ShowSettingsSecurity> c = open(settings, R.id.show_settings_security_next, ShowSettingsSecurity.class);
		ShowSettingsSecurity security = c.get();
		final Spinner questions = (Spinner) security.findViewById(R.id.sec_sett_question_spinner);
		Wait.until("questions", () -> questions.getAdapter() != null);
		assertEquals(5, questions.getAdapter().getCount());
		assertEquals(0, questions.getSelectedItemPosition());
		questions.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		type(security, R.id.sec_sett_answer, "green");
		type(security, R.id.sec_sett_password, "a-new-secret");

		// Sign with a stroke across the pad.
		security.findViewById(R.id.layoutUserSettingsSignature).performClick();
		Intent pad = shadowOf(security).getNextStartedActivity();
		assertEquals(AbstractSignature.class.getName(), pad.getComponent().getClassName());
		AbstractSignature signature = Robolectric.buildActivity(AbstractSignature.class, pad).setup().get();
		DrawingView view = (DrawingView) signature.findViewById(R.id.passion_signature);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 180, 40, 0));
		signature.findViewById(R.id.passion_signature_continue_btn).performClick();
		assertTrue(signature.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signature).getResultCode());
		shadowOf(security).receiveResult(pad, Activity.RESULT_OK, shadowOf(signature).getResultIntent());

		security.findViewById(R.id.sec_sett_save_btn).performClick();
		Wait.until("saved", () -> security.isFinishing());
		assertEquals("3", jane().get("security-challengeid").getAsString());
		assertEquals("What is your favourite colour?", jane().get("security-challenge").getAsString());
		// The new password, PIN and answer arrive encrypted with the hidden seed, i.e. empty: kept as they were.
		assertEquals("jane-secret", jane().get("password").getAsString());
		assertEquals("rex", jane().get("security-response").getAsString());

		String url = jane().get("signature").getAsString();
		assertEquals(url, RESTkit.getUserSettings().signature);
		// The drawn signature is what the server hands out at that URL.
		String drawn = shadowOf(signature).getResultIntent().getStringExtra(AbstractSignature.SIGNATURE_BASE64);
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			served.write(b);
		}
		in.close();
		assertArrayEquals(Base64.getMimeDecoder().decode(drawn), served.toByteArray());
	}

	@Test
	public void twitterLinkIsSavedWithThePublishingFlags() throws Exception {
		TwitterSignIn.configure(server);
		ActivityController<ShowSettingsTwitter> c = open(settings, R.id.show_settings_twitter_next, ShowSettingsTwitter.class);
		ShowSettingsTwitter twitter = c.get();
		assertFalse(on(twitter.findViewById(R.id.layoutEnabled)));

		twitter.findViewById(R.id.layoutEnabled).performClick();
		c.newIntent(TwitterSignIn.signIn(twitter, "janedoe", "tweet-secret", true));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(twitter.getString(R.string.Success_text)));
		twitter.findViewById(R.id.layoutPost).performClick();
		button(twitter.findViewById(android.R.id.content)).performClick();
		Wait.until("saved", () -> twitter.isFinishing());

		JsonObject token = server.store.find("twitter_tokens", "id", jane().get("twitterAccessCode").getAsString());
		assertEquals("access", token.get("kind").getAsString());
		assertEquals(token.get("secret").getAsString(), jane().get("twitterAccessSecretCode").getAsString());
		assertEquals("janedoe", jane().get("twitterUserName").getAsString());
		assertEquals("1", jane().get("publishTwitter").getAsString());
		assertEquals("1", jane().get("tweetToTwiter").getAsString());
		assertEquals("0", jane().get("publishAmountToTwitter").getAsString());
		assertEquals("Y", RESTkit.getLoginResponse().twitterEnabled);
		assertEquals("janedoe", RESTkit.getLoginResponse().twitterUserName);

		ShowSettings back = Robolectric.buildActivity(ShowSettings.class).setup().get();
		assertEquals(back.getString(R.string.enabled), text(back, R.id.textTwitterEnabled));
	}

	@Test
	public void aRecreatedTwitterScreenStartsNoSignInAndTurnsNoOtherToggleOn() {
		ActivityController<ShowSettingsTwitter> c = open(settings, R.id.show_settings_twitter_next, ShowSettingsTwitter.class);
		c.get().findViewById(R.id.layoutPostAmount).performClick();
		c.recreate();
		assertFalse(on(c.get().findViewById(R.id.layoutEnabled)));
		assertFalse(on(c.get().findViewById(R.id.layoutPost)));
		assertNull(shadowOf(c.get()).getNextStartedActivity()); // no Twitter sign-in
	}

	@Test
	public void facebookPublishingFlagsAreSavedWithoutALink() {
		ShowSettingsFacebook facebook = open(settings, R.id.show_settings_facebook_next, ShowSettingsFacebook.class).get();
		facebook.findViewById(R.id.layoutPost).performClick();
		facebook.findViewById(R.id.layoutPostAmount).performClick();
		button(facebook.findViewById(android.R.id.content)).performClick();
		Wait.until("saved", () -> facebook.isFinishing());

		assertEquals("1", jane().get("postToFacebookWall").getAsString());
		assertEquals("1", jane().get("publishAmountToFacebook").getAsString());
		assertEquals("0", jane().get("publishFacebook").getAsString());
		assertEquals("", jane().get("facebookAccessCode").getAsString());
		assertEquals("N", RESTkit.getLoginResponse().facebookEnabled);
		assertNull(shadowOf(facebook).getNextStartedActivity());
	}
}

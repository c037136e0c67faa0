package zallenix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.REST.representations.login.LoginResponse;
import zallenix.android.app.security.SecurityHelper;
import zallenix.android.base.AppSettings;
import zallenix.android.restkit.RESTkit;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Keypad;
import zallenix.android.testing.Registration;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.Login;
import zallenix.android.ui.Secret_Question;
import zallenix.android.ui.SocialLink;
import zallenix.android.ui.register.CreatePIN;
import zallenix.android.ui.register.SecuritySettings;
import zallenix.android.ui.register.SignUp;
import zallenix.android.ui.register.Signup_Create_Pin;
import zallenix.twitter.PrepareRequestTokenActivity;

/** Sign-up, PIN and registration, the older secret-question step and the Twitter link. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
	}

	@Test
	public void signUpStopsAtTheSeedAndSecuritySettingsChecksTheContact() {
		SignUp signUp = signUpFromLogin();
		type(signUp, R.id.signup_username_input, "newbie");
		type(signUp, R.id.signup_password_input, "newbie-secret");
		type(signUp, R.id.signup_repassword_input, "newbie-secret");
		signUp.findViewById(R.id.signup_next_btn).performClick();
		Wait.until("the handshake to stop", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("GET /Vendor.REST.Services/Session.svc/CorMobile/1.0/1?as=json", server.requests().get(0).toString());
		assertEquals(1, server.requests().size());
		assertNull(shadowOf(signUp).getNextStartedActivity());

		contactStep("newbie", "newbie@example.com");
		assertEquals("Newbie", prefs().getString("firstName", null));
		JsonObject registration = server.store.find("sessions", "SessionKey", RESTkit.sharedClient().getSessionKey())
				.getAsJsonObject("registration");
		assertEquals("newbie@example.com", registration.get("email").getAsString());
		assertEquals("5550100099", registration.get("phone").getAsString().replaceAll("[^0-9]", ""));
	}

	@Test
	public void pinCompletesTheRegistrationAndTheNewMemberLogsIn() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.login_register_btn).performClick();
		Intent signUp = Opened.screen(login, SignUp.class);

		Signup_Create_Pin pinStep = Robolectric.buildActivity(Signup_Create_Pin.class,
				contactStep("newbie", "newbie@example.com")).setup().get();
		pinStep.findViewById(R.id.signup_createpin_btn).performClick();
		Intent create = Opened.screen(pinStep, CreatePIN.class);
		CreatePIN createPin = Robolectric.buildActivity(CreatePIN.class, create).setup().get();
		enterPin(createPin, "4321");
		enterPin(createPin, "4321");
		assertTrue(createPin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(createPin).getResultCode());
		assertEquals("4321", prefs().getString("PIN", null));
		shadowOf(pinStep).receiveResult(create, Activity.RESULT_OK, null);

		pinStep.findViewById(R.id.signup_createpin_next_btn).performClick();
		Wait.until("registration", pinStep::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pinStep).getResultCode());
		JsonObject member = server.store.find("members", "username", "newbie");
		assertEquals("newbie@example.com", member.get("email").getAsString());
		assertEquals("Newbie", member.get("firstname").getAsString());

		// The results go back up to Login, which welcomes the new member with the user name filled in.
		shadowOf(login).receiveResult(signUp, Activity.RESULT_OK, null);
		assertEquals(login.getString(R.string.Account_created_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("newbie", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
		// The app sends the password as the hidden seed encrypts it, and so it logs in.
		LoginResponse rsp = Session.login("newbie", SecurityHelper.encryptData("any", "newbie-secret"));
		assertEquals("00", rsp.mSrvResponse.getCode());
		assertEquals("Newbie", RESTkit.getUserSettings().firstname);
	}

	@Test
	public void secretQuestionScreenCompletesARegistration() {
		Registration.begin("quiz", "quiz-secret1");
		// a social sign-up whose profile picture never came down
		prefs().edit().putString("email", "quiz@example.com").putString("firstName", "Quinn").putBoolean("isSocial", true).commit();
		ActivityController<Secret_Question> c = Robolectric.buildActivity(Secret_Question.class).setup();
		Secret_Question screen = c.get();
		ListView list = (ListView) screen.findViewById(R.id.list_secret_ques);
		Wait.until("the questions", () -> list.getCount() == 5 && list.getChildCount() > 1);

		shadowOf(list).performItemClick(1);
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(answer).getView()).setText("Boston");
		answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen.findViewById(R.id.signup_secret_submit).performClick();
		Wait.until("registration", screen::isFinishing);

		Opened.screen(screen, Login.class);
		JsonObject member = server.store.find("members", "username", "quiz");
		assertEquals("2", member.get("security-challengeid").getAsString());
		assertEquals("In what city were you born?", member.get("security-challenge").getAsString());
		assertEquals("quiz", AppSettings.settings().getString("username", null));
	}

	@Test
	public void socialLinkCarriesTheTwitterTokensToSecuritySettings() {
		ActivityController<SocialLink> c = Robolectric.buildActivity(SocialLink.class).setup();
		SocialLink link = c.get();
		link.findViewById(R.id.social_link_Twt_imgview).performClick();
		Intent twitter = Opened.screen(link, PrepareRequestTokenActivity.class);
		assertEquals(SocialLink.class.getName(), twitter.getStringExtra("ClassName"));

		// The Twitter screen comes back as it does after the user authorised the app.
		c.newIntent(new Intent(link, SocialLink.class).putExtra("isTwitter", true).putExtra("Status", true)
				.putExtra("oauth_token", "tok-1").putExtra("oauth_token_secret", "sec-1"));
		assertEquals(link.getString(R.string.Authentication_text) + " " + link.getString(R.string.Success_text),
				ShadowToast.getTextOfLatestToast());
		assertEquals("NA", ((TextView) link.findViewById(R.id.social_link_UserName)).getText().toString());

		link.findViewById(R.id.social_Next_btn).performClick();
		assertEquals("tok-1", prefs().getString("twtaccess", null));
		assertEquals("sec-1", prefs().getString("twtaccessSecret", null));
		Opened.screen(link, SecuritySettings.class);
	}

	@Test
	public void mismatchedPasswordsPinsAndATakenEmailAreRefused() {
		SignUp signUp = signUpFromLogin();
		type(signUp, R.id.signup_username_input, "newbie");
		type(signUp, R.id.signup_password_input, "newbie-secret");
		type(signUp, R.id.signup_repassword_input, "newbie-secreT");
		signUp.findViewById(R.id.signup_next_btn).performClick();
		assertEquals(signUp.getString(R.string.Passwords_do_not_match_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(server.requests().isEmpty());

		CreatePIN createPin = Robolectric.buildActivity(CreatePIN.class).setup().get();
		enterPin(createPin, "1111");
		enterPin(createPin, "2222");
		assertEquals(createPin.getString(R.string.Pin_mismatch_text), ShadowToast.getTextOfLatestToast());
		assertFalse(createPin.isFinishing());
		enterPin(createPin, "3333");
		enterPin(createPin, "3333");
		assertTrue(createPin.isFinishing());

		Registration.begin("newbie", "newbie-secret");
		SecuritySettings contact = fillContact("jane@example.com");
		contact.findViewById(R.id.sec_sett_next_btn).performClick();
		Wait.until("the refusal", () -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().contains("already registered"));
		assertNull(shadowOf(contact).getNextStartedActivity());
	}

	private static SignUp signUpFromLogin() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.login_register_btn).performClick();
		return Robolectric.buildActivity(SignUp.class, Opened.screen(login, SignUp.class)).setup().get();
	}

	/** The contact step of a sign-up begun behind the seed; returns the screen it opens. */
	private Intent contactStep(String username, String email) {
		Registration.begin(username, "newbie-secret");
		SecuritySettings contact = fillContact(email);
		contact.findViewById(R.id.sec_sett_next_btn).performClick();
		return Opened.screen(contact, Signup_Create_Pin.class);
	}

	private SecuritySettings fillContact(String email) {
		SecuritySettings contact = Robolectric.buildActivity(SecuritySettings.class).setup().get();
		type(contact, R.id.sec_sett_firstname, "Newbie");
		type(contact, R.id.sec_sett_lastname, "Nova");
		type(contact, R.id.sec_sett_email, email);
		type(contact, R.id.sec_sett_mobilephone, "(555) 010-0099");
		assertTrue(contact.findViewById(R.id.sec_sett_next_btn).isEnabled());
		return contact;
	}

	private static void enterPin(Activity screen, String pin) {
		Keypad.type(screen, pin);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static SharedPreferences prefs() {
		return org.robolectric.RuntimeEnvironment.getApplication()
				.getSharedPreferences(Registration.PREFS, Context.MODE_PRIVATE);
	}
}

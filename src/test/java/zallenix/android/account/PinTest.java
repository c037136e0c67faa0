package zallenix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.base.AppSettings;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Keypad;
import zallenix.android.testing.MeTab;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.EnterPincode;
import zallenix.android.ui.EnterTempSecretCode;
import zallenix.android.ui.Login;
import zallenix.android.ui.ShowMe;
import zallenix.android.ui.ShowSecurityQuestion;
import zallenix.android.ui.settings.ShowSettings;
import zallenix.android.ui.wallet.ShowWallet;

/** The PIN unlocks the wallet and settings; a forgotten PIN is reset. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

	private BackendServer server;
	private ShowMe me;

	@Before
	public void setUp() {
		server = Backend.start();
		Session.login("jane", "jane-secret");
		// Login keeps the user name it logged in with; the PIN screens read it from there.
		prefs().edit().putString("username", "jane").commit();
		me = MeTab.start().get();
	}

	@After
	public void tearDown() {
		MeTab.stop();
	}

	@Test
	public void thePinUnlocksSettingsAndTheWallet() {
		me.findViewById(R.id.me_settings_btn).performClick();
		Intent pinIntent = Opened.screen(me, EnterPincode.class);
		EnterPincode pin = pinScreen(pinIntent, "1234");
		Wait.until("the PIN check", pin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		shadowOf(me).receiveResult(pinIntent, Activity.RESULT_OK, null);
		Opened.screen(me, ShowSettings.class);

		me.findViewById(R.id.me_wallet_btn).performClick();
		pinIntent = Opened.screen(me, EnterPincode.class);
		EnterPincode walletPin = pinScreen(pinIntent, "1234");
		Wait.until("the PIN check", walletPin::isFinishing);
		shadowOf(me).receiveResult(pinIntent, shadowOf(walletPin).getResultCode(), null);
		Opened.screen(me, ShowWallet.class);
		assertEquals("POST /Vendor.REST.Services/General.svc/1/mypin?as=json", server.requests()
				.get(server.requests().size() - 1).toString());
	}

	@Test
	public void threeWrongPinsLeadToTheSecretQuestionAndAResetCode() {
		me.findViewById(R.id.me_settings_btn).performClick();
		Intent pinIntent = Opened.screen(me, EnterPincode.class);
		EnterPincode pin = pinScreen(pinIntent, "1111");
		Wait.until("a wrong PIN", () -> pin.getString(R.string.Wrong_PIN).equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
		Keypad.type(pin, "2222");
		Wait.until("a wrong PIN", () -> pin.getString(R.string.Wrong_PIN).equals(ShadowToast.getTextOfLatestToast()));
		Keypad.type(pin, "3333");
		Wait.until("the failed attempts note",
				() -> pin.getString(R.string.Failed_attempts_text).equals(message()));
		assertFalse(pin.isFinishing());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent questionIntent = Opened.screen(pin, ShowSecurityQuestion.class);
		assertEquals("What is the name of your first pet?", questionIntent.getStringExtra("SEC_QUESTION"));

		ShowSecurityQuestion question = Robolectric.buildActivity(ShowSecurityQuestion.class, questionIntent).setup().get();
		((EditText) question.findViewById(R.id.sec_question_answer_edit)).setText("rex");
		question.findViewById(R.id.sec_question_validate_btn).performClick();
		Wait.until("the delivery choice", () -> question.getString(R.string.Reset_Code_text).equals(title()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Wait.until("the reset code", question::isFinishing);
		assertEquals(AppSettings.RESET_PIN_OK, shadowOf(question).getResultCode());
		assertTrue(prefs().getBoolean("PROMPT_FOR_TEMP_PIN", false));
		assertTrue(server.store.find("members", "id", 1).has("tempCode"));

		// -119 goes back through the PIN screen to ShowMe, which returns to Login.
		shadowOf(pin).receiveResult(questionIntent, AppSettings.RESET_PIN_OK, null);
		assertEquals(AppSettings.RESET_PIN_OK, shadowOf(pin).getResultCode());
		shadowOf(me).receiveResult(pinIntent, AppSettings.RESET_PIN_OK, null);
		assertTrue(Opened.screen(me, Login.class).getBooleanExtra("RESET_PIN_OK", false));
	}

	@Test
	public void aResetCodeLetsTheNextLoginSetANewPin() {
		me.findViewById(R.id.me_settings_btn).performClick();
		Intent pinIntent = Opened.screen(me, EnterPincode.class);
		EnterPincode pin = Robolectric.buildActivity(EnterPincode.class, pinIntent).setup().get();
		pin.findViewById(R.id.enter_passcode_forgot_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until("the reset code", pin::isFinishing);
		shadowOf(me).receiveResult(pinIntent, shadowOf(pin).getResultCode(), null);
		Login login = Robolectric.buildActivity(Login.class, Opened.screen(me, Login.class)).setup().get();
		assertEquals(login.getString(R.string.Your_temp_pin_text), message());
		String code = server.store.find("members", "id", 1).get("tempCode").getAsString();

		// After the next login, Login opens the temporary code screen (PROMPT_FOR_TEMP_PIN is set).
		assertTrue(prefs().getBoolean("PROMPT_FOR_TEMP_PIN", false));
		Session.login("jane", "jane-secret");
		EnterTempSecretCode temp = Robolectric.buildActivity(EnterTempSecretCode.class).setup().get();
		((EditText) temp.findViewById(R.id.enter_temp_code_edit)).setText(code);
		temp.findViewById(R.id.enter_temp_code_validate_btn).performClick();
		Intent newPinIntent = Opened.screen(temp, EnterPincode.class);
		assertTrue(newPinIntent.getBooleanExtra("CREATE_NEW_PIN", false));

		EnterPincode newPin = Robolectric.buildActivity(EnterPincode.class, newPinIntent).setup().get();
		Keypad.type(newPin, "5678");
		Keypad.type(newPin, "8765");
		assertEquals(newPin.getString(R.string.Pin_mismatch_text), ShadowToast.getTextOfLatestToast());
		Keypad.type(newPin, "5678");
		Keypad.type(newPin, "5678");
		Wait.until("the new PIN", () -> newPin.getString(R.string.Pin_changed_text).equals(message()));
		// Back leaves the note up: only its OK clears the flag for the spent code.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(newPin.isFinishing());
		assertFalse(prefs().getBoolean("PROMPT_FOR_TEMP_PIN", true));
		JsonObject jane = server.store.find("members", "id", 1);
		assertFalse(jane.has("tempCode"));

		// The old PIN no longer unlocks.
		EnterPincode again = pinScreen(new Intent(), "1234");
		Wait.until("a wrong PIN", () -> again.getString(R.string.Wrong_PIN).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aWrongResetCodeAsksTheSecretQuestionAgain() {
		server.store.find("members", "id", 1).addProperty("tempCode", "123456");
		EnterTempSecretCode temp = Robolectric.buildActivity(EnterTempSecretCode.class).setup().get();
		((EditText) temp.findViewById(R.id.enter_temp_code_edit)).setText("654321");
		temp.findViewById(R.id.enter_temp_code_validate_btn).performClick();
		Wait.until("the refusal", () -> temp.getString(R.string.Invalid_reset_code_text).equals(title()));
		assertNull(shadowOf(temp).peekNextStartedActivity());

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent question = Opened.screen(temp, ShowSecurityQuestion.class);
		assertEquals("What is the name of your first pet?", question.getStringExtra("SEC_QUESTION"));
	}

	private static EnterPincode pinScreen(Intent intent, String digits) {
		EnterPincode pin = Robolectric.buildActivity(EnterPincode.class, intent).setup().get();
		Keypad.type(pin, digits);
		return pin;
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static String title() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}

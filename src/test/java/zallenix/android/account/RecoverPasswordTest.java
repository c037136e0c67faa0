package zallenix.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Keypad;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ChangePassword;
import zallenix.android.ui.EnterPincode;
import zallenix.android.ui.Login;
import zallenix.android.ui.RecoverPassword;
import zallenix.android.ui.ShowSecurityQuestionOrPin;

/** A forgotten password is recovered with the secret question or the PIN. */
@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
	}

	@Test
	public void passwordIsRecoveredWithTheSecretQuestion() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.login_forgot_pwd_btn).performClick();
		Intent recoverIntent = Opened.screen(login, RecoverPassword.class);
		RecoverPassword recover = askFor(recoverIntent, "jane");
		Intent questionIntent = Opened.screen(recover, ShowSecurityQuestionOrPin.class);
		ShowSecurityQuestionOrPin question = Robolectric.buildActivity(ShowSecurityQuestionOrPin.class, questionIntent)
				.setup().get();
		assertEquals("What is the name of your first pet?",
				((TextView) question.findViewById(R.id.sec_question_pin_question_label)).getText().toString());
		((EditText) question.findViewById(R.id.sec_question_pin_answer_edit)).setText("Rex");
		question.findViewById(R.id.sec_question_pin_validate_btn).performClick();

		Intent changeIntent = Opened.screen(question, ChangePassword.class);
		ChangePassword change = newPassword(changeIntent, "jane-new-secret", "jane-new-secret");
		Wait.until("the new password", change::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

		// The results go back down to Login, which tells the user to use the new password.
		shadowOf(question).receiveResult(changeIntent, Activity.RESULT_OK, null);
		shadowOf(recover).receiveResult(questionIntent, Activity.RESULT_OK, null);
		assertTrue(recover.isFinishing());
		shadowOf(login).receiveResult(recoverIntent, Activity.RESULT_OK, null);
		assertEquals(login.getString(R.string.Password_Changed_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("01", Session.login("jane", "jane-secret").mSrvResponse.getCode());
		assertEquals("00", Session.login("jane", "jane-new-secret").mSrvResponse.getCode());
	}

	@Test
	public void withoutASecretQuestionThePinRecoversThePassword() {
		server.store.find("members", "username", "jane").addProperty("security-challenge", "");
		RecoverPassword recover = askFor(new Intent(), "jane");
		Intent pinIntent = Opened.screen(recover, EnterPincode.class);
		assertTrue(pinIntent.getBooleanExtra("RESET_PWD", false));
		EnterPincode pin = Robolectric.buildActivity(EnterPincode.class, pinIntent).setup().get();
		Keypad.type(pin, "1234");
		Wait.until("the PIN check", pin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

		shadowOf(recover).receiveResult(pinIntent, Activity.RESULT_OK, null);
		Intent changeIntent = Opened.screen(recover, ChangePassword.class);
		assertEquals(1, changeIntent.getIntExtra("USERID", 0));
		ChangePassword change = newPassword(changeIntent, "jane-pin-secret", "jane-pin-secret");
		Wait.until("the new password", change::isFinishing);
		assertEquals("jane-pin-secret", server.store.find("members", "id", 1).get("password").getAsString());
	}

	@Test
	public void wrongAnswersPinsAndNewPasswordsAreRefused() {
		ShowSecurityQuestionOrPin question = Robolectric.buildActivity(ShowSecurityQuestionOrPin.class,
				Opened.screen(askFor(new Intent(), "jane"), ShowSecurityQuestionOrPin.class)).setup().get();
		EditText answer = (EditText) question.findViewById(R.id.sec_question_pin_answer_edit);
		answer.setText("Fido");
		question.findViewById(R.id.sec_question_pin_validate_btn).performClick();
		Wait.until("the refusal", () -> "The answer is not correct".equals(message()));
		assertEquals("", answer.getText().toString());

		((EditText) question.findViewById(R.id.sec_question_pin_pin_edit)).setText("9999");
		question.findViewById(R.id.sec_question_pin_validate_btn).performClick();
		Wait.until("the refusal", () -> "Incorrect PIN".equals(message()));
		assertEquals(null, shadowOf(question).getNextStartedActivity());

		Intent changeIntent = new Intent().putExtra("USERID", 1).putExtra("USERNAME", "jane");
		ChangePassword change = newPassword(changeIntent, "short", "short");
		assertEquals(change.getString(R.string.Password_short_text), message());
		newPassword(changeIntent, "jane-new-secret", "jane-new-secreT");
		assertEquals(change.getString(R.string.Password_Dont_Match_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("jane-secret", server.store.find("members", "id", 1).get("password").getAsString());
	}

	private static String message() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static RecoverPassword askFor(Intent intent, String username) {
		RecoverPassword recover = Robolectric.buildActivity(RecoverPassword.class, intent).setup().get();
		((EditText) recover.findViewById(R.id.recoverpwd_username_input)).setText(username);
		recover.findViewById(R.id.recoverpwd_next_btn).performClick();
		return recover;
	}

	private static ChangePassword newPassword(Intent intent, String password, String again) {
		ChangePassword change = Robolectric.buildActivity(ChangePassword.class, intent).setup().get();
		((EditText) change.findViewById(R.id.change_pwd_new)).setText(password);
		((EditText) change.findViewById(R.id.change_pwd_verify)).setText(again);
		change.findViewById(R.id.change_pwd_submit_btn).performClick();
		return change;
	}

}

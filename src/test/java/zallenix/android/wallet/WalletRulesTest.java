package zallenix.android.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.ui.wallet.AddBankAccount;
import zallenix.android.ui.wallet.AddCard;

/** The rules adding to the wallet rests on: card number and expiry, required fields, the state row. */
@RunWith(RobolectricTestRunner.class)
public class WalletRulesTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = WalletScreens.loginAs("jane");
	}

	@After
	public void tearDown() {
		HeartBeat.stop();
	}

	@Test
	public void cardNumberSetsItsLengthAndCvvAndTheHolderIsRequired() {
		AddCard card = Robolectric.buildActivity(AddCard.class).setup().get();
		EditText number = (EditText) card.findViewById(R.id.add_card_num_edit);
		View save = card.findViewById(R.id.add_card_save_btn);
		WalletScreens.type(number, "37828224631000");
		assertEquals("3782 822463 1000", number.getText().toString());
		assertEquals(View.GONE, card.findViewById(R.id.add_card_exp_edit).getVisibility());
		// Amex has 15 digits: the 15th completes the number, and the field keeps its last four.
		WalletScreens.type(number, "5");
		assertEquals("0005", number.getText().toString());
		assertEquals(View.VISIBLE, card.findViewById(R.id.add_card_exp_edit).getVisibility());

		WalletScreens.type((EditText) card.findViewById(R.id.add_card_exp_edit), WalletScreens.inTwoYears().replace("/", ""));
		WalletScreens.type((EditText) card.findViewById(R.id.add_card_cardholder_edit), "Jan");
		EditText cvv = (EditText) card.findViewById(R.id.add_card_cvc_edit);
		WalletScreens.type(cvv, "1234");
		assertFalse("a holder needs more than 3 letters", save.isEnabled());
		WalletScreens.type((EditText) card.findViewById(R.id.add_card_cardholder_edit), "e");
		assertTrue(save.isEnabled());
		cvv.setText("123");
		assertFalse("Amex takes a 4-digit CVV", save.isEnabled());
	}

	@Test
	public void expiryTakesOnlyARealMonthNotYetPast() {
		AddCard card = Robolectric.buildActivity(AddCard.class).setup().get();
		EditText exp = (EditText) card.findViewById(R.id.add_card_exp_edit);
		WalletScreens.type(exp, "13");
		assertEquals("1", exp.getText().toString());
		exp.setText("");
		WalletScreens.type(exp, "00");
		assertEquals("0", exp.getText().toString());
		exp.setText("");
		String lastYear = String.format("%02d", (Calendar.getInstance().get(Calendar.YEAR) - 1) % 100);
		WalletScreens.type(exp, "06" + lastYear);
		assertTrue(exp.getText().length() < 5);
		exp.setText("");
		WalletScreens.type(exp, WalletScreens.thisMonth().replace("/", ""));
		assertEquals(WalletScreens.thisMonth(), exp.getText().toString());
	}

	@Test
	public void stateIsAskedOnlyForTheUnitedStatesAndRequiredFieldsEnableSave() {
		AddBankAccount add = Robolectric.buildActivity(AddBankAccount.class).setup().get();
		Spinner country = (Spinner) add.findViewById(R.id.add_bank_acc_country_spinner);
		Spinner state = (Spinner) add.findViewById(R.id.add_bank_acc_state_spinner);
		View save = add.findViewById(R.id.add_bank_acc_save_btn);
		assertEquals("United States", country.getSelectedItem());
		assertTrue(state.isShown());
		state.setSelection(43);
		country.setSelection(36);
		assertFalse(state.isShown());
		assertEquals(View.GONE, add.findViewById(R.id.add_bank_acc_state_label).getVisibility());
		country.setSelection(224);
		assertTrue(state.isShown());
		country.setSelection(36);

		WalletScreens.type((EditText) add.findViewById(R.id.add_bank_acc_routing_edit), "021000021");
		WalletScreens.type((EditText) add.findViewById(R.id.add_bank_acc_cardnumber_edit), "9876543210");
		assertFalse("a name is required", save.isEnabled());
		WalletScreens.type((EditText) add.findViewById(R.id.add_bank_acc_name_edit), "Savings");
		assertTrue(save.isEnabled());
		save.performClick();
		WalletScreens.waitFinished(add);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		JsonObject row = server.store.find("wallet", "name", "Savings");
		assertEquals("", row.get("billingstate").getAsString());
		assertEquals("Canada", row.get("billingcountry").getAsString());
		assertEquals("Checking", row.get("bankAccountType").getAsString());
		assertEquals("Bank Account:  XXXXX3210 Routing Number:  XXXXX0021", row.get("description").getAsString());
	}
}

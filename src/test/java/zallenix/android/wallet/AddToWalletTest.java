package zallenix.android.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ShowMe;
import zallenix.android.ui.wallet.AddCheck;
import zallenix.android.ui.wallet.AddCreditCard;
import zallenix.android.ui.wallet.ShowCreditCard;
import zallenix.android.ui.wallet.ShowWallet;

/** A card added from the wallet screen (AddCreditCard) and a bank account with AddCheck's keypad. */
@RunWith(RobolectricTestRunner.class)
public class AddToWalletTest {

	private static final int[] KEYS = { R.id.n0, R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8, R.id.n9 };

	@After
	public void tearDown() {
		HeartBeat.stop();
	}

	@Test
	public void creditCardAddedFromTheWalletIsListed() {
		BackendServer server = WalletScreens.loginAs("jane");
		ShowWallet wallet = Robolectric.buildActivity(ShowWallet.class).setup().get();
		ListView list = (ListView) wallet.findViewById(R.id.show_wallet_list);
		Wait.until("the wallet list", () -> list.getAdapter() != null);
		wallet.findViewById(R.id.show_wallet_add_card_btn).performClick();
		AddCreditCard add = WalletScreens.next(wallet, AddCreditCard.class);

		WalletScreens.type((EditText) add.findViewById(R.id.add_creditcard_name_edit), "Travel");
		WalletScreens.type((EditText) add.findViewById(R.id.add_creditcard_cardholder_edit), "Jane Doe");
		WalletScreens.type((EditText) add.findViewById(R.id.add_creditcard_number_edit), "5555555555554444");
		assertEquals("5555-5555-5555-4444", ((EditText) add.findViewById(R.id.add_creditcard_number_edit)).getText().toString());
		String exp = WalletScreens.inTwoYears();
		WalletScreens.type((EditText) add.findViewById(R.id.add_creditcard_expiration_edit), exp.replace("/", ""));
		WalletScreens.type((EditText) add.findViewById(R.id.add_creditcard_cvv_edit), "321");
		((EditText) add.findViewById(R.id.add_creditcard_city_edit)).setText("Austin");
		((Spinner) add.findViewById(R.id.add_creditcard_state_spinner)).setSelection(43);
		Wait.until("the state", () -> true);
		assertTrue(add.findViewById(R.id.add_creditcard_save_btn).isEnabled());
		add.findViewById(R.id.add_creditcard_save_btn).performClick();
		WalletScreens.waitFinished(add);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

		shadowOf(wallet).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
		Wait.until("the new item", () -> list.getAdapter().getCount() == 3);
		assertEquals("Travel", list.getAdapter().getItem(2));
		JsonObject row = server.store.find("wallet", "name", "Travel");
		assertEquals("Austin", row.get("billingcity").getAsString());
		assertEquals("Texas", row.get("billingstate").getAsString());
		assertEquals("United States", row.get("billingcountry").getAsString());
		assertFalse(row.get("defaultwallet").getAsBoolean());

		list.performItemClick(null, 2, 2);
		ShowCreditCard shown = WalletScreens.next(wallet, ShowCreditCard.class);
		assertEquals("Jane Doe", ((TextView) shown.findViewById(R.id.show_creditcard_cardholder)).getText().toString());
		assertEquals(exp, ((EditText) shown.findViewById(R.id.show_creditcard_expiration_edit)).getText().toString());
	}

	@Test
	public void bankAccountAddedWithTheKeypad() {
		BackendServer server = WalletScreens.loginAs("maria");
		ShowMe me = WalletScreens.showMe();
		me.findViewById(R.id.show_me_wallet_check_btn).performClick();
		AddCheck check = WalletScreens.next(me, AddCheck.class);
		View save = check.findViewById(R.id.add_check_save_btn);

		keys(check, "0210000219");
		assertEquals("021000021", ((EditText) check.findViewById(R.id.add_check_routing_edit)).getText().toString());
		check.findViewById(R.id.add_check_acc_edit).requestFocus();
		keys(check, "123456789");
		assertFalse(save.isEnabled());
		keys(check, "5");
		check.findViewById(R.id.num_back).performClick();
		assertFalse(save.isEnabled());
		keys(check, "0");
		assertEquals("1234567890", ((EditText) check.findViewById(R.id.add_check_acc_edit)).getText().toString());
		assertTrue(save.isEnabled());
		save.performClick();
		WalletScreens.waitFinished(check);
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
		shadowOf(me).receiveResult(new Intent(me, AddCheck.class), Activity.RESULT_OK, null);
		assertEquals(View.GONE, me.findViewById(R.id.show_me_create_wallet_layout).getVisibility());

		List<JsonObject> rows = server.store.where("wallet", "memberid", 3);
		assertEquals(1, rows.size());
		assertEquals("CHECK", rows.get(0).get("type").getAsString());
		assertEquals("Bank Check", rows.get(0).get("name").getAsString());
		assertEquals("Bank Account:  XXXXX7890 Routing Number:  XXXXX0021", rows.get(0).get("description").getAsString());
	}

	private static void keys(Activity a, String digits) {
		for (char c : digits.toCharArray()) {
			a.findViewById(KEYS[c - '0']).performClick();
		}
	}
}

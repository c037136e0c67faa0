package zallenix.android.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Request;
import zallenix.android.R;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.testing.Wait;
import zallenix.android.ui.wallet.SelectFromWallet;
import zallenix.android.ui.wallet.ShowBankAccount;
import zallenix.android.ui.wallet.ShowCreditCard;
import zallenix.android.ui.wallet.ShowWallet;

/**
 * A wallet item's screens show it, and send edit, make-default and delete. These name the
 * item only by its encrypted id, which the hidden seed leaves empty, so the backend can't tell
 * which item is meant and answers "Wallet item not found".
 */
@RunWith(RobolectricTestRunner.class)
public class ManageWalletTest {

	private BackendServer server;
	private ShowWallet wallet;
	private ListView list;

	@Before
	public void setUp() {
		server = WalletScreens.loginAs("jane");
		wallet = Robolectric.buildActivity(ShowWallet.class).setup().get();
		list = (ListView) wallet.findViewById(R.id.show_wallet_list);
		Wait.until("the wallet list", () -> list.getAdapter() != null);
	}

	@After
	public void tearDown() {
		HeartBeat.stop();
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void creditCardShowsItselfAndItsDeleteAndEditAreNotMatched() {
		list.performItemClick(null, 0, 0);
		ShowCreditCard card = WalletScreens.next(wallet, ShowCreditCard.class);
		assertEquals("My Visa", text(card, R.id.show_creditcard_name_edit));
		assertEquals("VISA", text(card, R.id.show_creditcard_type));
		assertEquals("Jane Doe", text(card, R.id.show_creditcard_cardholder));
		assertEquals("XXXXXXXXXXXX1111", text(card, R.id.show_creditcard_cardnumber));
		assertEquals("12/28", text(card, R.id.show_creditcard_expiration_edit));
		assertEquals("Springfield", text(card, R.id.show_creditcard_city_edit));
		assertEquals("Illinois", ((Spinner) card.findViewById(R.id.show_creditcard_state_spinner)).getSelectedItem());

		card.findViewById(R.id.show_creditcard_delete_btn).performClick();
		// ShowWallet's progress dialog came before the confirmation.
		Wait.until("the confirmation", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until("the reply", () -> "Wallet item not found".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(card.isFinishing());
		assertEquals(2, server.store.where("wallet", "memberid", 1).size());

		((EditText) card.findViewById(R.id.show_creditcard_name_edit)).setText("Old Visa");
		ShadowToast.reset();
		card.findViewById(R.id.show_creditcard_save_btn).performClick();
		Wait.until("the edit's reply", () -> "Wallet item not found".equals(ShadowToast.getTextOfLatestToast()));
		JsonObject sent = JsonParser.parseString(last(server, "PUT").body).getAsJsonObject();
		assertEquals("Old Visa", sent.get("alias").getAsString());
		assertEquals("12", sent.get("expiredMonth").getAsString());
		assertEquals("Jane", sent.get("billingfirstname").getAsString());
		// The edit is refused, so the screen stays open; the backend kept the item.
		assertFalse(card.isFinishing());
		assertEquals("My Visa", server.store.find("wallet", "id", "W1").get("name").getAsString());
	}

	@Test
	public void bankAccountShowsItselfAndMakeDefaultIsNotMatched() {
		list.performItemClick(null, 1, 1);
		ShowBankAccount bank = WalletScreens.next(wallet, ShowBankAccount.class);
		assertEquals("XXXXX6789", text(bank, R.id.show_bank_acc_cardnumber));
		assertEquals("XXXXX0021", text(bank, R.id.show_bank_acc_routing));
		assertEquals("CHECK", text(bank, R.id.show_bank_acc_type));

		bank.findViewById(R.id.show_bank_acc_default_toggle).performClick();
		Wait.until("the reply", () -> "Wallet item not found".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("/Vendor.REST.Services/members.svc/1/wallet/default?as=json", last(server, "POST").target);
		assertFalse(bank.isFinishing());
		assertTrue(server.store.find("wallet", "id", "W1").get("defaultwallet").getAsBoolean());
		assertFalse(server.store.find("wallet", "id", "W2").get("defaultwallet").getAsBoolean());
	}

	@Test
	public void selectFromWalletPicksAnItemForAPayment() {
		// As PassionPay opens it, with the wallet already read.
		// Robolectric's spinner would report its selection while SelectFromWallet is still being
		// created; a device reports it at layout, as this does.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		SelectFromWallet select = Robolectric.buildActivity(SelectFromWallet.class,
				new Intent(wallet, SelectFromWallet.class).putExtra("WALLET_INDEX", 0)).setup().get();
		assertEquals("Jane Doe", text(select, R.id.select_wallet_cardholder_value));
		assertEquals("12/28", text(select, R.id.select_wallet_expiration_value));

		((Spinner) select.findViewById(R.id.select_wallet_card_spinner)).setSelection(1);
		Wait.until("the bank account", () -> "XXXXX6789".equals(text(select, R.id.select_wallet_cardholder_value)));
		assertEquals("XXXXX0021", text(select, R.id.select_wallet_cardnum_value));
		assertEquals(View.GONE, select.findViewById(R.id.select_wallet_expiration).getVisibility());
		select.findViewById(R.id.select_wallet_select_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
		assertEquals(1, shadowOf(select).getResultIntent().getIntExtra("WALLET_INDEX", -1));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Request last(BackendServer server, String method) {
		Request found = null;
		for (Request r : server.requests()) {
			if (r.method.equals(method)) {
				found = r;
			}
		}
		return found;
	}
}

package zallenix.android.passions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.testing.Wait;
import zallenix.android.ui.ShowPassionItem;
import zallenix.android.ui.payment.PassionCheckOut;
import zallenix.android.ui.payment.PassionPay;
import zallenix.android.ui.wallet.SelectFromWallet;

/**
 * Paying a passion from the wallet. The app names the wallet item only by its
 * encrypted id, which the hidden key leaves empty, so the backend can't tell the item and refuses;
 * the screens show the refusal and stay open.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletPaymentTest {

	@Rule
	public TestRule spinners = Fixture.realSpinners();

	private BackendServer server;

	@Before
	public void setUp() {
		server = Fixture.janeLoggedIn();
	}

	@Test
	public void paysFromAnotherWalletItemAndShowsTheRefusal() {
		ShowPassionItem item = Fixture.openPassion(1);
		Intent intent = Fixture.openFromMenu(item, R.string.Pay_text);
		PassionPay pay = Robolectric.buildActivity(PassionPay.class, intent).setup().get();
		TextView card = pay.findViewById(R.id.passion_pay_card_name);
		assertEquals("My Visa", card.getText().toString());

		pay.onGotoWallet(pay.findViewById(R.id.passion_pay_goto_wallet));
		Wait.until("wallet", () -> shadowOf(pay).peekNextStartedActivityForResult() != null);
		Intent select = shadowOf(pay).getNextStartedActivityForResult().intent;
		SelectFromWallet wallet = Robolectric.buildActivity(SelectFromWallet.class, select).setup().get();
		((Spinner) wallet.findViewById(R.id.select_wallet_card_spinner)).setSelection(1);
		Wait.until("bank account shown", () -> "XXXXX6789".contentEquals(
				((TextView) wallet.findViewById(R.id.select_wallet_cardholder_value)).getText()));
		wallet.findViewById(R.id.select_wallet_select_btn).performClick();
		shadowOf(pay).receiveResult(select, Activity.RESULT_OK, shadowOf(wallet).getResultIntent());
		assertEquals("My Checking", card.getText().toString());

		pay.findViewById(R.id.passion_pay_five_btn).performClick();
		pay.findViewById(R.id.passion_pay_pay_btn).performClick();
		Wait.until("reply", () -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Wallet item not found", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		JsonObject body = Fixture.lastBody(server, "POST", "/walletpayment");
		assertEquals("pay", body.get("type").getAsString());
		assertEquals("5.00", body.get("amount").getAsString());
		assertEquals("10", body.get("passionId").getAsString());
		assertEquals("", body.get("walletId").getAsString());
		assertEquals(2, server.store.where("transactions", "memberid", "1").size());
	}

	@Test
	public void keypadEntersCentsAndGiveNeedsAnAmount() {
		PassionPay pay = Robolectric.buildActivity(PassionPay.class, new Intent().putExtra("PASSION_ID", "10")).setup().get();
		TextView amount = pay.findViewById(R.id.passion_pay_amount_value);
		amount.performClick();
		Fixture.keys(pay, "0125");
		assertEquals("$1.25", amount.getText().toString());
		assertTrue(pay.findViewById(R.id.passion_pay_pay_btn).isEnabled());
		Fixture.keys(pay, "99999999");
		assertEquals("$125,999.99", amount.getText().toString());
		Fixture.keys(pay, "<<<<<<<<");
		assertEquals("$0.00", amount.getText().toString());
		assertFalse(pay.findViewById(R.id.passion_pay_pay_btn).isEnabled());
	}

	@Test
	public void aTapOnGiveSendsAKeypadAmount() {
		ShowPassionItem item = Fixture.openPassion(1);
		PassionPay pay = Robolectric.buildActivity(PassionPay.class, Fixture.openFromMenu(item, R.string.Pay_text)).setup().get();
		pay.findViewById(R.id.passion_pay_amount_value).performClick();
		Fixture.keys(pay, "750");
		View give = pay.findViewById(R.id.passion_pay_pay_btn);
		Gestures.drag(give, give.getWidth() / 2f, give.getHeight() / 2f, give.getWidth() / 2f, give.getHeight() / 2f, 0);
		Wait.until("the payment sent", () -> Fixture.lastBody(server, "POST", "/walletpayment") != null);
		assertEquals("7.50", Fixture.lastBody(server, "POST", "/walletpayment").get("amount").getAsString());
	}

	@Test
	public void checksOutWithTaxAndTipAndShowsTheRefusal() {
		// the coffee house sells things (the shelter only takes gifts) and charges tax
		JsonObject settings = new JsonObject();
		settings.addProperty("rate", "8.25");
		server.store.find("orgs", "id", "20").add("merchantsettings", settings);
		ShowPassionItem item = Fixture.openPassion(2);
		Intent intent = Fixture.openFromMenu(item, R.string.Checkout_text);
		PassionCheckOut checkout = Robolectric.buildActivity(PassionCheckOut.class, intent).setup().get();
		TextView sum = checkout.findViewById(R.id.passion_checkout_sum_edit);
		TextView tip = checkout.findViewById(R.id.passion_checkout_tip_edit);
		TextView total = checkout.findViewById(R.id.passion_checkout_total_value);

		sum.requestFocus(); // the window's first focus, which the screen skips
		sum.performClick();
		Fixture.keys(checkout, "2000");
		checkout.findViewById(R.id.passion_checkout_toggle).performClick();
		assertEquals("$1.65", ((TextView) checkout.findViewById(R.id.passion_checkout_tax_value)).getText().toString());
		tip.requestFocus();
		Fixture.keys(checkout, "300");
		assertEquals("$24.65", total.getText().toString());
		// the tax follows the sum while it is on; a cleared sum clears it
		sum.requestFocus();
		Fixture.keys(checkout, "<<");
		assertEquals("$3.22", total.getText().toString());
		Fixture.keys(checkout, "00");
		Spinner type = checkout.findViewById(R.id.passion_checkout_spinner);
		type.setSelection(1);
		Wait.until("type chosen", () -> "Order Number".equals(type.getSelectedItem()));
		((TextView) checkout.findViewById(R.id.passion_checkout_value_edit)).setText("A-77");

		checkout.findViewById(R.id.passion_checkout_pay_btn).performClick();
		Wait.until("reply", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(checkout.getString(R.string.Failure_Reason_text) + "Wallet item not found",
				ShadowToast.getTextOfLatestToast());
		JsonObject body = Fixture.lastBody(server, "POST", "/walletpayment");
		assertEquals("checkout", body.get("type").getAsString());
		assertEquals("24.65", body.get("amount").getAsString());
		assertEquals("Order Number", body.get("purchaseinfo").getAsString());
		assertEquals("A-77", body.get("purchasevalue").getAsString());
	}
}

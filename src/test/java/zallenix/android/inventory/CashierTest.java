package zallenix.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;
import zallenix.android.base.AppSettings;
import zallenix.android.helpers.CartUtil;
import zallenix.android.passions.Gestures;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Wait;
import zallenix.android.ui.MerchantCartCheckout;
import zallenix.android.ui.MerchantCartSummary;
import zallenix.android.ui.MerchantCashierInventoryActivity;
import zallenix.android.ui.MerchantCashierItemDetailActivity;
import zallenix.android.ui.PassionAccept;
import zallenix.android.ui.PassionPaymentMethod;
import zallenix.android.ui.Signature;
import zallenix.android.ui.payment.PassionPayCash;

/** The cashier builds a cart from the inventory, saves or clears it, and checks it out. */
@RunWith(RobolectricTestRunner.class)
public class CashierTest {

	private BackendServer server;
	private MerchantCashierInventoryActivity cashier;
	private Intent detailIntent;
	private Intent summaryIntent;

	@Before
	public void setUp() {
		server = Backend.start();
		cashier = Desk.tile(Desk.open(), "Cashier", MerchantCashierInventoryActivity.class);
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	@Test
	public void aCartIsBuiltSavedAndOpenedAgain() {
		assertEquals("Blueberry muffin|Cappuccino|Croissant|Espresso|Green tea|Latte",
				Rows.texts(Desk.list(cashier, R.id.listInventory), R.id.textName));
		assertEquals("$0.00", cashier.getActionButton().getText().toString());
		assertFalse(cashier.getActionButton().isEnabled());

		MerchantCashierItemDetailActivity latte = detail(5);
		assertEquals("$3.75", Desk.text(latte, R.id.textAmount));
		assertEquals(latte.getString(R.string.In_stock), Desk.text(latte, R.id.textInStock));
		quantity(latte, "2");
		assertEquals("$7.50", Desk.text(latte, R.id.textTotal));
		MerchantCartSummary summary = add(latte);
		assertEquals("2x $7.50", line(summary, 0, R.id.textQuantity));
		row(summary, 0).findViewById(R.id.buttonPlus).performClick();
		assertEquals("3x $11.25", line(summary, 0, R.id.textQuantity));
		assertEquals("$11.25", Desk.text(summary, R.id.textAmount));

		// Back shows Continue, which saves the cart and goes back to the inventory
		summary.onBackPressed();
		summary.findViewById(R.id.buttonContinue).performClick();
		Wait.until("saved", summary::isFinishing);
		JsonObject cart = server.store.find("carts", "memberid", "1");
		assertEquals(3, server.store.find("cartitems", "cartid", Store.text(cart, "id")).get("quantity").getAsInt());
		Screens.returnResult(latte, summaryIntent, summary);
		assertTrue(latte.isFinishing());
		Desk.back(cashier, detailIntent, latte);
		assertEquals("$11.25", cashier.getActionButton().getText().toString());
		assertTrue(cashier.getActionButton().isEnabled());

		// The dashboard, opened again, hands the cashier the saved cart.
		Screens.closeAll();
		cashier = Desk.tile(Desk.open(), "Cashier", MerchantCashierInventoryActivity.class);
		assertEquals("$11.25", cashier.getActionButton().getText().toString());
		cashier.getActionButton().performClick();
		summary = Screens.start(MerchantCartSummary.class, Opened.screen(cashier, MerchantCartSummary.class));
		assertEquals("Latte", line(summary, 0, R.id.textName));
		assertEquals("3x $11.25", line(summary, 0, R.id.textQuantity));

		// Delete Cart drops it on the server and here
		summary.onBackPressed();
		summary.findViewById(R.id.buttonDeleteCart).performClick();
		Wait.until("deleted", summary::isFinishing);
		assertNull(server.store.find("carts", "memberid", "1"));
		assertTrue(server.store.table("cartitems").isEmpty());
		assertNull(new CartUtil(cashier).getShoppingCartID());
	}

	@Test
	public void aCartWhoseItemsWereLostIsStillDeleted() {
		add(detail(5));
		// The system ends the app while the summary shows: the items, kept in memory, go, and the
		// saved cart id stays. The summary comes back empty.
		new CartUtil(cashier).setCartItems(null);
		MerchantCartSummary summary = Screens.start(MerchantCartSummary.class, summaryIntent);

		summary.onBackPressed();
		summary.findViewById(R.id.buttonDeleteCart).performClick();
		Wait.until("deleted", summary::isFinishing);
		assertNull(server.store.find("carts", "memberid", "1"));
	}

	@Test
	public void aQuantityChangedBeforeTheSummaryIsRecreatedIsStillSaved() {
		MerchantCashierItemDetailActivity latte = detail(5);
		latte.getActionButton().performClick();
		ActivityController<MerchantCartSummary> c = Robolectric.buildActivity(MerchantCartSummary.class,
				Opened.screen(latte, MerchantCartSummary.class)).setup();
		row(c.get(), 0).findViewById(R.id.buttonPlus).performClick();
		c.recreate();
		c.get().onBackPressed();
		c.get().findViewById(R.id.buttonContinue).performClick();
		Wait.until("saved", c.get()::isFinishing);
		c.pause().stop().destroy();
		assertEquals(2, server.store.find("cartitems", "itemid", "2").get("quantity").getAsInt());
	}

	@Test
	public void anItemAddedTwiceIsSavedWithBothRowsQuantities() {
		MerchantCashierItemDetailActivity latte = detail(5);
		MerchantCartSummary summary = add(latte);
		summary.onBackPressed();
		summary.findViewById(R.id.buttonContinue).performClick();
		Wait.until("saved", summary::isFinishing);
		Screens.returnResult(latte, summaryIntent, summary);
		Desk.back(cashier, detailIntent, latte);

		summary = add(detail(5));
		assertEquals("Latte|Latte", line(summary, 0, R.id.textName) + "|" + line(summary, 1, R.id.textName));
		row(summary, 1).findViewById(R.id.buttonPlus).performClick();
		summary.onBackPressed();
		summary.findViewById(R.id.buttonContinue).performClick();
		Wait.until("saved", summary::isFinishing);
		assertEquals("$11.25", Desk.text(summary, R.id.textAmount));
		assertEquals(3, server.store.find("cartitems", "itemid", "2").get("quantity").getAsInt());
	}

	@Test
	public void quantitiesStayWithinTheStock() {
		EditText search = (EditText) cashier.findViewById(R.id.editSearch);
		search.setText("blueberry m");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screens.settle("found");
		assertEquals("Blueberry muffin", Rows.texts(Desk.list(cashier, R.id.listInventory), R.id.textName));
		MerchantCashierItemDetailActivity muffin = detail(0);
		quantity(muffin, "3");
		assertEquals(muffin.getString(R.string.Given_quanitity_is_less_than_available_quantity), note());
		quantity(muffin, "0");
		muffin.getActionButton().performClick();
		Screens.settle("refused");
		assertEquals("Invalid quantity", note());
		assertTrue(server.store.table("carts").isEmpty());

		quantity(muffin, "2");
		MerchantCartSummary summary = add(muffin);
		row(summary, 0).findViewById(R.id.buttonPlus).performClick();
		summary.onBackPressed();
		summary.findViewById(R.id.buttonContinue).performClick();
		Screens.settle("refused");
		assertEquals("Only 2 in stock", note());
		assertFalse(summary.isFinishing());
		assertEquals(2, server.store.find("cartitems", "itemid", "6").get("quantity").getAsInt());
	}

	@Test
	public void checkOutPaysTheCartWithTaxAndMakesAnOrder() {
		MerchantCashierItemDetailActivity latte = detail(5);
		quantity(latte, "2");
		MerchantCartSummary summary = add(latte);
		summary.getActionButton().performClick();
		Intent checkoutIntent = Opened.screen(summary, MerchantCartCheckout.class);
		MerchantCartCheckout checkout = Screens.start(MerchantCartCheckout.class, checkoutIntent);
		assertEquals("$7.50|$0.00|$7.50", Desk.text(checkout, R.id.textAmount) + "|" + Desk.text(checkout, R.id.textTax)
				+ "|" + Desk.text(checkout, R.id.textTotal));

		// the merchant's 8.25% tax and fixed $0.50 fee are added to the cart's fixed amount
		checkout.getActionButton().performClick();
		Intent acceptIntent = Opened.screen(checkout, PassionAccept.class);
		PassionAccept accept = Screens.start(PassionAccept.class, acceptIntent);
		assertEquals("$7.50", Desk.text(accept, R.id.passion_accept_sum_edit));
		assertEquals("$0.62", Desk.text(accept, R.id.passion_accept_tax));
		assertEquals("$8.62", Desk.text(accept, R.id.passion_accept_total));
		assertFalse(accept.findViewById(R.id.passion_accept_sum_edit).isEnabled());

		accept.findViewById(R.id.passion_accept_other_btn).performClick();
		Intent choose = Opened.screen(accept, PassionPaymentMethod.class);
		PassionPaymentMethod methods = Screens.start(PassionPaymentMethod.class, choose);
		methods.findViewById(R.id.passion_method_cash_btn).performClick();
		Screens.returnResult(accept, choose, methods);
		Intent cashIntent = Opened.screen(accept, PassionPayCash.class);
		PassionPayCash cash = Screens.start(PassionPayCash.class, cashIntent);
		cash.findViewById(R.id.passion_paycash_auth_btn).performClick();
		Intent signIntent = Opened.screen(cash, Signature.class);

		JsonObject order = server.store.find("orders", "id", "1005");
		assertEquals("Pending", Store.text(order, "orderstatus"));
		assertEquals("8.12", Store.text(order, "totalamount"));
		JsonObject paid = server.store.find("transactions", "id", Store.text(order, "transactionIdentifier"));
		assertEquals("20", Store.text(paid, "orgid"));
		assertEquals("CASH", Store.text(paid, "paymenttype"));
		assertEquals("Latte", Store.text(server.store.find("orderitems", "orderid", "1005"), "item"));
		assertTrue(server.store.table("carts").isEmpty());
		assertEquals(23, server.store.find("inventoryitems", "id", "2").get("quantity").getAsInt());

		// the customer signs; the payment is complete and the cart forgotten all the way up
		Signature signature = Screens.start(Signature.class, signIntent);
		Gestures.drag(signature.findViewById(R.id.passion_signature), 20, 40, 120, 60, 6);
		signature.findViewById(R.id.passion_signature_continue_btn).performClick();
		Wait.until("signed", signature::isFinishing);
		assertEquals("Complete", Store.text(paid, "status"));
		Screens.returnResult(cash, signIntent, signature);
		Screens.returnResult(accept, cashIntent, cash);
		Screens.returnResult(checkout, acceptIntent, accept);
		Screens.returnResult(summary, checkoutIntent, checkout);
		assertTrue(summary.isFinishing());
		assertEquals(AppSettings.OK_SUMMARY_NEXT, shadowOf(summary).getResultCode());
		assertNull(new CartUtil(summary).getShoppingCartID());
	}

	/** Taps the inventory row and opens the item's screen. */
	private MerchantCashierItemDetailActivity detail(int row) {
		Rows.tap(Desk.list(cashier, R.id.listInventory), row);
		detailIntent = Opened.screen(cashier, MerchantCashierItemDetailActivity.class);
		return Screens.start(MerchantCashierItemDetailActivity.class, detailIntent);
	}

	/** Enters the quantity in the item's quantity dialog. */
	private static void quantity(MerchantCashierItemDetailActivity detail, String quantity) {
		detail.findViewById(R.id.layoutQuantity).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editValue)).setText(quantity);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Adds the item to the cart and opens the cart's summary. */
	private MerchantCartSummary add(MerchantCashierItemDetailActivity detail) {
		detail.getActionButton().performClick();
		summaryIntent = Opened.screen(detail, MerchantCartSummary.class);
		return Screens.start(MerchantCartSummary.class, summaryIntent);
	}

	private static View row(Activity summary, int i) {
		return ((ViewGroup) summary.findViewById(R.id.layoutList)).getChildAt(2 * i);
	}

	private static String line(Activity summary, int i, int id) {
		return ((TextView) row(summary, i).findViewById(id)).getText().toString();
	}

	/** The message of the note now showing. */
	private static String note() {
		AlertDialog note = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(note.isShowing());
		return shadowOf(note).getMessage().toString();
	}
}

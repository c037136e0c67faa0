package zallenix.android.passions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import IDTech.MSR.uniMag.uniMagReader;
import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.base.AppSettings;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.testing.CardReader;
import zallenix.android.testing.MerchantDesk;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Wait;
import zallenix.android.ui.AddCustomerInfo;
import zallenix.android.ui.PassionAccept;
import zallenix.android.ui.ShowPassionItem;
import zallenix.android.ui.Signature;
import zallenix.android.ui.merchant.ShowMerchantDetails;

/** Accepting a payment for a passion with the card reader: amount, tip, tax, fee, one swipe. */
@RunWith(RobolectricTestRunner.class)
public class CardSwipeTest {

	static final String TRACKS = "%B4111111111111111^DOE/JOHN^3012101?;4111111111111111=3012101?";

	private BackendServer server;

	@Before
	public void setUp() {
		server = Fixture.janeLoggedIn();
		CardReader.bind(); // the reader service, bound as ShowMe binds it
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void theDashboardsAcceptShowsTheAmountAboveTheKeypad() {
		ShowMerchantDetails desk = MerchantDesk.dashboard();
		Fixture.tapTile(desk.findViewById(R.id.merchant_menu_actions), desk.getString(R.string.accept));
		PassionAccept accept = Screens.start(PassionAccept.class, Opened.screen(desk, PassionAccept.class));
		Rect shown = new Rect();
		assertTrue(accept.findViewById(R.id.passion_accept_sum_edit).getGlobalVisibleRect(shown) && shown.height() > 0);
	}

	@Test
	public void anEightDigitSumKeepsItsCents() {
		ShowMerchantDetails desk = MerchantDesk.dashboard();
		Fixture.tapTile(desk.findViewById(R.id.merchant_menu_actions), desk.getString(R.string.accept));
		PassionAccept accept = Screens.start(PassionAccept.class, Opened.screen(desk, PassionAccept.class));
		Fixture.keys(accept, "99999999");
		assertEquals("$999,999.99", text(accept, R.id.passion_accept_sum_edit));
	}

	@Test
	public void customerInfoPickedAfterClearIsSaved() {
		ShowMerchantDetails desk = MerchantDesk.dashboard();
		Fixture.tapTile(desk.findViewById(R.id.merchant_menu_actions), desk.getString(R.string.accept));
		PassionAccept accept = Screens.start(PassionAccept.class, Opened.screen(desk, PassionAccept.class));
		accept.findViewById(R.id.passion_accept_customerinfo_btn).performClick();
		AddCustomerInfo customer = Screens.start(AddCustomerInfo.class, shadowOf(accept).getNextStartedActivityForResult().intent);
		Spinner type = (Spinner) customer.findViewById(R.id.add_customerinfo_purchaseinfo_spinner);
		Spinner state = (Spinner) customer.findViewById(R.id.add_customerinfo_state_spinner);
		pick(type, 3);
		customer.findViewById(R.id.add_customer_info_clear_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		pick(type, 2);
		pick(state, 4);
		customer.findViewById(R.id.add_customer_info_save_btn).performClick();
		String[] types = customer.getResources().getStringArray(R.array.purchaseInfoTypes);
		String[] states = customer.getResources().getStringArray(R.array.States);
		assertEquals(types[2], DataCacheEngine.connect().customerInfo.purchaseType);
		assertEquals(states[4], DataCacheEngine.connect().customerInfo.state);
	}

	private static void pick(Spinner spinner, int position) {
		spinner.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void acceptsOneSwipeForTheTotal() {
		ShowPassionItem item = Fixture.openPassion(1);
		Intent intent = Fixture.openFromMenu(item, R.string.accept);
		PassionAccept accept = Robolectric.buildActivity(PassionAccept.class, intent).setup().get();

		accept.findViewById(R.id.passion_accept_customerinfo_btn).performClick();
		Intent info = shadowOf(accept).getNextStartedActivityForResult().intent;
		AddCustomerInfo customer = Robolectric.buildActivity(AddCustomerInfo.class, info).setup().get();
		((EditText) customer.findViewById(R.id.add_customerinfo_firstname_edit)).setText("John");
		((EditText) customer.findViewById(R.id.add_customerinfo_lastname_edit)).setText("Doe");
		((EditText) customer.findViewById(R.id.add_customerinfo_email_edit)).setText("john@example.com");
		customer.findViewById(R.id.add_customer_info_save_btn).performClick();
		shadowOf(accept).receiveResult(info, shadowOf(customer).getResultCode(), null);

		Fixture.keys(accept, "2000");
		accept.findViewById(R.id.passion_accept_Next_btn).performClick();
		Fixture.keys(accept, "200");
		assertEquals("$1.65", text(accept, R.id.passion_accept_tax));
		assertEquals("$0.60", text(accept, R.id.passion_accept_convenience_fee_val));
		assertEquals("$24.25", text(accept, R.id.passion_accept_total));

		// the reader is plugged in, and one card is swiped through it
		uniMagReader.attachReader(uniMagReader.ReaderType.UM_II);
		Wait.until("reader waiting for a card", () -> uniMagReader.getLatest().isWaitingForSwipe());
		uniMagReader.deliverSwipe(TRACKS.getBytes());
		Wait.until("card confirmation", () -> !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("DOE/JOHN\nxxxx xxxx xxxx 1111", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until("signature screen", () -> shadowOf(accept).peekNextStartedActivityForResult() != null);

		JsonObject body = Fixture.lastBody(server, "POST", "/passions/10/payments");
		assertEquals("24.25", body.get("amount").getAsString());
		assertEquals("1.65", body.get("tax").getAsString());
		assertEquals("2", body.get("tip").getAsString());
		assertEquals("0.6", body.get("convenienceFee").getAsString());
		assertEquals("30", body.get("expiredYear").getAsString());
		assertEquals("12", body.get("expiredMonth").getAsString());
		JsonObject tx = server.store.find("transactions", "id", "T2001");
		assertEquals("Authorized", tx.get("status").getAsString());

		Intent sign = shadowOf(accept).getNextStartedActivityForResult().intent;
		Signature signature = Robolectric.buildActivity(Signature.class, sign).setup().get();
		signature.findViewById(R.id.passion_signature_continue_btn).performClick();
		Wait.until("signed", signature::isFinishing);
		shadowOf(accept).receiveResult(sign, shadowOf(signature).getResultCode(), null);
		assertEquals(AppSettings.OK_SUMMARY_NEXT, shadowOf(accept).getResultCode());
		assertEquals("Complete", tx.get("status").getAsString());
		assertEquals(server.url() + "/images/receipts/T2001.png", tx.get("receipturl").getAsString());
		Bundle post = shadowOf(accept).getResultIntent().getBundleExtra("SOCIAL_POST");
		assertEquals("John Doe", post.getString(PassionAccept.PAYEE));
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}

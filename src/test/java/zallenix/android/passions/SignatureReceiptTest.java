package zallenix.android.passions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.testing.ContactsHost;
import zallenix.android.testing.Wait;
import zallenix.android.ui.PassionAccept;
import zallenix.android.ui.PassionPaymentMethod;
import zallenix.android.ui.ShowPassionItem;
import zallenix.android.ui.ShowReceipt;
import zallenix.android.ui.ShowSummary;
import zallenix.android.ui.Signature;
import zallenix.android.ui.payment.PassionPayCash;

/** The customer signs for a cash payment, the summary shows it, and its receipt is e-mailed. */
@RunWith(RobolectricTestRunner.class)
public class SignatureReceiptTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Fixture.janeLoggedIn();
	}

	@Test
	public void signsSeesTheSummaryAndSendsTheReceipt() {
		ShowPassionItem item = Fixture.openPassion(1);
		Intent acceptIntent = Fixture.openFromMenu(item, R.string.accept);
		PassionAccept accept = Robolectric.buildActivity(PassionAccept.class, acceptIntent).setup().get();
		Fixture.keys(accept, "2000");
		accept.findViewById(R.id.passion_accept_other_btn).performClick();
		Intent choose = shadowOf(accept).getNextStartedActivityForResult().intent;
		PassionPaymentMethod methods = Robolectric.buildActivity(PassionPaymentMethod.class, choose).setup().get();
		methods.findViewById(R.id.passion_method_cash_btn).performClick();
		shadowOf(accept).receiveResult(choose, shadowOf(methods).getResultCode(), shadowOf(methods).getResultIntent());
		Intent cashIntent = shadowOf(accept).getNextStartedActivityForResult().intent;
		PassionPayCash cash = Robolectric.buildActivity(PassionPayCash.class, cashIntent).setup().get();
		cash.findViewById(R.id.passion_paycash_auth_btn).performClick();
		Wait.until("signature screen", () -> shadowOf(cash).peekNextStartedActivityForResult() != null);

		// the customer signs with a finger, then continues
		Intent signIntent = shadowOf(cash).getNextStartedActivityForResult().intent;
		Signature signature = Robolectric.buildActivity(Signature.class, signIntent).setup().get();
		View pad = signature.findViewById(R.id.passion_signature);
		Gestures.drag(pad, 20, 40, 120, 60, 6);
		signature.findViewById(R.id.passion_signature_continue_btn).performClick();
		Wait.until("signed", signature::isFinishing);
		assertTrue(server.store.find("signatures", "id", "T2001").get("signature").getAsString().length() > 100);

		// -995 goes up the chain; the passion's screen then shows the summary
		shadowOf(cash).receiveResult(signIntent, shadowOf(signature).getResultCode(), null);
		shadowOf(accept).receiveResult(cashIntent, shadowOf(cash).getResultCode(), null);
		shadowOf(item).receiveResult(acceptIntent, shadowOf(accept).getResultCode(), shadowOf(accept).getResultIntent());
		Intent summaryIntent = shadowOf(item).getNextStartedActivityForResult().intent;
		ShowSummary summary = Robolectric.buildActivity(ShowSummary.class, summaryIntent).setup().get();
		assertEquals("$21.65", text(summary, R.id.show_summary_amount));
		assertEquals("CASH", text(summary, R.id.show_summary_paymenttype));
		assertEquals("Adoption Day", text(summary, R.id.show_summary_event));
		assertEquals(View.GONE, summary.findViewById(R.id.show_summary_cardinformation_fields).getVisibility());

		summary.findViewById(R.id.show_summary_receipt_btn).performClick();
		Wait.until("receipt", () -> shadowOf(summary).peekNextStartedActivityForResult() != null);
		Intent receiptIntent = shadowOf(summary).getNextStartedActivityForResult().intent;
		ShowReceipt receipt = Robolectric.buildActivity(ShowReceipt.class, receiptIntent).setup().get();
		assertNotNull(((ImageView) receipt.findViewById(R.id.show_receipt_image)).getDrawable());
		assertTrue(server.requests().toString().contains("GET /images/receipts/T2001.png"));

		// a mistyped address is refused by the backend and the screen stays
		EditText to = receipt.findViewById(R.id.show_receipt_contact_edit);
		to.setText("john@example");
		receipt.findViewById(R.id.show_receipt_send_btn).performClick();
		Wait.until("refusal", () -> !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		assertEquals("Invalid e-mail or phone number: john@example", message());
		assertFalse(receipt.isFinishing());

		// an address from the contacts
		to.setText("");
		ContactsHost.install();
		Uri contact = ContactsHost.add("John Roe", new String[0], new String[] { "john@example.com" });
		receipt.findViewById(R.id.show_receipt_add_btn).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Wait.until("contact picker", () -> shadowOf(receipt).peekNextStartedActivityForResult() != null);
		Intent pick = shadowOf(receipt).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(receipt).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals(contact.getLastPathSegment(), ContactsHost.asked);
		assertEquals("john@example.com", to.getText().toString());
		receipt.findViewById(R.id.show_receipt_send_btn).performClick();
		Wait.until("sent", receipt::isFinishing);

		JsonObject sent = server.store.find("receipts", "transactionIdentifier", "T2001");
		assertEquals("john@example.com", sent.get("emailList").getAsString());
		shadowOf(summary).receiveResult(receiptIntent, shadowOf(receipt).getResultCode(), null);
		shadowOf(item).receiveResult(summaryIntent, shadowOf(summary).getResultCode(), null);
		assertEquals(item.getString(R.string.Payment_was_accepted_text), message());
	}

	static String message() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}

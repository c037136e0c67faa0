package zallenix.android.passions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.testing.HostLocation;
import zallenix.android.testing.HostMediaStore;
import zallenix.android.testing.Wait;
import zallenix.android.ui.PassionAccept;
import zallenix.android.ui.PassionPaymentMethod;
import zallenix.android.ui.ShowPassionItem;
import zallenix.android.ui.ShowPrimaryTabs;
import zallenix.android.ui.Signature;
import zallenix.android.ui.payment.PassionPayCard;
import zallenix.android.ui.payment.PassionPayCash;
import zallenix.android.ui.payment.PassionPayCheck;

/** Accepting $20.00 (+ 8.25% tax, + 3% fee on cards) for a passion by keyed card, check or cash. */
@RunWith(RobolectricTestRunner.class)
public class OtherPaymentTest {

	private BackendServer server;
	private PassionAccept accept;

	@Before
	public void setUp() {
		server = Fixture.janeLoggedIn();
	}

	@After
	public void tearDown() {
		HostLocation.allow(); // the engine keeps a refusal for later tests
	}

	@Test
	public void keyedCard() {
		PassionPayCard card = Robolectric.buildActivity(PassionPayCard.class, payBy(R.id.passion_method_card_btn)).setup().get();
		assertEquals("$22.25", text(card, R.id.passion_paycard_total));
		Fixture.keys(card, "4111111111111111");
		assertEquals("4111 1111 1111 1111", text(card, R.id.passion_paycard_cardnumber_edit));
		card.findViewById(R.id.passion_paycard_exp_edit).requestFocus();
		Fixture.keys(card, "1230");
		((EditText) card.findViewById(R.id.passion_paycard_holder_edit)).setText("Jane Q Doe");
		card.findViewById(R.id.passion_paycard_authorize_btn).performClick();

		Signature signature = signatureOf(card);
		assertEquals(signature.getString(R.string.Card_I_XXX_agree_to_pay_text, ", Jane Q Doe, ", "$", "22.25", "Credit Card")
				+ signature.getString(R.string.card_ending_XXX_auth_num_XXX_text, "1111",
						server.store.find("transactions", "id", "T2001").get("approvalCode").getAsString()),
				text(signature, R.id.passion_signature_agreement));
		JsonObject body = Fixture.lastBody(server, "POST", "/passions/10/payments");
		assertEquals("CREDIT", body.get("paymentType").getAsString());
		assertEquals("30", body.get("expiredYear").getAsString());
		assertEquals("Jane Q Doe", server.store.find("transactions", "id", "T2001").get("cardholder").getAsString());
	}

	@Test
	public void keyedCardRefusesUnacceptedTypesAndExpiredDates() {
		PassionPayCard card = Robolectric.buildActivity(PassionPayCard.class, payBy(R.id.passion_method_card_btn)).setup().get();
		Fixture.keys(card, "3712");
		AlertDialog sorry = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(card.getString(R.string.Card_not_accepted_text), shadowOf(sorry).getMessage().toString());
		assertEquals("37", text(card, R.id.passion_paycard_cardnumber_edit));
		Fixture.keys(card, "<<5555555555554444");
		card.findViewById(R.id.passion_paycard_exp_edit).requestFocus();
		Fixture.keys(card, "0120");
		assertEquals(card.getString(R.string.Card_Expired_text), ShadowToast.getTextOfLatestToast());
		((EditText) card.findViewById(R.id.passion_paycard_holder_edit)).setText("Jane Q Doe");
		assertFalse(card.findViewById(R.id.passion_paycard_authorize_btn).isEnabled());
	}

	@Test
	public void checkWithPhotos() {
		Application app = RuntimeEnvironment.getApplication();
		// the host: a camera app, storage permission and location on
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(app.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		HostMediaStore.install();

		PassionPayCheck check = Robolectric.buildActivity(PassionPayCheck.class, payBy(R.id.passion_method_check_btn)).setup().get();
		check.findViewById(R.id.passion_paycheck_checkimage_camerafront).performClick();
		Wait.until("camera", () -> shadowOf(check).peekNextStartedActivityForResult() != null);
		Intent shoot = shadowOf(check).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
		Uri copy = HostMediaStore.add(new File("/sdcard/DCIM/Camera/check.jpg")); // the camera's gallery copy
		Bitmap photo = Bitmap.createBitmap(160, 72, Bitmap.Config.ARGB_8888);
		shadowOf(check).receiveResult(shoot, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertNull(HostMediaStore.fileOf(copy)); // the camera's own copy is deleted

		((EditText) check.findViewById(R.id.passion_paycheck_acc_owner_edit)).setText("John Roe");
		((EditText) check.findViewById(R.id.passion_paycheck_num_edit)).setText("1001");
		((EditText) check.findViewById(R.id.passion_paycheck_routing_edit)).setText("021000021");
		((EditText) check.findViewById(R.id.passion_paycheck_account_edit)).setText("123456789");
		check.findViewById(R.id.passion_paycheck_authorize_btn).performClick();

		Signature signature = signatureOf(check);
		assertEquals(signature.getString(R.string.Check_I_XXX_agree_to_pay_text, "$", "21.65", "1001"),
				text(signature, R.id.passion_signature_agreement));
		JsonObject tx = server.store.find("transactions", "id", "T2001");
		assertEquals("CHECK", tx.get("paymenttype").getAsString());
		assertEquals("XXXXX6789", tx.get("maskedcard").getAsString());
		assertEquals("21.65", tx.get("amount").getAsString());
	}

	@Test
	public void checkWithTheLocationRefused() {
		ShowPrimaryTabs home = Robolectric.buildActivity(ShowPrimaryTabs.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		shadowOf(home).getNextStartedActivityForResult(); // the system's permission dialog, answered

		PassionPayCheck check = Robolectric.buildActivity(PassionPayCheck.class, payBy(R.id.passion_method_check_btn)).setup().get();
		((EditText) check.findViewById(R.id.passion_paycheck_num_edit)).setText("1001");
		((EditText) check.findViewById(R.id.passion_paycheck_routing_edit)).setText("021000021");
		((EditText) check.findViewById(R.id.passion_paycheck_account_edit)).setText("123456789");
		check.findViewById(R.id.passion_paycheck_authorize_btn).performClick();

		signatureOf(check);
		assertEquals("", Fixture.lastBody(server, "POST", "/passions/10/payments").get("latitude").getAsString());
		assertEquals("CHECK", server.store.find("transactions", "id", "T2001").get("paymenttype").getAsString());
	}

	@Test
	public void cashWithChange() {
		PassionPayCash cash = Robolectric.buildActivity(PassionPayCash.class, payBy(R.id.passion_method_cash_btn)).setup().get();
		assertEquals("$21.65", text(cash, R.id.passion_paycash_total_amount));
		Fixture.keys(cash, "2");
		assertEquals("($19.65)", text(cash, R.id.passion_paycash_total_change));
		Fixture.keys(cash, "5");
		assertEquals("$3.35", text(cash, R.id.passion_paycash_total_change));
		cash.findViewById(R.id.passion_paycash_auth_btn).performClick();

		Signature signature = signatureOf(cash);
		assertEquals(signature.getString(R.string.Cash_I_XXX_agree_to_pay_text, "$", "21.65", "Riverside Animal Shelter"),
				text(signature, R.id.passion_signature_agreement));
		assertEquals("CASH", server.store.find("transactions", "id", "T2001").get("paymenttype").getAsString());
	}

	@Test
	public void fixedFeeNoTipAndACardThatNeedsCvvAndZip() {
		// the soccer league: a fixed $1.50 fee, no tips, and cards only with CVV and zip
		Fixture.relate(server, "1", "11", "member");
		ShowPassionItem item = Fixture.openPassion(3);
		accept = Robolectric.buildActivity(PassionAccept.class, Fixture.openFromMenu(item, R.string.accept)).setup().get();
		assertEquals(android.view.View.GONE, accept.findViewById(R.id.passion_accept_tip_row).getVisibility());
		assertEquals("$1.50", text(accept, R.id.passion_accept_total));
		assertFalse(accept.findViewById(R.id.passion_accept_other_btn).isEnabled());
		Fixture.keys(accept, "1000");
		assertEquals("$11.50", text(accept, R.id.passion_accept_total));
		accept.findViewById(R.id.passion_accept_sumreset_btn).performClick();
		assertEquals("$1.50", text(accept, R.id.passion_accept_total));
		assertFalse(accept.findViewById(R.id.passion_accept_other_btn).isEnabled());
		Fixture.keys(accept, "1000");

		accept.findViewById(R.id.passion_accept_other_btn).performClick();
		Intent choose = shadowOf(accept).getNextStartedActivityForResult().intent;
		PassionPaymentMethod methods = Robolectric.buildActivity(PassionPaymentMethod.class, choose).setup().get();
		assertEquals(android.view.View.GONE, methods.findViewById(R.id.passion_method_check_btn).getVisibility());
		methods.findViewById(R.id.passion_method_card_btn).performClick();
		shadowOf(accept).receiveResult(choose, shadowOf(methods).getResultCode(), shadowOf(methods).getResultIntent());
		PassionPayCard card = Robolectric.buildActivity(PassionPayCard.class,
				shadowOf(accept).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("$11.50", text(card, R.id.passion_paycard_total));
		Fixture.keys(card, "4111111111111111");
		card.findViewById(R.id.passion_paycard_exp_edit).requestFocus();
		Fixture.keys(card, "1230");
		((EditText) card.findViewById(R.id.passion_paycard_holder_edit)).setText("Jane Q Doe");
		android.view.View authorize = card.findViewById(R.id.passion_paycard_authorize_btn);
		assertFalse(authorize.isEnabled());
		card.findViewById(R.id.passion_paycard_cvv_edit).requestFocus();
		Fixture.keys(card, "123");
		assertFalse(authorize.isEnabled());
		card.findViewById(R.id.passion_paycard_zip_edit).requestFocus();
		Fixture.keys(card, "6270");
		assertFalse(authorize.isEnabled());
		Fixture.keys(card, "1");
		assertTrue(authorize.isEnabled());
	}

	/** Passion 10's Accept screen with $20.00 keyed in, then Other and the payment method button. */
	private Intent payBy(int method) {
		ShowPassionItem item = Fixture.openPassion(1);
		accept = Robolectric.buildActivity(PassionAccept.class, Fixture.openFromMenu(item, R.string.accept)).setup().get();
		Fixture.keys(accept, "2000");
		accept.findViewById(R.id.passion_accept_other_btn).performClick();
		Intent choose = shadowOf(accept).getNextStartedActivityForResult().intent;
		PassionPaymentMethod methods = Robolectric.buildActivity(PassionPaymentMethod.class, choose).setup().get();
		methods.findViewById(method).performClick();
		shadowOf(accept).receiveResult(choose, shadowOf(methods).getResultCode(), shadowOf(methods).getResultIntent());
		return shadowOf(accept).getNextStartedActivityForResult().intent;
	}

	private static Signature signatureOf(Activity payment) {
		Wait.until("signature screen", () -> shadowOf(payment).peekNextStartedActivityForResult() != null);
		return Robolectric.buildActivity(Signature.class, shadowOf(payment).getNextStartedActivityForResult().intent)
				.setup().get();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}

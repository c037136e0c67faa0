package zallenix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Session;
import zallenix.android.testing.TwitterSignIn;
import zallenix.android.testing.Wait;
import zallenix.android.ui.IPhoneHeaderActivity;
import zallenix.android.ui.merchant.settings.MerchantSettings;
import zallenix.android.ui.merchant.settings.MerchantSettingsAccounts;
import zallenix.android.ui.merchant.settings.MerchantSettingsActivity;
import zallenix.android.ui.merchant.settings.MerchantSettingsPaymentFields;
import zallenix.android.ui.merchant.settings.MerchantSettingsSession;
import zallenix.android.ui.merchant.settings.MerchantSettingsShoppingCart;
import zallenix.android.ui.merchant.settings.MerchantSettingsSocial;

/** A merchant's payment, cart, session and social settings, saved on the merchant. */
@RunWith(RobolectricTestRunner.class)
public class MerchantSettingsTest {

	private BackendServer server;
	private MerchantSettings dashboard;

	@Before
	public void setUp() {
		server = Backend.start();
		Session.login("jane", "jane-secret");
	}

	/** Opens the settings dashboard of a merchant as its details screen leaves things. */
	private void openDashboard(int id) {
		MerchantModel merchant = new MerchantModel(id, "Merchant " + id, "");
		merchant.ClientNumber = String.valueOf(id);
		merchant.ProvisionAccountID = id;
		DataCacheEngine.connect().merchant = merchant;
		RESTkit.setMerchantID(merchant.getMerchantID());
		RESTkit.setClientNumber(merchant.ClientNumber);
		dashboard = Robolectric.buildActivity(MerchantSettings.class).setup().get();
	}

	/** Clicks a dashboard row and starts the settings screen it opens; waits for its settings. */
	private <T extends IPhoneHeaderActivity> ActivityController<T> open(int row, Class<T> screen) {
		dashboard.findViewById(row).performClick();
		Intent next = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		final ActivityController<T> c = Robolectric.buildActivity(screen, next).setup();
		Wait.until("settings shown", () -> c.get().findViewById(R.id.layoutSettings).getVisibility() == View.VISIBLE);
		return c;
	}

	private static void enter(Activity a, int row, String value) {
		a.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editValue)).setText(value);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String shown(Activity a, int row) {
		return ((TextView) a.findViewById(row).findViewById(R.id.textValue)).getText().toString();
	}

	private static boolean on(Activity a, int row) {
		return ((ToggleButton) a.findViewById(row).findViewById(R.id.toggleButton)).isChecked();
	}

	private static void save(final IPhoneHeaderActivity a) {
		a.getActionButton().performClick();
		Wait.until("saved", () -> a.isFinishing());
	}

	private JsonObject settingsOf(String org) {
		return server.store.find("orgs", "id", org).getAsJsonObject("merchantsettings");
	}

	@Test
	public void paymentAcceptanceAndPaymentFieldsAreSavedOnTheMerchant() {
		openDashboard(20);
		MerchantSettingsAccounts accounts = open(R.id.layoutAccounts, MerchantSettingsAccounts.class).get();
		assertEquals("8.25", shown(accounts, R.id.layoutTaxRate));
		assertTrue(on(accounts, R.id.layoutAllowTip));
		assertFalse(on(accounts, R.id.layoutRequiredZip));

		enter(accounts, R.id.layoutTaxRate, "9.5");
		accounts.findViewById(R.id.layoutAllowTip).performClick();
		accounts.findViewById(R.id.layoutRequiredZip).performClick();
		save(accounts);
		assertEquals(accounts.getString(R.string.Saved_successfully_text), ShadowToast.getTextOfLatestToast());
		assertEquals("9.5", settingsOf("20").get("rate").getAsString());
		assertEquals("no", settingsOf("20").get("tip").getAsString());
		assertEquals("yes", settingsOf("20").get("zip").getAsString());
		assertTrue(server.requests().get(server.requests().size() - 1).target.endsWith("?as=json&memberid=1"));

		MerchantSettingsPaymentFields fields = open(R.id.layoutPaymentFields, MerchantSettingsPaymentFields.class).get();
		assertEquals("Front counter", shown(fields, R.id.layoutDepartment));
		enter(fields, R.id.layoutEvent, "Spring Gala");
		enter(fields, R.id.layoutEventValue, "25");
		enter(fields, R.id.layoutTeam, "Baristas");
		save(fields);
		assertEquals("Spring Gala", settingsOf("20").get("paymentEvent").getAsString());
		assertEquals(25.0, settingsOf("20").get("paymentEventValue").getAsDouble(), 0);
		assertEquals("Baristas", settingsOf("20").get("paymentTeam").getAsString());
		// The first save is kept: the second screen sent the settings the first one left.
		assertEquals("9.5", settingsOf("20").get("rate").getAsString());

		// A later visit loads what was saved.
		openDashboard(20);
		assertEquals("9.5", shown(open(R.id.layoutAccounts, MerchantSettingsAccounts.class).get(), R.id.layoutTaxRate));
	}

	@Test
	public void shoppingCartAndSessionTimeoutAreSavedOnTheMerchant() {
		openDashboard(20);
		MerchantSettingsShoppingCart cart = open(R.id.layoutShoppingCart, MerchantSettingsShoppingCart.class).get();
		assertTrue(on(cart, R.id.layoutConsumerView));
		cart.findViewById(R.id.layoutConsumerView).performClick();
		cart.findViewById(R.id.layoutVolunteerAccept).performClick();
		save(cart);
		assertEquals("no", settingsOf("20").get("cartConsumerView").getAsString());
		assertEquals("yes", settingsOf("20").get("cartVolunteerAccept").getAsString());

		MerchantSettingsSession session = open(R.id.layoutSession, MerchantSettingsSession.class).get();
		assertEquals("15", shown(session, R.id.layoutTimeout));
		enter(session, R.id.layoutTimeout, "30");
		save(session);
		assertEquals("30", settingsOf("20").get("paymentSessionTimeout").getAsString());
		assertEquals("yes", settingsOf("20").get("cartVolunteerAccept").getAsString());
	}

	@Test
	public void merchantWithoutSettingsStartsFromDefaultsAndKeepsWhatIsSaved() {
		server.store.find("orgs", "id", "21").remove("merchantsettings");
		openDashboard(21);
		MerchantSettingsAccounts accounts = open(R.id.layoutAccounts, MerchantSettingsAccounts.class).get();
		assertEquals("0.0", shown(accounts, R.id.layoutTaxRate));
		assertFalse(on(accounts, R.id.layoutRequiredTax));

		accounts.findViewById(R.id.layoutRequiredTax).performClick();
		enter(accounts, R.id.layoutTaxRate, "6");
		// An empty entry keeps the value shown.
		enter(accounts, R.id.layoutTaxRate, "");
		save(accounts);
		assertEquals("yes", settingsOf("21").get("tax").getAsString());
		assertEquals("6", settingsOf("21").get("rate").getAsString());
		assertFalse(settingsOf("21").has("isTwitterIntegrated"));
	}

	@Test
	public void socialSettingsLinkTwitterThroughTheSignIn() throws Exception {
		TwitterSignIn.configure(server);
		openDashboard(20);
		ActivityController<MerchantSettingsSocial> c = open(R.id.layoutSocial, MerchantSettingsSocial.class);
		MerchantSettingsSocial social = c.get();
		assertEquals("bought coffee at", shown(social, R.id.layoutActionText));
		assertFalse(on(social, R.id.layoutTwitter));

		social.findViewById(R.id.layoutTwitter).performClick();
		c.newIntent(TwitterSignIn.signIn(social, "cornercoffee", "coffee-tweets", true));
		assertEquals(social.getString(R.string.Authentication_text) + " " + social.getString(R.string.Success_text),
				ShadowToast.getTextOfLatestToast());

		enter(social, R.id.layoutActionText, "enjoyed a latte at");
		social.findViewById(R.id.layoutPostAmount).performClick();
		save(social);
		JsonObject saved = settingsOf("20");
		JsonObject token = server.store.find("twitter_tokens", "id", saved.get("twitterAccessCode").getAsString());
		assertEquals("access", token.get("kind").getAsString());
		assertEquals("cornercoffee", token.get("screen_name").getAsString());
		assertEquals(token.get("secret").getAsString(), saved.get("twitterAccessSecretCode").getAsString());
		assertEquals("enjoyed a latte at", saved.get("postActionText").getAsString());
		assertEquals("yes", saved.get("postAmount").getAsString());
	}

	@Test
	public void refusedTwitterSignInLeavesTwitterOff() throws Exception {
		TwitterSignIn.configure(server);
		openDashboard(20);
		ActivityController<MerchantSettingsSocial> c = open(R.id.layoutSocial, MerchantSettingsSocial.class);
		MerchantSettingsSocial social = c.get();
		social.findViewById(R.id.layoutTwitter).performClick();
		c.newIntent(TwitterSignIn.signIn(social, "cornercoffee", "", false));

		assertEquals(social.getString(R.string.Authentication_text) + " " + social.getString(R.string.Failed_text),
				ShadowToast.getTextOfLatestToast());
		assertFalse(on(social, R.id.layoutTwitter));
		save(social);
		assertEquals("", settingsOf("20").get("twitterAccessCode").getAsString());
	}

	@Test
	public void allInOneSettingsScreenRunsByIntent() {
		MerchantModel merchant = new MerchantModel(20, "Corner Coffee House", "");
		RESTkit.setMerchantID(20);
		MerchantSettingsActivity.merchant = merchant;
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), MerchantSettingsActivity.class.getName());
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		final MerchantSettingsActivity all = Robolectric.buildActivity(MerchantSettingsActivity.class, intent).setup().get();
		Wait.until("settings shown", () -> all.findViewById(R.id.layoutSettings).getVisibility() == View.VISIBLE);
		assertEquals("8.25", shown(all, R.id.layoutTaxRate));

		all.findViewById(R.id.layoutRequiredSignature).performClick();
		all.findViewById(R.id.layoutIGetPaid).performClick();
		save(all);
		assertEquals("no", settingsOf("20").get("signature").getAsString());
		assertEquals("no", settingsOf("20").get("getPaid").getAsString());
		assertEquals("no", merchant.getSettings().iSignature);
	}
}

package zallenix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.helpers.PostalCodeFormater;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.settings.SettingAddressDetails;
import zallenix.android.ui.settings.SettingsAddressTypeDetails;
import zallenix.android.ui.settings.ShowSettings;
import zallenix.android.ui.settings.ShowSettingsAddress;

/** My addresses by type, with countries and states from the server and the postal code format. */
@RunWith(RobolectricTestRunner.class)
public class AddressSettingsTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		Session.login("jane", "jane-secret");
		// Login sets the postal code format from the SIM's country; without one it is the US format.
		PostalCodeFormater.init(0);
	}

	@After
	public void usFormat() {
		PostalCodeFormater.init(0);
	}

	private static String shown(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Starts the details screen that was opened, and waits for its countries and states. */
	private static SettingAddressDetails details(Intent opened) {
		assertEquals(SettingAddressDetails.class.getName(), opened.getComponent().getClassName());
		final SettingAddressDetails d = Robolectric.buildActivity(SettingAddressDetails.class, opened).setup().get();
		Wait.until("countries and states", () -> d.StateList != null
				&& ((Spinner) d.findViewById(R.id.addr_sett_state_spinner)).getAdapter() != null);
		return d;
	}

	private static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<JsonObject> addresses(String code) {
		List<JsonObject> rows = server.store.where("addresses", "memberid", "1");
		rows.retainAll(server.store.where("addresses", "address-type", code));
		return rows;
	}

	@Test
	public void newBusinessAddressIsSavedAndCounted() {
		ShowSettings settings = Robolectric.buildActivity(ShowSettings.class).setup().get();
		((View) settings.findViewById(R.id.show_settings_address_next).getParent()).performClick();
		Wait.until("address screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
		Intent opened = shadowOf(settings).getNextStartedActivity();
		ActivityController<ShowSettingsAddress> c = Robolectric.buildActivity(ShowSettingsAddress.class, opened).setup();
		final ShowSettingsAddress summary = c.get();
		final View home = summary.findViewById(R.id.settingsHomeAddress);
		final View business = summary.findViewById(R.id.settingsBusinessAddress);
		Wait.until("counts", () -> shown(home, R.id.textCount).equals("1"));
		assertEquals("1 Main St", shown(home, R.id.textAddress));
		assertEquals("Home (" + summary.getString(R.string.Default_text) + ")", shown(home, R.id.textName));
		assertEquals("0", shown(business, R.id.textCount));

		summary.getActionButton().performClick();
		Intent add = shadowOf(summary).getNextStartedActivity();
		SettingAddressDetails d = details(add);
		assertEquals(summary.getString(R.string.New_Address_text), d.getTitle().toString());
		// The new address starts in the United States, whose states are listed.
		assertEquals("United States", ((SettingAddressDetails.Country) ((Spinner) d.findViewById(R.id.addr_sett_country_spinner)).getSelectedItem()).CountryName);
		assertEquals(51, d.StateList.size());
		select(d, R.id.addr_sett_type_spinner, 1);
		select(d, R.id.addr_sett_state_spinner, 13);
		type(d, R.id.addr_alias_edit, "Office");
		type(d, R.id.addr_sett_address1_edit, "20 Main St");
		type(d, R.id.addr_sett_city_edit, "Springfield");
		// US postal codes are five digits: a ZIP+4 is cut to its first five.
		type(d, R.id.addr_sett_zip_edit, "627019999");
		assertEquals("62701", text(d, R.id.addr_sett_zip_edit));
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) d.findViewById(R.id.addr_sett_zip_edit)).getInputType());
		((CheckBox) d.findViewById(R.id.addr_sett_default_check)).setChecked(true);
		d.getActionButton().performClick();
		Wait.until("saved", d::isFinishing);

		List<JsonObject> rows = addresses("BUSINESSCONTACT");
		assertEquals(1, rows.size());
		JsonObject office = rows.get(0);
		assertEquals("Office", office.get("address-alias").getAsString());
		assertEquals("Illinois", office.get("state").getAsString());
		assertEquals("14", office.get("stateid").getAsString());
		assertEquals("1", office.get("countryid").getAsString());
		assertEquals("62701", office.get("postal-code").getAsString());
		assertEquals("True", office.get("addressdefault").getAsString());

		// Back on the summary the counts are asked again.
		shadowOf(summary).receiveResult(add, Activity.RESULT_CANCELED, null);
		Wait.until("business counted", () -> shown(business, R.id.textCount).equals("1"));
		assertEquals("20 Main St", shown(business, R.id.textAddress));

		business.performClick();
		Intent list = shadowOf(summary).getNextStartedActivity();
		final SettingsAddressTypeDetails type = Robolectric.buildActivity(SettingsAddressTypeDetails.class, list).setup().get();
		final ListView items = (ListView) type.findViewById(R.id.listAddressTypeDetails);
		Wait.until("business list", () -> items.getAdapter().getCount() == 1);
		View row = items.getAdapter().getView(0, null, items);
		assertEquals("Office", shown(row, R.id.textAlias));
	}

	@Test
	public void editingAnAddressUpdatesItInItsType() {
		JsonObject office = new JsonObject();
		office.addProperty("memberid", "1");
		office.addProperty("address-type", "BUSINESSCONTACT");
		office.addProperty("address-alias", "Office");
		office.addProperty("address-line-1", "20 Main St");
		office.addProperty("address-line-2", "");
		office.addProperty("city", "Springfield");
		office.addProperty("state", "Illinois");
		office.addProperty("stateid", "14");
		office.addProperty("country", "United States");
		office.addProperty("countryid", "1");
		office.addProperty("postal-code", "62701");
		office.addProperty("addressdefault", "False");
		server.store.insert("addresses", office);

		Intent list = new Intent().putExtra("Title", "Business").putExtra("AddressCode", "BUSINESSCONTACT");
		final SettingsAddressTypeDetails type = Robolectric.buildActivity(SettingsAddressTypeDetails.class, list).setup().get();
		final ListView items = (ListView) type.findViewById(R.id.listAddressTypeDetails);
		Wait.until("business list", () -> items.getAdapter().getCount() == 1);
		items.getAdapter().getView(0, null, items).findViewById(R.id.layoutHomeAddress).performClick();

		SettingAddressDetails d = details(shadowOf(type).getNextStartedActivity());
		assertEquals("Office", d.getTitle().toString());
		assertEquals("20 Main St", text(d, R.id.addr_sett_address1_edit));
		// Robolectric's Spinner tells its listener of setSelection(0) at once (a device does so
		// after layout), which moves the screen's state id to the first state before it looks for
		// the stored one; pick the stored state again as the device would show it.
		select(d, R.id.addr_sett_state_spinner, 13);
		type(d, R.id.addr_sett_address2_edit, "Suite 4");
		d.getActionButton().performClick();
		Wait.until("saved", d::isFinishing);

		List<JsonObject> rows = addresses("BUSINESSCONTACT");
		assertEquals(1, rows.size());
		assertEquals(office.get("id").getAsString(), rows.get(0).get("id").getAsString());
		assertEquals("Suite 4", rows.get(0).get("address-line-2").getAsString());
		assertEquals(1, addresses("HOMECONTACT").size());
	}

	@Test
	public void canadianPostalCodeAndRequiredFields() {
		PostalCodeFormater.init(302);
		SettingAddressDetails.address = null;
		final SettingAddressDetails d = details(new Intent(RuntimeEnvironment.getApplication(), SettingAddressDetails.class));
		EditText zip = (EditText) d.findViewById(R.id.addr_sett_zip_edit);
		assertTrue((zip.getInputType() & InputType.TYPE_CLASS_TEXT) != 0);
		type(d, R.id.addr_sett_zip_edit, "K1A 0B1 X");
		assertEquals("K1A 0B1", zip.getText().toString());
		select(d, R.id.addr_sett_country_spinner, 1);
		Wait.until("provinces", () -> d.StateList.size() == 13);
		type(d, R.id.addr_alias_edit, "Cottage");

		// Without a street and city the server refuses the address and the form stays open.
		int before = server.store.table("addresses").size();
		d.getActionButton().performClick();
		Wait.until("refused", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(d.isFinishing());
		assertEquals(before, server.store.table("addresses").size());

		type(d, R.id.addr_sett_address1_edit, "1 Lake Rd");
		type(d, R.id.addr_sett_city_edit, "Ottawa");
		d.getActionButton().performClick();
		Wait.until("saved", d::isFinishing);
		JsonObject cottage = addresses("HOMECONTACT").get(1);
		assertEquals("K1A 0B1", cottage.get("postal-code").getAsString());
		assertEquals("Canada", cottage.get("country").getAsString());
		assertEquals("Alberta", cottage.get("state").getAsString());
	}
}

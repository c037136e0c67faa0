package zallenix.android.passions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Wait;
import zallenix.android.ui.PassionSettings;
import zallenix.android.ui.ShowPassionHistory;
import zallenix.android.ui.ShowPassionItem;
import zallenix.android.ui.TransactionReceiptActivity;

/** One passion's screen, its flags, its settings and its payment history. */
@RunWith(RobolectricTestRunner.class)
public class PassionItemTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Fixture.janeLoggedIn();
	}

	@Test
	public void togglesFavoriteJoinAndVolunteer() {
		ShowPassionItem item = Fixture.openPassion(1);
		ViewGroup menu = item.findViewById(R.id.passion_menu_actions);
		assertEquals("http://shelter.example.com", ((android.widget.TextView) item.findViewById(R.id.passion_item_www)).getText().toString());

		Fixture.tapTile(menu, item.getString(R.string.favorite));
		Wait.until("unfavorited", () -> "no".equals(DataCacheEngine.connect().passionDetails.get("10").favorite));
		assertEquals(item.getString(R.string.You_Have_Removed_XXX_as_Your_Favorite_text, "Riverside Animal Shelter"),
				message());
		Fixture.tapTile(menu, item.getString(R.string.volunteer));
		Wait.until("volunteered", () -> "yes".equals(DataCacheEngine.connect().passionDetails.get("10").ambassador));
		assertEquals(item.getString(R.string.You_Have_Joined_as_a_Volunteer_for_XXX_text, "Riverside Animal Shelter"),
				message());
		Fixture.tapTile(menu, item.getString(R.string.Join_text));
		Wait.until("left", () -> "no".equals(DataCacheEngine.connect().passionDetails.get("10").member));
		// and back: favorite again
		Fixture.tapTile(menu, item.getString(R.string.favorite));
		Wait.until("favorited", () -> "yes".equals(DataCacheEngine.connect().passionDetails.get("10").favorite));

		JsonObject rel = Fixture.relation(server, "1", "10");
		assertEquals("yes", rel.get("favorite").getAsString());
		assertEquals("no", rel.get("member").getAsString());
		assertEquals("yes", rel.get("ambassador").getAsString());
	}

	@Test
	public void editsThePassionsSettingsAndReadsThemBack() {
		ShowPassionItem item = Fixture.openPassion(1);
		Intent intent = Fixture.openFromMenu(item, R.string.Settings_text);
		PassionSettings settings = Robolectric.buildActivity(PassionSettings.class, intent).setup().get();
		settings.findViewById(R.id.passion_sett_share_email).performClick();
		((EditText) settings.findViewById(R.id.passion_sett_team)).setText("Dog walkers");
		settings.findViewById(R.id.passion_sett_save_btn).performClick();
		Wait.until("saved", settings::isFinishing);
		assertEquals(settings.getString(R.string.Saved_successfully_text), ShadowToast.getTextOfLatestToast());

		// read back from the server, not from the screen's cache
		DataCacheEngine.connect().passionSettings.clear();
		intent = Fixture.openFromMenu(item, R.string.Settings_text);
		settings = Robolectric.buildActivity(PassionSettings.class, intent).setup().get();
		assertEquals("Dog walkers", ((EditText) settings.findViewById(R.id.passion_sett_team)).getText().toString());
		assertEquals("1", DataCacheEngine.connect().passionSettings.get("10").email);
	}

	@Test
	public void showsThePassionsPaymentsAndAReceipt() {
		ShowPassionItem item = Fixture.openPassion(1);
		Intent intent = Fixture.openFromMenu(item, R.string.history);
		ShowPassionHistory history = Robolectric.buildActivity(ShowPassionHistory.class, intent).setup().get();
		Wait.until("history", () -> history.TransactionGroupList != null && !history.TransactionGroupList.isEmpty());
		assertEquals(1, history.TransactionGroupList.size());
		assertEquals("T1001", history.TransactionGroupList.get(0).getTransactions().get(0).transactionIdentifier);

		ExpandableListView list = history.getExpandableListView();
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent receipt = shadowOf(history).getNextStartedActivity();
		assertTrue(receipt.getBooleanExtra("isImageReciept", false));
		TransactionReceiptActivity screen = Robolectric.buildActivity(TransactionReceiptActivity.class, receipt).setup().get();
		WebView web = screen.findViewById(R.id.webViewReceiptImage);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(server.url() + "/images/receipts/T1001.png"));
	}

	@Test
	public void aChosenRangeNarrowsThePassionsPayments() {
		ShowPassionItem item = Fixture.openPassion(1);
		ShowPassionHistory history = Robolectric.buildActivity(ShowPassionHistory.class, Fixture.openFromMenu(item, R.string.history)).setup().get();
		Wait.until("history", () -> history.lastLoadedCount == 1); // T1001 of Nov 2
		Screens.chooseRange(history, "110326", "113026");
		Wait.until("the history in the range", () -> history.lastLoadedCount == 0);
		assertTrue(server.requests().get(server.requests().size() - 1).target.endsWith("startDate=11/03/26&endDate=11/30/26&merchantid=10"));
	}

	static String message() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
	}
}

package zallenix.android.passions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.testing.Wait;
import zallenix.android.ui.PassionAddActivity;
import zallenix.android.ui.PassionAddMerchantDetails;
import zallenix.android.ui.PassionAddMerchantListActivity;
import zallenix.android.ui.ShowPassions;

/** Discover an organization in the directory and join it; it then is among the passions. */
@RunWith(RobolectricTestRunner.class)
public class AddPassionTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Fixture.janeLoggedIn();
	}

	@Test
	public void joinsAnOrganizationFoundInTheDirectory() {
		ShowPassions passions = Robolectric.buildActivity(ShowPassions.class).setup().get();
		Wait.until("passions", () -> passions.getListAdapter() != null);
		passions.findViewById(R.id.showPassions_add_btn).performClick();
		Wait.until("add screen", () -> shadowOf(passions).peekNextStartedActivityForResult() != null);
		Intent addIntent = shadowOf(passions).getNextStartedActivityForResult().intent;
		PassionAddActivity add = Robolectric.buildActivity(PassionAddActivity.class, addIntent).setup().get();

		// the non-profit tab, started as its tab would
		Intent tab = shadowOf(shadowOf(add.getTabHost()).getSpecByTag("non-profit")).getContentAsIntent();
		PassionAddMerchantListActivity list = Robolectric.buildActivity(PassionAddMerchantListActivity.class, tab).setup().get();
		Wait.until("directory", () -> list.lastLoadedCount >= 0);
		// jane's own passions and the campaigns and businesses are not offered here
		assertEquals(1, list.mMerchants.size());
		assertEquals("Greenfield Youth Soccer", list.mMerchants.get(0).name);

		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listAddPassion)).getRefreshableView();
		shadowOf(rows).performItemClick(1);
		Intent detailsIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		PassionAddMerchantDetails details = Robolectric.buildActivity(PassionAddMerchantDetails.class, detailsIntent).setup().get();
		TextView slogan = details.findViewById(R.id.passion_merchant_slogan);
		Wait.until("details", () -> slogan.getText().length() > 0);
		assertEquals("Kids on the field", slogan.getText().toString());

		Fixture.tapTile(details.findViewById(R.id.add_merchant_menu_items), details.getString(R.string.Join_text));
		Wait.until("joined", details::isFinishing);
		assertEquals("yes", Fixture.relation(server, "1", "11").get("member").getAsString());

		// the result goes back through the tab to the passions list, which reloads
		shadowOf(list).receiveResult(detailsIntent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
		add.finishFromChild(list);
		shadowOf(passions).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		AlertDialog note = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(passions.getString(R.string.You_Have_Successfully_Joined_With_This_Merchant_text),
				shadowOf(note).getMessage().toString());
		note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until("reloaded passions", () -> passions.getListAdapter().getCount() == 3);
	}

	@Test
	public void searchesByNameAndSaysWhenNothingMatches() {
		Intent all = new Intent().putExtra(PassionAddMerchantListActivity.LIST, PassionAddMerchantListActivity.ALL);
		PassionAddMerchantListActivity list = Robolectric.buildActivity(PassionAddMerchantListActivity.class, all).setup().get();
		Wait.until("directory", () -> list.lastLoadedCount >= 0);
		assertEquals(2, list.mMerchants.size());

		EditText search = list.findViewById(R.id.editSearch);
		search.setText("books");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Wait.until("search", () -> list.mMerchants.size() == 1);
		assertEquals("City Books", list.mMerchants.get(0).name);

		search.setText("bakery");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Wait.until("no records", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(list.getString(R.string.No_Records_Found_text), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.mMerchants.size());
	}
}

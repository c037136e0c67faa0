package zallenix.android.passions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.base.AppSettings;
import zallenix.android.testing.Wait;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.ui.ShowFavorites;
import zallenix.android.ui.ShowPassionItem;
import zallenix.android.ui.ShowPassions;

/**
 * The Passions tab lists the member's passions by category, refreshes, and deletes by swipe.
 * The favorites list, opened by Intent as ShowMe's request code expects.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPassionsTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Fixture.janeLoggedIn();
	}

	@Test
	public void listsRefreshesAndDeletesBySwipe() {
		ShowPassions screen = Robolectric.buildActivity(ShowPassions.class).setup().get();
		PullToRefreshListView pull = screen.findViewById(R.id.listPassion);
		final ListView list = pull.getRefreshableView();
		Wait.until("passions", () -> screen.getListAdapter() != null && screen.getListAdapter().getCount() == 2);
		assertEquals("Riverside Animal Shelter", text(list, 1, R.id.passion_name));
		assertEquals("Animals", text(list, 1, R.id.passion_category));

		// a passion added elsewhere shows after a pull down
		Fixture.relate(server, "1", "11", "member");
		Gestures.drag(pull, 100, 5, 100, 400, 10);
		Wait.until("refreshed list", () -> screen.getListAdapter().getCount() == 3);

		Gestures.swipe(list, 1);
		shadowOf(list).populateItems();
		View delete = list.getChildAt(1).findViewById(R.id.passion_delete_btn);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until("reloaded list", () -> screen.getListAdapter().getCount() == 2);

		assertNull(Fixture.relation(server, "1", "10"));
		assertEquals("Corner Coffee House", text(list, 1, R.id.passion_name));
	}

	@Test
	public void listsFavoritesAndRemovesTheLastOne() {
		ShowFavorites favorites = Robolectric.buildActivity(ShowFavorites.class, new Intent()).setup().get();
		Wait.until("favorites", () -> favorites.getListAdapter() != null);
		ListView list = favorites.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Riverside Animal Shelter", text(list, 0, R.id.passion_name));

		// its details, seen from the favorites
		Gestures.tap(list, 0);
		Intent open = shadowOf(favorites).getNextStartedActivityForResult().intent;
		ShowPassionItem item = Robolectric.buildActivity(ShowPassionItem.class, open).setup().get();
		Wait.until("details", () -> DataCacheEngine.connect().passionDetails.containsKey("10"));
		item.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(favorites).receiveResult(open, shadowOf(item).getResultCode(), null);

		Gestures.swipe(list, 0);
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.passion_delete_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until("no favorites left", favorites::isFinishing);

		assertEquals(AppSettings.NO_DATA, shadowOf(favorites).getResultCode());
		assertEquals("no", Fixture.relation(server, "1", "10").get("favorite").getAsString());
		assertEquals("yes", Fixture.relation(server, "1", "10").get("member").getAsString());
		assertEquals("no", DataCacheEngine.connect().passionDetails.get("10").favorite);
	}

	static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		TextView t = row.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}
}

package zallenix.android.passions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import zallenix.android.testing.Wait;
import zallenix.android.ui.ShowPassions;

/** J11: the Passions tab lists the member's passions by category, refreshes, and deletes by swipe. */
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

	static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		TextView t = row.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}
}

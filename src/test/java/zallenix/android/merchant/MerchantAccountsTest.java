package zallenix.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import zallenix.android.R;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Rows;
import zallenix.android.testing.MerchantDesk;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Session;
import zallenix.android.testing.Wait;
import zallenix.android.ui.merchant.AddMerchantActivity;
import zallenix.android.ui.merchant.MerchantOnMapActivity;
import zallenix.android.ui.merchant.ShowMerchantDetails;
import zallenix.android.ui.merchant.ShowMerchantsList;

/**
 * The member's merchant accounts and a merchant's dashboard. The dashboard first
 * loads the merchant's details (members.svc/{me}/passions/{prov}, a route of the passions area).
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantAccountsTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	static ShowMerchantsList merchants(String user) {
		Session.login(user, user + "-secret");
		ShowMerchantsList list = Screens.start(ShowMerchantsList.class);
		Screens.settle("the merchant list");
		return list;
	}

	static ListView rows(ShowMerchantsList list) {
		return ((PullToRefreshListView) list.findViewById(R.id.listMerchant)).getRefreshableView();
	}

	/** A finger on the list's row: from its middle, moved by dx, lifted after the given time. */
	static void swipe(ListView lv, int row, int dx, long ms) {
		shadowOf(Looper.getMainLooper()).idle();
		View v = lv.getChildAt(row + lv.getHeaderViewsCount() - lv.getFirstVisiblePosition());
		float x = lv.getWidth() * (dx < 0 ? 0.8f : 0.5f);
		float y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dx != 0) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, x + dx / 2f, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x + dx, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listLinkAndUnlinkMerchantAccounts() {
		ShowMerchantsList list = merchants("jane");
		ListView lv = rows(list);
		assertEquals("Corner Coffee House", Rows.texts(lv, R.id.textTitle));

		list.onAddClicked(null);
		android.content.Intent addIntent = Screens.started(list, AddMerchantActivity.class);
		AddMerchantActivity add = Screens.start(AddMerchantActivity.class, addIntent);
		((EditText) add.findViewById(R.id.editUsername)).setText("books");
		((EditText) add.findViewById(R.id.editPassword)).setText("books-pass");
		add.findViewById(R.id.buttonAction).performClick();
		Wait.until("the link", add::isFinishing);
		Screens.returnResult(list, addIntent, add);
		Wait.until("the new list", () -> Rows.of(lv).getCount() == 2);
		assertEquals("Corner Coffee House|City Books", Rows.texts(lv, R.id.textTitle));

		swipe(lv, 1, -200, 50);
		View delete = lv.getChildAt(1 + lv.getHeaderViewsCount()).findViewById(R.id.buttonDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		Wait.until("the list without it", () -> Rows.of(lv).getCount() == 1);
		assertEquals("Corner Coffee House", Rows.texts(lv, R.id.textTitle));
		assertEquals(1, server.store.where("merchantaccounts", "memberid", "1").size());
	}

	@Test
	public void linkingRefusesAWrongLoginAndARepeatedLink() {
		Session.login("jane", "jane-secret");
		AddMerchantActivity add = Screens.start(AddMerchantActivity.class);
		((EditText) add.findViewById(R.id.editUsername)).setText("books");
		((EditText) add.findViewById(R.id.editPassword)).setText("wrong");
		add.findViewById(R.id.buttonAction).performClick();
		Wait.until("the refusal", () -> "Invalid merchant username or password".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) add.findViewById(R.id.editUsername)).setText("coffee");
		((EditText) add.findViewById(R.id.editPassword)).setText("coffee-pass");
		add.findViewById(R.id.buttonAction).performClick();
		Wait.until("the refusal", () -> "This merchant account is already linked".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
		assertEquals(2, server.store.table("merchantaccounts").size());
	}

	/** Opens the dashboard from the list, as a tap on the merchant's row does, and waits for its tiles. */
	static ShowMerchantDetails dashboard(ShowMerchantsList list) {
		swipe(rows(list), 0, 0, 20);
		return MerchantDesk.withTiles(Screens.next(list, ShowMerchantDetails.class));
	}

	/** Tile labels, with the ones that do nothing when tapped in brackets. */
	static String tiles(ShowMerchantDetails details) {
		ViewGroup menu = (ViewGroup) details.findViewById(R.id.merchant_menu_actions);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < menu.getChildCount(); i++) {
			ViewGroup tile = (ViewGroup) menu.getChildAt(i);
			String label = ((android.widget.TextView) tile.getChildAt(1)).getText().toString();
			sb.append(i > 0 ? "|" : "").append(tile.getChildAt(0).hasOnClickListeners() ? label : "[" + label + "]");
		}
		return sb.toString();
	}

	@Test
	public void dashboardShowsTheMerchantItsRoleTilesAndItsMap() {
		ShowMerchantDetails details = dashboard(merchants("jane"));
		assertEquals("Corner Coffee House",
				((android.widget.TextView) details.findViewById(R.id.merchant_details_business_name)).getText().toString());
		assertEquals("Accept|Settings|History|Network|Social|Pay Request|Cashier|Orders|Manage", tiles(details));

		ViewGroup manage = (ViewGroup) ((ViewGroup) details.findViewById(R.id.merchant_menu_actions)).getChildAt(8);
		manage.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertEquals("Sorry, this feature is not available yet.", ShadowToast.getTextOfLatestToast());

		View map = details.findViewById(R.id.merchant_details_map_btn);
		assertEquals(View.VISIBLE, map.getVisibility());
		map.performClick();
		MerchantOnMapActivity onMap = Screens.next(details, MerchantOnMapActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap gm = ((SupportMapFragment) onMap.getSupportFragmentManager().findFragmentById(R.id.merchant_on_map)).getMap();
		assertEquals(1, gm.getMarkers().size());
		assertEquals("Corner Coffee House", gm.getMarkers().get(0).getTitle());
		assertEquals(new LatLng(39.7990, -89.6440), gm.getMarkers().get(0).getPosition());
		assertEquals(new LatLng(39.7990, -89.6440), gm.getCameraTarget());
	}

	@Test
	public void tilesFollowTheMembersRoles() {
		ShowMerchantDetails details = dashboard(merchants("john"));
		assertEquals("City Books",
				((android.widget.TextView) details.findViewById(R.id.merchant_details_business_name)).getText().toString());
		assertEquals("Accept|Settings|History|Network|[Social]|Pay Request|Cashier|Orders", tiles(details));
		assertTrue(details.findViewById(R.id.merchant_menu_actions).isShown());
	}
}

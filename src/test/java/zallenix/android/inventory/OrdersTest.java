package zallenix.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Wait;
import zallenix.android.ui.MerchantOrdersActivity;
import zallenix.android.ui.MerchantOrdersDetails;
import zallenix.android.ui.MerchantOrdersListActivity;

/** The merchant's orders by status; a pending one cancelled, another completed. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	private MerchantOrdersActivity orders;

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	@Test
	public void ordersByStatusAndPendingOnesCancelledOrCompleted() {
		BackendServer server = Backend.start();
		orders = Desk.tile(Desk.open(), "Orders", MerchantOrdersActivity.class);
		ListView all = Desk.list(tab("all"), R.id.listOrders);
		assertEquals("Peter Brown|John Smith|Ann Lee|Maria Garcia", Rows.texts(all, R.id.textTitle));
		assertEquals("$3.19|$8.12|$5.90|$2.71", Rows.texts(all, R.id.textTotalAmount));
		assertEquals("11/26/2026 08:05 AM|11/26/2026 07:45 AM|11/25/2026 09:20 AM|11/24/2026 08:30 AM",
				Rows.texts(all, R.id.textDescription));

		MerchantOrdersListActivity pending = tab("pending");
		ListView list = Desk.list(pending, R.id.listOrders);
		assertEquals("Peter Brown|John Smith", Rows.texts(list, R.id.textTitle));
		MerchantOrdersDetails peter = details(pending, 0, true);
		assertEquals("Croissant", Rows.texts((ListView) peter.findViewById(R.id.list), R.id.textName));
		assertEquals("Cancelled", Store.text(server.store.find("orders", "id", "1004"), "orderstatus"));
		assertEquals("John Smith", Rows.texts(list, R.id.textTitle));

		MerchantOrdersDetails john = details(pending, 0, false);
		assertEquals("1003", Desk.text(john, R.id.textOrderID));
		assertEquals("john@example.com", Desk.text(john, R.id.textOrderEmail));
		assertEquals("2", Rows.texts((ListView) john.findViewById(R.id.list), R.id.textAmount));
		assertEquals(pending.getString(R.string.No_Records_Found_text), ShadowToast.getTextOfLatestToast());
		assertEquals("", Rows.texts(list, R.id.textTitle));
		assertTrue(Store.text(server.store.find("orders", "id", "1003"), "datecompleted").length() > 0);

		assertEquals("John Smith|Maria Garcia", Rows.texts(Desk.list(tab("completed"), R.id.listOrders), R.id.textTitle));
		assertEquals("Peter Brown|Ann Lee", Rows.texts(Desk.list(tab("cancelled"), R.id.listOrders), R.id.textTitle));
	}

	/** Starts the tab's list as the tab would. */
	private MerchantOrdersListActivity tab(String tag) {
		Intent intent = shadowOf(shadowOf(orders.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		MerchantOrdersListActivity list = Screens.start(MerchantOrdersListActivity.class, intent);
		Screens.settle(tag + " orders");
		return list;
	}

	/** Opens the order at the row, cancels or completes it, and returns to the reloaded list. */
	private static MerchantOrdersDetails details(MerchantOrdersListActivity list, int row, boolean cancel) {
		Rows.tap(Desk.list(list, R.id.listOrders), row);
		Intent opened = Opened.screen(list, MerchantOrdersDetails.class);
		MerchantOrdersDetails details = Screens.start(MerchantOrdersDetails.class, opened);
		Screens.settle("the order's items");
		details.getActionButton().performClick();
		details.findViewById(cancel ? R.id.buttonOrderCancel : R.id.buttonOrderComplete).performClick();
		Wait.until("saved", details::isFinishing);
		assertEquals(cancel ? "Order Cancelled" : "Order Completed", ShadowToast.getTextOfLatestToast());
		Screens.returnResult(list, opened, details);
		Screens.settle("the reloaded orders");
		return details;
	}
}

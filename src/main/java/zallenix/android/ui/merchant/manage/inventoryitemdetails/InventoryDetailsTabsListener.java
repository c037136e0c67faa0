package zallenix.android.ui.merchant.manage.inventoryitemdetails;

import android.content.Context;
import android.support.v4.app.Fragment;

import zallenix.android.R;
import zallenix.android.ui.offers.MyTabsListener;

/**
 * The offers screen's tab listener, putting each tab's fragment into the item details container.
 */
public class InventoryDetailsTabsListener extends MyTabsListener {

	public InventoryDetailsTabsListener(Fragment fragment, Context ctx) {
		super(fragment, ctx, R.id.inventory_item_details_fragment_container);
	}
}

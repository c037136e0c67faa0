package zallenix.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;
import zallenix.android.passions.Gestures;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Wait;
import zallenix.android.ui.MerchantMenuInventoryItemList;
import zallenix.android.ui.merchant.ShowMerchantDetails;
import zallenix.android.ui.merchant.manage.MerchantInventoryMenuAdd;
import zallenix.android.ui.merchant.manage.MerchantInventoryMenuList;
import zallenix.android.ui.merchant.manage.MerchantMenuAddInventoryCategory;
import zallenix.android.ui.merchant.manage.ShowMerchantMenuItems;

/** Menus made and deleted, a menu's items, and categories and items picked for it. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	@Test
	public void menusAreMadeListedAndDeletedAndItemsPicked() {
		BackendServer server = Backend.start();
		ShowMerchantDetails desk = Desk.open();
		ShowMerchantMenuItems menus = Desk.call(desk, "onMenuClicked", ShowMerchantMenuItems.class);
		ListView list = Desk.list(menus, R.id.listMenu);
		assertEquals("Afternoon tea|Breakfast", Rows.texts(list, R.id.textName));
		assertEquals("2|2", Rows.texts(list, R.id.textCount));

		Desk.click(menus, "Add");
		Intent adding = Opened.screen(menus, MerchantInventoryMenuAdd.class);
		MerchantInventoryMenuAdd add = Screens.start(MerchantInventoryMenuAdd.class, adding);
		View save = add.findViewById(R.id.merchant_newmenu_save_btn);
		EditText name = (EditText) add.findViewById(R.id.merchant_newmenu_editName);
		name.setText(" ");
		assertFalse(save.isEnabled());
		name.setText("Lunch");
		assertTrue(save.isEnabled());
		add.findViewById(R.id.merchant_newmenu_toggle_enabled).performClick();
		EditText date = (EditText) add.findViewById(R.id.merchant_newmenu_editDate);
		for (char c : "06012026".toCharArray()) {
			date.append(String.valueOf(c));
		}
		save.performClick();
		Wait.until("saved", add::isFinishing);
		Screens.returnResult(menus, adding, add);
		Screens.settle("menus");
		assertEquals("Afternoon tea|Breakfast|Lunch", Rows.texts(list, R.id.textName));
		JsonObject lunch = server.store.find("menus", "name", "Lunch");
		assertEquals("1", Store.text(lunch, "enabled"));
		assertEquals("0", Store.text(lunch, "visible"));
		assertEquals("06/01/2026", Store.text(lunch, "startdate"));

		Gestures.swipe(list, 1);
		list.getChildAt(1).findViewById(R.id.buttonDelete).performClick();
		Screens.settle("deleted");
		assertEquals("Breakfast|Lunch", Rows.texts(list, R.id.textName));
		assertEquals(null, server.store.find("menus", "name", "Afternoon tea"));
		assertEquals(2, server.store.table("menuitems").size());

		Rows.tap(list, 0);
		MerchantInventoryMenuList breakfast = Screens.start(MerchantInventoryMenuList.class,
				Opened.screen(menus, MerchantInventoryMenuList.class));
		Screens.settle("the menu's items");
		assertEquals("Breakfast", Desk.text(breakfast, R.id.merchant_inventory_menulist_label));
		assertEquals("Croissant|Latte", Rows.texts(Desk.list(breakfast, R.id.listMenu), R.id.textName));

		// categories, then a subcategory's items, picked with a check mark
		Desk.click(breakfast, "Add");
		MerchantMenuAddInventoryCategory categories = Screens.start(MerchantMenuAddInventoryCategory.class,
				Opened.screen(breakfast, MerchantMenuAddInventoryCategory.class));
		Screens.settle("categories");
		ListView cats = Desk.list(categories, R.id.list);
		assertEquals("Drinks|Food", Rows.texts(cats, R.id.textName));
		Rows.tap(cats, 0);
		MerchantMenuAddInventoryCategory drinks = Screens.start(MerchantMenuAddInventoryCategory.class,
				Opened.screen(categories, MerchantMenuAddInventoryCategory.class));
		Screens.settle("subcategories");
		Rows.tap(Desk.list(drinks, R.id.list), 1);
		MerchantMenuInventoryItemList tea = Screens.start(MerchantMenuInventoryItemList.class,
				Opened.screen(drinks, MerchantMenuInventoryItemList.class));
		Screens.settle("items");
		ListView items = Desk.list(tea, R.id.list);
		assertEquals("Green tea", Rows.texts(items, R.id.textName));
		Rows.tap(items, 0);
		assertEquals(View.VISIBLE, Rows.of(items).getView(0, null, items).findViewById(R.id.imgCheckMark).getVisibility());
	}

	@Test
	public void itemsPickedForAMenuAreOnItsListAfterSave() {
		Backend.start();
		ShowMerchantDetails desk = Desk.open();
		Desk.click(desk, "Menu");
		ShowMerchantMenuItems menus = Screens.start(ShowMerchantMenuItems.class, Opened.screen(desk, ShowMerchantMenuItems.class));
		Screens.settle("menus");
		Rows.tap(Desk.list(menus, R.id.listMenu), 1);
		MerchantInventoryMenuList breakfast = Screens.start(MerchantInventoryMenuList.class,
				Opened.screen(menus, MerchantInventoryMenuList.class));
		Screens.settle("the menu's items");

		// Add, Drinks, Coffee: Cappuccino and Espresso checked and saved, then Done up to the menu
		Desk.click(breakfast, "Add");
		// Robolectric keys a request code by the intent without its extras, which the Drinks
		// screen's intent shares, so the menu gets its result by its own request code.
		int adding = shadowOf(breakfast).peekNextStartedActivityForResult().requestCode;
		MerchantMenuAddInventoryCategory categories = Screens.start(MerchantMenuAddInventoryCategory.class,
				Opened.screen(breakfast, MerchantMenuAddInventoryCategory.class));
		Screens.settle("categories");
		Rows.tap(Desk.list(categories, R.id.list), 0);
		Intent opening = Opened.screen(categories, MerchantMenuAddInventoryCategory.class);
		MerchantMenuAddInventoryCategory drinks = Screens.start(MerchantMenuAddInventoryCategory.class, opening);
		Screens.settle("subcategories");
		Rows.tap(Desk.list(drinks, R.id.list), 0);
		Intent picking = Opened.screen(drinks, MerchantMenuInventoryItemList.class);
		MerchantMenuInventoryItemList coffee = Screens.start(MerchantMenuInventoryItemList.class, picking);
		Screens.settle("items");
		Rows.tap(Desk.list(coffee, R.id.list), 0);
		Rows.tap(Desk.list(coffee, R.id.list), 1);
		coffee.getActionButton().performClick();
		Wait.until("saved", coffee::isFinishing);
		Desk.back(drinks, picking, coffee);
		drinks.getActionButton().performClick();
		Desk.back(categories, opening, drinks);
		categories.getActionButton().performClick();
		shadowOf(breakfast).callOnActivityResult(adding, shadowOf(categories).getResultCode(), null);
		Desk.expect(Desk.list(breakfast, R.id.listMenu), R.id.textName, "Cappuccino|Croissant|Espresso|Latte");
	}
}

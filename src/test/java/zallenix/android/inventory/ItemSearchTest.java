package zallenix.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import zallenix.android.R;
import zallenix.android.testing.Backend;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Screens;
import zallenix.android.ui.merchant.ShowMerchantDetails;
import zallenix.android.ui.merchant.manage.ShowInventoryItemsList;
import zallenix.android.ui.merchant.manage.inventoryitemdetails.ActivityInventoryItemDetails;
import zallenix.android.ui.merchant.manage.inventoryitemdetails.tabs.FragmentColorTab;
import zallenix.android.ui.merchant.manage.inventoryitemdetails.tabs.FragmentInfoTab;

/** The Manage dialog's item list, searched through its suggestions, and an item's detail tabs. */
@RunWith(RobolectricTestRunner.class)
public class ItemSearchTest {

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	@Test
	public void searchesTheItemsAndShowsAnItemsTabs() throws Exception {
		Backend.start();
		ShowMerchantDetails desk = Desk.open();
		Field manage = ShowMerchantDetails.class.getDeclaredField("mDialog");
		manage.setAccessible(true);
		((Dialog) manage.get(desk)).findViewById(R.id.merchant_details_manage_items).performClick();
		ShowInventoryItemsList items = Screens.start(ShowInventoryItemsList.class, Opened.screen(desk, ShowInventoryItemsList.class));
		ListView list = (ListView) items.findViewById(R.id.merchant_manage_items_lv);
		assertEquals("Blueberry muffin|Cappuccino|Croissant|Espresso|Green tea|Latte",
				Rows.texts(list, R.id.merchant_inventory_item_name_tv));

		// The host's search: suggestions asked of the provider as the searchable config says, and
		// the chosen one handed back as the config's intent.
		SearchableInfo searchable = searchable(items);
		Cursor suggestions = ((SearchManager) items.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, "te");
		assertNotNull(suggestions);
		StringBuilder found = new StringBuilder();
		while (suggestions.moveToNext()) {
			found.append(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1))).append("|");
		}
		assertEquals("Green tea|Latte|", found.toString());
		suggestions.moveToLast();
		String data = searchable.getSuggestIntentData();
		String id = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
		Intent picked = new Intent(searchable.getSuggestIntentAction())
				.setData(data == null ? null : Uri.parse(data + "/" + Uri.encode(id)))
				.setComponent(searchable.getSearchActivity());
		suggestions.close();
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(items, picked);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, list.getSelectedItemPosition());

		Rows.tap(list, 5);
		Intent details = Opened.screen(items, ActivityInventoryItemDetails.class);
		assertEquals(2, details.getIntExtra("ITEM_ID", 0));
		ActivityInventoryItemDetails tabs = Screens.start(ActivityInventoryItemDetails.class, details);
		shadowOf(Looper.getMainLooper()).idle();
		ActionBar bar = tabs.getSupportActionBar();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++) {
			names.append(i > 0 ? "|" : "").append(bar.getTabAt(i).getText());
		}
		assertEquals("Info|Auction|Color|Size|Config", names.toString());

		Fragment info = tabs.getSupportFragmentManager().findFragmentById(R.id.inventory_item_details_fragment_container);
		assertTrue(info instanceof FragmentInfoTab);
		Field bound = FragmentInfoTab.class.getDeclaredField("mNameEdit");
		bound.setAccessible(true);
		assertEquals(info.getView().findViewById(R.id.item_name_edit), bound.get(info));
		EditText cost = (EditText) info.getView().findViewById(R.id.item_cost_edit);
		cost.setText("");
		assertEquals("0.00", cost.getText().toString());

		bar.selectTab(bar.getTabAt(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.getSupportFragmentManager().findFragmentById(R.id.inventory_item_details_fragment_container) instanceof FragmentColorTab);
	}

	/** What the platform's search service reads from the screen's "android.app.searchable" meta-data. */
	static SearchableInfo searchable(ShowInventoryItemsList screen) throws Exception {
		PackageManager pm = screen.getPackageManager();
		ActivityInfo activity = pm.getActivityInfo(screen.getComponentName(), PackageManager.GET_META_DATA);
		XmlPullParser xml = activity.loadXmlMetaData(pm, "android.app.searchable");
		Method read = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class, XmlPullParser.class,
				ComponentName.class);
		read.setAccessible(true);
		return (SearchableInfo) read.invoke(null, screen, xml, screen.getComponentName());
	}
}

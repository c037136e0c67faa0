package zallenix.android.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;
import zallenix.android.passions.Gestures;
import zallenix.android.testing.Backend;
import zallenix.android.testing.HostMediaStore;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Wait;
import zallenix.android.ui.merchant.ShowMerchantDetails;
import zallenix.android.ui.merchant.inventory.AddInventoryCategory;
import zallenix.android.ui.merchant.inventory.AddInventoryItem;
import zallenix.android.ui.merchant.inventory.ShowCategorysInventoryItems;
import zallenix.android.ui.merchant.inventory.ShowMainCategory;

/** The inventory catalogue, categories and their items, with a photo from the host's camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CatalogueTest {

	private BackendServer server;
	private ShowMerchantDetails desk;

	@Before
	public void setUp() {
		server = Backend.start();
		HostMediaStore.install();
		desk = Desk.open();
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	@Test
	public void categoriesAreAddedListedAndDeleted() {
		ShowMainCategory top = Desk.call(desk, "onInventoryClicked", ShowMainCategory.class);
		ListView list = Desk.list(top, R.id.list);
		assertEquals("Drinks|Food", Rows.texts(list, R.id.textName));
		assertEquals("2|1", Rows.texts(list, R.id.textCount));

		Desk.click(top, "Add");
		Intent adding = Opened.screen(top, AddInventoryCategory.class);
		AddInventoryCategory add = Screens.start(AddInventoryCategory.class, adding);
		((EditText) add.findViewById(R.id.editName)).setText("Snacks");
		((EditText) add.findViewById(R.id.editDescription)).setText("Chips and nuts");
		Desk.click(add, "Save");
		Wait.until("saved", add::isFinishing);
		Desk.back(top, adding, add);
		assertEquals("Drinks|Food|Snacks", Rows.texts(list, R.id.textName));
		JsonObject snacks = server.store.find("inventorycategories", "category", "Snacks");
		assertEquals("0", Store.text(snacks, "parentid"));

		// a swipe shows the row's delete button
		Gestures.swipe(list, 3);
		View delete = list.getChildAt(3).findViewById(R.id.buttonDelete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		Screens.settle("deleted");
		assertEquals("Drinks|Food", Rows.texts(list, R.id.textName));
		assertEquals(null, server.store.find("inventorycategories", "category", "Snacks"));

		// a category opens its subcategories, a subcategory its items
		Gestures.tap(list, 1);
		ShowMainCategory drinks = Screens.start(ShowMainCategory.class, Opened.screen(top, ShowMainCategory.class));
		Screens.settle("subcategories");
		assertEquals("Drinks", Desk.text(drinks, R.id.show_main_category_label));
		ListView subs = Desk.list(drinks, R.id.list);
		assertEquals("Coffee|Tea", Rows.texts(subs, R.id.textName));
		Gestures.tap(subs, 2);
		ShowCategorysInventoryItems tea = Screens.start(ShowCategorysInventoryItems.class,
				Opened.screen(drinks, ShowCategorysInventoryItems.class));
		Screens.settle("items");
		assertEquals("Green tea", Rows.texts(Desk.list(tea, R.id.list), R.id.textName));
	}

	@Test
	public void itemsAreAddedWithAPhotoEditedAndDeleted() throws Exception {
		ShowCategorysInventoryItems coffee = coffee();
		ListView list = Desk.list(coffee, R.id.list);
		assertEquals("Cappuccino|Espresso|Latte", Rows.texts(list, R.id.textName));
		assertEquals("$3.50|$2.50|$3.75", Rows.texts(list, R.id.textAmount));

		coffee.getActionButton().performClick();
		Intent adding = Opened.screen(coffee, AddInventoryItem.class);
		AddInventoryItem add = Screens.start(AddInventoryItem.class, adding);
		assertEquals("Coffee", ((Spinner) add.findViewById(R.id.spinnerCategory)).getSelectedItem().toString());
		photo(add, Color.RED);
		((EditText) add.findViewById(R.id.editName)).setText("Mocha");
		((EditText) add.findViewById(R.id.editPrice)).setText("4.25");
		((EditText) add.findViewById(R.id.editQuantity)).setText("10");
		((Spinner) add.findViewById(R.id.spinnerType)).setSelection(2);
		add.findViewById(R.id.buttonTaxable).performClick();
		save(add);
		Desk.back(coffee, adding, add);
		Desk.expect(list, R.id.textName, "Cappuccino|Espresso|Latte|Mocha");
		JsonObject mocha = server.store.find("inventoryitems", "item", "Mocha");
		assertEquals("3", Store.text(mocha, "categoryid"));
		assertEquals("4.25", Store.text(mocha, "price"));
		assertEquals("Beverage", Store.text(mocha, "type"));
		assertEquals("1", Store.text(mocha, "taxable"));
		assertEquals(server.url() + "/images/inventory/20/7.jpg", Store.text(mocha, "image"));
		shows(list, 4, Color.RED);

		// edited with a new photo, the list shows that photo, not the one it had loaded
		Gestures.tap(list, 4);
		Intent editing = Opened.screen(coffee, AddInventoryItem.class);
		AddInventoryItem edit = Screens.start(AddInventoryItem.class, editing);
		assertEquals("Mocha", Desk.text(edit, R.id.editName));
		assertEquals("Beverage", ((Spinner) edit.findViewById(R.id.spinnerType)).getSelectedItem().toString());
		((EditText) edit.findViewById(R.id.editPrice)).setText("4.50");
		galleryPhoto(edit, Color.BLUE);
		save(edit);
		Desk.back(coffee, editing, edit);
		Desk.expect(list, R.id.textAmount, "$3.50|$2.50|$3.75|$4.50");
		assertEquals("4.50", Store.text(mocha, "price"));
		shows(list, 4, Color.BLUE);

		Gestures.swipe(list, 2);
		list.getChildAt(2).findViewById(R.id.buttonDelete).performClick();
		Screens.settle("deleted");
		assertEquals("Cappuccino|Latte|Mocha", Rows.texts(list, R.id.textName));
		assertEquals(null, server.store.find("inventoryitems", "item", "Espresso"));
	}

	@Test
	public void anEditedItemKeepsItsAvailabilityDate() {
		server.store.find("inventoryitems", "item", "Espresso").addProperty("availabledate", "12/25/2026");
		ShowCategorysInventoryItems coffee = coffee();
		Gestures.tap(Desk.list(coffee, R.id.list), 2);
		AddInventoryItem edit = Screens.start(AddInventoryItem.class, Opened.screen(coffee, AddInventoryItem.class));
		assertEquals("12/25/2026", Desk.text(edit, R.id.editAvailability));
		((EditText) edit.findViewById(R.id.editPrice)).setText("2.75");
		save(edit);
		assertEquals("12/25/2026", Store.text(server.store.find("inventoryitems", "item", "Espresso"), "availabledate"));
	}

	@Test
	public void anItemEditedAcrossARotationIsUpdatedNotAddedAgain() {
		ShowCategorysInventoryItems coffee = coffee();
		Gestures.tap(Desk.list(coffee, R.id.list), 2);
		ActivityController<AddInventoryItem> c = Robolectric.buildActivity(AddInventoryItem.class,
				Opened.screen(coffee, AddInventoryItem.class)).setup();
		((EditText) c.get().findViewById(R.id.editPrice)).setText("2.75");
		c.recreate();
		save(c.get());
		c.pause().stop().destroy();
		assertEquals("2.75", Store.text(server.store.find("inventoryitems", "item", "Espresso"), "price"));
		assertEquals(6, server.store.table("inventoryitems").size());
	}

	@Test
	public void aCancelledCameraSavesNoPhotoAndAScreenRecreatedMeanwhileGetsTheCamerasPhoto() throws Exception {
		ShowCategorysInventoryItems coffee = coffee();
		coffee.getActionButton().performClick();
		ActivityController<AddInventoryItem> c = Robolectric.buildActivity(AddInventoryItem.class,
				Opened.screen(coffee, AddInventoryItem.class)).setup();
		Intent camera = photoMenu(c.get(), 1);
		shadowOf(c.get()).receiveResult(camera, Activity.RESULT_CANCELED, null);
		((EditText) c.get().findViewById(R.id.editName)).setText("Ristretto");
		((EditText) c.get().findViewById(R.id.editPrice)).setText("2.25");
		save(c.get());
		c.pause().stop().destroy();
		assertEquals("", Store.text(server.store.find("inventoryitems", "item", "Ristretto"), "image"));

		// the system ends the screen while the camera is open; the picture comes back to the new one
		coffee.getActionButton().performClick();
		c = Robolectric.buildActivity(AddInventoryItem.class, Opened.screen(coffee, AddInventoryItem.class)).setup();
		IntentForResult opened = photoMenuForResult(c.get(), 1);
		c.recreate();
		HostMediaStore.write(HostMediaStore.fileOf((Uri) opened.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), Color.RED);
		shadowOf(c.get()).callOnActivityResult(opened.requestCode, Activity.RESULT_OK, new Intent());
		((EditText) c.get().findViewById(R.id.editName)).setText("Lungo");
		((EditText) c.get().findViewById(R.id.editPrice)).setText("2.75");
		save(c.get());
		c.pause().stop().destroy();
		assertTrue(Store.text(server.store.find("inventoryitems", "item", "Lungo"), "image").endsWith(".jpg"));
	}

	@Test
	public void emptyNamesAreRefused() {
		ShowMainCategory top = Desk.call(desk, "onInventoryClicked", ShowMainCategory.class);
		Desk.click(top, "Add");
		AddInventoryCategory add = Screens.start(AddInventoryCategory.class, Opened.screen(top, AddInventoryCategory.class));
		EditText name = (EditText) add.findViewById(R.id.editName);
		name.setText(" ");
		Desk.click(add, "Save");
		assertEquals(add.getString(R.string.Please_Enter_Valid_Name_text), ShadowToast.getTextOfLatestToast());
		name.setText("   ");
		Desk.click(add, "Save");
		Screens.settle("refused");
		assertEquals(add.getString(R.string.Network_Error_text), ShadowToast.getTextOfLatestToast());
		assertEquals(5, server.store.table("inventorycategories").size());

		ShowCategorysInventoryItems coffee = coffee();
		coffee.getActionButton().performClick();
		AddInventoryItem item = Screens.start(AddInventoryItem.class, Opened.screen(coffee, AddInventoryItem.class));
		((EditText) item.findViewById(R.id.editPrice)).setText("1.00");
		item.findViewById(R.id.create_inventory_save_btn).performClick();
		Screens.settle("refused");
		assertEquals(item.getString(R.string.Network_Error_text), ShadowToast.getTextOfLatestToast());
		assertTrue(!item.isFinishing());
		assertEquals(6, server.store.table("inventoryitems").size());
	}

	@Test
	public void aFullPageOfItemsOffersMoreAndAnEmptyNextPageKeepsThem() {
		for (int i = 1; i <= 7; i++) {
			JsonObject blend = server.store.find("inventoryitems", "item", "Latte").deepCopy();
			blend.addProperty("id", String.valueOf(server.store.nextId("inventoryitems")));
			blend.addProperty("item", "Blend " + i);
			server.store.insert("inventoryitems", blend);
		}
		String ten = "Blend 1|Blend 2|Blend 3|Blend 4|Blend 5|Blend 6|Blend 7|Cappuccino|Espresso|Latte";
		ShowCategorysInventoryItems coffee = coffee();
		ListView list = Desk.list(coffee, R.id.list);
		assertEquals(ten + "|+", Rows.texts(list, R.id.textName)); // the load-more row

		// scrolled to the end, the load-more row is tapped
		Gestures.drag(list, list.getWidth() / 2f, list.getHeight() * 0.9f, list.getWidth() / 2f, list.getHeight() * 0.1f, 10);
		Gestures.tap(list, list.getHeaderViewsCount() + 10);
		Desk.expect(list, R.id.textName, ten); // the next page was empty
		assertTrue(!coffee.isFinishing());
	}

	/** Drinks, then Coffee, as taps open them. */
	private ShowCategorysInventoryItems coffee() {
		ShowMainCategory top = Desk.call(desk, "onInventoryClicked", ShowMainCategory.class);
		Gestures.tap(Desk.list(top, R.id.list), 1);
		ShowMainCategory drinks = Screens.start(ShowMainCategory.class, Opened.screen(top, ShowMainCategory.class));
		Screens.settle("subcategories");
		Gestures.tap(Desk.list(drinks, R.id.list), 1);
		ShowCategorysInventoryItems coffee = Screens.start(ShowCategorysInventoryItems.class,
				Opened.screen(drinks, ShowCategorysInventoryItems.class));
		Screens.settle("items");
		return coffee;
	}

	/** Chooses the camera in the photo menu; the host's camera writes a picture of one colour. */
	private static void photo(Activity screen, int color) throws Exception {
		Intent camera = photoMenu(screen, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		HostMediaStore.write(HostMediaStore.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), color);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
	}

	/** Chooses the gallery in the photo menu; the host's gallery picks a picture of one colour. */
	private static void galleryPhoto(Activity screen, int color) throws Exception {
		Intent chooser = photoMenu(screen, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File picked = new File(screen.getCacheDir(), "gallery/picked.jpg");
		HostMediaStore.write(picked, color);
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(HostMediaStore.add(picked)));
	}

	private static Intent photoMenu(Activity screen, int choice) {
		return photoMenuForResult(screen, choice).intent;
	}

	private static IntentForResult photoMenuForResult(Activity screen, int choice) {
		screen.findViewById(R.id.layoutImage).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, choice, choice);
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	private static void save(AddInventoryItem screen) {
		View save = screen.findViewById(R.id.create_inventory_save_btn);
		assertTrue(save.isEnabled());
		save.performClick();
		Wait.until("saved", screen::isFinishing);
		assertEquals(screen.getString(R.string.Saved_successfully_text), ShadowToast.getTextOfLatestToast());
	}

	/** Waits until the row's picture shows the colour. */
	private static void shows(ListView list, int position, int color) {
		Wait.until("the row's picture", () -> {
			ImageView logo = (ImageView) list.getChildAt(position).findViewById(R.id.imageLogo);
			if (!(logo.getDrawable() instanceof BitmapDrawable) || logo.getVisibility() != View.VISIBLE) {
				return false;
			}
			Bitmap b = ((BitmapDrawable) logo.getDrawable()).getBitmap();
			int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			return Math.abs(Color.red(px) - Color.red(color)) < 40 && Math.abs(Color.blue(px) - Color.blue(color)) < 40;
		});
	}
}

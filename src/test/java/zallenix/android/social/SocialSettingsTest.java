package zallenix.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;
import zallenix.android.R;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.testing.Backend;
import zallenix.android.testing.MerchantDesk;
import zallenix.android.testing.Opened;
import zallenix.android.testing.Rows;
import zallenix.android.testing.Screens;
import zallenix.android.testing.Session;
import zallenix.android.testing.SocialStandIns;
import zallenix.android.testing.Wait;
import zallenix.android.ui.merchant.settings.MerchantSettingsFacebookPages;
import zallenix.android.ui.merchant.settings.MerchantSettingsSocial;
import zallenix.android.ui.settings.ShowSettingsFacebook;
import zallenix.android.ui.settings.ShowSettingsTwitter;

/** Facebook sign-in and profile photos in the member's and the merchant's social settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialSettingsTest {

	private BackendServer server;

	@Before
	public void setUp() {
		server = Backend.start();
		SocialStandIns.configure(server);
		Session.login("jane", "jane-secret");
	}

	@After
	public void tearDown() {
		Screens.closeAll();
	}

	/** Whether the photo shows the backend replacement's picture of that name (a square of one colour). */
	private static boolean pictured(View photo, String name) {
		Drawable d = ((ImageView) photo).getDrawable();
		return photo.isShown() && d instanceof BitmapDrawable
				&& ((BitmapDrawable) d).getBitmap().getPixel(0, 0) == (0xFF000000 | (name.hashCode() & 0x7F7F7F) | 0x404040);
	}

	private static void save(Activity screen) {
		ViewGroup form = (ViewGroup) screen.findViewById(R.id.layoutPostAmount).getParent();
		((Button) form.getChildAt(form.getChildCount() - 1)).performClick();
		Wait.until("saved", screen::isFinishing);
	}

	@Test
	public void memberLinksFacebookForPublishing() throws Exception {
		ShowSettingsFacebook facebook = Screens.start(ShowSettingsFacebook.class);
		facebook.findViewById(R.id.layoutEnabled).performClick();
		SocialStandIns.facebookSignIn("jane@example.com", "fb-secret", true);
		Wait.until("the photo", () -> pictured(facebook.findViewById(R.id.imagePhoto), "facebook/100001.png"));
		save(facebook);

		JsonObject jane = server.store.find("members", "id", "1");
		JsonObject token = server.store.find("facebook_tokens", "id", Store.text(jane, "facebookAccessCode"));
		assertEquals("100001", Store.text(token, "profileid"));
		assertEquals("100001", Store.text(jane, "facebookId"));
		assertTrue(Long.parseLong(Store.text(jane, "facebookExpirationDate")) > System.currentTimeMillis());
		assertEquals("1", Store.text(jane, "publishFacebook"));
		assertEquals(Store.text(token, "id"), RESTkit.getLoginResponse().facebookAccessCode);
	}

	@Test
	public void aCancelledFacebookLoginLeavesPublishingOff() throws Exception {
		ShowSettingsFacebook facebook = Screens.start(ShowSettingsFacebook.class);
		facebook.findViewById(R.id.layoutEnabled).performClick();
		SocialStandIns.facebookSignIn("jane@example.com", "", false);
		assertEquals("Authentication Failed", ShadowToast.getTextOfLatestToast());
		assertFalse(((ToggleButton) facebook.findViewById(R.id.toggleButtonEnabled)).isChecked());
		save(facebook);
		assertEquals("", Store.text(server.store.find("members", "id", "1"), "facebookAccessCode"));
	}

	@Test
	public void memberSeesTheLinkedTwitterAccountsPhoto() {
		JsonObject jane = server.store.find("members", "id", "1");
		jane.addProperty("twitterAccessCode", "9001-janedoe-access");
		jane.addProperty("twitterAccessSecretCode", "janedoe-token-secret");
		jane.addProperty("twitterUserName", "janedoe");
		jane.addProperty("publishTwitter", "1");
		Session.login("jane", "jane-secret"); // the login reply carries the link
		ShowSettingsTwitter twitter = Screens.start(ShowSettingsTwitter.class);
		Wait.until("the photo", () -> pictured(twitter.findViewById(R.id.imagePhoto), "twitter/janedoe.png"));
	}

	@Test
	public void merchantPicksItsFacebookPageAndSeesBothPhotos() throws Exception {
		JsonObject settings = server.store.find("orgs", "id", "20").getAsJsonObject("merchantsettings");
		settings.addProperty("twitterAccessCode", "9002-cornercoffee-access");
		settings.addProperty("twitterAccessSecretCode", "cornercoffee-token-secret");
		DataCacheEngine.connect().merchant = MerchantDesk.open(20);
		MerchantSettingsSocial social = Screens.start(MerchantSettingsSocial.class);
		Wait.until("the Twitter photo", () -> pictured(social.findViewById(R.id.layoutTwitterProfile).findViewById(R.id.imagePhoto), "twitter/cornercoffee.png"));

		social.findViewById(R.id.layoutFacebook).performClick();
		SocialStandIns.facebookSignIn("jane@example.com", "fb-secret", true);
		Intent pick = Opened.screen(social, MerchantSettingsFacebookPages.class);
		MerchantSettingsFacebookPages pages = Screens.start(MerchantSettingsFacebookPages.class, pick);
		ListView list = (ListView) pages.findViewById(R.id.listFacebookFriends);
		Wait.until("the pages", () -> list.getAdapter() != null);
		assertEquals("Corner Coffee House|Springfield Garden Club", Rows.texts(list, R.id.textName));
		Rows.tap(list, 0);
		shadowOf(social).receiveResult(pick, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());
		assertEquals("Authentication Success", ShadowToast.getTextOfLatestToast());
		Wait.until("the page's photo", () -> pictured(social.findViewById(R.id.layoutFacebookProfile).findViewById(R.id.imagePhoto), "facebook/200001.png"));

		social.getActionButton().performClick();
		Wait.until("saved", social::isFinishing);
		settings = server.store.find("orgs", "id", "20").getAsJsonObject("merchantsettings");
		assertEquals("EAA-corner-coffee-page-token", settings.get("facebookAccessCode").getAsString());
		assertEquals("200001", settings.get("facebookId").getAsString());
		assertEquals("9002-cornercoffee-access", settings.get("twitterAccessCode").getAsString());
	}
}

package zallenix.android.testing;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import zallenix.android.R;
import zallenix.android.REST.representations.merchants.MerchantModel;
import zallenix.android.REST.representations.merchants.MerchantUserRoles;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.ui.merchant.ShowMerchantDetails;

/**
 * Stands where the merchant dashboard hands on to its tiles: takes the signed-in member's merchant
 * from their merchant list, sets it up in the cache and RESTkit as ShowMerchantDetails does when it
 * opens, and reads the member's roles there with the dashboard's own request. (The dashboard
 * itself also loads the merchant's details, a route of the passions area.)
 */
public final class MerchantDesk {

	public static MerchantModel merchant;
	public static MerchantUserRoles roles;

	private MerchantDesk() {
	}

	public static MerchantModel open(int merchantId) {
		HttpGet list = get(RESTkit.resources.get("merchant_list") + "?as=json");
		ArrayList<MerchantModel> merchants = list.getDataAsArrayList(new TypeToken<ArrayList<MerchantModel>>() {
		}.getType());
		merchant = null;
		for (MerchantModel m : merchants) {
			if (m.MerchantID == merchantId) {
				merchant = m;
			}
		}
		DataCacheEngine.connect().merchant = merchant;
		RESTkit.setMerchantID(merchant.getMerchantID());
		RESTkit.setClientNumber(merchant.ClientNumber);
		roles = get(RESTkit.resources.get("merchants") + "/" + merchant.ProvisionAccountID + "/roles?as=json")
				.getDataAsInstance(MerchantUserRoles.class);
		DataCacheEngine.connect().merchantUserRoles = roles;
		return merchant;
	}

	/** Jane's dashboard of the Corner Coffee House (merchant 20), once its tiles are shown. */
	public static ShowMerchantDetails dashboard() {
		Session.login("jane", "jane-secret");
		open(20);
		return withTiles(Screens.start(ShowMerchantDetails.class));
	}

	/** Waits until the dashboard shows its tiles. */
	public static ShowMerchantDetails withTiles(ShowMerchantDetails desk) {
		ViewGroup tiles = (ViewGroup) desk.findViewById(R.id.merchant_menu_actions);
		Wait.until("the dashboard tiles", () -> tiles.getChildCount() > 0);
		return desk;
	}

	/** Taps the tile with the label and returns the intent of the screen it opens. */
	public static Intent tap(ShowMerchantDetails details, String label, Class<?> screen) {
		ViewGroup menu = (ViewGroup) details.findViewById(R.id.merchant_menu_actions);
		for (int i = 0; i < menu.getChildCount(); i++) {
			ViewGroup tile = (ViewGroup) menu.getChildAt(i);
			if (label.contentEquals(((TextView) tile.getChildAt(1)).getText())) {
				tile.getChildAt(0).performClick();
				return Opened.screen(details, screen);
			}
		}
		throw new AssertionError("no tile " + label);
	}

	private static HttpGet get(String uri) {
		final AtomicInteger status = new AtomicInteger();
		HttpGet get = new HttpGet(uri, 1, new IWebServiceListener() {
			public void onRequestComplete(int aStatus, int aReqId) {
				status.set(aStatus);
			}
		});
		WebServiceEngine.connect().submit(get);
		Wait.until(uri, () -> status.get() != 0);
		return get;
	}
}

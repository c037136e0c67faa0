package zallenix.android.testing;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;

import java.text.NumberFormat;
import java.util.Currency;

import zallenix.android.helpers.CurrencyConverter;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.helpers.PostalCodeFormater;

/**
 * What the Login screen sets up on the device before anyone logs in (Login.onCreate and
 * tuneLayout): an emptied data cache, the postal code format, the currency of the locale and the
 * screen size. Tests that begin behind the login with Session call this first, since the data
 * cache lives on between tests.
 */
public final class LoginScreenState {

	private LoginScreenState() {
	}

	public static DataCacheEngine set() {
		Context ctx = RuntimeEnvironment.getApplication();
		DataCacheEngine.connect().clean(ctx);
		DataCacheEngine cache = DataCacheEngine.connect();
		cache.customerInfo = null;
		cache.checkFront = null;
		cache.checkBack = null;
		Configuration config = ctx.getResources().getConfiguration();
		PostalCodeFormater.init(config.mcc);
		cache.currSymbol = Currency.getInstance(config.locale).getSymbol();
		CurrencyConverter.CURRENCY_FORMAT = NumberFormat.getCurrencyInstance(config.locale);
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		cache.deviceScreenHeight = dm.heightPixels;
		cache.deviceScreenWidth = dm.widthPixels;
		return cache;
	}
}

/*
 * Starts the multidex application and initializes the Facebook SDK at process start, only on API
 * 21 and above.
 */
package zallenix.android.base;

import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;

public class Application extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }

    }

}

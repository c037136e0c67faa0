/*
 * Abstract base for screens that refresh the user's settings. reloadSettings sends a GET for the
 * user_settings resource as JSON, and the completion callback is moved onto the main thread
 * through mHandler. A 200 reply is parsed into Settings, stored in RESTkit and announced through
 * onReloadSettingsCompleted. onCreate must run before reloadSettings, because it creates the
 * web-service engine and the handler.
 */
package zallenix.android.base;

import android.os.Bundle;
import android.os.Handler;

import zallenix.android.REST.representations.settings.Settings;
import zallenix.android.app.webservice.HttpGet;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.restkit.RESTkit;
import zallenix.android.restkit.ResourceNotFoundException;

public abstract class UserSettingsActivity extends Activity {
    private static final int HTTP_REQ_GET_SETTINGS = 8045147;
    private HttpGet mHttpGet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebService = WebServiceEngine.connect();
        // Created in onCreate, so it posts to the main thread's looper.
        mHandler = new Handler();
    }

    protected void reloadSettings() {
        String url = null;
        try {
            url = RESTkit.resourceFor("user_settings") + "?as=json";
        }
        catch (ResourceNotFoundException ex) {
            ZallenixDEBUG.log(ex.toString());
        }
        catch (Exception ex) {
            ZallenixDEBUG.log(ex.toString());
        }
        if (url != null) {
            // Request a new UserSettings
            mHttpGet = new HttpGet(url, HTTP_REQ_GET_SETTINGS, this);
            mWebService.submit(mHttpGet);
        }
    }

    @Override
    public void onRequestComplete(final int aStatus, final int aReqId) {
        // A non-200 status dismisses mProgressDialog, which this class never creates, so a
        // subclass must have set it first. Request ids other than the settings request are
        // ignored.
        mHandler.post(new Runnable() {
            public void run() {
                if (aStatus == 200) {
                    switch (aReqId) {
                    case HTTP_REQ_GET_SETTINGS:
                        onGetSettingsResponse();
                        break;
                    default:
                        break;
                    }
                }
                else {
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    protected void onGetSettingsResponse() {
        // mHttpGet holds only the latest request, so a second reload before the first reply
        // replaces it.
        Settings rsp = mHttpGet.getDataAsInstance(Settings.class);
        RESTkit.setUserSettings(rsp);
        onReloadSettingsCompleted();
    }

    protected abstract void onReloadSettingsCompleted();
}

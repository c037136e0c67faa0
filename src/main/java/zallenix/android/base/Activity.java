/*
 * Base activity for the app's screens. It hides the title bar and hands itself to HeartBeat as
 * logout listener on each resume. A logout becomes a TIMEOUT result, and each parent built on this
 * class finishes with the same code when a child returns it, which unwinds the activity stack.
 * User touches set the shared activity flag in AppSettings. It also provides a managed timed-out
 * dialog, notice and toast helpers, and runtime-permission checks that treat devices below API 23
 * as already granted.
 */
package zallenix.android.base;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import zallenix.android.R;
import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.app.inactivity.ILogoutListener;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;

public class Activity extends android.app.Activity implements IWebServiceListener, ILogoutListener {
    /**
     * Shared collaborators are left null here. Subclasses create the ones they use, as
     * UserSettingsActivity does for mWebService and mHandler.
     */
    protected DataCacheEngine mDataCache = null;
    protected WebServiceEngine mWebService = null;
    protected ProgressDialog mProgressDialog = null;
    protected Handler mHandler = null;

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    protected interface Dialogs {
        public static final int TIMEOUT_MESSAGE = 0;
    };

    /**
     * Shows the managed timed-out dialog when run. As a Runnable it can be posted to a Handler,
     * but showDialog must run on the UI thread.
     */
    protected Runnable showTimeoutAlert = new Runnable() {
        @Override
        public void run() {
            showDialog(Dialogs.TIMEOUT_MESSAGE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so subclasses should call
        // setContentView only after this super call returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering again on every resume means the activity now in front is the one handed to
        // HeartBeat.
        HeartBeat.setLogoutListener(this);
    }

    /**
     * Final entry point for the login check, which is true when RESTkit holds a login response.
     * Subclasses change the test by overriding onIsGlobalVariableExist.
     */
    protected final boolean isGlobalVariableExist() {
        return onIsGlobalVariableExist();
    }

    protected boolean onIsGlobalVariableExist() {
        return (RESTkit.getLoginResponse() != null);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both calls are only hints to the VM, and neither guarantees a collection.
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case Dialogs.TIMEOUT_MESSAGE:
            dialog =
                    new AlertDialog.Builder(this)
                            .setTitle("Timed out")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // dismissDialog keeps the managed dialog cached, so the next
                                    // showDialog with this id reuses it without calling
                                    // onCreateDialog again.
                                    dismissDialog(Dialogs.TIMEOUT_MESSAGE);
                                }
                            }).create();
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * A child that ends with TIMEOUT makes this activity finish with TIMEOUT too. A logout in the
     * top activity therefore finishes every ancestor built on this class in turn. Other result
     * codes are ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Propagate the timeout exit code up the activity stack
        if (resultCode == AppSettings.TIMEOUT) {
            this.setResult(AppSettings.TIMEOUT);
            this.finish();
        }
    }

    @Override
    public void onRequestComplete(int aStatus, int aReqId) {
    }

    @Override
    public void onUserInteraction() {
        // Sets the shared flag that AppSettings.getUserActivity reports, marking that the user
        // touched the screen.
        AppSettings.setUserActivity(true);
        super.onUserInteraction();
    }

    @Override
    public void onLogout() {
        ZallenixDEBUG.log("---- BaseActivity::onLogout() invoked ----");
        // Returning TIMEOUT lets the parent's onActivityResult keep unwinding the stack.
        this.setResult(AppSettings.TIMEOUT);
        this.finish();
    }

    protected void showNoteWithOK(int aTitleId, int aMsgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(aTitleId));
        builder.setMessage(getString(aMsgId));
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    protected void showNoteWithOK(String aTitleTxt, String aMsgTxt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(aTitleTxt);
        builder.setMessage(aMsgTxt);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    protected void showToast(int aResId) {
        Toast toast = Toast.makeText(this, getString(aResId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void showToast(String aMsg) {
        Toast toast = Toast.makeText(this, aMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * SDK_INT above LOLLIPOP_MR1 (22) means API 23 or later, where permissions are granted at run
     * time.
     */
    protected boolean deviceIsMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected boolean hasPermission(String aPermission) {
        // Below API 23 permissions are granted at install, so this returns true without checking.
        // For example, on API 22 the check is skipped, while on API 23 checkSelfPermission
        // decides.
        return !deviceIsMarshmallowOrHigher()
                || checkSelfPermission(aPermission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected boolean shouldShowRationale(String aPermission) {
        // Delegates straight to the platform call, which the TargetApi marks as API 23.
        return shouldShowRequestPermissionRationale(aPermission);
    }

    protected boolean canUseFacebookSDK() {
        // True on API 21 and later, the same threshold Application uses before initializing the
        // Facebook SDK.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;
    }

    protected void showPermissionInfoDialog(String aTitleTxt, String aInfoTxt,
            DialogInterface.OnClickListener aBackListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(aTitleTxt);
        builder.setMessage(aInfoTxt);
        builder.setPositiveButton(getResources().getString(R.string.Back), aBackListener);
        // The dialog is not cancelable, so back-press and outside taps don't close it; only the
        // Back button dismisses it.
        builder.setCancelable(false);
        builder.show();
    }

}

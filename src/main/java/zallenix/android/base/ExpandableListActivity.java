/*
 * Base for expandable-list screens that need a logged-in session. On create and on each resume it
 * checks for a RESTkit login response; if none is held, it finishes with the TIMEOUT result so the
 * parent screens unwind. Otherwise, resume registers the screen with HeartBeat as logout listener.
 * It also flags user touches in AppSettings and offers the same timed-out dialog, toast and notice
 * helpers as the plain base activity.
 */
package zallenix.android.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

import zallenix.android.app.inactivity.HeartBeat;
import zallenix.android.app.inactivity.ILogoutListener;
import zallenix.android.app.webservice.IWebServiceListener;
import zallenix.android.app.webservice.WebServiceEngine;
import zallenix.android.helpers.DataCacheEngine;
import zallenix.android.restkit.RESTkit;

/**
 * Base expandable list activity
 */
public class ExpandableListActivity extends android.app.ExpandableListActivity implements
        IWebServiceListener, ILogoutListener {

    /**
     * Left null here; subclasses create what they need.
     */
    protected DataCacheEngine mDataCache = null;
    protected WebServiceEngine mWebService = null;
    protected ProgressDialog mProgressDialog = null;
    protected Handler mHandler = null;

    protected interface Dialogs {
        public static final int TIMEOUT_MESSAGE = 0;
    };

    /**
     * Runs showDialog for the timed-out notice, which must happen on the UI thread.
     */
    protected Runnable showTimeoutAlert = new Runnable() {
        @Override
        public void run() {
            showDialog(Dialogs.TIMEOUT_MESSAGE);
        }
    };

    // ========================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() inside onLogout only schedules the close. A subclass's onCreate still runs
        // after this returns and must cope with a missing login.
        if (!isGlobalVariableExist()) {
            ZallenixDEBUG.log("AutoLogout " + getClass().toString());
            onLogout();
        }
    }

    @Override
    protected void onResume() {
        // super.onResume runs in both branches because the platform throws if it is skipped. When
        // logged out, no HeartBeat listener is set.
        if (!isGlobalVariableExist()) {
            super.onResume();
            ZallenixDEBUG.log("AutoLogout " + getClass().toString());
            onLogout();
        }
        else {
            // Registered on each resume so HeartBeat is given the screen now in front.
            HeartBeat.setLogoutListener(this);
            super.onResume();
        }
    }

    // ========================================================================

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
                                    // Dismissing rather than removing keeps the managed dialog for
                                    // reuse on the next showDialog.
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
     * Final, so callers always go through the hook. Override onIsGlobalVariableExist to change
     * what counts as logged in.
     */
    protected final boolean isGlobalVariableExist() {
        return onIsGlobalVariableExist();
    }

    protected boolean onIsGlobalVariableExist() {
        return (RESTkit.getLoginResponse() != null);
    }

    @Override
    public void onRequestComplete(int aStatus, int aReqId) {

    }

    @Override
    public void onUserInteraction() {
        // Marks user activity in the shared AppSettings flag before the platform handling runs.
        AppSettings.setUserActivity(true);
        super.onUserInteraction();
    }

    @Override
    public void onLogout() {
        ZallenixDEBUG.log("---- BaseListView::onLogout() invoked ----");
        // The TIMEOUT result tells the parent activity to finish as well.
        this.setResult(AppSettings.TIMEOUT);
        this.finish();
    }

    protected void showToast(String aErrMsg) {
        Toast toast = Toast.makeText(this, aErrMsg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void showNoteWithOK(int aTitleId, int aMsgId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(aTitleId));
        builder.setMessage(getString(aMsgId));
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    /**
     * Brings up a single button notice dialog
     * 
     * @param aTitleTxt
     * @param aMsgTxt
     */
    protected void showNoteWithOK(String aTitleTxt, String aMsgTxt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(aTitleTxt);
        builder.setMessage(aMsgTxt);
        builder.setPositiveButton("OK", null);
        builder.show();
    }
}

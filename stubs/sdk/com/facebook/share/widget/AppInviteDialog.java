/*
 * Stand-in: a plain replacement for the Facebook SDK dialog of the same name, with only the members
 * this app calls (canShow, show(Activity, AppInviteContent), the Activity constructor; the app
 * calls no instance method). There is no Facebook here: canShow() is always true and show() shows
 * nothing, it only records the content, which getLastShownContent() gives tests (null until
 * something is shown or after clearLastShown()).
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    private static volatile AppInviteContent sLastShownContent;

    public AppInviteDialog(Activity activity) {
    }

    public static boolean canShow() {
        return true;
    }

    public static void show(Activity activity, AppInviteContent appInviteContent) {
        sLastShownContent = appInviteContent;
    }

    public static AppInviteContent getLastShownContent() {
        return sLastShownContent;
    }

    public static void clearLastShown() {
        sLastShownContent = null;
    }
}

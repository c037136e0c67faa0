/*
 * Stand-in: a plain replacement for the Instance ID SDK class of the same name, with only the
 * members this app calls (getInstance, getToken). Instead of asking a server, getToken returns a
 * random UUID string generated the first time a given authorizedEntity + scope pair is asked for
 * and kept in the app's SharedPreferences file "instance_id_stand_in" (key "token|<entity>|<scope>"),
 * so the same pair gives the same token for as long as the app's data is kept. It throws
 * IOException when authorizedEntity or scope is null or empty. options are ignored.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS_NAME = "instance_id_stand_in";
    private static final Object LOCK = new Object();

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new InstanceID(app != null ? app : context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS: missing authorizedEntity");
        }
        if (scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS: missing scope");
        }
        String key = "token|" + authorizedEntity + "|" + scope;
        synchronized (LOCK) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}

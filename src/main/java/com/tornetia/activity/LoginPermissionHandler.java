/*
 * Permission callback for DemoActivity's login refresh: a grant or a denial both call loginAccount
 * with the stored config URL and credentials, and only a grant also writes activity.UDID to a
 * file. The activity, userName and password fields must be set before the handler is passed to
 * Permissions.check.
 */
package com.tornetia.activity;

import android.content.Context;

import com.tornetia.Application;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.utils.UserDefaults;

import java.util.ArrayList;

class LoginPermissionHandler extends PermissionHandler {
    DemoActivity activity;
    String userName;
    String password;

    @Override
    public void onGranted() {

        // The file write is queued in the background and not awaited, so the login starts at once
        // and both read activity.UDID as it is at this moment.
        Application.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                Application.getInstance().writeUDIDToSDFile(activity.UDID);
            }
        });

        UserDefaults userDefaults = new UserDefaults(activity.getApplicationContext());
        activity.loginAccount(userDefaults.getConfigURL(), userName, password, activity.UDID);

    }

    @Override
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        super.onDenied(context, deniedPermissions);
        UserDefaults userDefaults = new UserDefaults(activity.getApplicationContext());
        activity.loginAccount(userDefaults.getConfigURL(), userName, password, activity.UDID);

    }
}

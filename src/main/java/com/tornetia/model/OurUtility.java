/*
 * Gives a static entry point that stops the SSL helper, plus an extraction hook whose body is
 * empty.
 */
package com.tornetia.model;

import android.content.Context;

import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

public class OurUtility {

    public static void stop() {
        SSLHelper.stop();
    }

    // the SSL tunnel needs no files from the app
    public static void checkAndExtract(Context context) {
    }
}

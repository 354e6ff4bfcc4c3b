/*
 * A window-less step that obtains VPN consent and then starts OpenVpnService, passing along the
 * profile UUID extra it was launched with. Whether consent is granted or refused, the activity
 * finishes itself afterwards.
 */
package com.tornetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.tornetia.service.OpenVpnService;

public class GrantPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            // VpnService.prepare returns null when consent already exists, so the result handler
            // is called directly with RESULT_OK and the system dialog is skipped.
            onActivityResult(0, RESULT_OK, null);
        } else {
            startActivityForResult(prepare, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // OpenVpnService reads the same "<package>.UUID" key and stops itself if
            // ProfileManager knows no profile for that value.
            String extra = getPackageName() + ".UUID";
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(extra, getIntent().getStringExtra(extra));
            startService(intent);
        }
        finish();
    }
}

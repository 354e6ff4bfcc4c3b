/*
 * Shows the saved account details (name, remaining days, validity and UDID), read once from
 * UserDefaults into formatted string resources. Values that were never saved appear as empty
 * strings, because every getter used here falls back to "".
 */
package com.tornetia.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tornetia.R;
import com.utils.UserDefaults;

public class AccountInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);

        showToolbarWithBack(R.string.account_title);

        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        ((TextView) findViewById(R.id.tv_name)).setText(getString(R.string.account_name, userDefaults.getUserName()));
        ((TextView) findViewById(R.id.tv_days)).setText(getString(R.string.account_days, userDefaults.getRemainingDays()));
        ((TextView) findViewById(R.id.tv_validity)).setText(getString(R.string.account_validity, userDefaults.getValidity()));
        ((TextView) findViewById(R.id.tv_udid)).setText(getString(R.string.account_udid, userDefaults.getUdid()));
    }
}

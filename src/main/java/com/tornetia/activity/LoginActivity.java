/*
 * Handles the login screen. A saved login skips straight to the server screen. Otherwise the
 * fields are prefilled from a "user~~password" file once read permission is granted, and on submit
 * the credentials are posted through ApiUtils. A successful reply is stored through a single
 * UserDefaults editor and saved in one commit, then the server screen opens. Any other reply shows
 * the server's message or an error text.
 */
package com.tornetia.activity;

import android.Manifest;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.tornetia.R;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.tornetia.requestHandler.ApiUtils;
import com.utils.TimeInterval;
import com.utils.UserDefaults;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private EditText etUserName, etPassword;
    private TextView tvMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (new UserDefaults(getApplicationContext()).isLoggedIn()) {
            // Returns before setContentView, so the view fields stay null; the launcher test
            // expects this activity to be finishing with ServerConnectActivity as the next
            // activity.
            openServerConnectActivity();
            return;
        }
        setContentView(R.layout.activity_login);
        etUserName = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        tvMessage = findViewById(R.id.tv_message);

        Permissions.check(this, Manifest.permission.READ_EXTERNAL_STORAGE, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                String fileContent = readFile();
                if (fileContent != null && fileContent.contains("~~")) {
                    // Newlines are removed before splitting: "demo~~demo123\n" gives
                    // ["demo","demo123"], while "demo~~" gives ["demo"] because split drops
                    // trailing empty strings, which leaves the password blank.
                    String[] dataArray = fileContent.replace("\n", "").split("~~");
                    etUserName.setText(dataArray[0]);
                    etPassword.setText(dataArray.length > 1 ? dataArray[1] : "");
                }
            }
        });

        findViewById(R.id.btn_login).setOnClickListener(v -> login());
    }

    void login() {
        // The username is trimmed but the password is sent exactly as typed.
        final String userName = etUserName.getText().toString().trim();
        final String password = etPassword.getText().toString();
        // Both checks return before any request is made, so tv_message keeps its earlier text and
        // no progress bar is shown.
        if (userName.isEmpty()) {
            etUserName.setError("Enter your username");
            return;
        }
        if (password.isEmpty()) {
            etPassword.setError("Enter your password");
            return;
        }
        tvMessage.setText("");
        showProgressBar();

        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        // The server receives the username with the fixed "HR4232-" prefix, while the bare
        // username is what gets stored. Reseller id and level come from integer resources. The
        // request runs on the io scheduler and the callbacks run on the main thread.
        ApiUtils.getAPIService().login(userDefaults.getConfigURL(), "HR4232-" + userName, password, getUdid(userDefaults), getResources().getInteger(R.integer.reseller_id), getResources().getInteger(R.integer.reseller_level))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String response) {
                        hideProgressBar();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray jsonArray = jsonObject.optJSONArray("ip_bundle");
                            // Success requires response_code "1" and a non-empty ip_bundle array.
                            // A missing key makes getString throw, which is caught below and shown
                            // as "Invalid Response".
                            if (jsonObject.getString("response_code").equals("1") && jsonArray != null && jsonArray.length() > 0) {
                                // These setters only stage values in the editor. If a later
                                // getString throws, save is never reached and nothing is
                                // persisted, including a UDID staged by getUdid on this same
                                // instance.
                                userDefaults.setUserName(userName);
                                userDefaults.setPassword(password);
                                userDefaults.setServerList(jsonArray.toString());
                                userDefaults.setRemainingDays(jsonObject.getString("expire_in_days"));
                                userDefaults.setValidity(jsonObject.getString("validity_date"));
                                userDefaults.setServer(jsonObject.getString("server_ip"));
                                userDefaults.setDuServer(jsonObject.getString("server_ip_du"));
                                userDefaults.setLoggedIn(true);
                                userDefaults.setNextRefreshTime(TimeInterval.getNextRefreshTime());
                                userDefaults.save();
                                saveServerList(jsonArray.toString());
                                saveCredentialsFile(userName, password);
                                openServerConnectActivity();
                            } else {
                                // On refusal the server's own message is shown, for example
                                // "Invalid username or password", and no preference is written.
                                tvMessage.setText(jsonObject.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            tvMessage.setText("Invalid Response");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar();
                        e.printStackTrace();
                        // Network failures and Retrofit HTTP errors both land here, with the
                        // throwable's message appended.
                        tvMessage.setText("Login failed: " + e.getLocalizedMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private String getUdid(UserDefaults userDefaults) {
        // Fallback order: the stored UDID, then the platform ANDROID_ID, then UniqueDeviceId. The
        // chosen value is only staged on the caller's editor, so it is persisted only when that
        // editor is later saved.
        String udid = userDefaults.getUdid();
        if (udid.isEmpty()) {
            udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (udid == null) {
                udid = UniqueDeviceId("airnet2020");
            }
            userDefaults.setUdid(udid);
        }
        return udid;
    }
}

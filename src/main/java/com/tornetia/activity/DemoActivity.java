/*
 * Main screen after login: it shows the stored server list in a RecyclerView, the subscription
 * expiry and the connection status, and it starts or stops the VPN when the user toggles a server.
 * onCreate loads the UDID and credentials and parses the stored server JSON. Once the refresh time
 * has passed, it requests storage permission through LoginPermissionHandler, which calls
 * loginAccount to refresh the list and expiry. onResume creates a VPNConnector whose updates drive
 * updateOpenConnectUI, and onPause unbinds it. onServerChanged connects through connectServer,
 * which for connection_type 2 starts a local SSL tunnel on a free port, points the VPN at it, then
 * hands off to GrantPermissionsActivity.
 */
package com.tornetia.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.openconnect.core.VpnEngine;

import com.tornetia.Application;
import com.tornetia.R;
import com.tornetia.adapter.ServerListAdapter;
import com.tornetia.model.OurUtility;
import com.tornetia.model.Server;
import com.tornetia.requestHandler.ApiUtils;
import com.tornetia.service.OpenVpnService;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;
import com.utils.TimeInterval;
import com.utils.UserDefaults;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoActivity extends BaseActivity implements View.OnClickListener, ServerListAdapter.ServerCheckedChangedListener {


    Toolbar toolbar;
    private TextView tvRemainingDays;
    private TextView tvStatus;

    private RecyclerView mRecyclerView;

    /**
     * Recreated in every onResume and unbound in onPause; readers check mConn.service for null
     * because the service may not be bound yet.
     */
    private VPNConnector mConn;


    /**
     * Cleared when the user picks a server and set back once the VPN reports CONNECTED.
     */
    boolean shouldRefresh = true;

    LinearLayout adsView;
    /**
     * Reassigned by parseServerList on each call; updateOpenConnectUI marks entries of this list
     * and passes it to the adapter, so positions here must match what the adapter shows.
     */
    ArrayList<Server> servers = new ArrayList<>();
    ServerListAdapter serverAdapter;
    String UDID;


    /**
     * Probes by binding a ServerSocket and closing it at once; any bind failure, such as the port
     * being in use, gives false. Another process can still take the port between this check and
     * its real use.
     */
    private boolean isLocalPortFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    private void showAccountInfo() {
        Intent intent = new Intent(this, AccountInfoActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showContactForm() {
        Intent intent = new Intent(this, ContactForm.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Each of these opens HtmlActivity with a different "value" extra, which selects the page to
     * show, and applies the slide animation after starting it.
     */
    private void showDisclaimer() {
        Intent intent = new Intent(this, HtmlActivity.class);
        intent.putExtra("value", 1002);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showPrivacyPolicy() {
        Intent intent = new Intent(this, HtmlActivity.class);
        intent.putExtra("value", 1001);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showRefund() {
        Intent intent = new Intent(this, HtmlActivity.class);
        intent.putExtra("value", 1005);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showTerms() {
        Intent intent = new Intent(this, HtmlActivity.class);
        intent.putExtra("value", 1003);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
    }

    private void startOpenConnectVPN(VpnProfile profile) {

        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        // The profile is passed by UUID string under a package-prefixed key rather than as an
        // object.
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        this.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_demo);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        tvRemainingDays = findViewById(R.id.tv_remaining_days);
        tvStatus = findViewById(R.id.tv_status);
        adsView = findViewById(R.id.adsView);

        // loadUdid may finish only after a permission dialog, so UDID can still be null when the
        // login below is started.
        loadUdid();

        UserDefaults userDefaults = new UserDefaults(getApplicationContext());

        // This local shadows the field, but parseServerList also assigns the field, so both refer
        // to the same list. If parsing throws, the field keeps the partial list while the adapter
        // gets a fresh empty one.
        ArrayList<Server> servers = parseServerList(userDefaults.getServerList());


        mRecyclerView = findViewById(R.id.recycleView);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setClipToPadding(true);
        serverAdapter = new ServerListAdapter(this, servers, true, this);
        mRecyclerView.setAdapter(serverAdapter);

        // The login refresh runs only once the stored next-refresh time has passed;
        // LoginPermissionHandler logs in whether the storage permission is granted or denied.
        if (userDefaults.getNextRefreshTime() <= System.currentTimeMillis()) {
            LoginPermissionHandler handler = new LoginPermissionHandler();
            handler.activity = this;
            handler.userName = userDefaults.getUserName();
            handler.password = userDefaults.getPassword();
            Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, handler);
        }

        // A stored value of "zero", in any case, means expired; anything else is shown as a day
        // count.
        if (userDefaults.getRemainingDays().equalsIgnoreCase("zero")) {
            tvRemainingDays.setText("Subscription Expired");
        } else {
            tvRemainingDays.setText("Expiry: " + userDefaults.getRemainingDays() + " Days");
        }

        // Failures here are only logged, so the screen still opens.
        try {
            OurUtility.checkAndExtract(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Each menu id opens one screen and returns true; ids not listed fall through to the
        // superclass.
        switch (menuItem.getItemId()) {
            case R.id.menu_terms:
                showTerms();
                break;
            case R.id.menu_policy:
                showPrivacyPolicy();
                break;
            case R.id.menu_disclaimer:
                showDisclaimer();
                break;
            case R.id.menu_account:
                showAccountInfo();
                break;
            case R.id.menu_refund_policy:
                showRefund();
                break;
            case R.id.menu_sub:
                showContactForm();
                break;
            case R.id.menu_logout:
                logOut();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // The dialog is stopped and the connector unbound before super; onResume builds a new
        // connector.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onUpdate may arrive off the main thread, so its work is posted with runOnUiThread before
        // touching views.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(final OpenVpnService service) {
                DemoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stats are checked only for OpenConnect sessions in the CONNECTED state,
                        // while the UI is refreshed on every callback.
                        if (Application.isOpenConnect && mConn.service.getConnectionState() == VpnEngine.CONNECTED) {
                            checkConnectionStats(service);

                        }
                        updateOpenConnectUI(service);
                    }
                });
            }
        };
        // The expiry text is refreshed on every resume so a login finished while away is shown.
        UserDefaults userDefaults = new UserDefaults(this.getApplicationContext());
        tvRemainingDays.setVisibility(View.VISIBLE);
        if (userDefaults.getRemainingDays().equalsIgnoreCase("zero")) {
            tvRemainingDays.setText("Subscription Expired");
        } else {
            tvRemainingDays.setText("Expiry: " + userDefaults.getRemainingDays() + " Days");
        }

    }


    /**
     * Clears every server's isConnected flag, then sets only the saved selected position according
     * to the engine state. The size check prevents an index error when a refresh shortened the
     * list; for example, a saved position of 3 with 2 servers marks nothing.
     */
    private void updateOpenConnectUI(final OpenVpnService service) {

        if (!Application.isOpenConnect) {
            return;
        } else if (mConn == null || mConn.service == null) {
            return;
        }
        int connectionState = mConn.service.getConnectionState();
        for (int i = 0; i < servers.size(); i++) {
            servers.get(i).isConnected = false;
        }
        UserDefaults userDefaults = new UserDefaults(this.getApplicationContext());
        int selectedPosition = userDefaults.getSelectedServerPosition();
        switch (connectionState) {
            case 1:
            case VpnEngine.AUTHENTICATING:
            case VpnEngine.CONNECTING:
                tvStatus.setText(R.string.connecting);
                tvStatus.setTextColor(getResources().getColor(R.color.grey_400));
                Application.isConnected = false;
                if (selectedPosition < servers.size()) {
                    servers.get(selectedPosition).isConnected = true;
                }

                break;
            // Reaching CONNECTED re-enables refresh and clears isAdsShown.
            case VpnEngine.CONNECTED:
                tvStatus.setText(R.string.connected);
                Application.isAdsShown = false;
                tvStatus.setTextColor(getResources().getColor(R.color.green_400));
                Application.isConnected = true;
                if (selectedPosition < servers.size()) {
                    servers.get(selectedPosition).isConnected = true;
                }
                shouldRefresh = true;
                break;
            case VpnEngine.DISCONNECTED:
                tvStatus.setText(R.string.disconnected);
                tvStatus.setTextColor(getResources().getColor(R.color.red_400));
                Application.isConnected = false;
                if (selectedPosition < servers.size()) {
                    servers.get(selectedPosition).isConnected = false;
                }
                break;
        }

        // The whole list is handed back to the adapter after every update so it redraws the marks.
        serverAdapter.setData(servers);


    }

    void connectServer(Server item) {
        UserDefaults userDefaults = new UserDefaults(this.getApplicationContext());
        // The server ip is saved first; for connection_type 2 it is overwritten below with the
        // local tunnel address.
        userDefaults.setAnyConnectServer(item.ip);
        userDefaults.save();

        VpnProfile vpnProfile = null;
        // The first stored profile is reused, so repeated connects do not create new profiles.
        if (ProfileManager.getProfiles().size() > 0) {
            vpnProfile = ProfileManager.getProfiles().iterator().next();
        } else {
            vpnProfile = ProfileManager.create("1.1.1.1");
        }
        if (item.connectType == 2) {
            try {
                Log.e("---", "--expected--");
                int ssPort = nextFreePort();
                SSLHelper.runSSL(this, ssPort, item.sslIP.split(":")[0], Integer.valueOf(item.sslIP.split(":")[1]), userDefaults.getSni());
                // The VPN target becomes getEncServer plus the local tunnel port; for example, a
                // port of 12004 is appended as ":12004".
                userDefaults.setAnyConnectServer(userDefaults.getEncServer() + ":" + ssPort);
                userDefaults.save();
                startOpenConnectVPN(vpnProfile);
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), "Could not connect to the server", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        startOpenConnectVPN(vpnProfile);
    }


    void checkConnectionStats(OpenVpnService service) {
        if (!Application.isConnected) {
            return;
        }
        if (mConn.statsValid) {

        }
    }


    void loginAccount(String configURL, String userName, final String password, String UDID) {
        // The progress dialog is shown, then the request is sent with a fixed prefix added to the
        // user name and the reseller id and level read from resources. The network call runs on
        // the IO scheduler and results arrive on the main thread. The on-screen list is not
        // rebuilt here; a new list appears the next time parseServerList runs.
        showProgressBar();
        ApiUtils.getAPIService().login(configURL, "HR4232-" + userName, password, UDID, getResources().getInteger(R.integer.reseller_id), getResources().getInteger(R.integer.reseller_level))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {

                    @Override
                    public void onNext(String response) {
                        hideProgressBar();
                        if (response != null && !response.equalsIgnoreCase("")) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String responseCode = jsonObject.getString("response_code");
                                if (responseCode.equals("1")) {
                                    String remainingDays = jsonObject.getString("expire_in_days");
                                    JSONArray jsonArray = jsonObject.getJSONArray("ip_bundle");

                                    // A successful code with an empty bundle saves nothing, so the
                                    // old list and refresh time remain and the next launch tries
                                    // the login again.
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        UserDefaults userDefaults = new UserDefaults(DemoActivity.this.getApplicationContext());
                                        userDefaults.setUserName(userName);
                                        userDefaults.setPassword(password);
                                        userDefaults.setServerList("");
                                        userDefaults.setServerList(jsonArray.toString());
                                        userDefaults.setRemainingDays(remainingDays);
                                        userDefaults.setNextRefreshTime(TimeInterval.getNextRefreshTime());
                                        userDefaults.save();
                                        DemoActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                saveCredentialsFile(userName, password);
                                            }
                                        });

                                    }

                                } else {
                                    // Any code other than "1" shows the server's message in
                                    // tvStatus instead of saving.
                                    String message = jsonObject.getString("message");
                                    tvStatus.setVisibility(View.VISIBLE);
                                    tvStatus.setText(message);

                                }
                            } catch (Exception ex) {
                                hideProgressBar();
                                ex.printStackTrace();
                                tvStatus.setText(ex.getLocalizedMessage() + ". please contact admin.");
                            }
                        } else {
                            tvStatus.setText("Invalid Response");
                            tvStatus.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                        hideProgressBar();
                        e.printStackTrace();
                        UserDefaults userDefaults = new UserDefaults(DemoActivity.this.getApplicationContext());
                        // After a failed request, the credentials file is still written when a
                        // server list is already cached.
                        if (!userDefaults.getServerList().isEmpty()) {
                            DemoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveCredentialsFile(userName, password);
                                }
                            });

                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Parses the stored JSON into Server objects. Entries on network 0 or 1 are kept only when
     * connection_type is 2; every other network is always kept. For example, {network 1, type 1}
     * is dropped but {network 2, type 1} is kept. The returned positions are the ones stored by
     * setSelectedServerPosition, so this filter must stay the same between calls.
     */
    ArrayList<Server> parseServerList(String response) {
        servers = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject serverObj = jsonArray.getJSONObject(i);
                if (serverObj != null) {
                    String ip = serverObj.getString("ip");
                    String bundleName = serverObj.getString("bundleName");
                    String ipName = serverObj.getString("ipName");
                    String note = serverObj.getString("note");
                    String typeTxt = serverObj.getString("typeTxt");
                    String priority = serverObj.getString("priority");
                    String config = serverObj.getString("config");

                    int type = serverObj.getInt("type");
                    int network = serverObj.getInt("network");
                    int connectType = serverObj.getInt("connection_type");
                    String sslIP = serverObj.getString("ssl_ip");

                    Server server = new Server();
                    server.ip = ip;
                    server.bundleName = bundleName;
                    server.ipName = ipName;
                    server.note = note;
                    server.typeTxt = typeTxt;
                    server.priority = priority;
                    server.type = type;
                    server.config = config;
                    server.network = network;
                    server.connectType = connectType;
                    server.sslIP = sslIP;

                    // This filter keeps the same entries that saveServerList routes into its lists
                    // for networks 0 and 1.
                    if (network == 0 ||
                            network == 1) {
                        if (connectType == 2) {
                            servers.add(server);
                        }
                    } else {

                        servers.add(server);
                    }

                }
            }

            return servers;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reached only after an exception, so callers get an empty list while the field keeps
        // whatever was parsed so far.
        return new ArrayList<>();
    }

    /**
     * Only the logged-in flag is cleared; stored credentials, UDID and server lists remain in
     * UserDefaults.
     */
    void logOut() {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setLoggedIn(false);
        userDefaults.save();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }


    @Override
    public void onServerChanged(int position, int action) {
        shouldRefresh = false;

        UserDefaults userDefaults = new UserDefaults(this.getApplicationContext());

        servers = parseServerList(userDefaults.getServerList());
        if (action == 1) {
            for (int i = 0; i < servers.size(); i++) {
                servers.get(i).isConnected = false;
            }
            servers.get(position).isConnected = true;
            serverAdapter.setData(servers);


            // The running VPN is stopped first, and the selected position is saved before
            // connectServer so updateOpenConnectUI marks the right row once state updates arrive.
            stopVpnConnection();
            userDefaults.setSelectedServerPosition(position);
            userDefaults.save();
            Server item = servers.get(position);
            Application.isOpenConnect = true;
            connectServer(item);

        } else if (action == 2) {
            int selectedPosition;
            for (int i = 0; i < servers.size(); i++) {
                selectedPosition = new UserDefaults(this.getApplicationContext()).getSelectedServerPosition();
                if (selectedPosition < servers.size()) {
                    servers.get(position).isConnected = false;
                }
            }
            stopVpnConnection();
        }

    }


    /**
     * Stops the bound VPN service if there is one and then OurUtility; errors from the latter are
     * only logged.
     */
    void stopVpnConnection() {
        if (mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
        try {
            OurUtility.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * When the user name or UDID is missing from preferences, read permission is requested and
     * both are restored from the files; otherwise UDID comes from preferences. cred.txt holds
     * "user~~password"; for example, "alice~~pw\n" gives alice and pw once the newlines are
     * removed. Saving is posted to the UI thread.
     */
    void loadUdid() {
        UserDefaults userDefaults = new UserDefaults(this.getApplicationContext());
        if (userDefaults.getUserName().isEmpty() || userDefaults.getUdid().isEmpty()) {
            Permissions.check(this /*context*/, Manifest.permission.READ_EXTERNAL_STORAGE, null,
                    new PermissionHandler() {
                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            super.onDenied(context, deniedPermissions);
                        }

                        @Override
                        public void onGranted() {
                            String val = readFile();
                            UDID = readFileForUDID();
                            if (val != null && !val.isEmpty()) {
                                val = val.replace("\n", "");
                                String[] values = val.split("~~");
                                final String userName = values[0];
                                final String password = values[1];
                                DemoActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        userDefaults.setUdid(UDID);
                                        userDefaults.setUserName(userName);
                                        userDefaults.setPassword(password);
                                        userDefaults.save();
                                    }
                                });
                            }
                        }
                    });
        } else {
            UDID = userDefaults.getUdid();
        }


    }

    /**
     * Draws a random 0–999 and adds 11999, so candidates range from 11999 to 12998; a busy port
     * triggers a new draw. For example, a draw of 5 tries port 12004.
     */
    public int nextFreePort() {
        int port = new Random().nextInt(1000);
        while (true) {
            port += 11999;
            if (isLocalPortFree(port)) {
                return port;
            }
            port = new Random().nextInt(1000);
        }
    }
}

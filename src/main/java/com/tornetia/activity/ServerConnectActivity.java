/*
 * Runs the main VPN screen: it shows the user's expiry and name, lists the stored servers in a
 * horizontal list, and connects or disconnects when the state image is tapped. A tap first logs in
 * again with the device id through loginAndConnect, which refreshes the stored server list and
 * then always falls through to connectVpn, connectToServer and connectWithProfile. That last step
 * may start a local SSL tunnel on a random free port before launching GrantPermissionsActivity.
 * While the screen is resumed, a VPNConnector pushes service updates that drive
 * updateOpenConnectUI and updateTrafficStats, and a 5-second handler loop checks for auto-logout.
 * The static flags on Application carry connection state between these paths.
 */
package com.tornetia.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.openconnect.core.VpnEngine;

import com.tornetia.Application;
import com.tornetia.R;
import com.tornetia.adapter.ServerListConnectAdapter;
import com.tornetia.model.OurUtility;
import com.tornetia.model.Server;
import com.tornetia.requestHandler.ApiUtils;
import com.tornetia.service.OpenVpnService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;
import com.utils.Connectivity;
import com.utils.UserDefaults;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConnectActivity extends BaseActivity implements ServerListConnectAdapter.ServerCheckedChangedListener {

    Toolbar toolbar;
    private TextView tvRemainingDays, tvSessionTime, tvDownVolume, tvUpVolume, tvDownSpeed, tvUpSpeed, tvStatus, userName;
    private ImageView stateImage;
    LinearLayout statsLayout;
    ImageButton networkButton;
    /**
     * Guards the speed test so it runs once per connection: set when CONNECTED first starts a
     * test, cleared on DISCONNECTED.
     */
    boolean networkTestDone = false;
    /**
     * Speed limits in the unit measureSpeed returns (downloaded kilobytes per second times eight),
     * used by showSpeedResult to pick the network label.
     */
    public int AVERAGE_BANDWIDTH = 550, GOOD_BANDWIDTH = 2000, POOR_BANDWIDTH = 150;
    /**
     * Wall-clock bounds of the speed download, written by the background networkTest task.
     */
    long speedTestStart, speedTestEnd;

    private ServerListConnectAdapter serverAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Replaced, not only read, by parseServers, so it always holds the most recently parsed list.
     */
    private ArrayList<Server> allServers = new ArrayList<>();
    private Handler logoutHandler;
    private Runnable logoutRunnable;
    /**
     * Delay in milliseconds between auto-logout checks.
     */
    public long HANDLER_INTERVAL = 5000;
    /**
     * Device id sent with each login; filled in onCreate from the file or defaults, or created on
     * demand in loginWithUdid.
     */
    String udid;

    /**
     * Chooses which menu resource onCreateOptionsMenu inflates; each change is followed by
     * invalidateOptionsMenu so the menu is rebuilt.
     */
    boolean menuDisconnectVisible = false;

    /**
     * Rebuilt on every onResume and unbound on every onPause, so it is only bound while the screen
     * is in front.
     */
    private VPNConnector mConn;

    /**
     * Starts a loop that runs at once and then every HANDLER_INTERVAL ms until onPause removes its
     * callbacks. On each run it stops the VPN and logs out if the stored auto-logout flag is set
     * and no connection is up. logout clears that flag before leaving the screen.
     */
    private void checkAutoLogout() {


        // A new Handler each time; onResume calls this on every resume, and onPause clears all
        // pending runs so loops do not stack up.
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run() {

                UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                if (userDefaults.shouldAutoLogout()) {
                    if (!Application.isConnected) {
                        stopVpn();
                        logout();
                    }
                }
                // Re-posts itself so the check repeats; this is what keeps the loop alive.
                logoutHandler.postDelayed(this, HANDLER_INTERVAL);
            }
        };

        logoutHandler.post(logoutRunnable);

    }

    /**
     * Blocks server changes while a connection is starting or up; the adapter flag is the one its
     * rows check, so the adapter is told to redraw.
     */
    private void disableRecyler() {
        serverAdapter.isClickable = false;
        serverAdapter.notifyDataSetChanged();
        mRecyclerView.setClickable(false);
        mRecyclerView.setEnabled(false);
        mRecyclerView.setFocusable(false);
    }

    /**
     * Reverses disableRecyler once the VPN reports DISCONNECTED.
     */
    private void enableRecyler() {
        serverAdapter.isClickable = true;
        mRecyclerView.setClickable(true);
        mRecyclerView.setEnabled(true);
        mRecyclerView.setFocusable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_connect);
        toolbar = findViewById(R.id.toolbar);
        TextView mTitle = toolbar.findViewById(R.id.toolbar_title);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            // Title shows the app name plus the installed version name; if the package lookup
            // fails, only the app name is shown.
            mTitle.setText(getResources().getString(R.string.app) + " (V" + version + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mTitle.setText(R.string.app);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        tvRemainingDays = findViewById(R.id.tv_remaining_days);
        networkButton = findViewById(R.id.networkbtn);

        tvSessionTime = findViewById(R.id.tv_session_time);
        tvDownVolume = findViewById(R.id.tv_down_vol);
        tvUpVolume = findViewById(R.id.tv_up_vol);
        tvDownSpeed = findViewById(R.id.tv_down_speed);
        tvUpSpeed = findViewById(R.id.tv_up_speed);
        statsLayout = findViewById(R.id.stats);
        // Stats stay hidden until updateTrafficStats sees a live connection with valid counters.
        statsLayout.setVisibility(View.INVISIBLE);

        stateImage = findViewById(R.id.img_state);
        tvStatus = findViewById(R.id.tv_status);
        userName = findViewById(R.id.username);

        final UserDefaults defaults = new UserDefaults(getApplicationContext());

        tvRemainingDays.setText("Expiry: " + defaults.getRemainingDays() + " Days");
        userName.setText(defaults.getUserName());

        // Ad setup is wrapped so a missing view or ad object cannot stop the screen from opening.
        try {
            AdView mAdView = findViewById(R.id.smartBannerAds);
            if (defaults.isShowads() && Application.getInstance().adRequest != null) {
                mAdView.setVisibility(View.VISIBLE);
                mAdView.loadAd(Application.getInstance().adRequest);
            } else {
                mAdView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Rebuilds the list from the stored JSON; bad JSON gives an empty list, which the size
        // check below handles.
        allServers = parseServers(defaults.getServerList());

        // Same selection rule as setSelectedServerPosition: clear every row's flag, then mark the
        // saved position, falling back to row 0 when it is past the end. For example, with 3
        // servers and a saved position of 5, row 0 is marked.
        int position = defaults.getSelectedServerPosition();
        if (allServers.size()>0) {
            for (int i = 0; i < allServers.size(); i++) {
                allServers.get(i).isConnected = false;
            }
            if (position >= allServers.size()) {
                position = 0;
            }
            allServers.get(position).isConnected = true;
        }

        mRecyclerView = findViewById(R.id.rvServerList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setClipToPadding(true);

        serverAdapter = new ServerListConnectAdapter(ServerConnectActivity.this, allServers, position, this);
        mRecyclerView.setAdapter(serverAdapter);
        // With no stored password, credentials are restored from a file read after the storage
        // permission is granted. The file holds "username~~password", and newlines are removed
        // before splitting.
        if (defaults.getPassword().isEmpty()) {
            Permissions.check(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {
                    String fileContent = readFile();
                    udid = readFileForUDID();
                    if (fileContent != null && !fileContent.isEmpty()) {
                        fileContent = fileContent.replace("\n", "");
                        String[] dataArray = fileContent.split("~~");
                        String username = dataArray[0];
                        String password = dataArray[1];

                        final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                        userDefaults.setUserName(username);
                        userDefaults.setPassword(password);
                        userDefaults.save();

                    }
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    // Without storage access the device id can only come from the stored defaults.
                    udid = defaults.getUdid();
                }
            });

        } else {
            udid = defaults.getUdid();
        }
        stateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while a connect is pending or up asks to disconnect; otherwise it starts
                // the login-then-connect sequence.
                if (Application.isConnectAttempted || Application.isConnected) {
                    showDisconnectConfirmDialog();
                } else {
                    loginWithUdid();
                }
            }
        });

        networkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNetworkStatusDialog();
            }
        });

        try {
            // Prepares files used by the tunnel helper; a failure is only logged so the screen
            // still opens.
            OurUtility.checkAndExtract(this);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The disconnect entry is offered only while the VPN is authenticating, connecting or
        // connected.
        if (menuDisconnectVisible) {
            getMenuInflater().inflate(R.menu.customer_menu_new, menu);
        } else {
            getMenuInflater().inflate(R.menu.customer_menu_without_disconnect, menu);
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_disconnect:
                showDisconnectConfirmDialog();
                return true;
            case R.id.menu_log_out:
                showLogoutDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connector's callback may arrive off the UI thread, so all view work is posted to the
        // UI thread. It is created here rather than in onCreate so that each resume gets a fresh
        // binding after onPause unbinds the old one.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(final OpenVpnService service) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Traffic counters are read only for a fully connected session, and the
                        // state UI only when isOpenConnect is set.
                        if (Application.isOpenConnect) {
                            if (mConn.service.getConnectionState() == VpnEngine.CONNECTED) {
                                updateTrafficStats(service);
                            }
                        }

                        updateOpenConnectUI(service);
                    }
                });
            }
        };
        checkAutoLogout();
    }

    @Override
    protected void onPause() {
        // Dismisses any dialog the connector is showing and unbinds before the activity pauses,
        // which is why onResume must build a new connector.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
        try {
            // Cancels every pending auto-logout run; the handler is null only if onResume never
            // ran.
            logoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms logout in a dialog with no title that cannot be cancelled; "yes" tears down the VPN
     * before clearing the session so no tunnel is left running.
     */
    void showLogoutDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_dialog_layout_logout);
        AppCompatButton yes = dialog.findViewById(R.id.yes_btn);
        AppCompatButton no = dialog.findViewById(R.id.no_btn);
        yes.setOnClickListener((View view) -> {
            dialog.dismiss();
            stopVpn();
            logout();
        });
        no.setOnClickListener((View view) -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Confirms a disconnect; "yes" stops the VPN and then may show an interstitial ad. It does not
     * log out.
     */
    void showDisconnectConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_dialog_layout_disconnect);
        AppCompatButton yes = dialog.findViewById(R.id.yes_btn);
        AppCompatButton no = dialog.findViewById(R.id.no_btn);
        yes.setOnClickListener((View view) -> {
            dialog.dismiss();
            stopVpn();
            showInterstitialAd();
        });
        no.setOnClickListener((View view) -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Shows the label stored in the button's tag by showSpeedResult, which sets the tag before
     * making the button visible.
     */
    void showNetworkStatusDialog() {
        String msg = networkButton.getTag().toString();
        showDisconnectDialog(msg);
    }

    /**
     * Reuses the disconnect dialog layout as a plain message box: the yes button is hidden and the
     * no button becomes "OK".
     */
    void showDisconnectDialog(String msg) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_dialog_layout_disconnect);
        AppCompatButton yes = dialog.findViewById(R.id.yes_btn);
        AppCompatButton no = dialog.findViewById(R.id.no_btn);
        TextView title = dialog.findViewById(R.id.title);
        TextView message = dialog.findViewById(R.id.message);
        title.setText(getResources().getString(R.string.app));
        message.setText(msg);
        yes.setVisibility(View.INVISIBLE);
        no.setText("OK");
        no.setOnClickListener((View view) -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Loads an interstitial only when ads are enabled and an ad request exists, and shows it as
     * soon as it loads. Nothing waits for it, unlike the listener in connectToServer.
     */
    void showInterstitialAd() {

        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        if (userDefaults.isShowads() && Application.getInstance().adRequest != null) {
            Application.getInstance().mInterstitialAd.loadAd(Application.getInstance().adRequest);

            try {
                Application.getInstance().mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.e("Interstitial : ", "Loaded");
                        Application.getInstance().mInterstitialAd.show();
                    }

                    @Override
                    public void onAdFailedToLoad(int error) {
                        Log.e("Interstitial : ", "Failed : " + error);
                    }

                    @Override
                    public void onAdOpened() {
                        Log.e("Interstitial : ", "Opened");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Log.e("Interstitial : ", "Left Application");
                    }

                    @Override
                    public void onAdClosed() {
                        Log.e("Interstitial : ", "Closed");
                    }

                    @Override
                    public void onAdClicked() {
                        Log.e("Interstitial : ", "Clicked");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Binding and closing a ServerSocket checks whether the port can be opened right now; an
     * IOException is taken to mean it is in use.
     */
    private boolean isLocalPortFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Picks a random port from 11999 to 11998 + 999 = 12998 and retries with a new random number
     * until one binds. For example, a draw of 346 tries port 12345. The loop never ends if every
     * port in that range is busy.
     */
    public int nextFreePort() {
        int port = new Random().nextInt(1000);
        while (true) {
            port += 11999;
            if (isLocalPortFree(port)) {
                return port;
            } else {
                port = new Random().nextInt(1000);
            }
        }
    }

    /**
     * Marks exactly one server as selected from the saved position, falling back to row 0 when the
     * position is out of range; with an empty list it does nothing.
     */
    private void setSelectedServerPosition() {

        UserDefaults defaults = new UserDefaults(getApplicationContext());
        int position = defaults.getSelectedServerPosition();
        if (allServers.size()>0) {
            for (int i = 0; i < allServers.size(); i++) {
                allServers.get(i).isConnected = false;
            }

            if (position >= allServers.size()) {
                position = 0;
            }
            allServers.get(position).isConnected = true;
        }

    }

    /**
     * Turns the stored or downloaded JSON array into Server objects and also assigns the result to
     * allServers. Any missing key or malformed entry aborts the whole parse and returns a new
     * empty list, while allServers keeps the entries added before the failure.
     */
    ArrayList<Server> parseServers(String jsonServerList) {
        allServers = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonServerList);

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject serverObject = jsonArray.getJSONObject(i);
                if (serverObject != null) {

                    String ip = serverObject.getString("ip");
                    String bundleName = serverObject.getString("bundleName");
                    String ipName = serverObject.getString("ipName");
                    String note = serverObject.getString("note");
                    String typeTxt = serverObject.getString("typeTxt");
                    String priority = serverObject.getString("priority");
                    String config = serverObject.getString("config");
                    int type = serverObject.getInt("type");
                    int network = serverObject.getInt("network");
                    int connectType = serverObject.getInt("connection_type");
                    String sslIP = serverObject.getString("ssl_ip");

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

                    // servers on networks 0 and 1 are only listed for connection type 2
                    if (network != 0 && network != 1) {
                        allServers.add(server);
                    } else {
                        if (connectType == 2) {
                            allServers.add(server);
                        }
                    }

                }
            }
            return allServers;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();

    }

    /**
     * Hands the profile's UUID to GrantPermissionsActivity under a package-prefixed extra key;
     * that activity starts the actual VPN.
     */
    private void startOpenConnectVPN(VpnProfile selectedProfile) {

        Intent intent = new Intent(ServerConnectActivity.this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", selectedProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Connecting needs both stored server lists to be non-null, otherwise the session is treated
     * as expired and the user is logged out. It then checks network access, clamps the saved
     * position to row 0 if it is out of range, sets the attempt flags and connects.
     */
    void connectVpn() {

        UserDefaults defaults = new UserDefaults(getApplicationContext());
        if (defaults.getEtisalatServerList() == null || defaults.getDUServerList() == null) {
            Toast.makeText(ServerConnectActivity.this, "Session Expired. Login again...", Toast.LENGTH_SHORT).show();
            logout();
        } else {

            if (Connectivity.isConnected(getApplicationContext())) {

                int selectedServerPosition = defaults.getSelectedServerPosition();
                if (selectedServerPosition >= allServers.size()) {
                    selectedServerPosition = 0;
                }
                // allServers must not be empty here; the clamp above only covers a position past
                // the end.
                Server server = allServers.get(selectedServerPosition);

                // Set before connecting so that a tap on the state image while connecting offers a
                // disconnect instead of another login.
                Application.isConnectAttempted = true;

                Application.isOpenConnect = true;
                connectToServer(server);


            } else {
                Toast.makeText(getApplicationContext(), "Please check your internet connection", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onServerClickChanged(int position, int clickType) {

        serverAdapter.setData(allServers);
        ArrayList<Server> servers = serverAdapter.getAllData();
        if (clickType == 1) {
            for (int i = 0; i < servers.size(); i++) {
                servers.get(i).isConnected = false;
            }

            servers.get(position).isConnected = true;

            serverAdapter.setData(servers);

            stopVpn();
            Application.isOpenConnect = true;
        } else if (clickType == 2) {
            servers.get(position).isConnected = false;
            stopVpn();
        }
    }


    /**
     * Spins the state image forever: each 360-degree, 1200 ms turn re-runs the runnable from its
     * end action. The chain stops only when StopAnimVpnLoading cancels the animator, because an
     * end action does not run on cancel.
     */
    public void StartAnimVpnLoading() {
        tvStatus.setText("Connecting VPN");
        stateImage.setImageResource(R.drawable.ic_loading);
        final Runnable r = new Runnable() {
            public void run() {
                stateImage.animate().rotationBy(360).withEndAction(this).setDuration(1200).setInterpolator(new LinearInterpolator()).start();

            }
        };
        r.run();
    }

    /**
     * Cancelling the animator breaks the spin chain; resetting the rotation leaves the icon
     * upright.
     */
    public void StopAnimVpnLoading() {
        stateImage.clearAnimation();
        stateImage.animate().cancel();
        stateImage.setRotation(0);
    }

    /**
     * Saves the server's ip as the connect address and reuses the first stored profile, or creates
     * one. When ads are enabled, connecting waits for the interstitial: it continues after the ad
     * closes or fails to load. Without ads it connects at once.
     */
    void connectToServer(Server server) {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());

        userDefaults.setAnyConnectServer(server.ip);
        userDefaults.save();

        final VpnProfile profile;

        if (ProfileManager.getProfiles().size() > 0) {
            profile = ProfileManager.getProfiles().iterator().next();
        } else {
            // Used only when no profile exists yet; the address written just above is what the
            // connection uses.
            profile = ProfileManager.create("1.1.1.1");
        }

        if (userDefaults.isShowads() && Application.getInstance().adRequest != null) {
            Application.getInstance().mInterstitialAd.loadAd(Application.getInstance().adRequest);

            try {
                Application.getInstance().mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.e("Interstitial : ", "Loaded");
                        Application.getInstance().mInterstitialAd.show();
                    }

                    @Override
                    public void onAdFailedToLoad(int error) {
                        Log.e("Interstitial : ", "Failed : " + error);
                        connectWithProfile(server, profile);
                    }

                    @Override
                    public void onAdOpened() {
                        Log.e("Interstitial : ", "Opened");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Log.e("Interstitial : ", "Left Application");
                    }

                    @Override
                    public void onAdClosed() {
                        Log.e("Interstitial : ", "Closed");
                        connectWithProfile(server, profile);
                    }

                    @Override
                    public void onAdClicked() {
                        Log.e("Interstitial : ", "Clicked");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            connectWithProfile(server, profile);
        }

    }

    /**
     * For connectType 2, sslIP is read as "host:port" and a local SSL tunnel is started on a free
     * port with the stored SNI. The connect address is then rewritten to the stored enc server
     * plus that port, so a free port of 12345 gives "<encServer>:12345". Any failure clears
     * isConnectAttempted so the next tap tries again. Other types connect straight to the ip saved
     * in connectToServer.
     */
    void connectWithProfile(Server server, VpnProfile profile) {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());

        if (server.connectType == 2) {

            try {
                Log.e("---", "--expected--");
                int port = nextFreePort();

                SSLHelper.runSSL(ServerConnectActivity.this, port, server.sslIP.split(":")[0], Integer.valueOf(server.sslIP.split(":")[1]), userDefaults.getSni());
                userDefaults.setAnyConnectServer(userDefaults.getEncServer() + ":" + port);
                userDefaults.save();
                startOpenConnectVPN(profile);
            } catch (Exception e) {
                e.printStackTrace();
                Application.isConnectAttempted = false;
                Toast.makeText(getApplicationContext(), "Could not connect to the server", Toast.LENGTH_SHORT).show();
            }
        } else {
            startOpenConnectVPN(profile);
        }
    }

    /**
     * Stops the VPN service if one is bound, then the tunnel helper, then the spinner. The helper
     * stop is guarded so it runs even when no tunnel was started.
     */
    void stopVpn() {

        if (mConn != null && mConn.service != null) {
            mConn.service.stopVPN();
        }
        try {
            OurUtility.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }


        StopAnimVpnLoading();
    }

    /**
     * Clears the login flag, validity, both server lists, remaining days and the auto-logout flag,
     * then replaces this screen with the login screen. Username and password stay stored.
     */
    void logout() {
        UserDefaults userDefaults = new UserDefaults(getApplicationContext());
        userDefaults.setLoggedIn(false);
        userDefaults.setValidity("");
        userDefaults.setEtisalatServerList("");
        userDefaults.setDuServerList("");
        userDefaults.setRemainingDays("");
        userDefaults.setShouldAutoLogout(false);
        userDefaults.save();
        Intent intent = new Intent(ServerConnectActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);

    }


    /**
     * Makes sure a device id exists before logging in. It tries the platform's ANDROID_ID, then a
     * generated id, and saves it. A new id is also written to shared storage in the background
     * when permission allows. The login runs in both permission outcomes.
     */
    void loginWithUdid() {
        String userName = new UserDefaults(getApplicationContext()).getUserName();
        String password = new UserDefaults(getApplicationContext()).getPassword();

        if (udid == null || udid.length() == 0) {
            udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (udid == null) {
                udid = UniqueDeviceId("airnet2020");
            }
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            defaults.setUdid(udid);
            defaults.save();

            Permissions.check(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {

                    Application.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Application.getInstance().writeUDIDToSDFile(udid);
                        }
                    });

                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    loginAndConnect(userDefaults.getConfigURL(), userName, password, udid);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                    loginAndConnect(userDefaults.getConfigURL(), userName, password, udid);
                }
            });

        } else {
            // An id already held is saved again so defaults stay in step with the value read from
            // the file.
            UserDefaults userDefaults = new UserDefaults(getApplicationContext());
            userDefaults.setUdid(udid);
            userDefaults.save();
            loginAndConnect(userDefaults.getConfigURL(), userName, password, udid);
        }

    }

    /**
     * Sends the login with the prefixed username, reseller settings and device id on the io
     * scheduler and handles results on the main thread. Both onComplete and onError go on to
     * connectVpn, so a failed login still connects with the stored server list.
     */
    void loginAndConnect(String configURL, final String userName, final String password, String udid) {

        ApiUtils.getAPIService().login(configURL, "HR4232-" + userName, password, udid, getResources().getInteger(R.integer.reseller_id), getResources().getInteger(R.integer.reseller_level)).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe(new DisposableObserver<String>() {
            @Override
            public void onComplete() {
                connectVpn();
            }

            @Override
            public void onError(Throwable e) {
                hideProgressBar();
                e.printStackTrace();
                connectVpn();
            }

            @Override
            public void onNext(String response) {
                // Only response_code "1" with a non-empty ip_bundle updates the session:
                // credentials, server addresses, expiry and validity are saved, the server list is
                // stored and re-parsed, the selection is re-applied and the adapter is refreshed,
                // all before onComplete connects.
                if (response != null && !response.equalsIgnoreCase("")) {
                    try {
                        JSONObject mJsonObject = new JSONObject(response);
                        if (mJsonObject.getString("response_code").equals("1")) {
                            String server_ip = mJsonObject.getString("server_ip");
                            String server_ip_du = mJsonObject.getString("server_ip_du");
                            String remainingDays = mJsonObject.getString("expire_in_days");
                            JSONArray jsonArray = mJsonObject.getJSONArray("ip_bundle");
                            String validity = mJsonObject.getString("validity_date");

                            if (jsonArray != null && jsonArray.length() > 0) {

                                final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                                userDefaults.setUserName(userName);
                                userDefaults.setPassword(password);
                                userDefaults.setServer(server_ip);
                                userDefaults.setDuServer(server_ip_du);
                                userDefaults.setRemainingDays(remainingDays);
                                userDefaults.setValidity(validity);
                                userDefaults.setLoggedIn(true);
                                userDefaults.save();
                                saveServerList(jsonArray.toString());

                                // parseServers replaces allServers as a side effect, so its return
                                // value is not needed here.
                                parseServers(jsonArray.toString());
                                setSelectedServerPosition();
                                serverAdapter.addData(allServers);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveCredentialsFile(userName, password);
                                    }
                                });


                            }
                        } else {
                            String message = mJsonObject.getString("message");

                            if (!message.isEmpty()) {
                                // A "cannot use" message clears both stored server lists and the
                                // logged-in flag.
                                if (message.contains("cannot use")) {
                                    final UserDefaults userDefaults = new UserDefaults(getApplicationContext());
                                    userDefaults.setEtisalatServerList("");
                                    userDefaults.setDuServerList("");
                                    userDefaults.setLoggedIn(false);
                                    userDefaults.save();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Turns the bound service's state into UI. CONNECTING and CONNECTED lock the server list and
     * show the disconnect menu; CONNECTED also starts one speed test per session. DISCONNECTED
     * resets the flags, hides stats and the network button, and unlocks the list.
     */
    private void updateOpenConnectUI(OpenVpnService service) {

        if (!Application.isOpenConnect) {
            return;
        }

        if (mConn != null && mConn.service != null) {
            int connectionState = mConn.service.getConnectionState();
            Log.e("log", "--" + connectionState);
            switch (connectionState) {
                case 1:
                // Value 1 and AUTHENTICATING only mark the session as not yet up and show the
                // disconnect menu, leaving the status text and spinner unchanged.
                case VpnEngine.AUTHENTICATING:
                    Application.isConnected = false;
                    menuDisconnectVisible = true;
                    invalidateOptionsMenu();
                    break;
                case VpnEngine.CONNECTING:
                    tvStatus.setText(R.string.connecting);
                    Application.isConnected = false;
                    StartAnimVpnLoading();
                    menuDisconnectVisible = true;
                    invalidateOptionsMenu();
                    disableRecyler();
                    return;

                case VpnEngine.CONNECTED:
                    tvStatus.setText(R.string.connected);
                    Application.isConnected = true;
                    StopAnimVpnLoading();
                    disableRecyler();
                    stateImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_connected));
                    menuDisconnectVisible = true;
                    invalidateOptionsMenu();

                    if (!networkTestDone) {
                        networkTestDone = true;
                        new networkTest(getApplicationContext()).execute(new String[0]);
                    }

                    disableRecyler();
                    return;
                case VpnEngine.DISCONNECTED:
                    tvStatus.setText(R.string.disconnected);
                    Application.isConnected = false;
                    Application.isConnectAttempted = false;
                    networkTestDone = false;
                    // Hidden until the next speed test sets a fresh label.
                    networkButton.setVisibility(View.INVISIBLE);
                    StopAnimVpnLoading();
                    enableRecyler();
                    stateImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_connect_icon));
                    menuDisconnectVisible = false;
                    invalidateOptionsMenu();
                    statsLayout.setVisibility(View.INVISIBLE);
                    enableRecyler();
                    return;

            }
        }


    }


    void updateTrafficStats(OpenVpnService service) {
        // Counters are shown only when connected and the connector reports valid stats; otherwise
        // the panel is hidden. Speeds come from deltaStats (the rate flag set) and volumes from
        // newStats totals.
        boolean showStats = Application.isConnected && mConn.statsValid;
        try {

            if (!showStats) {
                statsLayout.setVisibility(View.INVISIBLE);
                return;
            }

            statsLayout.setVisibility(View.VISIBLE);

            String duration = OpenVpnService.formatElapsedTime(service.startTime.getTime());
            tvSessionTime.setText(duration);
            tvUpSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));
            tvUpVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
            tvDownSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
            tvDownVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Times one download in the background and passes the result string to showSpeedResult on
     * completion. The result is in the same unit as the bandwidth limits.
     */
    private class networkTest extends AsyncTask {

        Context context;

        public networkTest(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return measureSpeed((String[]) objects);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object o) {
            showSpeedResult((String) o);
        }

        /**
         * Reads the whole body byte by byte into memory, then derives the rate. Example: 3,000,000
         * bytes in 4,500 ms gives time 4 s, 3,000,000/1024 = 2929 KB, 2929/4 = 732, then 732*8 =
         * 5856. A non-200 response or any exception returns "0".
         */
        protected String measureSpeed(String... params) {
            long bps = 0;
            HttpURLConnection conn = null;
            try {
                speedTestStart = System.currentTimeMillis();
                URL url = new URL("https://thewallpaper.co//wp-content/uploads/2016/10/very-high-resolution-images-for-desktop-cool-mac-windows-2560x1600.jpg");
                conn = (HttpURLConnection) url.openConnection();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = conn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    int next = -1;
                    while ((next = inputStream.read()) != -1) {
                        baos.write(next);
                    }

                    baos.close();
                    long downloadedBytes = baos.size();

                    speedTestEnd = System.currentTimeMillis();

                    // downloads finishing within a second count as one second
                    long time = Math.max(1L, (speedTestEnd - speedTestStart) / 1000);
                    bps = (downloadedBytes / 1024) / time;
                    // The rounding step keeps bps*8, since the double is rounded to a long and
                    // divided by 100 in integer math.
                    bps = Math.round(bps * 8 * 100.0) / 100;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return bps + "";
        }

        /**
         * Maps the result to a label and icon: up to 150 is "Bad Network", 151 to 550 "Average
         * Network", and anything above is "Good Network". The tag is set before the button is
         * shown, so the status dialog always has text to read.
         */
        protected void showSpeedResult(final String result) {
            super.onPostExecute(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Log.e("res", result);
                        if (Integer.parseInt(result) <= POOR_BANDWIDTH) {
                            networkButton.setTag("Bad Network");
                            networkButton.setBackgroundResource(R.drawable.ic_bad);
                        } else if (Integer.parseInt(result) > POOR_BANDWIDTH && Integer.parseInt(result) <= AVERAGE_BANDWIDTH) {
                            networkButton.setTag("Average Network");
                            networkButton.setBackgroundResource(R.drawable.ic_average);
                        } else if (Integer.parseInt(result) > AVERAGE_BANDWIDTH && Integer.parseInt(result) <= GOOD_BANDWIDTH) {
                            networkButton.setTag("Good Network");
                            networkButton.setBackgroundResource(R.drawable.ic_good);
                        } else {
                            networkButton.setTag("Good Network");
                            networkButton.setBackgroundResource(R.drawable.ic_good);
                        }
                        networkButton.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }
}

/*
 * Wraps the private "user_defaults" SharedPreferences. Getters read the committed file directly.
 * Setters only stage values on this instance's own editor, and nothing is written until save()
 * commits them synchronously. A value set but not saved is therefore not visible through the
 * getters, even on the same instance. Separate instances have separate editors, so each must call
 * save for its own changes.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tornetia.R;

public class UserDefaults {

    private static final String PREFS = "user_defaults";

    private final Context context;
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void save() {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    public String getConfigURL() {
        // Falls back to the config_url string resource while no override has been stored.
        return preferences.getString("config_url", context.getString(R.string.config_url));
    }

    public String getUserName() {
        return preferences.getString("user_name", "");
    }

    public void setUserName(String userName) {
        editor.putString("user_name", userName);
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    public void setPassword(String password) {
        editor.putString("password", password);
    }

    public String getUdid() {
        return preferences.getString("udid", "");
    }

    public void setUdid(String udid) {
        editor.putString("udid", udid);
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean("logged_in", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        editor.putBoolean("logged_in", loggedIn);
    }

    public boolean shouldAutoLogout() {
        return preferences.getBoolean("auto_logout", false);
    }

    public void setShouldAutoLogout(boolean autoLogout) {
        editor.putBoolean("auto_logout", autoLogout);
    }

    public boolean isShowads() {
        // Defaults to true, so ads are on until a stored value says otherwise.
        return preferences.getBoolean("show_ads", true);
    }

    public String getRemainingDays() {
        return preferences.getString("remaining_days", "");
    }

    public void setRemainingDays(String remainingDays) {
        editor.putString("remaining_days", remainingDays);
    }

    public String getValidity() {
        return preferences.getString("validity", "");
    }

    public void setValidity(String validity) {
        editor.putString("validity", validity);
    }

    public String getServerList() {
        return preferences.getString("server_list", "");
    }

    public void setServerList(String serverList) {
        editor.putString("server_list", serverList);
    }

    public String getEtisalatServerList() {
        // Unlike the main server list, which falls back to "", these two lists return null when
        // never set, so callers must check for null.
        return preferences.getString("etisalat_server_list", null);
    }

    public void setEtisalatServerList(String serverList) {
        editor.putString("etisalat_server_list", serverList);
    }

    public String getDUServerList() {
        return preferences.getString("du_server_list", null);
    }

    public void setDuServerList(String serverList) {
        editor.putString("du_server_list", serverList);
    }

    public void setServer(String server) {
        editor.putString("server", server);
    }

    public void setDuServer(String server) {
        editor.putString("du_server", server);
    }

    public int getSelectedServerPosition() {
        return preferences.getInt("selected_server_position", 0);
    }

    public void setSelectedServerPosition(int position) {
        editor.putInt("selected_server_position", position);
    }

    public String getAnyConnectServer() {
        return preferences.getString("anyconnect_server", "");
    }

    public void setAnyConnectServer(String server) {
        editor.putString("anyconnect_server", server);
    }

    public String getEncServer() {
        // Falls back to the enc_server string resource.
        return preferences.getString("enc_server", context.getString(R.string.enc_server));
    }

    public String getSni() {
        return preferences.getString("sni", "");
    }

    public long getNextRefreshTime() {
        // The default of 0 is earlier than any current time; the restore test stores
        // Long.MAX_VALUE, which is later than any.
        return preferences.getLong("next_refresh_time", 0);
    }

    public void setNextRefreshTime(long time) {
        editor.putLong("next_refresh_time", time);
    }
}

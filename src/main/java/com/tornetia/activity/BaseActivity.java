/*
 * Shared base for the app's screens. It wraps every subclass's context through ViewPump and owns
 * one lazily built progress dialog that showProgressBar and hideProgressBar reuse. It also offers
 * helpers that subclasses call for toolbar setup, moving to ServerConnectActivity, and storing
 * data. saveServerList splits a JSON server array into two comma-joined lists kept in
 * UserDefaults. saveCredentialsFile asks for storage permission before handing the write to a
 * background task, and readFile and readFileForUDID read small text files back, returning null
 * when they are absent.
 */
package com.tornetia.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tornetia.Application;
import com.tornetia.R;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.utils.UserDefaults;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Created once by Progressdialog and kept for the activity's life, so repeated showProgressBar
     * calls reuse the same dialog instead of stacking new ones.
     */
    private ProgressDialog pDialog;

    public void Progressdialog() {

        // The null check makes this lazy and idempotent; the dialog is cancelable, so the user can
        // dismiss it with back while a request is still running.
        if (pDialog == null) {
            pDialog = new ProgressDialog(this, R.style.DialogTheme);
            pDialog.setMessage("Submitting...");
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(true);
        }
    }

    /**
     * Builds both lists in a single pass over the array. Example: entries {network 0, type 2},
     * {network 1, type 1}, {network 2} put the first entry's ssl_ip in the SSL list and the first
     * and third ip values in the ip list; the second entry adds nothing.
     */
    void saveServerList(String response){
        String etisalatServerList="";
        String duServerList="";

        try{
            JSONArray jsonArray=new JSONArray(response);
            for(int i=0;i<jsonArray.length();i++){
                JSONObject serverObj=jsonArray.getJSONObject(i);
                if(serverObj!=null){
                    // getString and getInt throw on a missing key, which jumps to the catch and
                    // skips the save entirely, so one malformed entry discards the whole response.
                    String ip=serverObj.getString("ip");
                    int network=serverObj.getInt("network");
                    int connectType=serverObj.getInt("connection_type");
                    String sslIP=serverObj.getString("ssl_ip");

                    // Network 0 feeds both lists (the SSL one only when connection_type is 2),
                    // network 1 feeds only the SSL list, network 2 feeds only the ip list, and any
                    // other network value is ignored.
                    if(network==0){
                        if(connectType==2){
                            if(etisalatServerList.isEmpty()){
                                etisalatServerList=sslIP;
                            }else {
                                etisalatServerList=etisalatServerList+","+sslIP;
                            }

                        }
                        if(duServerList.isEmpty()){
                            duServerList=ip;
                        }else {
                            duServerList=duServerList+","+ip;
                        }

                    }else if(network==1){
                        if(connectType==2){

                            if(etisalatServerList.isEmpty()){
                                etisalatServerList=sslIP;
                            }else {
                                etisalatServerList=etisalatServerList+","+sslIP;
                            }

                        }
                    }else if(network==2){


                        if(duServerList.isEmpty()){
                            duServerList=ip;
                        }else {
                            duServerList=duServerList+","+ip;
                        }


                    }


                }
            }

            // Only non-empty lists overwrite stored values, so a response with no entries for one
            // list leaves the previously saved list in place.
            UserDefaults defaults=new UserDefaults(this.getApplicationContext());
            if(!etisalatServerList.isEmpty()){
                defaults.setEtisalatServerList(etisalatServerList);
            }

            if(!duServerList.isEmpty()){
                defaults.setDuServerList(duServerList);
            }


            defaults.save();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    void saveCredentialsFile(String username, String password) {
        // The write happens only after the permission is granted and runs off the UI thread; on
        // denial nothing is written and no message is shown.
        Permissions.check(this /*context*/, Manifest.permission.WRITE_EXTERNAL_STORAGE, null,
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        Application.getInstance().runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                Application.getInstance().writeCredentialsFile(username, password);
                            }
                        });
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        super.onDenied(context, deniedPermissions);
                    }

                });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here lets ViewPump intercept view inflation for every activity
        // that extends this class.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }



    void openServerConnectActivity() {
        // The global flag is set before launching, because DemoActivity's status updates return
        // early unless it is true; finish removes this screen from the back stack, and the
        // transition call applies the slide animation to that switch.
        Application.isOpenConnect = true;
        Intent intent = new Intent(this, ServerConnectActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The layout must contain R.id.toolbar; the up arrow enabled here is handled by
     * onSupportNavigateUp, which just finishes the activity.
     */
    void showToolbarWithBack(int title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void hideProgressBar() {
        // Does nothing when no dialog was ever built, so it can be called on any error path.
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    /**
     * Builds a UUID from two hashes: the high half comes from a five-digit string of build-field
     * lengths modulo 10, the low half from the serial's hash. Example: a BOARD of length 7
     * contributes the digit 7. A null serial makes hashCode throw, and the literal "serial" is
     * hashed instead, so every such device with the same digits gets the same ID.
     */
    public static String UniqueDeviceId(String serial) {

        String m_szDevIDShort = "" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.PRODUCT.length() % 10);

        String serial2 = null;

        try {

            serial2 = serial;

            return new UUID(m_szDevIDShort.hashCode(), serial2.hashCode()).toString();

        } catch (Exception exception) {

            serial2 = "serial";

        }

        return new UUID(m_szDevIDShort.hashCode(), serial2.hashCode()).toString();

    }

    /**
     * Reads cred.txt from the app-private files directory under R.string.file_path and returns
     * null when the directory or file is missing; if reading fails partway, the text read so far
     * is returned. Each line keeps a trailing newline, which callers strip.
     */
    public String readFile() {
        File myDirectory = new File(getFilesDir().getAbsolutePath() + getString(R.string.file_path));
        if (!myDirectory.exists()) {
            return null;
        }
        File myFile = new File(myDirectory, "cred.txt");
        if (!myFile.exists()) {
            return null;
        }

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(myFile));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * Same reading loop as readFile, but from external storage and udid.txt, and trimmed so the
     * trailing newline does not become part of the ID.
     */
    public String readFileForUDID() {
        File myDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getResources().getString(R.string.file_path));
        if (!myDirectory.exists()) {
            return null;
        }
        File myFile = new File(myDirectory, "udid.txt");
        if (!myFile.exists()) {
            return null;
        }

        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(myFile));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString().trim();
    }



    public void showProgressBar() {
        // Progressdialog must run first so pDialog is non-null before show.
        Progressdialog();
        pDialog.show();
    }
}

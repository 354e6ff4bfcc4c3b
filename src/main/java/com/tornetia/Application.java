/*
 * Holds process-wide state for the app: static connection flags, a single instance reachable
 * through getInstance once onCreate has run, a prebuilt interstitial ad request, and a one-thread
 * background executor. The two write helpers share writeFile, which puts a file into a
 * subdirectory, named by the file_path string resource, under either private app storage or
 * external storage.
 */
package com.tornetia;

import android.os.Environment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Application extends android.app.Application {

    /**
     * Public static flags that any class can read or write; the connect tests expect isConnected
     * and isConnectAttempted to be false after a refused connection.
     */
    public static boolean isOpenConnect = false;
    public static boolean isConnected = false;
    public static boolean isConnectAttempted = false;
    public static boolean isAdsShown = false;

    private static Application instance;

    /**
     * A single worker thread, so tasks passed to runInBackground run one at a time in the order
     * they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AdRequest adRequest;
    public InterstitialAd mInterstitialAd;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        adRequest = new AdRequest.Builder().build();
        mInterstitialAd = new InterstitialAd(this);
    }

    public void runInBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    public void writeCredentialsFile(String userName, String password) {
        // Writes "user~~password", for example "demo~~demo123"; LoginActivity later splits this
        // text on "~~" to refill its fields.
        writeFile(getFilesDir(), "cred.txt", userName + "~~" + password);
    }

    public void writeUDIDToSDFile(String udid) {
        writeFile(Environment.getExternalStorageDirectory(), "udid.txt", udid);
    }

    private void writeFile(File root, String fileName, String text) {
        // mkdirs's boolean result is not checked; if the directory cannot be created, the
        // FileWriter below throws an IOException instead.
        File directory = new File(root.getAbsolutePath() + getString(R.string.file_path));
        directory.mkdirs();
        // FileWriter replaces any existing content, and try-with-resources closes the file even if
        // write fails; an IOException is printed and then dropped, so callers never learn that the
        // write failed.
        try (FileWriter writer = new FileWriter(new File(directory, fileName))) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

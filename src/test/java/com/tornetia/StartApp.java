/*
 * Starts the app through the launcher intent from Robolectric's package manager and its activity
 * controller. Each screen reached is dumped twice: as text, by walking the visible view tree, and
 * as a PNG drawn with native graphics. Without the login property, only the launcher screen is
 * shown. With it, the login goes through TestServers, and the next screen is either the activity
 * the login started or, if it started none, the login screen's own texts.
 */
package com.tornetia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, as Android would start it: the Application, then the launcher
 * activity from the manifest. Prints the screen's texts and saves it as target/screen-*.png.
 * With -Dlogin=name:password it logs in and shows the next screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        // The storage permissions are granted up front, as TestServers.logIn also does.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        show(intent);

        String login = System.getProperty("login", "");
        if (login.contains(":")) {
            // Splits at the first colon, so the password may itself contain colons: a:b:c logs in
            // as a with the password b:c.
            Activity loginScreen = TestServers.logIn(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
            Intent next = shadowOf(loginScreen).getNextStartedActivity();
            if (next == null) {
                print(loginScreen.getWindow().getDecorView());
            } else {
                show(next);
            }
        }
    }

    private void show(Intent intent) throws Exception {
        // Loads the class named in the intent and checks that it is an Activity; asSubclass throws
        // ClassCastException otherwise.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName());
        print(root);
        // createBitmap rejects a zero width or height, so this relies on setup() having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the file goes to the target directory under the working
        // directory. That directory must exist, or FileOutputStream throws.
        File file = new File("target/screen-" + type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    private void print(View view) {
        // A view that is not visible is skipped together with its whole subtree, so a visible
        // child under a hidden parent is not printed either.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

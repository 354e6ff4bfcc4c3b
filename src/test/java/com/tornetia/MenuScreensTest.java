/*
 * Robolectric tests that drive DemoActivity's options menu: each test clicks a menu item, checks
 * which activity the click started, and then builds that activity from the same intent so that its
 * extras reach it. The tests cover the two document screens, the account screen after a real login
 * through TestServers, logging out, and the contact form's field checks and the email intent it
 * hands off.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tornetia.activity.AccountInfoActivity;
import com.tornetia.activity.ContactForm;
import com.tornetia.activity.DemoActivity;
import com.tornetia.activity.HtmlActivity;
import com.tornetia.activity.LoginActivity;
import com.utils.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Builds a fresh DemoActivity on every call, so no menu state carries over between tests. The
     * assertEquals fails if the click started some other screen. If the click started nothing,
     * getNextStartedActivity gives null and getComponent then throws NullPointerException.
     */
    private static <T extends Activity> T open(int menuItem, Class<T> screen) {
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        shadowOf(demo).clickMenuItem(menuItem);
        Intent intent = shadowOf(demo).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Casts whatever view has this id to TextView. It throws ClassCastException for any other view
     * type, and NullPointerException if the id is not in the screen's layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void documentsShowTheChosenTextAndGoBack() {
        HtmlActivity policy = open(R.id.menu_policy, HtmlActivity.class);
        assertEquals("Privacy Policy", ((Toolbar) policy.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(policy.getString(R.string.privacy_text), text(policy, R.id.tv_text));
        // The same HtmlActivity class serves both menu items, so this line checks that the refund
        // item's intent leads it to the refund text in the same view.
        assertEquals(policy.getString(R.string.refund_text), text(open(R.id.menu_refund_policy, HtmlActivity.class), R.id.tv_text));

        // The home item is the toolbar's up button, and clicking it must close the policy screen.
        shadowOf(policy).clickMenuItem(android.R.id.home);
        assertTrue(policy.isFinishing());
    }

    @Test
    public void accountInfoShowsTheSavedAccount() throws Exception {
        TestServers.logIn("demo", "demo123");
        UserDefaults saved = new UserDefaults(RuntimeEnvironment.getApplication());

        AccountInfoActivity account = open(R.id.menu_account, AccountInfoActivity.class);
        assertEquals("Name: demo", text(account, R.id.tv_name));
        // The day count and the device ID are read back from the store the login filled rather
        // than written as literals, so the test only checks that they are shown with their labels.
        assertEquals("Days left: " + saved.getRemainingDays(), text(account, R.id.tv_days));
        assertEquals("Valid until: 2099-12-31", text(account, R.id.tv_validity));
        assertEquals("Device ID: " + saved.getUdid(), text(account, R.id.tv_udid));
    }

    @Test
    public void logOutReturnsToTheLoginForm() {
        UserDefaults defaults = new UserDefaults(RuntimeEnvironment.getApplication());
        // The flag is saved as logged in first. LoginActivity still running after the logout item
        // is then taken as proof that logout ended that saved session.
        defaults.setLoggedIn(true);
        defaults.save();
        assertFalse(open(R.id.menu_logout, LoginActivity.class).isFinishing());
    }

    /**
     * Fills the three fields on a fresh ContactForm opened from the menu and presses send. Callers
     * inspect the returned form, either for field errors or for the intent it started.
     */
    private static ContactForm send(String name, String phone, String message) {
        ContactForm form = open(R.id.menu_sub, ContactForm.class);
        ((EditText) form.findViewById(R.id.et_name)).setText(name);
        ((EditText) form.findViewById(R.id.et_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.et_message)).setText(message);
        form.findViewById(R.id.btn_send).performClick();
        return form;
    }

    @Test
    public void contactFormHandsTheMessageToAnEmailApp() {
        Intent mail = shadowOf(send("Ann", "5550100", "Cannot connect")).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("Support request from Ann", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the message, a blank line, and then the name and phone joined by a comma and
        // a space.
        assertEquals("Cannot connect\n\nAnn, 5550100", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactFormRefusesAnEmptyField() {
        // A phone made of one space must count as empty, so the form trims before checking. The
        // error is set on that field only, and no email app is started.
        ContactForm form = send("Ann", " ", "Cannot connect");
        assertNotNull(((EditText) form.findViewById(R.id.et_phone)).getError());
        assertNull(((EditText) form.findViewById(R.id.et_name)).getError());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}

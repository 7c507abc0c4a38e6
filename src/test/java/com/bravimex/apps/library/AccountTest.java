/*
 * Runs the account flow through the panel's login button while a MarketStandIn server, started
 * with a temporary log file, is up for each test. heard records every value passed to the login
 * status listener in order, and selected records every item the panel passes to its selection
 * listener. One test follows a sign-in through to the stored picture, a second panel that
 * remembers the account, the premium item and sign-out. The other two check that an empty field
 * sends nothing and that a stopped server leaves the user signed out with a failure toast.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.MarketStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private HttpsServer market;
    private AppCompatActivity activity;
    private NavbarFragment navbar;
    private final List<Boolean> heard = new ArrayList<>();
    private final List<NavbarItem> selected = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        market = MarketStandIn.start(Files.createTempFile("feedback", ".log"));
        activity = Host.activity();
        navbar = Host.navbar(activity, Host.promotion(activity, "Notes", "2", "2.1", "1", "abc"));
        navbar.setOnApeAppsLoginStatusListener(heard::add);
        navbar.setNavItemSelected(selected::add);
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down with no grace period; some tests have already stopped it
        // themselves.
        market.stop(0);
    }

    private String buttonText() {
        return ((TextView) navbar.getView().findViewById(R.id.tvApeAppsLoginText)).getText().toString();
    }

    private AlertDialog tapLoginButton() {
        // In these tests the same button opens the sign-in form while signed out and the account
        // options once signed in.
        navbar.getView().findViewById(R.id.llApeAppsLoginButtonHolder).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Walks the views depth first, so the name field comes before the password field, matching the
     * order presentLoginDialog adds them.
     */
    private static void collectFields(View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), fields);
            }
        }
    }

    private void signIn(String name, String password) {
        AlertDialog dialog = tapLoginButton();
        List<EditText> fields = new ArrayList<>();
        collectFields(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(name);
        fields.get(1).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signInThroughTheLoginButtonThenPremiumAndSignOut() throws Exception {
        ImageView icon = navbar.getView().findViewById(R.id.ivApeAppsLoginIcon);
        Drawable logo = icon.getDrawable();
        assertEquals("Sign in", buttonText());
        signIn("ana", "secret");
        Host.idleUntil(() -> buttonText().equals("ana"));
        // One true from the sign-in; the panel sets its listener while signed out, so there is no
        // extra early call.
        assertEquals(List.of(true), heard);
        // the stand-in's picture arrives through ImageLoader
        Host.idleUntil(() -> icon.getDrawable() != null && icon.getDrawable() != logo);
        // a new panel's helper remembers the account and shows it
        NavbarFragment next = Host.navbar(activity, Host.promotion(activity, "Notes", "2", "2.1", "1", "abc"));
        Host.idleUntil(() -> ((TextView) next.getView().findViewById(R.id.tvApeAppsLoginText)).getText().toString().equals("ana"));

        AlertDialog options = tapLoginButton();
        // Position 0 is "Remove Advertising"; the test expects it to come back to the host as a
        // NavbarItem tagged "premium".
        options.getListView().performItemClick(null, 0, 0);
        assertEquals("premium", selected.get(0).getTag());
        assertEquals("Remove Advertising", selected.get(0).getText());

        // Position 1 is "Sign out", which clears the stored account and reports false.
        tapLoginButton().getListView().performItemClick(null, 1, 1);
        assertEquals("Sign in", buttonText());
        assertEquals(List.of(true, false), heard);
        assertFalse(navbar.getApeAppsAccountHelper().getIsAccountLoggedIn());
    }

    @Test
    public void anEmptyFieldSendsNothing() throws Exception {
        signIn("ana", "");
        Host.idleUntil(() -> "Enter your account name and password.".equals(ShadowToast.getTextOfLatestToast()));
        // The pause and the extra idle give any stray request time to finish and post its result,
        // so the unchanged button and empty heard list show that nothing was sent.
        Thread.sleep(300);
        Host.idle();
        assertEquals("Sign in", buttonText());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void anUnreachableServiceLeavesTheUserSignedOut() throws Exception {
        // With the server stopped, the connection fails, doInBackground returns "fail" and the
        // failure toast appears.
        market.stop(0);
        signIn("ana", "secret");
        Host.idleUntil(() -> "Sign in failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sign in", buttonText());
        assertTrue(heard.isEmpty());
    }
}

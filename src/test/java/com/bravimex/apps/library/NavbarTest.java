/*
 * Checks NavbarFragment's panel through Robolectric. Each test gets a fresh activity and a navbar
 * initialised with a "Notes" promotion on platform "1". Rows are read back through Host and their
 * texts, icons, colours, dividers and the visibility of the panel's other parts are asserted after
 * each public call. Some tests add a second, separately initialised navbar to the same activity to
 * check settings made before initNavbar. Taps go through the ListView so the fragment's own click
 * handling runs, and started intents and dialogs are read from Robolectric's shadows.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavbarTest {
    private AppCompatActivity activity;
    private NavbarFragment navbar;
    /**
     * Collects each NavbarItem the selection listener receives. JUnit builds a new instance per
     * test, so the list starts empty every time.
     */
    private final List<NavbarItem> selected = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Host.activity();
        // The apiKey "abc" keeps the account login holder visible; tvDarkPanelWithoutAccountKey
        // passes "0" and sees it hidden.
        navbar = Host.navbar(activity, Host.promotion(activity, "Notes", "2", "2.1", "1", "abc"));
    }

    private View row(int position) {
        ListView list = Host.list(navbar);
        // Returns a freshly bound row each time, so the checks see the adapter's current state
        // after any setter call.
        return list.getAdapter().getView(position, null, list);
    }

    private View navbarView(int id) {
        return navbar.getView().findViewById(id);
    }

    @Test
    public void panelShowsTheBuiltInRowsWithTheirIcons() {
        // These are the seven built-in rows in order. The About row takes the app name given to
        // the promotion.
        assertEquals(Arrays.asList("Share App", "Watch an Ad", "Send Feedback", "About Notes", "Latest Updates",
                "Remove Advertising", "License Key Activation"), Host.rows(navbar));
        for (int i = 0; i < 7; i++) {
            assertNotNull(((ImageView) row(i).findViewById(R.id.navbar_item_icon)).getDrawable());
            assertEquals(Color.BLACK, ((TextView) row(i).findViewById(R.id.navbar_item_text)).getCurrentTextColor());
            assertEquals(View.GONE, row(i).findViewById(R.id.navbar_item_divider).getVisibility());
        }
        assertEquals(View.GONE, navbarView(R.id.tvFindUsNavbar).getVisibility());
        assertEquals(View.VISIBLE, navbarView(R.id.llApeAppsLoginButtonHolder).getVisibility());
        assertEquals(View.VISIBLE, navbarView(R.id.navbar_social_area).getVisibility());

        // Hiding premium shrinks the list from seven rows to six, puts Make a Donation last at
        // index 5, and hides the social area as well.
        navbar.setPremiumVisibility(false);
        assertEquals("Make a Donation", Host.rows(navbar).get(5));
        assertEquals(6, Host.rows(navbar).size());
        assertEquals(View.GONE, navbarView(R.id.navbar_social_area).getVisibility());
    }

    @Test
    public void premiumHiddenBeforeInitNavbarOffersADonation() {
        // This second navbar is added without initNavbar, so setPremiumVisibility runs first and
        // must still take effect once the panel is built.
        NavbarFragment early = Host.addNavbar(activity);
        early.setPremiumVisibility(false);
        early.initNavbar(false, "", Host.promotion(activity, "Notes", "2", "2.1", "1", "abc"), false, false);
        assertEquals("Make a Donation", Host.rows(early).get(5));
        assertEquals(View.GONE, early.getView().findViewById(R.id.navbar_social_area).getVisibility());
    }

    @Test
    public void commandsComeFirstWithTheirDividers() {
        // The icon can be given by name ("share") or by drawable id. A null colour leaves the icon
        // without a colour filter, while "#ff8800" on Save gives it one, as the assertions on rows
        // 0 and 1 check.
        navbar.addPrimaryCommand(new NavbarItem("Open", "share", null, "open"));
        NavbarItem save = new NavbarItem("Save", R.drawable.am, "#ff8800", "save");
        save.setMeterPercent(40);
        save.setIsAd(true);
        navbar.addPrimaryCommand(save);
        // Primary commands are listed ahead of the built-in rows, in the order they were added.
        assertEquals(Arrays.asList("Open", "Save", "Share App"), Host.rows(navbar).subList(0, 3));
        // with primary commands only, Share App carries the divider
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.navbar_item_divider).getVisibility());

        // Only Save called setMeterPercent, so only its row shows the meter, at progress 40.
        // setIsAd(true) is what shows its ad badge.
        ProgressBar meter = row(1).findViewById(R.id.navbar_item_meter);
        assertEquals(View.VISIBLE, meter.getVisibility());
        assertEquals(40, meter.getProgress());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.navbar_item_ad).getVisibility());
        assertNotNull(((ImageView) row(1).findViewById(R.id.navbar_item_icon)).getColorFilter());
        assertEquals(View.GONE, row(0).findViewById(R.id.navbar_item_meter).getVisibility());
        assertNull(((ImageView) row(0).findViewById(R.id.navbar_item_icon)).getColorFilter());

        // Supplemental commands go between the primary commands and Share App. The divider moves
        // to the first supplemental row (index 2), and Share App loses it.
        navbar.addSupplementalCommand(new NavbarItem("Help", "info", null, "help"));
        navbar.addSupplementalCommand(new NavbarItem("Tips", "info", null, "tips"));
        assertEquals(Arrays.asList("Open", "Save", "Help", "Tips", "Share App"), Host.rows(navbar).subList(0, 5));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.navbar_item_divider).getVisibility());
        assertEquals(View.GONE, row(3).findViewById(R.id.navbar_item_divider).getVisibility());
        assertEquals(View.GONE, row(4).findViewById(R.id.navbar_item_divider).getVisibility());

        // With both command lists emptied and the sponsor row hidden, Watch an Ad is gone and
        // Share App leads without a divider.
        navbar.clearPrimaryCommands();
        navbar.resetSupplementalCommands();
        navbar.setSponsorVisibility(false);
        assertEquals(Arrays.asList("Share App", "Send Feedback", "About Notes", "Latest Updates",
                "Remove Advertising", "License Key Activation"), Host.rows(navbar));
        assertEquals(View.GONE, row(0).findViewById(R.id.navbar_item_divider).getVisibility());
    }

    @Test
    public void optionsRenameAndHideParts() {
        // Given a null icon name, the category row keeps its default label "Latest Updates".
        navbar.setCategoryText("News", null);
        assertEquals("Latest Updates", Host.rows(navbar).get(4));
        // With an icon name, the text replaces the label trimmed, so " Games " shows as "Games".
        navbar.setCategoryText(" Games ", "rocket");
        assertEquals("Games", Host.rows(navbar).get(4));
        // an icon name without a drawable shows no icon
        assertNull(((ImageView) row(4).findViewById(R.id.navbar_item_icon)).getDrawable());
        navbar.setPremiumText("Go Pro");
        assertEquals("Go Pro", Host.rows(navbar).get(5));
        // An empty premium text falls back to the default "Remove Advertising".
        navbar.setPremiumText("");
        assertEquals("Remove Advertising", Host.rows(navbar).get(5));

        navbar.hideSocialButtons();
        assertEquals(View.GONE, navbarView(R.id.navbar_social_area).getVisibility());
        navbar.setApeAccountVisibility(false);
        assertEquals(View.GONE, navbarView(R.id.llApeAppsLoginButtonHolder).getVisibility());
        navbar.setApeAccountVisibility(true);
        assertEquals(View.VISIBLE, navbarView(R.id.llApeAppsLoginButtonHolder).getVisibility());
    }

    @Test
    public void tvDarkPanelWithoutAccountKey() {
        // setForceDarkForeground is called before initNavbar, on a panel initialised with true
        // flags and apiKey "0".
        NavbarFragment tv = Host.addNavbar(activity);
        tv.setForceDarkForeground(true);
        tv.initNavbar(true, "", Host.promotion(activity, "Notes", "2", "2.1", "1", "0"), true, true);
        // Only five rows remain here: Share App and Latest Updates are missing compared with the
        // default panel.
        assertEquals(Arrays.asList("Watch an Ad", "Send Feedback", "About Notes", "Remove Advertising",
                "License Key Activation"), Host.rows(tv));
        ListView list = Host.list(tv);
        assertEquals(Color.BLACK, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.navbar_item_text)).getCurrentTextColor());
        assertEquals(View.GONE, tv.getView().findViewById(R.id.llApeAppsLoginButtonHolder).getVisibility());
        assertEquals(View.GONE, tv.getView().findViewById(R.id.navbar_social_area).getVisibility());
        // The login text is white while the row text stays black, and the panel has no elevation.
        assertEquals(Color.WHITE, ((TextView) tv.getView().findViewById(R.id.tvApeAppsLoginText)).getCurrentTextColor());
        assertEquals(0f, tv.getView().getElevation(), 0f);
    }

    @Test
    public void tapsReachTheListenerOrOpenTheAboutDialog() {
        // This tap happens before any listener is set, so it must not throw and is not recorded.
        Host.tap(navbar, "Share App");
        navbar.setNavItemSelected(selected::add);
        Host.tap(navbar, "License Key Activation");
        assertEquals(1, selected.size());
        // The License row reaches the listener carrying the tag "license".
        assertEquals("license", selected.get(0).getTag());

        // The About row opens a dialog instead of calling the listener, so selected still holds
        // one item. The dialog's message includes the promotion's version "2.1".
        Host.tap(navbar, "About Notes");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("About Notes", ((TextView) about.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("2.1"));
        assertEquals(1, selected.size());
    }

    @Test
    public void socialIconOpensItsPage() {
        navbarView(R.id.navbar_social_area_youtube).performClick();
        // Robolectric records the started intent instead of launching it.
        Intent page = shadowOf((Activity) activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().startsWith("https://www.youtube.com/"));
    }

    @Test
    public void featureImageLoadsAndShowsOnlyAbove420dp() throws Exception {
        // The fragment reads these metrics from its resources, so changing heightPixels here and
        // then calling orientationDidChange makes it compare the height again.
        DisplayMetrics metrics = navbar.getResources().getDisplayMetrics();
        // The image is loaded asynchronously through ImageLoader from stubs/avatar.png, relative
        // to the working directory, which is why the test waits for a drawable.
        navbar.setNavbarFeatureImage("file://" + new File("stubs/avatar.png").getAbsolutePath());
        Host.idleUntil(() -> ((ImageView) navbarView(R.id.iv_nav_feature)).getDrawable() != null);
        // 421 dp shows the image and 420 dp hides it, so the height must be strictly above 420 dp.
        // At density 2, for example, that is 842 pixels against 840.
        metrics.heightPixels = (int) (421 * metrics.density);
        navbar.orientationDidChange();
        assertEquals(View.VISIBLE, navbarView(R.id.iv_nav_feature).getVisibility());
        navbar.hideNavbarFeatureImage();
        assertEquals(View.GONE, navbarView(R.id.iv_nav_feature).getVisibility());
        // Showing the image again while the height is above the threshold makes it visible.
        navbar.showNavbarFeatureImage();
        assertEquals(View.VISIBLE, navbarView(R.id.iv_nav_feature).getVisibility());

        metrics.heightPixels = (int) (420 * metrics.density);
        navbar.orientationDidChange();
        assertEquals(View.GONE, navbarView(R.id.iv_nav_feature).getVisibility());
    }
}

/*
 * Taps navbar rows that open app lists and checks the dialogs against the replies the
 * MarketStandIn server gives. openList notes the latest dialog before tapping and waits until a
 * different one shows up, so it never returns a stale dialog from an earlier tap. names reads each
 * list entry back through the dialog's adapter. The tests cover a named category and opening one
 * of its apps, the unnamed latest-updates list, and the toasts for an empty result and for a
 * failed request.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListAdapter;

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
public class CategoryTest {
    private HttpsServer market;
    private AppCompatActivity activity;
    private NavbarFragment navbar;

    @Before
    public void setUp() throws Exception {
        market = MarketStandIn.start(Files.createTempFile("feedback", ".log"));
        activity = Host.activity();
        navbar = Host.navbar(activity, Host.promotion(activity, "Notes", "2", "2.1", "1", "abc"));
        navbar.setNavItemSelected(item -> { });
    }

    @After
    public void tearDown() {
        market.stop(0);
    }

    private AlertDialog openList(String row) throws InterruptedException {
        // Saved before the tap, because the latest dialog may already be one from an earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        Host.tap(navbar, row);
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> names(AlertDialog list) {
        ListAdapter adapter = list.getListView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The entries are the name strings given to setItems, so toString returns each app
            // name.
            names.add(adapter.getItem(i).toString());
        }
        return names;
    }

    @Test
    public void categoryRowListsItsAppsAndOpensOne() throws Exception {
        navbar.setCategoryText("Games", null);
        AlertDialog list = openList("Games");
        assertEquals(List.of("Pizza Chef", "Star Miner"), names(list));
        // Index 1 selects the second app, and its URL is the one at index 1 of the parallel array.
        list.getListView().performItemClick(null, 1, 1);
        Intent page = shadowOf((Activity) activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://market.ape-apps.com/star-miner.html", page.getDataString());
    }

    @Test
    public void latestUpdatesListsAllAppsNewestFirst() throws Exception {
        // No category is set here, so the request leaves c empty and the title is "Latest
        // Updates"; the names keep the reply's order.
        assertEquals(List.of("Star Miner", "Pizza Chef", "Notes", "Budget Book"), names(openList("Latest Updates")));
    }

    @Test
    public void anEmptyOrFailedFetchSaysSo() throws Exception {
        navbar.setCategoryText("Racing", null);
        Host.tap(navbar, "Racing");
        Host.idleUntil(() -> "No apps found.".equals(ShadowToast.getTextOfLatestToast()));
        // The second tap to the stopped server gets a null reply, which fails to parse.
        market.stop(0);
        Host.tap(navbar, "Racing");
        Host.idleUntil(() -> "Could not load the app list.".equals(ShadowToast.getTextOfLatestToast()));
    }
}

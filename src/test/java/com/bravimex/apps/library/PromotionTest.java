package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import stubs.MarketStandIn;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * This is the app name "Pizza Chef" lowercased with spaces turned into hyphens, as
     * MarketStandIn.page builds it. That is why the update reply and the fallback links compare
     * equal to it.
     */
    private static final String STORE_PAGE = "https://market.ape-apps.com/pizza-chef.html";
    private AppCompatActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Host.activity();
        prefs = activity.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE);
    }

    private ApeAppsPromotion launch(String platform, String version) {
        // Only platform and version vary. The app id is "1" and the name is passed twice.
        return new ApeAppsPromotion(activity, "Pizza Chef", "1", version, "com.example.pizza", platform, "Pizza Chef", "abc", "com.example.pizza.files");
    }

    private void installPlayStore() {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=foo")), store);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static void click(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        // Waits until the dialog has closed, so the button's handler has run before the caller
        // checks prefs or intents.
        Host.idleUntil(() -> !dialog.isShowing());
    }

    private String nextPage() {
        // getNextStartedActivity removes the intent it returns, so each call checks the next page
        // opened.
        Intent next = shadowOf((Activity) activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next.getDataString();
    }

    @Test
    public void urlsAndMarketNamesFollowThePlatformCode() {
        // Platform "1" uses the market's own page for both rating and sharing.
        ApeAppsPromotion ape = launch("1", "1.0");
        assertEquals(STORE_PAGE, ape.getRateURL());
        assertEquals(STORE_PAGE, ape.getShareURL());
        assertEquals("Ape Market", ape.getMarketName());
        ApeAppsPromotion amazon = launch("3", "1.0");
        assertEquals("amzn://apps/android?p=com.example.pizza", amazon.getRateURL());
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=com.example.pizza", amazon.getShareURL());
        assertEquals("Amazon Appstore", amazon.getMarketName());
        // Platform "8" is named Opera Mobile Store but still rates through the market page.
        ApeAppsPromotion opera = launch("8", "1.0");
        assertEquals(STORE_PAGE, opera.getRateURL());
        assertEquals("Opera Mobile Store", opera.getMarketName());

        // Without a resolvable store, platform "2" reports "1" and falls back to the market page.
        ApeAppsPromotion noStore = launch("2", "1.0");
        assertEquals("1", noStore.getPlatform());
        assertEquals(STORE_PAGE, noStore.getRateURL());
        installPlayStore();
        ApeAppsPromotion play = launch("2", "1.0");
        assertEquals("market://details?id=com.example.pizza", play.getRateURL());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.pizza", play.getShareURL());
        assertEquals("Google Play", play.getMarketName());
    }

    @Test
    public void ratePromptOnTheSeventhLaunchOkOpensTheStore() throws Exception {
        // Six prompts on launches 1 to 6 show nothing, and the seventh opens the rate dialog.
        for (int i = 1; i < 7; i++) {
            launch("1", "1.0").presentRateIfTime(activity);
        }
        assertNull(ShadowDialog.getLatestDialog());
        launch("1", "1.0").presentRateIfTime(activity);
        assertEquals("Rate Pizza Chef", title(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Accepting sets run_count to 99 and opens the store page.
        assertEquals(99, prefs.getInt("run_count", 0));
        assertEquals(STORE_PAGE, nextPage());
    }

    @Test
    public void ratePromptNoAndCancelRestartTheCount() throws Exception {
        // Presetting run_count to 6 makes the next call the seventh without looping.
        prefs.edit().putInt("run_count", 6).commit();
        launch("1", "1.0").presentRateIfTime(activity);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Answering "no" resets the count to 0.
        assertEquals(0, prefs.getInt("run_count", -1));

        prefs.edit().putInt("run_count", 6).commit();
        launch("1", "1.0").presentRateIfTime(activity);
        latestDialog().cancel();
        // Cancelling also resets it, but only after posted work runs, hence the wait.
        Host.idleUntil(() -> prefs.getInt("run_count", -1) == 0);
    }

    @Test
    public void playReviewRunsInAppOrFallsBackToTheStorePage() throws Exception {
        installPlayStore();
        ApeAppsPromotion play = launch("2", "1.0");
        // reviewManager is assigned directly to swap in FakeReviewManager, which completes without
        // any UI. The sleep and idle let its tasks finish, and no started intent shows the in-app
        // flow was used.
        play.reviewManager = new FakeReviewManager(activity);
        play.launchRateUri(activity);
        Thread.sleep(200);
        Host.idle();
        assertNull(shadowOf((Activity) activity).getNextStartedActivity());

        // requestReviewFlow fails here, so the promotion must open the market details page
        // instead. launchReviewFlow throws, so reaching it would fail the test.
        play.reviewManager = new ReviewManager() {
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forException(new IllegalStateException("no review service"));
            }

            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                throw new AssertionError("no review info");
            }
        };
        play.launchRateUri(activity);
        Host.idleUntil(() -> shadowOf((Activity) activity).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.example.pizza", nextPage());
    }

    @Test
    public void updateCheckFromTheFifthLaunchOn() throws Exception {
        // start needs a feedback log path even though only the update check is used here.
        HttpsServer market = MarketStandIn.start(Files.createTempFile("feedback", ".log"));
        try {
            ApeAppsPromotion older = null;
            for (int i = 0; i < 5; i++) {
                older = launch("1", "2.7");
            }
            ApeAppsPromotion fifth = older;
            Host.idleUntil(fifth::updateReady);
            fifth.presentUpdate(activity);
            assertEquals("Update Available", title(latestDialog()));
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(STORE_PAGE, nextPage());

            // Clearing prefs and setting updateCount to 4 makes this single launch the fifth.
            prefs.edit().clear().putInt("updateCount", 4).commit();
            ApeAppsPromotion current = launch("1", "2.8.2");
            // The wait is on the update_ready key being stored, since updateReady may not report
            // true for a current version.
            Host.idleUntil(() -> prefs.contains("update_ready"));
            current.presentUpdate(activity);
            assertEquals("No Update", title(latestDialog()));
        } finally {
            market.stop(0);
        }
    }

    @Test
    public void playSwitchInvitationFromTheFifthLaunch() throws Exception {
        installPlayStore();
        // Launches 1 to 4 stay silent, and the fifth invites a switch to Google Play.
        for (int i = 1; i < 5; i++) {
            launch("1", "1.0").checkNagForGplaySwitch(activity);
        }
        assertNull(ShadowDialog.getLatestDialog());
        launch("1", "1.0").checkNagForGplaySwitch(activity);
        assertEquals("Switch to Google Play", title(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.example.pizza", nextPage());
        // Accepting stores -1, and declining with the count at 4 stores -4.
        assertEquals(-1, prefs.getInt("gplayNagCount", 0));

        prefs.edit().putInt("gplayNagCount", 4).commit();
        launch("1", "1.0").checkNagForGplaySwitch(activity);
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-4, prefs.getInt("gplayNagCount", 0));

        // not when the app is off Google Play, nor for a Google Play install
        Dialog declined = ShadowDialog.getLatestDialog();
        // With app_is_on_google_play false, no invitation appears. With platform "2" none appears
        // either, and assertSame confirms no new dialog was created.
        prefs.edit().putInt("gplayNagCount", 4).putBoolean("app_is_on_google_play", false).commit();
        launch("1", "1.0").checkNagForGplaySwitch(activity);
        prefs.edit().putInt("gplayNagCount", 4).putBoolean("app_is_on_google_play", true).commit();
        launch("2", "1.0").checkNagForGplaySwitch(activity);
        assertSame(declined, ShadowDialog.getLatestDialog());
    }
}

/*
 * Opens the feedback dialog through the panel's "Send Feedback" row and finds it by the tag
 * "feedbackdialog". Each test starts MarketStandIn with a fresh log file, so the log's size and
 * lines show exactly what, if anything, reached the server. The tests cover a successful post,
 * which closes the dialog with thanks; blank text and cancelling, which send nothing; a failed
 * send, which keeps the dialog open; and cancelling during a send. A final test checks the form
 * encoding on its own.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.Pair;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stubs.MarketStandIn;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private HttpsServer market;
    private Path log;
    private FeedbackDialog dialog;

    @Before
    public void setUp() throws Exception {
        log = Files.createTempFile("feedback", ".log");
        market = MarketStandIn.start(log);
        AppCompatActivity activity = Host.activity();
        NavbarFragment navbar = Host.navbar(activity, Host.promotion(activity, "Notes", "2", "2.1", "1", "abc"));
        navbar.setNavItemSelected(item -> { });
        Host.tap(navbar, "Send Feedback");
        // The dialog is shown through a fragment transaction, so it is only found after the main
        // thread has run.
        Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("feedbackdialog") != null);
        dialog = (FeedbackDialog) activity.getSupportFragmentManager().findFragmentByTag("feedbackdialog");
    }

    @After
    public void tearDown() {
        market.stop(0);
    }

    private void submit(String text) {
        ((EditText) dialog.getView().findViewById(R.id.etFeedbackContent)).setText(text);
        dialog.getView().findViewById(R.id.btnFeedbackSubmit).performClick();
    }

    @Test
    public void submitPostsTheFormThanksAndCloses() throws Exception {
        assertTrue(((TextView) dialog.getView().findViewById(R.id.tvFeedbackInfo)).getText().toString().contains("improve Notes."));
        submit("More pizza toppings & sizes = más");
        Host.idleUntil(() -> !dialog.isAdded());
        // The expected log line has the submitted text with "&", "=" and "á" unchanged, which
        // shows the encoded form decodes back to what was typed.
        assertEquals(List.of("a=2\tp=1\tc=More pizza toppings & sizes = más\tv=1.0\td=" + Build.MODEL + "\tape=Unknown"),
                Files.readAllLines(log));
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankFeedbackSendsNothingAndCancelCloses() throws Exception {
        // Text made only of spaces counts as blank, so nothing is posted and the dialog stays
        // open.
        submit("   ");
        Thread.sleep(300);
        Host.idle();
        assertTrue(dialog.isAdded());
        assertEquals(0, Files.size(log));

        dialog.getView().findViewById(R.id.btnFeedbackCancel).performClick();
        Host.idleUntil(() -> !dialog.isAdded());
        assertEquals(0, Files.size(log));
    }

    @Test
    public void failedSendKeepsTheFeedbackOpen() throws Exception {
        market.stop(0);
        submit("Dark mode please");
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your feedback could not be sent. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isAdded());
    }

    @Test
    public void cancelWhileSendingClosesWithoutThanks() throws Exception {
        FragmentManager fragments = dialog.getParentFragmentManager();
        submit("Bigger fonts");
        dialog.getView().findViewById(R.id.btnFeedbackCancel).performClick();
        // The pending dismiss is applied first; the log then growing shows the post still
        // finished, and the null toast shows that no thanks appeared after the dialog closed.
        fragments.executePendingTransactions();
        Host.idleUntil(() -> log.toFile().length() > 0);
        Thread.sleep(300);
        Host.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getQueryEncodesTheFormInOrder() throws Exception {
        // Space becomes "+", "&" becomes %26 and "=" becomes %3D; "ñ" becomes its two UTF-8 bytes
        // C3 B1. The pairs are joined with "&" in list order.
        assertEquals("c=a+%26+b%3Dc&d=%C3%B1",
                ApeMarketStatLogger.getQuery(List.of(new Pair("c", "a & b=c"), new Pair("d", "ñ"))));
    }
}

/*
 * Builds the Robolectric fixtures the library's tests share: a resumed AppCompat activity, a
 * promotion with fixed package and files names, and a navbar fragment committed into that
 * activity's content view. The row helpers read texts back through the list adapter and tap rows
 * by their text. idle and idleUntil drain the main looper, so that posted work and results from
 * background threads land before a test asserts.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A host app's part in the tests: an AppCompat activity with the navbar in it. */
class Host {
    static AppCompatActivity activity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup() because setup runs onCreate, and AppCompat views need an
        // AppCompat theme by then.
        controller.get().setTheme(R.style.Theme_AppCompat_Light);
        return controller.setup().get();
    }

    static ApeAppsPromotion promotion(Context context, String name, String id, String version, String platform, String apiKey) {
        // Only name, id, version, platform and apiKey vary between callers. name is passed in two
        // positions, and the other arguments stay fixed.
        return new ApeAppsPromotion(context, name, id, version, "com.example.app", platform, name, apiKey, "com.example.app.files");
    }

    static NavbarFragment navbar(AppCompatActivity activity, ApeAppsPromotion promotion) {
        NavbarFragment navbar = addNavbar(activity);
        navbar.initNavbar(false, "", promotion, false, false);
        return navbar;
    }

    static NavbarFragment addNavbar(AppCompatActivity activity) {
        // ImageLoader is a process-wide singleton, so it is configured once and later tests in the
        // same JVM reuse it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity));
        }
        NavbarFragment navbar = new NavbarFragment();
        // commitNow is used rather than commit, so the fragment's view exists when this returns;
        // list() and every getView() caller rely on it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, navbar).commitNow();
        return navbar;
    }

    static ListView list(NavbarFragment navbar) {
        return navbar.getView().findViewById(R.id.lv_items);
    }

    /** The rows' texts as the list's row views show them. */
    static List<String> rows(NavbarFragment navbar) {
        ListView list = list(navbar);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter inflate and bind a fresh row, so the
            // text reflects the adapter's data for that position.
            TextView text = list.getAdapter().getView(i, null, list).findViewById(R.id.navbar_item_text);
            rows.add(text.getText().toString());
        }
        return rows;
    }

    static void tap(NavbarFragment navbar, String row) {
        ListView list = list(navbar);
        // A row text that is not present gives -1 from indexOf, and that value is passed on as
        // both position and id.
        int position = rows(navbar).indexOf(row);
        list.performItemClick(null, position, position);
    }

    static void idle() {
        // Runs only the tasks already due on the paused main looper. It does not wait for other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            // The sleep gives background threads time to post between drains. The final assert
            // fails the test if the condition never held.
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}

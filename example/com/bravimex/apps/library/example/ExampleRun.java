/*
 * setup() drives the activity through create, start and resume, so onStart's panel setup has
 * already run before the rows are read.
 */
package com.bravimex.apps.library.example;

import android.widget.ListView;

import com.bravimex.apps.library.NavbarItem;
import com.bravimex.apps.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the example under Robolectric, prints the navbar's rows and taps the first one:
 * mvn -B -P example test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_items);
        System.out.println("Navbar rows:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + ((NavbarItem) list.getAdapter().getItem(i)).getText());
        }
        // Position 0 with a null view and id 0 fires the list's item click listener;
        // getTextOfLatestToast returns null if no toast was shown.
        list.performItemClick(null, 0, 0);
        System.out.println("Tapped the first row: " + ShadowToast.getTextOfLatestToast());
    }
}

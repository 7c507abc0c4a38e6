/*
 * Hosts the navigation panel in a plain activity: onCreate sets an AppCompat theme, sets up the
 * process-wide ImageLoader, builds the promotion details and attaches a NavbarFragment to the
 * content area at once. onStart then fills the panel with its settings, one extra command and a
 * listener that toasts the chosen row's text, but only while the fragment reports no account
 * helper.
 */
package com.bravimex.apps.library.example;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravimex.apps.library.ApeAppsPromotion;
import com.bravimex.apps.library.NavbarFragment;
import com.bravimex.apps.library.NavbarItem;
import com.bravimex.apps.library.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * A host app's part: the side navigation panel with one command of its own.
 */
public class ExampleActivity extends AppCompatActivity {
    private NavbarFragment navbar;
    private ApeAppsPromotion promotion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, or the AppCompat window is built without
        // it.
        setTheme(R.style.Theme_AppCompat_Light);
        super.onCreate(savedInstanceState);
        // ImageLoader is a single shared instance, and it is set up only once per process.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
        promotion = new ApeAppsPromotion(this, "Notes", "2", "2.1", "com.example.notes", "1", "Notes", "abc", null);
        navbar = new NavbarFragment();
        // commitNow attaches the fragment synchronously, so its view is in place by the time
        // onStart runs.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, navbar).commitNow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // the panel's view exists from here on
        if (navbar.getApeAppsAccountHelper() == null) {
            navbar.initNavbar(false, "Notes for Android.", promotion, false, false);
            navbar.addPrimaryCommand(new NavbarItem("New Note", "share", null, "newnote"));
            navbar.setNavItemSelected(new NavbarFragment.onItemSelectedListener() {
                @Override
                public void onItemSelected(NavbarItem item) {
                    Toast.makeText(ExampleActivity.this, "Selected " + item.getText(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}

/*
 * Builds the list request as soon as the helper is created and runs CategoryFetcher right away;
 * nothing else has to be called. The background step reads the reply's first line. onPostExecute,
 * back on the main thread, parses it into two parallel arrays of names and page URLs. A failure or
 * an empty list always ends in a toast. The dialog appears only when showList is set, and tapping
 * an entry opens the URL at the same index.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * Fetches the market's apps of one category, or the latest updates without one, and lists them in
 * a dialog; tapping an app opens its page.
 */
public class ApeCategoryHelper {
    private Activity activity;
    private String category;
    private boolean showList;
    private boolean darkMode;

    /**
     * Creating the helper starts the fetch; showList shows the apps once they arrive.
     */
    public ApeCategoryHelper(Activity activity, String category, String platform, String apeMarketId, boolean showList, boolean darkMode) {
        this.activity = activity;
        this.category = category;
        this.showList = showList;
        this.darkMode = darkMode;

        // URLEncoder.encode throws a checked exception, hence the try. A category of "Board Games"
        // becomes c=Board+Games, and a null category leaves c empty for the latest updates.
        // Platform and id go in unencoded.
        try {
            String listURL = "https://market.ape-apps.com/app_resources/category_apps.php?c="
                    + (category == null ? "" : URLEncoder.encode(category, "UTF-8"))
                    + "&p=" + platform + "&a=" + apeMarketId;
            new CategoryFetcher().execute(listURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the reply is one JSON array of apps, each with its "name" and page "url"
    private class CategoryFetcher extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            try {
                // A plain GET with no timeouts set; a failure returns null.
                URLConnection conn = new URL(urls[0]).openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String reply = reader.readLine();
                reader.close();
                return reply;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        protected void onPostExecute(String reply) {
            final String[] names;
            final String[] urls;
            try {
                // A null or malformed reply throws here and ends in the "Could not load" toast.
                JSONArray apps = new JSONArray(reply);
                names = new String[apps.length()];
                urls = new String[apps.length()];
                // If any entry lacks "name" or "url", the whole list fails, not just that entry.
                for (int i = 0; i < apps.length(); i++) {
                    names[i] = apps.getJSONObject(i).getString("name");
                    urls[i] = apps.getJSONObject(i).getString("url");
                }
            } catch (Exception e) {
                Toast.makeText(activity, "Could not load the app list.", Toast.LENGTH_LONG).show();
                return;
            }
            if (names.length == 0) {
                Toast.makeText(activity, "No apps found.", Toast.LENGTH_LONG).show();
                return;
            }
            // The toasts above are shown even when showList is false; this flag only controls the
            // dialog.
            if (!showList) {
                return;
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, ApeAppsAccountHelper.dialogTheme(darkMode));
            alertDialog.setTitle(category == null ? "Latest Updates" : category);
            alertDialog.setItems(names, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row's index, and the same index in urls holds that app's
                    // page, because both arrays are filled in one loop.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[which])));
                }
            });
            alertDialog.create().show();
        }
    }
}

package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Builds store-specific rate, share and feature URLs from the platform code. It keeps launch
 * counters in the "aap_prefs" preferences, drives the rating prompt and checks the Ape Market for
 * updates.
 */
public class ApeAppsPromotion {
    private Context context;           // global context from the calling activity

    // variables we pass in
    private String applicationName;         // name of the application, ie "Cone Of Uncertainty"
    private String applicationID;           // Ape Market application_id
    private String applicationVersion;      // version of our app, ie "1.61"
    private String packageName;             // Ej com.bravimex.apps.zzzzz
    private String platform;                // gplay, amazon, slide me, samsung apps, etc
    private String localizedName;           // The name of the app suitable for showing in a title
    private String apeAccountApiKey;        // developer account info
    private String ourFileProvider;         // File Provider

    // variables we figure out
    private String marketName;              // name of the market
    private String rateURL;                 // dedicated rate URL for the given market
    private String shareURL;                // dedicated sharing URL for the given market
    private String featuredPrefix;          // dedicated market featuring prefix for the given market
    private String updateLocation;          // pending new version

    // some local bookkeeping vars
    private int run_count = 0;              // increment each run, then ping at 7 for rating.
    private int gPlayCode = 0;              // google play license status code

    // flags
    private boolean updateAvailable = false;        // is an update pending
    private boolean gplaySwitchAvailable = false;   // show gplay nag?

    // google play reviews
    ReviewManager reviewManager = null;

    // constructor
    public ApeAppsPromotion(Context context, String applicationName, String applicationID, String applicationVersion,
                            String packageName, String platform, String localizedName, String apeAccountApiKey, String ourFileProvider) {
        Log.d("APE APPS PROMOTION", "here 1");
        // set locals
        this.context = context;
        this.applicationName = applicationName;
        this.applicationID = applicationID;
        this.applicationVersion = applicationVersion;
        this.packageName = packageName;
        this.platform = platform;
        this.localizedName = localizedName;
        this.apeAccountApiKey = apeAccountApiKey;
        this.ourFileProvider = ourFileProvider;

        // pull in our shared prefs
        SharedPreferences prefs = context.getSharedPreferences(
                "aap_prefs", Context.MODE_PRIVATE);

        // if they are listed as a google play install but we can't find gplay, just go ahead and send them down the APK path
        if (this.platform.contentEquals("2")) {
            // This must run before the URLs are chosen. A "2" install without a Play Store handler
            // gets the Ape Market URLs and the platform "1" update checks.
            if (!hasGooglePlayMarket(context)) {
                this.platform = "1";
            }
        }

        // figure out the proper rateing URL
        marketName = "Ape Market";
        rateURL = "https://market.ape-apps.com/" + this.applicationName.toLowerCase().replace(" ", "-") + ".html";
        shareURL = rateURL;
        featuredPrefix = "https://market.ape-apps.com/app.php?app=";

        if (this.platform.contentEquals("2")) {
            // google play
            rateURL = "market://details?id=" + this.packageName;
            shareURL = "https://play.google.com/store/apps/details?id=" + this.packageName;
            featuredPrefix = "market://details?id=";
            marketName = "Google Play";
        }
        if (this.platform.contentEquals("3")) {
            // amazon appstore
            rateURL = "amzn://apps/android?p=" + this.packageName;
            shareURL = "https://www.amazon.com/gp/mas/dl/android?p=" + this.packageName;
            featuredPrefix = "amzn://apps/android?p=";
            marketName = "Amazon Appstore";
        }
        if (this.platform.contentEquals("7")) {
            // slide me
            rateURL = "sam://details?id=" + this.packageName;
            shareURL = "https://slideme.org/app/" + this.packageName;
            featuredPrefix = "sam://details?id=";
            marketName = "SlideMe";
        }
        // Codes 8, 9, 11 and 12 change only the market name and keep the Ape Market URLs.
        if (this.platform.contentEquals("8")) {
            // Opera
            marketName = "Opera Mobile Store";
        }
        if (this.platform.contentEquals("9")) {
            // Anzhi
            marketName = "Anzhi Market";
        }
        if (this.platform.contentEquals("11")) {
            // GetJar
            marketName = "GetJar";
        }
        if (this.platform.contentEquals("12")) {
            // Aptoide
            marketName = "Aptoide";
        }

        // Returning here skips the counters. run_count then stays 0, so presentRateIfTime never
        // prompts, and updateReady() stays false.
        if (this.applicationID.contentEquals("0")) {
            // we don't get to bump counts or check for updates
            return;
        }

        int updateCount = 0;
        if (this.platform.contentEquals("7")) {
            // With platform "7" this only seeds gplayNagCount, because update checks run only for
            // platform "1".
            updateCount = -5; // give them a grace period for updates as well
        }
        // gplay switch count, same starting default as the update count
        int gplayNagCount = updateCount;

        // pull other counters out of prefs
        updateCount = prefs.getInt("updateCount", updateCount);
        gplayNagCount = prefs.getInt("gplayNagCount", gplayNagCount);
        run_count = prefs.getInt("run_count", 0);
        updateAvailable = prefs.getBoolean("update_ready", false);
        updateLocation = prefs.getString("update_location", "0");

        // If it's been more than three starts, force a check for updates.
        if ((updateCount > 3) && (this.platform.contentEquals("1"))) {
            new checkForUpdate().execute();
            updateCount = 1;
        }

        // Likewise after more than three starts, invite installs from other markets to Google Play.
        if ((gplayNagCount > 3) && !this.platform.contentEquals("2") && getIsOnGplay(context) && hasGooglePlayMarket(context)) {
            gplaySwitchAvailable = true;
        }

        // bump counters
        updateCount++;
        gplayNagCount++;
        // The 7th counted launch reads 6 and makes it 7. After a rating the count is 99, so it
        // only climbs past 7 and never prompts again.
        run_count++;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("run_count", run_count);
        editor.putInt("updateCount", updateCount);
        editor.putInt("gplayNagCount", gplayNagCount);
        editor.apply();
    }

    public void presentRateIfTime(Context c) {
        // Matches exactly 7. Each call during that run shows the prompt again.
        if (run_count == 7) {
            ping_for_rate(c);
        }
    }


    // static method to extract whether the app is currently listed on the play market
    public static boolean getIsOnGplay(Context a) {
        // shared prefs
        SharedPreferences prefs = a.getSharedPreferences(
                "aap_prefs", Context.MODE_PRIVATE);

        // Defaults to true when the key has never been stored.
        return prefs.getBoolean("app_is_on_google_play", true);
    }

    /**
     * For platform "2", c must be an Activity because it is cast for the in-app review flow. Other
     * platforms need an installed handler for the rateURL scheme, or startActivity throws.
     */
    public void launchRateUri(Context c) {
        // check which platform we're told we're installed on
        if (platform.contentEquals("2")) {
            // check if in-app features are available
            if (reviewManager == null) {
                // Created on first use and reused after that.
                reviewManager = ReviewManagerFactory.create(c);
            }

            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow((Activity) c, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                        Log.d("Ape Apps Promotion", "Review Completed");
                    });
                } else {
                    // There was some problem, fall back to the market link.
                    launchReviewFlowOldFashionedWay(c);
                }
            });
        } else {
            // create the arguments for the intent
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(rateURL));
            c.startActivity(i);
        }
    }

    private void launchReviewFlowOldFashionedWay(Context c) {
        // create the arguments for the intent
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(rateURL));
        c.startActivity(i);
    }

    private void ping_for_rate(final Context c) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);

        // set title and info
        alertDialog.setTitle(c.getString(R.string.rate_me_nagger_title) + " " + localizedName);

        // make it so they can escape this
        alertDialog.setCancelable(true);

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton(
                c.getString(R.string.dialog_ok_option),
                new DialogInterface.OnClickListener() {
                    // The count is saved as 99 before the store opens, so the prompt stays retired
                    // even if launching the store fails.
                    public void onClick(DialogInterface dialog, int which) {
                        // set run count high so they don't see this again
                        run_count = 99; // 99 = rated and done with this nag
                        // pull in our shared prefs
                        SharedPreferences prefs = context.getSharedPreferences(
                                "aap_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("run_count", run_count);
                        editor.apply();
                        // launch the rate screen
                        launchRateUri(c);
                    }
                });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton(
                c.getString(R.string.dialog_harsh_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" and cancel both restart the count, so the prompt returns on the 7th
                        // launch after this one.
                        resetRunCount();
                    }
                });

        // and what to do if they click the 'cancel' flag on the page
        alertDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resetRunCount();
                    }
                }
        );

        // Setting our icon and message
        alertDialog.setMessage(c.getString(R.string.general_greeting) + "  " + c.getString(R.string.general_thanks_for) + " " + localizedName + ".  " + c.getString(R.string.rate_me_nagger_plea));

        // Showing Alert Message

        try {
            // If show() throws, the prompt is skipped and run_count stays 7. The next launch makes
            // it 8, so this cycle never prompts again.
            alertDialog.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes through the constructor's context, not the dialog's context.
     */
    private void resetRunCount() {
        // and set run count back to 0 so they see this again
        run_count = 0; // 0 run count = not rated

        // pull in our shared prefs
        SharedPreferences prefs = context.getSharedPreferences(
                "aap_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("run_count", run_count);
        editor.apply();
    }

    /*
        checkNagForGplaySwitch()
        =================
        Controls a popup which invites switching the primary distrib for this app to google play.
        If the user confirms the request, it opens google play to this app's listing.

     */
    public void checkNagForGplaySwitch(Context c) {
        // Returns immediately unless gplaySwitchAvailable is set.
        if (!gplaySwitchAvailable) {
            // if we're not set to do this, just short circuit out
            return;
        }

        AlertDialog.Builder gplayAlertDialog = new AlertDialog.Builder(c);

        // set title and info
        gplayAlertDialog.setTitle(c.getString(R.string.gplay_nag_header));

        // make it so they can escape this
        gplayAlertDialog.setCancelable(true);

        // Setting Positive "Yes" Button
        gplayAlertDialog.setPositiveButton(
                c.getString(R.string.dialog_ok_option),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // open google play market
                        Intent dlIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName));
                        c.startActivity(dlIntent);

                        // pull in our shared prefs
                        SharedPreferences prefs = context.getSharedPreferences(
                                "aap_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Accepting stores -1. The next launch's bump turns it into 0.
                        editor.putInt("gplayNagCount", -1);
                        editor.apply();
                    }
                });

        // Setting Negative "NO" Button
        gplayAlertDialog.setNegativeButton(
                c.getString(R.string.dialog_soft_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // don't nag them for a while
                        SharedPreferences prefs = context.getSharedPreferences(
                                "aap_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Declining stores -4, which leaves the count three launches behind where
                        // accepting would put it.
                        editor.putInt("gplayNagCount", -4);
                        editor.apply();
                    }
                });

        // and what to do if they click the 'cancel' flag on the page
        gplayAlertDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // don't nag them for a while
                        SharedPreferences prefs = context.getSharedPreferences(
                                "aap_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("gplayNagCount", -4);
                        editor.apply();
                    }
                }
        );

        // Setting our icon and message
        gplayAlertDialog.setMessage(localizedName + "  " + c.getString(R.string.gplay_nag_body));

        // Showing Alert Message
        gplayAlertDialog.create().show();
    }

    public void presentUpdate(final Activity c) {
        if (!updateAvailable) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);

            // set title and info
            alertDialog.setTitle(c.getString(R.string.auto_updater_no_update_header));

            // make it so they can escape this
            alertDialog.setCancelable(true);

            // Setting Positive "Yes" Button
            alertDialog.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // just OK their outa there.
                        }
                    });

            // and what to do if they click the 'cancel' flag on the page
            alertDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // just bail
                        }
                    }
            );

            // Setting our icon and message
            alertDialog.setMessage(c.getString(R.string.auto_updater_no_update_message) + " " + localizedName + ".");

            // Showing Alert Message
            alertDialog.create().show();
        } else {
            /*
            If an update is available, pop this up.
             */
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(c);

            // set title and info
            alertDialog.setTitle(c.getString(R.string.auto_updater_update_available_header));

            // make it so they can escape this
            alertDialog.setCancelable(true);

            // Setting Positive "Yes" Button
            alertDialog.setPositiveButton(
                    c.getString(R.string.dialog_download),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // create the arguments for the intent
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // The download button opens rateURL, the store page chosen in the
                            // constructor.
                            i.setData(Uri.parse(rateURL));
                            c.startActivity(i);
                        }
                    });

            // Setting Negative "NO" Button
            alertDialog.setNegativeButton(
                    c.getString(R.string.dialog_soft_no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // eh, nothing
                        }
                    });

            // and what to do if they click the 'cancel' flag on the page
            alertDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // nothing
                        }
                    }
            );

            // Setting our icon and message
            alertDialog.setMessage(c.getString(R.string.auto_updater_update_available_prompt) + " " + localizedName + " on the Ape Market.  " + c.getString(R.string.auto_updater_update_available_reason));

            // Showing Alert Message
            alertDialog.create().show();
        }
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
    }

    public static boolean hasGooglePlayMarket(Context a) {
        List<ResolveInfo> otherApps = getMarketHandlers(a);
        for (ResolveInfo otherApp : otherApps) {
            String otherAppName = otherApp.activityInfo.packageName;
            if (otherAppName.contains("com.android.vending")) {
                return true;
            }
        }
        return false;
    }

    public static List<ResolveInfo> getMarketHandlers(Context mContext) {
        final Intent marketIntent = new Intent();
        marketIntent.setAction(Intent.ACTION_VIEW);
        marketIntent.setData(Uri.parse("market://search?q=foo"));
        final PackageManager packageManager = mContext.getPackageManager();
        return packageManager.queryIntentActivities(marketIntent, 0);
    }

    /*
        updateReady() - returns true / false for availability for pending update.
     */
    public boolean updateReady() {
        return updateAvailable;
    }

    /*
        checkForUpdates()
        =================
        This launches a background thread to check for update availability on the remote server.
        The update flag then becomes available via updateReady().
     */
    private class checkForUpdate extends AsyncTask<String, Void, String> {

        /**
         * The server's first reply line is "current", a blank line, or an update location. A null
         * file provider returns null, which leaves every stored value unchanged.
         */
        protected String doInBackground(String... nameValuePairs) {
            Log.d("APE APPS PROMOTION", "BG 1");

            // without a file provider, skip the check
            if (ourFileProvider == null) {
                return null;
            }

            String retval = "fail";

            try {
                String checkURL = "https://market.ape-apps.com/app_resources/new_check_for_updates.php?a=" + applicationID + "&v=" + applicationVersion + "&p=" + platform;
                Log.d("ApeAppsPromotion", "checking: " + checkURL);
                URL url = new URL(checkURL);
                URLConnection conn = url.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                retval = reader.readLine();
                reader.close();
            } catch (Exception e) {
                Log.d("APE APPS PROMOTION", "BG 2");
                // Any network or read error becomes "fail", and the stored flag and location are
                // kept.
                retval = "fail";
            }
            return retval;
        }

        protected void onPostExecute(String whatSayYou) {
            // shared prefs
            SharedPreferences prefs;
            SharedPreferences.Editor editor;

            // pull in our shared prefs
            prefs = context.getSharedPreferences(
                    "aap_prefs", Context.MODE_PRIVATE);
            editor = prefs.edit();

            // Null also arrives when the server sends an empty body.
            if (whatSayYou == null) {
                // no check was made
                return;
            }

            if (whatSayYou.contentEquals("fail")) {
                // the check failed
                return;
            }

            if (whatSayYou.contentEquals("current")) {
                // app is up to date
                editor.putBoolean("update_ready", false);
                editor.apply();
                return;
            }

            // if we got completely nothing, discard
            if (whatSayYou.trim().length() < 1)
                return;

            // so, if we got here, we have an update.  let's set the flag.
            updateLocation = whatSayYou;
            updateAvailable = true;
            editor.putBoolean("update_ready", true);
            editor.putString("update_location", updateLocation);
            editor.apply();
            Log.d("ApeAppsPromotion", "updateLocation: " + updateLocation);
        }


    }

    // getters
    public String getApeAppsApiKey() {
        return apeAccountApiKey;
    }

    public String getApeMarketId() {
        return applicationID;
    }

    public String getAppName() {
        return applicationName;
    }

    public String getAppVersion() {
        return applicationVersion;
    }

    public String getFeaturePrefix() {
        return featuredPrefix;
    }

    public String getMarketName() {
        return marketName;
    }

    public String getPlatform() {
        return platform;
    }

    public String getRateURL() {
        return rateURL;
    }

    public String getShareURL() {
        return shareURL;
    }

}

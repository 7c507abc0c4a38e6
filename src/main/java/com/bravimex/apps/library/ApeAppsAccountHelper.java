/*
 * Treats a stored "account_username" as the sign-in state, so every helper that opens the same
 * preferences file agrees on it. presentLoginDialog gathers the fields, and LoginSender posts them
 * off the main thread. Its onPostExecute then hands the parsed reply to setLoggedIn, which writes
 * or clears both keys and tells the status listener. The options dialog sends its first item to
 * the premium listener and its second to setLoggedIn(null, null). Every dialog takes its style
 * from dialogTheme, which ApeCategoryHelper also uses.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Signs the user in to their market account, keeps the account in the "aaah_prefs" preferences
 * and shows the account options and about dialogs.
 */
public class ApeAppsAccountHelper {
    private Activity activity;
    private String appName;
    private String apeMarketId;
    private String apiKey;
    private boolean darkMode;
    /**
     * A private file shared by all helpers in the app, so a new panel's helper sees an account
     * that was signed in through another one.
     */
    private SharedPreferences prefs;

    /**
     * Each listener kind holds one value: setting another replaces it, and null removes it.
     */
    private onLoginStatusChange loginStatusListener = null;
    private onPremiumRequestedListener premiumRequestedListener = null;

    public interface onLoginStatusChange {
        void onLoginStatusChanged(boolean isLoggedIn);
    }

    public interface onPremiumRequestedListener {
        void onPremiumRequested();
    }

    public ApeAppsAccountHelper(Activity activity, String appName, String apeMarketId, String apiKey, boolean isTv, boolean darkMode) {
        this.activity = activity;
        this.appName = appName;
        this.apeMarketId = apeMarketId;
        this.apiKey = apiKey;
        this.darkMode = darkMode;
        this.prefs = activity.getSharedPreferences("aaah_prefs", Context.MODE_PRIVATE);
    }

    /**
     * A listener set while an account is signed in hears true once the caller's current work on
     * the main thread is done: NavbarFragment sets it before it looks up its views.
     */
    public void setOnLoginStatusListener(final onLoginStatusChange listener) {
        this.loginStatusListener = listener;
        // A listener set while signed out hears nothing until setLoggedIn runs.
        if (listener != null && getIsAccountLoggedIn()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoginStatusChanged(true);
                }
            });
        }
    }

    public void setOnPremiumRequestedListener(onPremiumRequestedListener listener) {
        this.premiumRequestedListener = listener;
    }

    /**
     * Only the name decides this; the stored picture is not checked.
     */
    public boolean getIsAccountLoggedIn() {
        return getAccountUsername() != null;
    }

    public String getAccountUsername() {
        return prefs.getString("account_username", null);
    }

    // the dark or light dialog theme, for this helper's dialogs and the category list
    static int dialogTheme(boolean darkMode) {
        return darkMode ? R.style.Theme_AppCompat_Dialog_Alert : R.style.Theme_AppCompat_Light_Dialog_Alert;
    }

    /**
     * A null username removes both keys together. apply writes to disk later, but the in-memory
     * values change at once, so getIsAccountLoggedIn right after this already returns the new
     * state.
     */
    private void setLoggedIn(String username, String picture) {
        SharedPreferences.Editor editor = prefs.edit();
        if (username == null) {
            editor.remove("account_username");
            editor.remove("account_picture");
        } else {
            editor.putString("account_username", username);
            editor.putString("account_picture", picture);
        }
        editor.apply();

        if (loginStatusListener != null) {
            // Called on the caller's thread, which is the main thread for both callers: true after
            // a sign-in, false after a sign-out. A second sign-out reports false again.
            loginStatusListener.onLoginStatusChanged(username != null);
        }
    }

    public void presentLoginDialog() {
        final EditText etUsername = new EditText(activity);
        etUsername.setHint("Account name");
        final EditText etPassword = new EditText(activity);
        etPassword.setHint("Password");
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(etUsername);
        fields.addView(etPassword);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, dialogTheme(darkMode));
        alertDialog.setTitle("Sign in to " + appName);
        alertDialog.setView(fields);
        alertDialog.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the name is trimmed, so a name made only of spaces counts as empty, while
                // spaces in the password are sent as typed.
                String username = etUsername.getText().toString().trim();
                String password = etPassword.getText().toString();
                // both fields are needed before anything is sent
                if (username.length() == 0 || password.length() == 0) {
                    Toast.makeText(activity, "Enter your account name and password.", Toast.LENGTH_LONG).show();
                    // The positive button has already closed the dialog, so the user has to open
                    // it again to retry.
                    return;
                }
                // getQuery keeps this order, so the body is a=…&k=…&u=…&pw=…, with each value
                // URL-encoded.
                List<Pair> params = new ArrayList<Pair>();
                params.add(new Pair("a", apeMarketId));
                params.add(new Pair("k", apiKey));
                params.add(new Pair("u", username));
                params.add(new Pair("pw", password));
                new LoginSender().execute(params);
            }
        });
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.create().show();
    }

    public void showAccountOptionsDialog(boolean darkMode, boolean isTv) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, dialogTheme(darkMode));
        // The signed-in name becomes the title; item 0 asks for premium and any other item signs
        // out.
        alertDialog.setTitle(getAccountUsername());
        alertDialog.setItems(new String[]{"Remove Advertising", "Sign out"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // With no premium listener set, choosing the first item does nothing.
                    if (premiumRequestedListener != null) {
                        premiumRequestedListener.onPremiumRequested();
                    }
                } else {
                    setLoggedIn(null, null);
                }
            }
        });
        alertDialog.create().show();
    }

    public void showAboutMenu(boolean darkMode, boolean isTv, String version, String description, String platform) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, dialogTheme(darkMode));
        alertDialog.setTitle("About " + appName);
        // For example, description "Notes for Android." and version "2.1" give that text, a blank
        // line, "Version: 2.1" and then the platform line.
        alertDialog.setMessage(description + "\n\nVersion: " + version + "\nPlatform: " + platform);
        alertDialog.setPositiveButton("Ok", null);
        alertDialog.create().show();
    }

    public void addProfilePicToImageview(ImageView imageView, boolean isNavbarIcon) {
        // Displays whatever picture URL was stored at sign-in.
        ImageLoader.getInstance().displayImage(prefs.getString("account_picture", null), imageView);
    }

    /**
     * Posts the sign-in form. The reply's first line is the account name and its picture URL,
     * separated by a tab; anything else is a refusal.
     */
    private class LoginSender extends AsyncTask<List<Pair>, Void, String> {
        @Override
        protected String doInBackground(List<Pair>... pairs) {
            try {
                URL loginUrl = new URL("https://market.ape-apps.com/app_resources/account_login.php");
                HttpURLConnection conn = (HttpURLConnection) loginUrl.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // Only the connect step has a time limit of 8 seconds; reading the reply has none.
                conn.setConnectTimeout(8000);
                conn.setDoOutput(true);

                // The body has to be fully written and closed before getInputStream sends the
                // request and waits for the reply.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(ApeMarketStatLogger.getQuery(pairs[0]));
                writer.flush();
                writer.close();
                os.close();

                // Only the first line counts. An empty body gives null, and an HTTP error status
                // makes getInputStream throw, which ends in the catch.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String reply = br.readLine();
                br.close();
                return reply;
            } catch (Exception e) {
                e.printStackTrace();
                // "fail" contains no tab, so onPostExecute takes it as a refusal.
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            String[] account = result == null ? new String[0] : result.split("\t");
            if (account.length == 2 && account[0].trim().length() > 0) {
                setLoggedIn(account[0], account[1]);
            } else {
                Toast.makeText(activity, "Sign in failed.", Toast.LENGTH_LONG).show();
            }
        }
    }
}

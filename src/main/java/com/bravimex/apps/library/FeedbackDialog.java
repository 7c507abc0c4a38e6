/*
 * Shows a feedback form as a dialog fragment and posts what the user types, together with app,
 * device and account details, to a web endpoint. newInstance picks a dark or light dialog theme
 * and packs its inputs into the fragment arguments; onCreateView reads them back into fields,
 * binds the views and colours them. Submit runs engageSubmit, which builds name/value pairs and
 * hands them to DataSender, an AsyncTask that posts them off the main thread. In onPostExecute it
 * either thanks the user and closes, or re-enables Submit. A host that wants to fill the info text
 * must wait for the created-view callback, because the info view exists only after onCreateView.
 */
package com.bravimex.apps.library;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FeedbackDialog extends DialogFragment {
    /**
     * These four values are filled from the arguments in onCreateView, so they are unset until the
     * view exists.
     */
    private String apeMarketId;
    private String platform;
    private String device;
    private String apeAppsAccount;
    private boolean isTv;
    private Button btnCancel,btnSubmit;
    private EditText feedbackContent;
    private TextView tvInfo;
    /**
     * Optional hook fired from onViewCreated; while it is null nobody is told.
     */
    private onDialogCreatedListener dialogCreated = null;

    public interface onDialogCreatedListener{
        void onDialogCreated();
    }

    /**
     * Stores every input in the arguments bundle rather than in fields, so onCreateView can read
     * them back; the keys written here must match the ones read there. For example, isTv true
     * gives the dark device dialog theme and, later, white text on a #222222 background.
     */
    public static FeedbackDialog newInstance(String apeMarketId, String platform, String apeAppsAccount, Boolean isTv){
        FeedbackDialog fd = new FeedbackDialog();
        if(isTv) {
            fd.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        }
        else{
            fd.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog);
        }
        Bundle args = new Bundle();
        args.putString("platform", platform);
        args.putString("apeMarket", apeMarketId);
        args.putBoolean("tv", isTv);
        args.putString("ape", apeAppsAccount);

        fd.setArguments(args);
        return fd;
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        View feedbackView = inflator.inflate(R.layout.feedback_dialog, container, false);
        getDialog().setTitle("Sign In");

        Bundle arguments = getArguments();
        apeMarketId = arguments.getString("apeMarket");
        platform = arguments.getString("platform");
        isTv = arguments.getBoolean("tv");
        apeAppsAccount = arguments.getString("ape");
        // A null or whitespace-only account is sent as Unknown, so the ape parameter is never
        // blank.
        if(apeAppsAccount == null || apeAppsAccount.trim().length() == 0)
            apeAppsAccount = "Unknown";
        // The model is read here rather than passed in, so it describes the device the dialog runs
        // on.
        device = android.os.Build.MODEL;

        btnCancel = feedbackView.findViewById(R.id.btnFeedbackCancel);
        tvInfo = feedbackView.findViewById(R.id.tvFeedbackInfo);
        btnSubmit = feedbackView.findViewById(R.id.btnFeedbackSubmit);
        feedbackContent = feedbackView.findViewById(R.id.etFeedbackContent);
        TextView tvTitle = feedbackView.findViewById(R.id.tvFeedbackTitle);


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                engageSubmit();
            }
        });

        //set the background and text colors for the chosen theme
        ScrollView backgroundHolder = feedbackView.findViewById(R.id.feedbackBackgroundHolder);
        if(isTv){
            backgroundHolder.setBackgroundColor(Color.parseColor("#222222"));
            tvInfo.setTextColor(Color.parseColor("#ffffff"));
            feedbackContent.setTextColor(Color.parseColor("#ffffff"));
            tvTitle.setTextColor(Color.parseColor("#ffffff"));
        }
        else{
            backgroundHolder.setBackgroundColor(Color.parseColor("#ffffff"));
            tvInfo.setTextColor(Color.parseColor("#000000"));
            feedbackContent.setTextColor(Color.parseColor("#000000"));
            tvTitle.setTextColor(Color.parseColor("#000000"));
        }

        return feedbackView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Lets the host act once the views, including tvInfo, are bound; a listener set after this
        // point is not called for this view.
        if(dialogCreated != null)
            dialogCreated.onDialogCreated();
    }

    public void setFeedbackInfoText(String s){
        // Null or blank text is ignored, and so is any call made before onCreateView has bound
        // tvInfo, which is why callers should use the created-view listener.
        if(s != null && s.trim().length() != 0 && tvInfo != null)
            tvInfo.setText(s);
    }

    private void engageSubmit(){

        //get the app version, falling back to "0"
        String appVer = "0";
        try {
            // A null context or a failed package lookup throws here and is caught, so appVer keeps
            // its fallback and the post still goes out.
            android.content.pm.PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            appVer = pInfo.versionName;

        }
        catch (Exception e){
            e.printStackTrace();
        }

        String contentToSend = feedbackContent.getText().toString();
        // Whitespace-only feedback sends nothing and leaves Submit enabled; for example, three
        // spaces trim to length 0.
        if(contentToSend.trim().length() > 0)
            try {
                //make the parameters to send
                List<Pair> params = new ArrayList<Pair>();
                // The short keys a, p, c, v, d and ape are the field names posted; renaming one
                // changes what the server receives.
                params.add(new Pair("a", apeMarketId));
                params.add(new Pair("p", platform));
                params.add(new Pair("c", contentToSend));
                params.add(new Pair("v", appVer));
                params.add(new Pair("d", device));
                params.add(new Pair("ape", apeAppsAccount));
                //send the data, once: Submit stays off until the send fails
                btnSubmit.setEnabled(false);
                DataSender sender = new DataSender("https://feedback.example/app_resources/feedback.php");
                // execute returns at once; the result arrives later in onPostExecute on the main
                // thread.
                sender.execute(params);
            }catch(Exception e){
                e.printStackTrace();
            }
    }




    //posts the parameters to the given url and returns the first line of the response
    private class DataSender extends AsyncTask<List<Pair>, Void, String> {
        private String apiUrl;
        public DataSender(String apiGatewayUrl){
            apiUrl = apiGatewayUrl;
        }
        @Override
        protected String doInBackground(List<Pair>... pairs) {
            // Only the first list passed to execute is posted. Any exception, from a bad URL to a
            // timeout or an error status that makes getInputStream throw, becomes the string fail.
            try {
                //our request chain
                URL statUrl = new URL(apiUrl);
                //open connection
                HttpURLConnection conn = (HttpURLConnection) statUrl.openConnection();
                //set up the configs for the POST request
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // Waits at most 8000 ms to connect; after that the call throws and the task
                // reports fail.
                conn.setConnectTimeout(8000);
                conn.setDoOutput(true);

                //make query string
                String query = ApeMarketStatLogger.getQuery(pairs[0]);

                //create output stream
                OutputStream os = conn.getOutputStream();
                //make a buffered writer and write to it!
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body is written and its stream closed before the response is read, the order
                // HttpURLConnection needs for a POST.
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line of the reply is kept; a reply that itself reads fail is
                // handled the same as a local error.
                String reply = br.readLine();
                br.close();
                conn.disconnect();
                return reply;

            }catch(Exception e){
                e.printStackTrace();
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result){
            // A dialog closed or re-created while sending has no context left to answer in.
            if (getContext() == null) {
                return;
            }
            // On "fail" the dialog stays open with the feedback, so the user can send it again.
            if ("fail".equals(result)) {
                Toast.makeText(getContext(), "Your feedback could not be sent. Please try again.", Toast.LENGTH_LONG).show();
                btnSubmit.setEnabled(true);
                return;
            }
            // Any other result, including null from an empty reply, counts as sent.
            Toast.makeText(getContext(), "Thank you for your feedback!", Toast.LENGTH_LONG).show();
            dismiss();
        }
    }

    /**
     * Must be called before the view is created for onDialogCreated to fire.
     */
    public void setOnDialogCreatedListener(onDialogCreatedListener ondc){
        dialogCreated = ondc;
    }
}

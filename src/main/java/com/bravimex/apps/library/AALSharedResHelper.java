/*
 * Finds hosts on the device's local network that answer HTTP on port 2734, asks each what it
 * offers, and forwards raw print jobs and scan requests to them. The constructor starts one
 * ResourceCheckerThread per address. Each host that answers is added to foundShares and gets an
 * asynchronous capabilities request, whose JSON reply fills in its name, raw printer and scanner
 * list. printRaw and scanDocument look up hosts in foundShares, which all probe threads share
 * under its own lock, and hand the work to ResourceInterfacerCaller. Scan results come back
 * through a single listener slot that holds only the latest caller's listener.
 */
package com.bravimex.apps.library;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AALSharedResHelper {
    /**
     * Hosts that answered a probe, in the order their threads finished; within this class it is
     * read and written only inside synchronized (foundShares).
     */
    private ArrayList<LauncherSharedResource> foundShares = new ArrayList<LauncherSharedResource>();

    // constructor
    public AALSharedResHelper() {
        // Scanning runs in background threads, so the constructor returns before any host is found
        // and foundShares starts empty.
        findApeAppsLauncherResources();
    }

    private void findApeAppsLauncherResources() {

        String myIp = LANPortScanner.getLocalIpAddress();
        // LANPortScanner.getLocalIpAddress may return null, and then no probe starts; an address
        // with no dots splits into one part and is skipped below.
        if (myIp == null) {
            // no local address, nothing to scan
            return;
        }

        // make a usable string from the ip
        String[] subnetParts = myIp.split("\\.");

        // just to be safe
        if (subnetParts.length < 3) {
            // something else is going on, we can't handle that
            return;
        }

        // step through from 1 to 255 and ping our port to see what comes back
        String pingString = subnetParts[0] + "." + subnetParts[1] + "." + subnetParts[2] + ".";
        for (int i = 1; i < 256; i++) {
            String currentPingTarget = "http://" + pingString + Integer.toString(i) + ":2734";
            Log.d("RESOURCE SHARING", "CHECK: " + currentPingTarget);
            ResourceCheckerThread testThread = new ResourceCheckerThread(currentPingTarget);
            testThread.start();
        }


    }

    public void printRaw(String hostAddress, String base64Blob) {
        Log.d("AALSRH", "PRINT RAW: " + hostAddress);
        Log.d("AALSRH", "PRINT RAW: " + base64Blob);

        synchronized (foundShares) {
            for (int i = 0; i < foundShares.size(); i++) {
                LauncherSharedResource checkShare = foundShares.get(i);
                if (checkShare.getHostAddress().contentEquals(hostAddress)) {
                    ResourceInterfacerCaller myCalls = new ResourceInterfacerCaller(checkShare, "printraw", base64Blob);
                    myCalls.execute();
                }
            }
        }

    }

    /**
     * Holds the listener of the latest scanDocument call until its scanimage reply arrives; a
     * second call before then replaces the first listener, which then never fires.
     */
    private onScanDoneListener tmpScanCallbackHolder = null;

    public interface onScanDoneListener {
        void onScanDone(String data);
    }

    /**
     * Posts {"scanner": id, "source": which} to scanimage on the first share whose scanner list
     * holds this exact object; contains uses reference equality because the scanner class does not
     * override equals. If no share matches, the listener gets null at once.
     */
    public void scanDocument(LauncherSharedResourceScanner scanner, String which, onScanDoneListener cb) {
        tmpScanCallbackHolder = cb;

        // A null source is sent as "default".
        if (which == null) {
            which = "default";
        }
        if (scanner != null) {
            synchronized (foundShares) {
                for (int i = 0; i < foundShares.size(); i++) {
                    if (foundShares.get(i).getScanners().contains(scanner)) {
                        LauncherSharedResource targetResource = foundShares.get(i);

                        String myPostData;
                        try {
                            JSONObject myPostJSON = new JSONObject();
                            myPostJSON.put("scanner", scanner.getScannerId());
                            myPostJSON.put("source", which);
                            myPostData = myPostJSON.toString();

                            ResourceInterfacerCaller myCalls = new ResourceInterfacerCaller(targetResource, "scanimage", myPostData);
                            myCalls.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Returning here skips the null callback below; the listener is answered
                        // later by onPostExecute.
                        return;
                    }
                }
            }
        }

        // if we get here, we failed.  tell them we've got no data.
        if (tmpScanCallbackHolder != null) {
            tmpScanCallbackHolder.onScanDone(null);
        }
        tmpScanCallbackHolder = null;
        return;
    }

    /**
     * Probes one URL: any reply marks a host, and its first line becomes a provisional host name
     * until the capabilities reply replaces it. Any exception, such as a refused connection, drops
     * the address.
     */
    public class ResourceCheckerThread extends Thread {
        String urlToCheck = "";

        public ResourceCheckerThread(String urlToCheck) {
            this.urlToCheck = urlToCheck;
        }

        public void run() {
            try {
                URL myUrl = new URL(urlToCheck);
                URLConnection conn = myUrl.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                LauncherSharedResource foundResource = new LauncherSharedResource();

                foundResource.setHostName(reader.readLine());
                reader.close();
                // The stored address is the whole probe URL, scheme and port included, so later
                // calls only append "/method".
                foundResource.setHostAddress(urlToCheck);
                Log.d("AALSRH", "FOUND: " + urlToCheck);

                // now we need to get this updated
                ResourceInterfacerCaller myCaller = new ResourceInterfacerCaller(foundResource, "capabilities", null);
                // The capabilities request starts before the host is added, so a share can sit in
                // the list with no scanners until its reply is parsed.
                myCaller.execute();

                // add it to the list; up to 255 probe threads add at once
                synchronized (foundShares) {
                    foundShares.add(foundResource);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }


    /**
     * Calls one method on a share, POSTing the body when sendPost is set, and keeps only the first
     * line of the reply. The varargs parameter is ignored; all inputs come from the constructor.
     */
    private class ResourceInterfacerCaller extends AsyncTask<List<Pair>, Void, String> {
        private LauncherSharedResource sharedResource;
        private String methodCall;
        private String sendPost;

        public ResourceInterfacerCaller(LauncherSharedResource sharedResource, String methodCall, String sendPost) {
            this.methodCall = methodCall;
            this.sharedResource = sharedResource;
            this.sendPost = sendPost;
            Log.d("AALSRH", "INTERFACE METHOD: " + this.methodCall);
        }

        protected String doInBackground(List<Pair>... nameValuePairs) {
            String retval = "fail";
            try {
                String targetUrl = sharedResource.getHostAddress() + "/" + methodCall;
                Log.d("AALSRH", "TRYING: " + targetUrl);
                URL url = new URL(targetUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setDoOutput(true);
                // The connect timeout of 120000 ms is two minutes per call; no read timeout is set
                // here.
                connection.setConnectTimeout(120000);

                if (sendPost != null) {
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(sendPost);
                    writer.flush();
                    writer.close();
                    os.close();
                }

                connection.connect();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                connection.getInputStream()));
                // readLine returns null for an empty body, and onPostExecute then does nothing.
                retval = in.readLine();
                in.close();
                connection.disconnect();

                Log.d("AALSRH", "GOT BACK: " + retval);


            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception yields the literal "fail", which onPostExecute passes to a waiting
            // scan listener like any other reply.
            return retval;
        }

        protected void onPostExecute(String whatSayYou) {
            // A null reply skips everything below, including answering a pending scan listener.
            if (whatSayYou == null) {
                return;
            }

            // check if we are waiting on scan stuff
            if (methodCall.contentEquals("scanimage")) {
                // The slot is cleared after use, so a later scanimage reply finds no listener to
                // call.
                if (tmpScanCallbackHolder != null) {
                    tmpScanCallbackHolder.onScanDone(whatSayYou);
                }
                tmpScanCallbackHolder = null;
            }

            if (methodCall.contentEquals("capabilities")) {
                try {
                    // Keys are read in order, and a missing one throws, which keeps the fields
                    // already set. For example, a reply with server and rawPrint false but no
                    // scanners still updates the name and flag. A "fail" reply throws at parsing
                    // and changes nothing.
                    JSONObject myJson = new JSONObject(whatSayYou);

                    // set the server name
                    sharedResource.setHostName(myJson.getString("server"));

                    // set raw printing flag
                    sharedResource.setHasRawPrinter(myJson.getBoolean("rawPrint"));

                    // if we have raw
                    if (sharedResource.getHasRawPrinter()) {
                        sharedResource.setRawPrinterName(myJson.getString("rawPrintName"));
                        sharedResource.setRawPrinterConfig(myJson.getString("rawPrintConfig"));
                    }

                    // check the scanners
                    JSONArray foundScanners = myJson.getJSONArray("scanners");
                    // An empty array keeps the existing scanner list rather than clearing it.
                    if (foundScanners.length() > 0) {
                        // New scanner objects are built on every refresh, so objects a caller got
                        // earlier no longer match in scanDocument.
                        sharedResource.clearScanners();

                        for (int i = 0; i < foundScanners.length(); i++) {
                            JSONObject tmpScannerDetail = foundScanners.getJSONObject(i);

                            LauncherSharedResourceScanner tmpScanner = new LauncherSharedResourceScanner();

                            tmpScanner.setScannerName(tmpScannerDetail.getString("name"));
                            tmpScanner.setScannerId(tmpScannerDetail.getString("id"));
                            tmpScanner.setHasFeeder(tmpScannerDetail.getBoolean("hasFeeder"));
                            tmpScanner.setHasFlatbed(tmpScannerDetail.getBoolean("hasFlatbed"));

                            // A scanner reporting neither feeder nor flatbed is dropped.
                            if (tmpScanner.getHasFeeder() || tmpScanner.getHasFlatbed()) {
                                // we have a good scanner here.
                                sharedResource.addScanner(tmpScanner);
                            }
                        }
                    }

                    Log.d("AALSRH", "PARSE SUCCESS: " + sharedResource.getHostName());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy, and it grows as probe threads find hosts. They add under
     * its lock, so synchronize on it to read it while the scan runs.
     */
    public ArrayList<LauncherSharedResource> getFoundShares() {
        return foundShares;
    }

    /**
     * Non-static inner class, so instances need an enclosing helper. Its fields are filled first
     * by the probe thread and then by the capabilities reply.
     */
    public class LauncherSharedResource {
        private String hostName;
        private String hostAddress;
        private boolean hasRawPrinter;
        private String rawPrinterName;
        private String rawPrinterConfig;

        /**
         * Swaps in a new list instead of emptying the old one, so a list returned earlier by
         * getScanners keeps its contents.
         */
        public void clearScanners() {
            availableScanners = new ArrayList<LauncherSharedResourceScanner>();
        }

        public void addScanner(LauncherSharedResourceScanner scanner) {
            availableScanners.add(scanner);
        }

        public boolean getHasRawPrinter() {
            return hasRawPrinter;
        }

        public String getHostAddress() {
            return hostAddress;
        }

        public String getHostName() {
            return hostName;
        }

        public String getRawPrinterConfigBase64() {
            return rawPrinterConfig;
        }

        public String getRawPrinterName() {
            return rawPrinterName;
        }

        public ArrayList<LauncherSharedResourceScanner> getScanners() {
            return availableScanners;
        }

        public void setHasRawPrinter(boolean hasRawPrinter) {
            this.hasRawPrinter = hasRawPrinter;
        }

        public void setHostAddress(String hostAddress) {
            this.hostAddress = hostAddress;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public void setRawPrinterConfig(String rawPrinterConfig) {
            this.rawPrinterConfig = rawPrinterConfig;
        }

        public void setRawPrinterName(String rawPrinterName) {
            this.rawPrinterName = rawPrinterName;
        }

        private ArrayList<LauncherSharedResourceScanner> availableScanners;

        {
            // Set at construction so addScanner and getScanners work before any capabilities reply
            // arrives.
            availableScanners = new ArrayList<LauncherSharedResourceScanner>();
        }

    }

    /**
     * One scanner entry parsed from a capabilities reply; equality is by reference, which the
     * lookup in scanDocument depends on.
     */
    public class LauncherSharedResourceScanner {
        private String scannerName;
        private String scannerId;
        private boolean hasFlatbed = false;
        private boolean hasFeeder = false;

        public boolean getHasFeeder() {
            return hasFeeder;
        }

        public boolean getHasFlatbed() {
            return hasFlatbed;
        }

        public String getScannerId() {
            return scannerId;
        }

        public String getScannerName() {
            return scannerName;
        }

        public void setHasFeeder(boolean hasFeeder) {
            this.hasFeeder = hasFeeder;
        }

        public void setHasFlatbed(boolean hasFlatbed) {
            this.hasFlatbed = hasFlatbed;
        }

        public void setScannerId(String scannerId) {
            this.scannerId = scannerId;
        }

        public void setScannerName(String scannerName) {
            this.scannerName = scannerName;
        }
    }

}

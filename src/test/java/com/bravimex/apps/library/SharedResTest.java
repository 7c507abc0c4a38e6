package com.bravimex.apps.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import stubs.SharedResourceHost;

/** The scan is held to the loopback /24, where the host stand-in answers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharedResTest.LoopbackAddress.class)
public class SharedResTest {
    @Implements(LANPortScanner.class)
    public static class LoopbackAddress {
        @Implementation
        public static String getLocalIpAddress() {
            return "127.0.0.1";
        }
    }

    private HttpServer host;
    private Path spool;
    private AALSharedResHelper helper;
    private AALSharedResHelper.LauncherSharedResource share;

    @Before
    public void setUp() throws Exception {
        spool = Files.createTempFile("spool", ".bin");
        host = SharedResourceHost.start("127.0.0.1", spool);
        // Creating the helper alone starts the search, since nothing else is called before the
        // wait.
        helper = new AALSharedResHelper();
        // the capabilities reply arrives after the share is listed
        Host.idleUntil(() -> helper.getFoundShares().size() == 1 && helper.getFoundShares().get(0).getScanners().size() == 1);
        share = helper.getFoundShares().get(0);
    }

    @After
    public void tearDown() {
        // stop(0) shuts the host down without waiting for open exchanges, freeing its port for the
        // next test's setUp.
        host.stop(0);
    }

    @Test
    public void findsTheHostWithItsCapabilities() {
        assertEquals("Office PC", share.getHostName());
        // The address carries the scheme and port 2734 that printRaw later receives.
        assertEquals("http://127.0.0.1:2734", share.getHostAddress());
        assertTrue(share.getHasRawPrinter());
        assertEquals("Receipt Printer", share.getRawPrinterName());
        assertEquals("eyJ3aWR0aCI6ODB9", share.getRawPrinterConfigBase64());
        // the scanner with neither feeder nor flatbed is dropped
        assertEquals(1, share.getScanners().size());
        assertEquals("Desk Scanner", share.getScanners().get(0).getScannerName());
    }

    @Test
    public void printRawSpoolsTheBytes() throws Exception {
        byte[] job = "\u001b@Receipt 42\n".getBytes();
        // printRaw takes the job base64-encoded, and the spool receives the decoded bytes.
        helper.printRaw(share.getHostAddress(), Base64.getEncoder().encodeToString(job));
        // The wait is on the spool's length, since the bytes are written off the test thread.
        Host.idleUntil(() -> spool.toFile().length() == job.length);
        assertEquals(new String(job), Files.readString(spool));
    }

    @Test
    public void scanDocumentCallsBackWithTheScanOrNullAtOnce() throws Exception {
        List<String> scans = new ArrayList<>();
        // The callback gets the scan from stubs/scan.png as base64.
        helper.scanDocument(share.getScanners().get(0), "flatbed", scans::add);
        Host.idleUntil(() -> scans.size() == 1);
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("stubs/scan.png"))), scans.get(0));

        // With a null scanner, the callback gets null synchronously, so no wait is needed.
        helper.scanDocument(null, "flatbed", scans::add);
        assertEquals(2, scans.size());
        assertNull(scans.get(1));
    }
}

/*
 * Serves update records from a per-test temporary folder through UpdateServer, run as a separate
 * JVM on port 8765, then checks what MainPageActivity does with them at startup and in a later
 * manual check. The server process is held in a field so the @After method kills it even when an
 * assertion fails; the test also calls that method itself to cut the server off midway.
 */
package com.priterex.booklib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The update checks against the update server stand-in of stubs/, on update_url's port. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder data = new TemporaryFolder();
    GlobalApp App = (GlobalApp) RuntimeEnvironment.getApplication();
    Process server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waiting for exit means the port is no longer held when later code or the next test
            // runs.
            server.waitFor();
        }
    }

    void serve(String type, String... lines) throws Exception {
        File dir = new File(data.getRoot(), "booklib");
        dir.mkdirs();
        Files.write(new File(dir, type).toPath(), Arrays.asList(lines));
    }

    @Test
    public void newerVersionIsOfferedNewRecordsAppliedUnreachableServerChangesNothing() throws Exception {
        // An undated line, which the server sends on every request whatever since is.
        serve("5", "3");
        serve("3", "<book BookKey=\"12\" Title=\"The Book\" Next=\"-1\" InMainBookList=\"1\" UnreadTEXT=\"9\" UnreadAPP=\"0\" date=\"2026-11-01\"/>",
                "<book BookKey=\"12\" Title=\"The Book\" Next=\"-1\" InMainBookList=\"1\" UnreadTEXT=\"2\" UnreadAPP=\"0\" date=\"2026-12-01\"/>",
                "<book BookKey=\"14\" Title=\"New\" Next=\"14\" InMainBookList=\"0\" UnreadTEXT=\"1\" UnreadAPP=\"0\" date=\"2026-12-01\"/>");
        serve("4", "<book BookKey=\"app\" Title=\"Our apps\" Next=\"app\" InMainBookList=\"0\" UnreadTEXT=\"0\" UnreadAPP=\"1\" date=\"2026-12-02\"/>");
        // The relative script path needs the working directory to be the project root; with stderr
        // merged, a failed launch also ends the readLine below.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", "8765",
                data.getRoot().getPath()).redirectErrorStream(true).start();
        // Blocks until the server's first line, which it prints only after it starts listening, so
        // the page's startup checks can connect.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();

        MainPageActivity page = Pages.start(null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(page.getString(R.string.new_version), shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Pages.settle();
        DownloadManager dm = (DownloadManager) page.getSystemService(page.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(Uri.parse("http://localhost:8765/booklib.apk"), shadowOf(shadowOf(dm).getRequest(0)).getUri());

        assertTrue(page.checAppDataUpdate.get());
        assertEquals(5, App.FromBookKey(page, "12").Unreads.All());
        assertEquals(5, App.FromBookKey(page, "app").Unreads.All());
        assertEquals(1, App.FromBookKey(page, "14").Unreads.All());
        assertEquals("Check for updates (5)\n1405/09/11", Pages.texts(page).get(3));

        // With the server gone, clicking the update entry again makes a check that cannot connect;
        // it must close its progress dialog and leave the counts and the saved date as they were.
        stopServer();
        page.MainLV.performItemClick(null, 3, 0);
        Pages.settle();
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(5, App.FromBookKey(page, "12").Unreads.All());
        assertEquals("1405/09/11", page.lastUpdateStr);
    }
}

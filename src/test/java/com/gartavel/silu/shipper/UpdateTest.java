/*
 * Checks version reporting and the update flow. updateApp shows a confirmation dialog. On confirm,
 * the app downloads the APK into the files directory and hands it to the installer. Cancelling
 * downloads nothing, and a failed download closes the progress dialog, shows a toast naming the
 * file and leaves no APK. A dispatcher serves bytes only at /driver.apk and 404 elsewhere.
 */
package com.gartavel.silu.shipper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Started {
    private final MockWebServer server = new MockWebServer();
    private File apk;

    @Before
    public void serve() throws Exception {
        // Where a successful download must land; the install intent's content URI names this same
        // file.
        apk = new File(activity.getFilesDir(), "driver.apk");
        server.start();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other path, such as /missing.apk, gets 404 so the failure branch runs.
                return "/driver.apk".equals(request.getPath()) ? new MockResponse().setBody("apk bytes") : new MockResponse().setResponseCode(404);
            }
        });
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Asks to update from the given server file, clicks the given button of the newest dialog and
     * then runs work posted to the UI thread.
     */
    private void answerDialog(int button, String file) {
        handler.updateApp(server.url(file).toString());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        received();
    }

    @Test
    public void versionIsTheManifests() {
        handler.takeVersion();
        // The version name is expected as a quoted string argument of showVersion.
        assertEquals("showVersion(\"1.0\")", received());
    }

    @Test
    public void upgradeDownloadsTheApkAndStartsTheInstaller() throws Exception {
        answerDialog(DialogInterface.BUTTON_POSITIVE, "/driver.apk");
        Intent install = null;
        // Polls up to 50 times at 100 ms because the download runs off the main thread and the
        // installer starts only after the file is written.
        for (int i = 0; i < 50 && install == null; i++) {
            Thread.sleep(100);
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertArrayEquals("apk bytes".getBytes(), Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Matches AppUtils.installApk: a files-root content URI under the package's fileprovider
        // authority.
        assertEquals("content://com.gartavel.silu.shipper.fileprovider/files/driver.apk", install.getDataString());
    }

    @Test
    public void cancelDownloadsNothing() {
        answerDialog(DialogInterface.BUTTON_NEGATIVE, "/driver.apk");
        // Cancelling only closes the dialog; no request may reach the server.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failedDownloadClosesTheProgressAndSaysSo() throws Exception {
        answerDialog(DialogInterface.BUTTON_POSITIVE, "/missing.apk");
        // After confirming, the newest dialog is the progress dialog, so it is captured here
        // before the download fails.
        AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            // received idles the main looper so the failure handling posted from the worker can
            // close the dialog and show the toast.
            received();
        }
        assertFalse(progress.isShowing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.apk"));
        // A 404 must leave no partial APK behind.
        assertFalse(apk.exists());
    }
}

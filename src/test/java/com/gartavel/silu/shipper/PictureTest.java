/*
 * Tests picture picking and camera capture through the bridge, from the permission request to the
 * multipart upload to the showUpload call the page receives. A local MockWebServer acts as the
 * upload endpoint. A test content provider answers path queries for the picked URI, so a pick
 * resolves to a real cache file. Answers to the started pick or capture screens are fed back with
 * answer, which reaches the activity's onActivityResult. Both the activity's own units and a
 * separately built ImageUnit2 are exercised.
 */
package com.gartavel.silu.shipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.gartavel.silu.shipper.web.BaseUnit;
import com.gartavel.silu.shipper.web.ImageUnit2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PictureTest extends Started {
    /**
     * The three permissions that picking and capture may ask for, granted or revoked together.
     */
    private static final String[] ALL = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private final MockWebServer server = new MockWebServer();

    /** The gallery's side: a media store that reports a picture's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Set in serve before each test. Every query, whatever its URI or projection, returns one
         * row that holds this path in the DATA column.
         */
        static String path;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Its authority, media, matches the provider registered in serve, so resolving this URI
     * queries Gallery.
     */
    private final Uri picked = Uri.parse("content://media/external/images/media/7");

    @Before
    public void serve() throws Exception {
        server.start();
        File picture = new File(activity.getCacheDir(), "picked.jpg");
        // Known content lets the test find the file inside the upload body.
        Files.write(picture.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        Gallery.path = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Takes the latest screen started for a result, delivers resultCode and data to the activity
     * as that screen's answer, and returns the request so its intent can be checked.
     */
    private ShadowActivity.IntentForResult answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
        return asked;
    }

    @Test
    public void chosenPictureIsUploaded() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ALL);
        // The server's message is expected to reach the page as path, and its code as code.
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"message\":\"/files/picked.jpg\"}"));

        handler.chooseImage("a", server.url("/upload").toString());
        ShadowActivity.IntentForResult asked = answer(Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        RecordedRequest upload = server.takeRequest(5, TimeUnit.SECONDS);
        String body = upload.getBody().readUtf8();
        // The multipart part must be named upload and carry the file's own name from the resolved
        // path.
        assertTrue(body.contains("name=\"upload\"; filename=\"picked.jpg\""));
        assertTrue(body.contains("picture"));
        JSONObject sent = argument(awaitReceived("showUpload"));
        assertEquals("a", sent.getString("key"));
        assertEquals("/files/picked.jpg", sent.getString("path"));
        assertEquals(200, sent.getInt("code"));
    }

    @Test
    public void photoTakenIsSavedAsJpegAndUploaded() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ALL);
        server.enqueue(new MockResponse().setBody("{\"code\":200,\"message\":\"/files/photo.jpg\"}"));

        handler.takeCamera("b", server.url("/upload").toString());
        // A 4 by 4 bitmap in the data extra is what a capture screen returns when no output URI is
        // given.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ShadowActivity.IntentForResult asked = answer(Activity.RESULT_OK, photo);

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
        String body = server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8();
        // The captured bitmap is expected to be uploaded as a file named with fourteen digits and
        // the .JPEG ending.
        assertTrue(body.matches("(?s).*name=\"upload\"; filename=\"\\d{14}\\.JPEG\".*"));
        JSONObject sent = argument(awaitReceived("showUpload"));
        assertEquals("b", sent.getString("key"));
        assertEquals("/files/photo.jpg", sent.getString("path"));
    }

    @Test
    public void cancelledPickOrCaptureSends205() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ALL);
        handler.chooseImage("a", server.url("/upload").toString());
        answer(Activity.RESULT_CANCELED, null);
        // received is enough here without waiting, since nothing goes to the network. The page is
        // expected to get code 205 with the key for a cancelled pick.
        JSONObject sent = argument(received());
        assertEquals("a", sent.getString("key"));
        assertEquals(205, sent.getInt("code"));

        handler.takeCamera("b", server.url("/upload").toString());
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(205, argument(received()).getInt("code"));
        // Neither cancel may send a request to the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void grantingTheRequestOpensWhatWasAskedFor() {
        handler.chooseImage("a", "http://localhost/");
        // Without grants, the pick first asks with request code PER_READ, and the pick screen
        // opens only after the grant.
        assertEquals(BaseUnit.PER_READ, grantLastRequest());
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Revoking all three again makes the camera ask on its own, with request code PER_CAMERA.
        shadowOf(activity.getApplication()).denyPermissions(ALL);
        handler.takeCamera("b", "http://localhost/");
        assertEquals(BaseUnit.PER_CAMERA, grantLastRequest());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void failedUploadIsSentToThePageByEitherUnit() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ALL);
        // An HTTP 500 is expected to reach the page as code 500 along with the request's key.
        server.enqueue(new MockResponse().setResponseCode(500));
        handler.chooseImage("a", server.url("/upload").toString());
        answer(Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject sent = argument(awaitReceived("showUpload"));
        assertEquals("a", sent.getString("key"));
        assertEquals(500, sent.getInt("code"));

        server.enqueue(new MockResponse().setBody("{\"code\":400,\"message\":\"too big\"}"));
        // This ImageUnit2 is not in the activity's unit list. The test still expects its result to
        // arrive and the server's own message to be passed through.
        new ImageUnit2(activity, 0).chooseImage("c", server.url("/upload").toString());
        answer(Activity.RESULT_OK, new Intent().setData(picked));
        // Waits for key c specifically, because the earlier showUpload for key a stays the last
        // call until the new one arrives.
        sent = argument(awaitReceived("\"key\":\"c\""));
        assertEquals("too big", sent.getString("message"));
    }

    @Test
    public void olderUnitPicksAndTakesPhotosOnTheStartedScreen() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(ALL);
        ImageUnit2 unit = new ImageUnit2(activity, 0);
        unit.chooseImage("c", server.url("/upload").toString());
        answer(Activity.RESULT_CANCELED, null);

        server.enqueue(new MockResponse().setBody("{\"code\":200,\"message\":\"/files/photo.jpg\"}"));
        unit.takeCamera("d", server.url("/upload").toString());
        // Idles the main looper so work posted by the cancel and the camera call has run before
        // the capture request is read.
        received();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        Uri target = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // ImageUnit2 is expected to aim the camera at a files-root content URI whose last segment
        // is the photo's file name.
        assertEquals("/files/" + target.getLastPathSegment(), target.getPath());
        // Writes the photo where that URI points and then answers OK with no data, so the unit has
        // to read the file rather than a returned bitmap.
        Files.write(new File(activity.getFilesDir(), target.getLastPathSegment()).toPath(), "photo".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8().contains("photo"));
        assertEquals("d", argument(awaitReceived("showUpload")).getString("key"));
    }
}

package com.gartavel.silu.shipper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.gartavel.silu.shipper.web.WebHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The app as its launcher starts it, and the page's side of the bridge. */
public abstract class Started {
    protected FullscreenActivity activity;
    protected ShadowWebView page;
    protected WebHandler handler;

    @Before
    public void start() {
        // FileProvider keeps its roots for the process, while each test has a data directory of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        page = shadowOf(webView);
        handler = (WebHandler) page.getJavascriptInterface("android");
    }

    /** The user grants the permissions that the app asked for last; returns the request code. */
    protected int grantLastRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        return request.requestCode;
    }

    /** The last JavaScript the page received, once what the app posted to the UI thread has run. */
    protected String received() {
        shadowOf(Looper.getMainLooper()).idle();
        return page.getLastEvaluatedJavascript();
    }

    /** Waits up to five seconds for the app's worker threads to send the page a call that contains text. */
    protected String awaitReceived(String text) throws InterruptedException {
        String js = received();
        for (int i = 0; i < 50 && (js == null || !js.contains(text)); i++) {
            Thread.sleep(100);
            js = received();
        }
        return js;
    }

    /** The object that a call such as showUpload({...}) hands the page. */
    protected static JSONObject argument(String js) throws JSONException {
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }
}

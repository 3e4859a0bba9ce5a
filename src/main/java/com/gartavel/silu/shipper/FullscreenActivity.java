/*
 * Hosts the web client in a full-screen WebView and lends it device features. The page calls into
 * WebHandler through the JavaScript object "android", and answers go back through sendToClient as
 * calls to named page functions. Three units are created after the page starts loading. Each unit,
 * in list order, receives init, onResum, every activity result and every fully granted permission
 * result, and all of them share this activity as their context.
 */
package com.gartavel.silu.shipper;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import com.gartavel.silu.shipper.web.BaseUnit;
import com.gartavel.silu.shipper.web.ImageUnit;
import com.gartavel.silu.shipper.web.JpushUnit;
import com.gartavel.silu.shipper.web.SelfTakeUnit;
import com.gartavel.silu.shipper.web.WebHandler;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @Describe 全屏 WebView，加载网页客户端，并把手机功能借给它
 */
public class FullscreenActivity extends ComponentActivity {
    private static String TAG = "fullscreen";

    /**
     * Public so tests can find a unit by its type; list order is the order in which every
     * forwarded callback reaches the units.
     */
    public List<BaseUnit> units = new ArrayList<>();
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebHandler(this, webView), "android");
        setContentView(webView);
        webView.loadUrl(getString(R.string.web_url));

        units.add(new ImageUnit(this, 0));
        units.add(new SelfTakeUnit(this, 1));
        units.add(new JpushUnit(this, 2));
        for (BaseUnit unit : units) {
            unit.init(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (BaseUnit unit : units) {
            unit.onResum();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (BaseUnit unit : units) {
            unit.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true only when there is at least one result, so an empty array (what Android
        // gives when a request is interrupted) counts as denied. A single denied entry also
        // denies, e.g. {0, -1} gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted) {
            Logger.d(TAG, requestCode + " denied");
            return;
        }
        for (BaseUnit unit : units) {
            // Units receive only the request code, not the permissions, so each must tell its own
            // requests apart by code.
            unit.onPermissonGrand(requestCode);
        }
    }

    /*调用网页的 JavaScript 函数 name，data 以 JSON 传入*/
    public void sendToClient(String name, Object data) {
        // A Map becomes a JSON object; anything else becomes a quoted JSON string of its text. So
        // sendToClient("showMessage", "hi") evaluates showMessage("hi"), and null data arrives as
        // the string "null".
        String json = data instanceof Map ? new JSONObject((Map<?, ?>) data).toString() : JSONObject.quote(String.valueOf(data));
        Logger.d(TAG, name + " " + json);
        // Posted to the UI thread because the WebView must be used there and callers may be worker
        // threads; the null callback drops any return value.
        runOnUiThread(() -> webView.evaluateJavascript(name + "(" + json + ")", null));
    }
}

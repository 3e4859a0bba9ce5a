/*
 * Turns push service intents into broadcasts limited to this app's package. A custom message goes
 * out as INTERNET_JPUSH_MESSAGE with its text under "message". An opened notification goes out as
 * FORWARD_JPUSH_MESSAGE, with each key of its JSON extra copied as a string extra. Intents with
 * any other action are ignored.
 */
package com.gartavel.silu.shipper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * @Describe 推送的自定义消息和被点开的通知，转成 JpushUnit 听的应用内广播
 */
public class JpushReceiver extends BroadcastReceiver {
    private static String TAG = "jpushreceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Intent message = new Intent("INTERNET_JPUSH_MESSAGE").setPackage(context.getPackageName());
            message.putExtra("message", intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
            context.sendBroadcast(message);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Intent forward = new Intent("FORWARD_JPUSH_MESSAGE").setPackage(context.getPackageName());
            // Records keys in the order they are copied so the listener can look the extras up by
            // name. For {"page":"order","id":"42"} this gives extras page and id, plus a fields
            // extra that joins both keys with a comma.
            List<String> fields = new ArrayList<>();
            try {
                JSONObject extras = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    fields.add(key);
                    forward.putExtra(key, extras.getString(key));
                }
            } catch (Exception e) {
                // On a missing or malformed JSON extra the error is only logged. The broadcast
                // still goes out with the keys copied before the failure, and fields may then be
                // empty.
                Logger.d(TAG, "" + e);
            }
            forward.putExtra("fields", TextUtils.join(",", fields));
            context.sendBroadcast(forward);
        }
    }
}

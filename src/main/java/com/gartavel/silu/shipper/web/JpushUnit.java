/*
 * Bridges push messaging to the web client. init registers two non-exported broadcast receivers,
 * sends the JPush registration ID as showDeviceId, and ties unregistering both receivers to the
 * activity's onDestroy. Broadcasts with action INTERNET_JPUSH_MESSAGE pass their message extra on
 * as showMessage. FORWARD_JPUSH_MESSAGE broadcasts carry a comma-separated fields extra naming
 * other extras; these are gathered into a map and sent as goPage.
 */
package com.gartavel.silu.shipper.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import cn.jpush.android.api.JPushInterface;

import com.gartavel.silu.shipper.FullscreenActivity;
import com.gartavel.silu.shipper.Logger;

import java.util.HashMap;
import java.util.Map;

public class JpushUnit extends BaseUnit{

    private static String TAG="jpushunit";

    public JpushUnit(FullscreenActivity activity, int indexOfParent) {
        super(activity,indexOfParent);
    }

    @Override
    public void init(Bundle bundle) {
        super.init(bundle);
        // RECEIVER_NOT_EXPORTED restricts these receivers to broadcasts sent from within this app.
        ContextCompat.registerReceiver(activity, messageReceiver, new IntentFilter("INTERNET_JPUSH_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(activity, forwardReceiver, new IntentFilter("FORWARD_JPUSH_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Unregistering on the activity's destruction pairs with the two registrations above, so
        // the receivers never outlive the activity.
        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(LifecycleOwner owner) {
                activity.unregisterReceiver(messageReceiver);
                activity.unregisterReceiver(forwardReceiver);
            }
        });
        String registrationID = JPushInterface.getRegistrationID(this.context);
        Logger.i(TAG,registrationID);
        // The ID is sent as read, with no check for an empty value.
        activity.sendToClient("showDeviceId",registrationID);
    }

    @Override
    public String[] showPermissons() {
        // Custom permission checked by BaseUnit.init. onPermissonGrand is empty here, so the
        // result of that check does not change what init does next.
        return new String[]{
                "com.gartavel.silu.driver.permission.JPUSH_MESSAGE",
        };
    }

    @Override
    public void onPermissonGrand(int indexOfParent) {

    }

    @Override
    public void onResum() {

    }

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            activity.sendToClient("showMessage",message);
        }
    };

    BroadcastReceiver forwardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String,String> forwardMap =new HashMap<>();
            String fieldsString = intent.getStringExtra("fields");
            // Example: fields "orderId,type" with extras orderId=7 and type=a yields {orderId=7,
            // type=a}. Empty entries, as in "a,,b", are skipped, a named extra that is absent maps
            // to null, and a missing fields extra still sends an empty map.
            if(fieldsString!=null && !"".equals(fieldsString)){
                String[] fields = fieldsString.split(",");
                for(String field:fields){
                    if(field!=null && !"".equals(field)){
                        forwardMap.put(field,intent.getStringExtra(field));
                    }
                }
            }
            activity.sendToClient("goPage",forwardMap);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}

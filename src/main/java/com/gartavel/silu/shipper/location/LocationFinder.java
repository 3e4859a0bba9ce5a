/*
 * Starts one AMap location request as soon as it is constructed and hands the first error-free
 * location to ILocationReceive. It then stops and destroys the client. Null locations and ones
 * with a nonzero error code are logged and skipped, so the request keeps running until a good one
 * arrives.
 */
package com.gartavel.silu.shipper.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.gartavel.silu.shipper.Logger;

/**
 * @Describe 高德定位一次，把第一个有效的位置交给 ILocationReceive
 */
public class LocationFinder implements AMapLocationListener {
    private static String TAG = "location";
    private AMapLocationClient client;
    private ILocationReceive receive;

    public LocationFinder(Context context, ILocationReceive receive) {
        this.receive = receive;
        try {
            // Privacy consent flags are set before the client is built; if building throws, the
            // error is only logged and nothing is ever delivered.
            AMapLocationClient.updatePrivacyShow(context, true, true);
            AMapLocationClient.updatePrivacyAgree(context, true);
            // The application context keeps the client from holding on to the caller.
            client = new AMapLocationClient(context.getApplicationContext());
            client.setLocationOption(new AMapLocationClientOption());
            client.setLocationListener(this);
            client.startLocation();
        } catch (Exception e) {
            Logger.d(TAG, "" + e);
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location == null || location.getErrorCode() != 0) {
            Logger.d(TAG, location == null ? "no location" : location.getErrorCode() + " " + location.getErrorInfo());
            return;
        }
        // The client is stopped and destroyed before delivery, so the request ends with its first
        // good location.
        client.stopLocation();
        client.onDestroy();
        receive.onReceived(location);
    }
}

/*
 * Interface for passing a received AMap location fix to a listener.
 */
package com.gartavel.silu.shipper.location;

import com.amap.api.location.AMapLocation;

public interface ILocationReceive {
    void onReceived(AMapLocation location);
}

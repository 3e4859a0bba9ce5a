/*
 * Checks the two phone features that need permissions: reading the device's own number and placing
 * a call. Each is tried once with the permissions already granted and once without. Without them,
 * the handler must ask, and the action must follow only after Started.grantLastRequest answers the
 * request.
 */
package com.gartavel.silu.shipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.gartavel.silu.shipper.web.BaseUnit;
import com.gartavel.silu.shipper.web.SelfTakeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest extends Started {
    @Before
    public void lineOne() {
        // Every test reads this number back, so the page call can be compared exactly.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13912345678");
    }

    @Test
    public void selfPhoneIsSentWhenPermitted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        handler.takeSelfPhone();
        assertEquals("showSelfPhone(\"13912345678\")", received());
    }

    @Test
    public void selfPhoneIsSentOnceTheUnitsRequestIsGranted() {
        handler.takeSelfPhone();
        // The request for the own number is expected to use SelfTakeUnit's indexOfParent as its
        // request code. The number must reach the page only after that grant is forwarded to the
        // units.
        assertEquals(activity.units.stream().filter(u -> u instanceof SelfTakeUnit).findFirst().get().indexOfParent, grantLastRequest());
        assertEquals("showSelfPhone(\"13912345678\")", received());
    }

    /**
     * Fails unless the next started activity is ACTION_CALL with a tel: URI for exactly the given
     * number.
     */
    private void assertCalled(String number) {
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getDataString());
    }

    @Test
    public void callStartsWhenPermitted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        handler.callPhone("10086");
        assertCalled("10086");
    }

    @Test
    public void callStartsOnceItsRequestIsGranted() {
        handler.callPhone("10086");
        assertEquals(BaseUnit.PER_CALL, grantLastRequest());
        assertCalled("10086");
    }

    @Test
    public void deniedCallIsNotStarted() {
        handler.callPhone("10086");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denied result makes the activity return before any unit hears of it, so no call screen
        // may follow.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
    }
}

/*
 * Feeds push service intents to the app as broadcasts and checks what the page receives. It also
 * checks that the device id sent at start matches the one sent on request.
 */
package com.gartavel.silu.shipper;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends Started {
    /** What the push service hands the app's receiver. */
    private void deliver(String action, String extra, String value) {
        // Limited to this package and tagged with the package name as its category, so the app's
        // own receiver picks it up.
        activity.sendBroadcast(new Intent(action).addCategory(activity.getPackageName()).setPackage(activity.getPackageName()).putExtra(extra, value));
    }

    @Test
    public void deviceIdIsTheSameAtStartAndOnRequest() {
        String atStart = received();
        handler.takeDeviceId();
        // Equal calls show the id is kept between calls rather than made anew each time.
        assertEquals(atStart, received());
    }

    @Test
    public void customMessageIsShown() {
        deliver(JPushInterface.ACTION_MESSAGE_RECEIVED, JPushInterface.EXTRA_MESSAGE, "货已送达");
        assertEquals("showMessage(\"货已送达\")", received());
    }

    @Test
    public void openedNotificationGoesToItsPage() throws Exception {
        deliver(JPushInterface.ACTION_NOTIFICATION_OPENED, JPushInterface.EXTRA_EXTRA, "{\"page\":\"order\",\"id\":\"42\"}");
        String js = received();
        assertEquals("goPage", js.substring(0, js.indexOf('(')));
        JSONObject sent = argument(js);
        // Exactly the notification's two keys are expected, so the comma-joined fields extra added
        // by JpushReceiver must not reach the page.
        assertEquals(2, sent.length());
        assertEquals("order", sent.getString("page"));
        assertEquals("42", sent.getString("id"));
    }
}

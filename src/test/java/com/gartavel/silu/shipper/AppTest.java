/*
 * Checks the bridge calls that need no permission: the start-up page load and device id call,
 * restart, self info, clipboard copy and the contact insert screen. Each test begins from Started,
 * which builds the activity and fetches the WebHandler the page sees as "android".
 */
package com.gartavel.silu.shipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends Started {
    @Test
    public void startLoadsTheWebClientWithTheBridge() {
        System.out.println("loaded: " + page.getLastLoadedUrl());
        System.out.println("page received: " + received());
        assertEquals(activity.getString(R.string.web_url), page.getLastLoadedUrl());
        // The page is expected to get its device id during start-up, before any bridge call.
        assertTrue(received().startsWith("showDeviceId(\""));
    }

    @Test
    public void restartStartsANewTaskAndKillsTheProcess() {
        handler.restart();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Restart must launch this activity in a new task and then kill the current process, which
        // the shadow records.
        assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void selfInfoSendsBrandAndModel() {
        handler.takeSelfInfo();
        // Both key orders are accepted because JSONObject doesn't fix the order of its keys.
        assertTrue(received().matches("showSelfInfo\\(\\{\"(brand|model)\":\".*\",\"(brand|model)\":\".*\"\\}\\)"));
    }

    @Test
    public void copyPutsTheLabelOnTheClipboard() {
        handler.copy("order 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("order 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void addContractOpensTheContactInsertWithNameAndPhone() {
        // The phone number is the first argument and the name the second; each must land in the
        // insert extra of matching kind.
        handler.addContract("13800000000", "Li Lei");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals("Li Lei", intent.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("13800000000", intent.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}

/*
 * Checks how InstallReferrerReceiver turns a URL-encoded referrer extra into its table, sets the
 * installQuality analytics user property, sends the kp value to KimiaUrl on the local backend and
 * runs the static runnableCallback. The referrer is built by Referrer, with the code_bsc and
 * ext_params values Base64-encoded by B64. Results are checked through the table and through
 * ShadowLog lines. A one-element int array lets the lambda count how often the callback ran.
 */
package com.bralezo.referlib;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.bralezo.ecommerce.affiliates.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The install referrer broadcast, as the manifest delivers it. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final int[] runs = new int[1];
    private final Runnable callback = () -> runs[0]++;

    @Before
    public void setUp() throws Exception
    {
        // The callback is static and outlives a test; instance is the receiver the manifest
        // registration has just made for this test.
        InstallReferrerReceiver.runnableCallback = null;
    }

    private static Intent Referrer(String referrer) throws Exception
    {
        // The referrer is URL-encoded once more, so the receiver has to decode it before splitting
        // it into pairs.
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", URLEncoder.encode(referrer, "UTF-8"));
    }

    private static String B64(String text)
    {
        // NO_WRAP keeps line breaks out of the encoded value.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    private static boolean Logged(String tag, String text)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void kimiaReferrerFillsTheTableSetsQualityZeroSendsKpAndRunsTheCallbackOnce() throws Exception
    {
        InstallReferrerReceiver receiver = InstallReferrerReceiver.instance();
        // Points KimiaUrl at the local server's /kp path, which answers with a 200 code.
        receiver.KimiaUrl = TestSupport.backend().baseUrl() + "/kp?kp=";
        receiver.SetCallback(callback);

        // sendBroadcast reaches the receiver registered in the manifest; the idle below delivers
        // it.
        context.sendBroadcast(Referrer("utm_source=x&ext=kimia&kp=abc&code_bsc=" + B64("PROMO10") + "&ext_params=" + B64("a=1&b=2")));
        shadowOf(Looper.getMainLooper()).idle();
        // Setting the callback after the referrer has arrived must not run it a second time, so
        // runs stays at 1.
        receiver.SetCallback(callback);

        assertEquals("x", receiver.GetTable().get("utm_source"));
        assertEquals("abc", receiver.GetTable().get("kp"));
        assertEquals("PROMO10", receiver.GetTable().get("code"));
        assertEquals("1", receiver.GetTable().get("a"));
        assertEquals("2", receiver.GetTable().get("b"));
        String ip = (String) receiver.GetTable().get("int_ip");
        // int_ip may be missing; when present it must be an address of this machine.
        assertTrue(ip, ip == null || NetworkInterface.getByInetAddress(InetAddress.getByName(ip)) != null);
        assertTrue(Logged("FirebaseAnalytics", "setUserProperty installQuality=0"));
        assertEquals(1, runs[0]);
        // The kp request finishes outside the test thread, so the response log line is polled for
        // up to 5 s.
        assertTrue(TestSupport.waitFor(() -> Logged("REFERLIB", "Response Code: 200"), 5000));
    }

    @Test
    public void otherExtSetsQualityHundredSendsNothingAndALaterCallbackRunsOnce() throws Exception
    {
        InstallReferrerReceiver receiver = new InstallReferrerReceiver();
        receiver.KimiaUrl = TestSupport.backend().baseUrl() + "/kp?kp=";
        // onReceive is called directly on a receiver made here, without a broadcast.
        receiver.onReceive(context, Referrer("utm_source=y&ext=other&kp=abc"));
        receiver.SetCallback(callback);
        receiver.SetCallback(callback);

        assertTrue(Logged("FirebaseAnalytics", "setUserProperty installQuality=100"));
        assertFalse(Logged("REFERLIB", "EnviamosKP"));
        assertEquals(1, runs[0]);
    }

    @Test
    public void brokenReferrersLandInTheTableAsExceptionAndTheCallbackStillRuns() throws Exception
    {
        InstallReferrerReceiver.runnableCallback = callback;
        InstallReferrerReceiver before = new InstallReferrerReceiver();
        // A one-character code_bsc is not valid Base64, so decoding fails and the exception's
        // class name goes into the table.
        before.onReceive(context, Referrer("ext=kimia&code_bsc=A"));
        assertEquals(IllegalArgumentException.class.getName(), before.GetTable().get("exception"));
        assertEquals(1, runs[0]);

        // a callback set after the broken referrer runs too
        InstallReferrerReceiver.runnableCallback = null;
        InstallReferrerReceiver after = new InstallReferrerReceiver();
        // "%zz" is not a valid percent escape, so decoding this referrer fails.
        after.onReceive(context, Referrer("ext=kimia&kp=%zz"));
        after.SetCallback(callback);
        assertEquals(IllegalArgumentException.class.getName(), after.GetTable().get("exception"));
        assertEquals(2, runs[0]);
    }
}

/*
 * Drives MainActivity's JavaScript bridge, the object the page reaches as "Android", under
 * Robolectric and checks what each call changes on the device, in the preferences, over the page
 * or in the page's URL. Each test opens the asset version through Wiloki.open(false) and takes the
 * bridge from the WebView, so the activity must be set up before any bridge call. Video checks
 * find the player as the last child of the back layout. Purchase checks reach the billing listener
 * by reflection and read the page's answers as javascript: URLs.
 */
package com.brirolio.wiloki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest
{
    private static final String VIDEO = "file:///sdcard/v.mp4";

    @Test
    public void deviceCalls() throws Exception {
        MainActivity a = Wiloki.open(false).get();
        MainActivity.WebAppInterface bridge = Wiloki.bridge(a);
        bridge.showToast("Bonjour");
        assertEquals("Bonjour", ShadowToast.getTextOfLatestToast());
        bridge.debug("un");
        bridge.debug("deux");
        // Each debug call appends its text and a newline to #debug.txt in the files folder, so two
        // calls give "un\ndeux\n".
        assertEquals("un\ndeux\n", Wiloki.read("#debug.txt"));
        bridge.setLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        bridge.setPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        bridge.setFree();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, a.getRequestedOrientation());
        // With the host's default screen the bridge reports a width of 320 and a height of 470.
        assertEquals(320, bridge.largeurEcran());
        assertEquals(470, bridge.hauteurEcran());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 << 30 bytes is 3 GiB, which infoRAM reports as 3072, the total in MiB.
        memory.totalMem = 3L << 30;
        shadowOf(a.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(3072, bridge.infoRAM());
        assertEquals(Build.PRODUCT, bridge.getBundle());
        bridge.goRate();
        // While activities are not checked, the market: link is the one started.
        assertEquals("market://details?id=com.brirolio.wiloki", shadowOf(a).getNextStartedActivity().getDataString());
        // From here a start that no activity can take throws, and only a browser for http links is
        // added, so goRate ends up starting the Play Store web page instead of the market: link.
        shadowOf(a.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("web", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
        bridge.goRate();
        assertEquals("http://play.google.com/store/apps/details?id=com.brirolio.wiloki", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void loginsAreKeptPerSlot() throws Exception {
        MainActivity a = Wiloki.open(false).get();
        MainActivity.WebAppInterface bridge = Wiloki.bridge(a);
        bridge.setLogin("Ann#12", "secret", 0);
        bridge.setLogin("Bob#34", "mdp", 1);
        assertEquals("Ann#12", bridge.getLogin(0));
        assertEquals("secret", bridge.getMdp(0));
        assertEquals("Bob#34", bridge.getLogin(1));
        assertEquals("mdp", bridge.getMdp(1));
        // A slot never set gives empty strings from both getLogin and getMdp.
        assertEquals("", bridge.getLogin(5) + bridge.getMdp(5));
        // Slot n is stored in the default preferences under the key Wiloki_name_n.
        assertEquals("Bob#34", PreferenceManager.getDefaultSharedPreferences(a).getString("Wiloki_name_1", ""));
    }

    /** The VideoView over the page, or null. */
    private static VideoView video(MainActivity a) {
        ViewGroup back = a.findViewById(R.id.back);
        // playVideo puts its VideoView last, above the page, so any other last child means no
        // video is shown.
        View top = back.getChildAt(back.getChildCount() - 1);
        return top instanceof VideoView ? (VideoView) top : null;
    }

    private static int left(VideoView v) {
        return ((RelativeLayout.LayoutParams) v.getLayoutParams()).leftMargin;
    }

    @Test
    public void videoPlaysOverThePageAndFollowsItsActions() throws Exception {
        ActivityController<MainActivity> c = Wiloki.open(false);
        MainActivity a = c.get();
        MainActivity.WebAppInterface bridge = Wiloki.bridge(a);
        // Before any video, infoVideo(0) reports 0.
        assertEquals(0, bridge.infoVideo(0));
        bridge.playVideo(VIDEO, 10, 20, 300, 200, 500, 0);
        VideoView v = video(a);
        // Until the video is prepared, the view sits at the asked left of 10 plus 10000, off
        // screen, while a waiting dialog shows.
        assertEquals(10010, left(v));
        assertEquals(VIDEO, shadowOf(v).getVideoURIString());
        assertTrue(v.isPlaying());
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());

        // Preparing the video and letting 50 ms pass closes the dialog and moves the view back to
        // left 10; infoVideo then reports the 500 given to playVideo.
        shadowOf(v).getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(waiting.isShowing());
        assertEquals(10, left(v));
        assertEquals(500, bridge.infoVideo(0));

        // A last argument of 3 pauses and infoVideo reports the position negated, -500; 2 resumes
        // and moves the view to the new left of 40.
        bridge.playVideo(VIDEO, 10, 20, 300, 200, 0, 3);
        assertFalse(v.isPlaying());
        assertEquals(-500, bridge.infoVideo(0));
        bridge.playVideo(VIDEO, 40, 50, 300, 200, 0, 2);
        assertTrue(v.isPlaying());
        assertEquals(40, left(v));

        // A player error reaches the page as a call to errorvideo with both codes.
        shadowOf(v).getOnErrorListener().onError(null, 1, 2);
        assertEquals("javascript:errorvideo('1','2')", shadowOf(Wiloki.web(a)).getLastLoadedUrl());

        // Pausing the activity takes the view off the page and resuming puts it back playing; a
        // last argument of 1 removes it and infoVideo returns to 0.
        c.pause();
        assertNull(video(a));
        c.resume();
        assertTrue(video(a).isPlaying());
        bridge.playVideo(VIDEO, 40, 50, 300, 200, 0, 1);
        assertNull(video(a));
        assertEquals(0, bridge.infoVideo(0));
    }

    private static BillingResult answer(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void purchaseStaysUnpaidAndItsAnswerReachesThePageOnceLoaded() throws Exception {
        MainActivity a = Wiloki.open(false).get();
        WebView web = Wiloki.web(a);
        Wiloki.bridge(a).achatOnLine("produit1", "signature", "cb");
        // The purchase request leaves the page where it is, and no purchase is completed here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());

        PurchasesUpdatedListener store = (PurchasesUpdatedListener) Wiloki.field(a, "purchasesUpdatedListener");
        // An answer that arrives before the page has finished loading is held back and not loaded.
        store.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // Once onPageFinished runs, the held answer goes to the callback named in achatOnLine as
        // cb('3','erreur','user cancel').
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        assertEquals("javascript:cb('3','erreur','user cancel')", shadowOf(web).getLastLoadedUrl());
        // With the page loaded, an ERROR answer is sent at once with '4' and 'other error'.
        store.onPurchasesUpdated(answer(BillingClient.BillingResponseCode.ERROR), null);
        assertEquals("javascript:cb('4','erreur','other error')", shadowOf(web).getLastLoadedUrl());
    }
}

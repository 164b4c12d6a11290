/*
 * Opens MainActivity under Robolectric in both start modes and checks what it sets up, how the
 * developer screen picks a version, how back and links move the WebView, and how pause and resume
 * act on visibility and notifications. Wiloki.open(true) writes #dev.txt first, which brings up
 * the developer screen with no WebView; without it the asset page loads at once. Page moves are
 * driven through the WebView client that the activity registered.
 */
package com.brirolio.wiloki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void opensTheAssetVersion() throws Exception {
        MainActivity a = Wiloki.open(false).get();
        WebView web = Wiloki.web(a);
        // Without #dev.txt the asset index loads, the user agent gets the wiloki suffix, #jdoe.txt
        // is written, and a notification channel and job 0 are made.
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith("wilokiandroid0wilokiandroid"));
        assertNotNull(Wiloki.bridge(a));
        assertTrue(new File(Wiloki.files(), "#jdoe.txt").isFile());
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel("channel_wiloki"));
        JobInfo job = a.getSystemService(JobScheduler.class).getPendingJob(0);
        assertEquals(TestDefiJob.class.getName(), job.getService().getClassName());
        // Job 0 runs TestDefiJob no sooner than 12 h and no later than 13 h, that is 43200000 and
        // 46800000 ms.
        assertEquals(12 * 3600000L, job.getMinLatencyMillis());
        assertEquals(13 * 3600000L, job.getMaxExecutionDelayMillis());
    }

    @Test
    public void developerScreenOpensEitherVersion() throws Exception {
        MainActivity a = Wiloki.open(true).get();
        assertNull(Wiloki.web(a));
        // The developer screen shows the host's SDK, 35 here.
        assertTrue(((TextView) a.findViewById(R.id.textView2)).getText().toString().contains("SDK : 35"));
        // button5 starts a purchase of test1 and button2 opens the asset version. A second opening
        // is needed for button4, which opens the files-folder version and warns with a toast.
        a.findViewById(R.id.button5).performClick();
        assertEquals("test1", ((MainActivity.Achat) Wiloki.field(a, "achat")).produit);
        a.findViewById(R.id.button2).performClick();
        assertEquals("file:///android_asset/index.html", shadowOf(Wiloki.web(a)).getLastLoadedUrl());

        a = Wiloki.open(true).get();
        a.findViewById(R.id.button4).performClick();
        assertEquals("file://" + Wiloki.files() + "/index.html", shadowOf(Wiloki.web(a)).getLastLoadedUrl());
        assertEquals("Version développement !!!", ShadowToast.getTextOfLatestToast());
        // Back in the files version loads that folder's home.html.
        a.onBackPressed();
        assertEquals("file://" + Wiloki.files() + "/home.html", shadowOf(Wiloki.web(a)).getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesHomeThenLeaves() throws Exception {
        MainActivity a = Wiloki.open(false).get();
        WebView web = Wiloki.web(a);
        // Back on any other page loads home.html and keeps the activity; back on home, or on the
        // developer screen, finishes it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/lesson.html");
        a.onBackPressed();
        assertEquals("file:///android_asset/home.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        MainActivity menu = Wiloki.open(true).get();
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void remoteLinksOpenOutsideTheWebView() throws Exception {
        MainActivity a = Wiloki.open(false).get();
        WebView web = Wiloki.web(a);
        // Returning true keeps the WebView from loading the https link and hands it to another app
        // through ACTION_VIEW; a local file link returns false and loads in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/a.html"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a.html", view.getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/lesson.html"));
    }

    @Test
    public void pauseAndResumeTrackVisibilityAndClearNotifications() throws Exception {
        ActivityController<MainActivity> c = Wiloki.open(false);
        NotificationManager nm = c.get().getSystemService(NotificationManager.class);
        assertTrue(WilokiState.isActivityVisible());
        // Pause clears the flag that sounds check, and a notification posted while paused is gone
        // after resume.
        c.pause();
        assertFalse(WilokiState.isActivityVisible());
        nm.notify(0, new android.app.Notification.Builder(c.get(), "channel_wiloki").setSmallIcon(R.drawable.notif).build());
        c.resume();
        assertTrue(WilokiState.isActivityVisible());
        assertEquals(0, shadowOf(nm).size());
    }
}

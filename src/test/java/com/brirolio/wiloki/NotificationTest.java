/*
 * Runs the background check done by TestDefiJob, by TestDefi and after a boot broadcast, against a
 * local WebServer whose messages.txt gives id 34 a text and id 56 the value -1. Each test stores
 * the server address and two slot names in the default preferences. The check sends the parts
 * after '#' joined by '#' and shows the returned text as a notification. The work ends after the
 * start call returns, so tests wait until the server has recorded the ids and #defi.txt is absent.
 */
package com.brirolio.wiloki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final File defi = new File(app.getExternalFilesDir(""), "#defi.txt");
    private WebServer server;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        server = Wiloki.serve("messages.txt", "34=Nouveau défi !\n56=-1\n");
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("Wiloki_server", server.address())
                .putString("Wiloki_name_0", "Ann#12").putString("Wiloki_name_1", "Bob#34").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void runJob() throws Exception {
        // onStartJob returns false, so the job holds no work open; the request ends later, which
        // is why runJob waits.
        assertFalse(Robolectric.setupService(TestDefiJob.class).onStartJob(null));
        Wiloki.until(() -> server.lastIdUser != null && !defi.exists());
    }

    private void assertMessageShown() {
        // Slot names Ann#12 and Bob#34 are sent as 12#34.
        assertEquals("12#34", server.lastIdUser);
        Notification n = notifications().get(0);
        assertEquals("Nouveau défi !", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("channel_wiloki", n.getChannelId());
        // The notification cancels itself when tapped and opens MainActivity.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertFalse(defi.exists());
    }

    @Test
    public void jobShowsTheServersMessageAndIsScheduledAgain() throws Exception {
        runJob();
        assertMessageShown();
        // After running, the job has put job 0 back in the scheduler.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(0));
    }

    @Test
    public void noNotificationForMinusOneOrWithoutIds() throws Exception {
        // Id 56 gets -1 from the server, which shows nothing.
        prefs.edit().putString("Wiloki_name_1", "Bob#56").commit();
        runJob();
        assertEquals("12#56", server.lastIdUser);
        assertTrue(notifications().isEmpty());

        server.lastIdUser = null;
        // Names with no '#' send no request at all; after 300 ms nothing has been recorded.
        prefs.edit().putString("Wiloki_name_0", "Ann").putString("Wiloki_name_1", "Bob").commit();
        Robolectric.setupService(TestDefiJob.class).onStartJob(null);
        Thread.sleep(300);
        assertNull(server.lastIdUser);
        assertFalse(defi.exists());
    }

    @Test
    public void serviceShowsTheServersMessageOnStart() throws Exception {
        Robolectric.buildService(TestDefi.class).create().startCommand(0, 1);
        Wiloki.until(() -> server.lastIdUser != null && !defi.exists());
        assertMessageShown();
    }

    @Test
    public void serviceStartDoesNotWaitForTheServer() throws Exception {
        // This socket takes connections into its backlog but never answers. startCommand must
        // still return in under 5 s, and the check ends without a notification.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            prefs.edit().putString("Wiloki_server", "http://127.0.0.1:" + silent.getLocalPort()).commit();
            long start = System.currentTimeMillis();
            Robolectric.buildService(TestDefi.class).create().startCommand(0, 1);
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        Wiloki.until(() -> !defi.exists());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void bootAndTheAppsDestroyScheduleTheJob() throws Exception {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // A boot broadcast schedules job 0 for TestDefiJob.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Wiloki.until(() -> false == jobs.getAllPendingJobs().isEmpty());
        assertEquals(TestDefiJob.class.getName(), jobs.getPendingJob(0).getService().getClassName());

        org.robolectric.android.controller.ActivityController<MainActivity> c = Wiloki.open(false);
        // With the jobs cancelled, destroying the activity schedules job 0 again.
        jobs.cancelAll();
        c.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(jobs.getPendingJob(0));
    }
}

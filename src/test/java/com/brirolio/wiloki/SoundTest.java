/*
 * Checks the bridge's playSound and infoSound on the media players that MainActivity keeps per
 * channel, read through its mPlayer array. Every source is given a length of 5 s, and the music
 * stream is set to 10 of 15 before the bridge is used. A volume of v therefore gives a player
 * volume of v/100 × 10/15. The dev version reads sounds/ in the files folder; the asset version
 * reads assets and downloads URLs into newsounds/.
 */
package com.brirolio.wiloki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
    @Before
    public void everySoundLastsFiveSeconds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private static MediaPlayer[] players(MainActivity a) throws Exception {
        return (MediaPlayer[]) Wiloki.field(a, "mPlayer");
    }

    /** The music stream at 10 of 15: the host starts it at 0, which would make every volume 0. */
    private static MainActivity.WebAppInterface bridgeAtTwoThirds(MainActivity a) {
        ((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        return Wiloki.bridge(a);
    }

    @Test
    public void developmentVersionPlaysFromFilesOnTheChannelAsked() throws Exception {
        ActivityController<MainActivity> c = Wiloki.open(true);
        MainActivity a = c.get();
        a.findViewById(R.id.button4).performClick();
        new File(Wiloki.files(), "sounds").mkdirs();
        Files.write(new File(Wiloki.files(), "sounds/a.mp3").toPath(), new byte[] {1});
        MainActivity.WebAppInterface bridge = bridgeAtTwoThirds(a);
        // A last argument of 0 leaves channel 1 looping, and 1 plays channel 2 once.
        bridge.playSound("a.mp3", 1, 60, 0);
        bridge.playSound("a.mp3", 2, 60, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // infoSound(c, 1) gives the length, 5000 ms, and infoSound(c, 0) the position, 1000 ms
        // after one second.
        assertEquals(5000, bridge.infoSound(2, 1));
        assertEquals(1000, bridge.infoSound(2, 0));
        MediaPlayer[] p = players(a);
        assertTrue(p[1].isLooping());
        assertFalse(p[2].isLooping());

        // 60 at 10 of 15 gives 0.6 × 2/3 = 0.4. An empty name only resets channel 2's volume, 30
        // giving 0.2, and leaves channel 1 as it was.
        assertEquals(0.4f, shadowOf(p[2]).getLeftVolume(), 1e-6);
        bridge.playSound("", 2, 30, 0);
        assertEquals(0.2f, shadowOf(p[2]).getLeftVolume(), 1e-6);
        assertEquals(0.4f, shadowOf(p[1]).getLeftVolume(), 1e-6);

        File bad = new File(Wiloki.files(), "sounds/bad.mp3");
        Files.write(bad.toPath(), new byte[] {2});
        // A file the player cannot open leaves channel 2 reporting a length of 0.
        ShadowMediaPlayer.addException(DataSource.toDataSource(a, Uri.fromFile(bad)), new IOException("undecodable"));
        bridge.playSound("bad.mp3", 2, 60, 0);
        assertEquals(0, bridge.infoSound(2, 1));

        // While the activity is paused, no channel reports a length and a new sound does not
        // start.
        c.pause();
        assertEquals(0, bridge.infoSound(1, 1) + bridge.infoSound(2, 1));
        bridge.playSound("a.mp3", 3, 50, 0);
        assertEquals(0, bridge.infoSound(3, 1));
    }

    @Test
    public void assetVersionPlaysFromAssetsAndDownloadsAUrlOnceLeavingOtherChannelsPlaying() throws Exception {
        WebServer server = Wiloki.serve("s0.mp3", "a", "s2.mp3", "b");
        String url = server.address();
        MainActivity a = Wiloki.open(false).get();
        MainActivity.WebAppInterface bridge = bridgeAtTwoThirds(a);
        bridge.playSound("t.mp3", 1, 60, 0);
        assertTrue(players(a)[1].isPlaying());
        assertEquals(0.4f, shadowOf(players(a)[1]).getLeftVolume(), 1e-6);
        // A URL plays once downloaded, and infoSound turning positive shows it loaded, while
        // channel 1 keeps playing.
        bridge.playSound(url + "/s0.mp3", 0, 50, 0);
        Wiloki.until(() -> bridge.infoSound(0, 1) > 0);
        bridge.playSound(url + "/s2.mp3", 2, 50, 0);
        Wiloki.until(() -> bridge.infoSound(2, 1) > 0);
        server.stop();
        assertTrue(players(a)[0].isPlaying());
        assertTrue(players(a)[1].isPlaying());
        assertTrue(players(a)[2].isPlaying());
        // The download is kept under newsounds/, so the same URL plays at once on channel 3 with
        // the server stopped.
        assertEquals("b", Wiloki.read("newsounds/s2.mp3"));

        bridge.playSound(url + "/s2.mp3", 3, 50, 0);
        assertTrue(players(a)[3].isPlaying());
    }
}

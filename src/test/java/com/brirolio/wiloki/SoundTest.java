package com.brirolio.wiloki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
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

    @Test
    public void developmentVersionPlaysFromFilesOnTheChannelAsked() throws Exception {
        ActivityController<MainActivity> c = Wiloki.open(true);
        MainActivity a = c.get();
        a.findViewById(R.id.button4).performClick();
        new File(Wiloki.files(), "sounds").mkdirs();
        Files.write(new File(Wiloki.files(), "sounds/a.mp3").toPath(), new byte[] {1});
        MainActivity.WebAppInterface bridge = Wiloki.bridge(a);
        bridge.playSound("a.mp3", 1, 50, 0);
        bridge.playSound("a.mp3", 2, 50, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5000, bridge.infoSound(2, 1));
        assertEquals(1000, bridge.infoSound(2, 0));
        MediaPlayer[] p = players(a);
        assertTrue(p[1].isLooping());
        assertFalse(p[2].isLooping());

        float full = shadowOf(p[1]).getLeftVolume();
        bridge.playSound("", 2, 20, 0);
        assertEquals(full * 20 / 50, shadowOf(p[2]).getLeftVolume(), 1e-6);
        assertEquals(full, shadowOf(p[1]).getLeftVolume(), 1e-6);

        c.pause();
        assertEquals(0, bridge.infoSound(1, 1) + bridge.infoSound(2, 1));
        bridge.playSound("a.mp3", 3, 50, 0);
        assertEquals(0, bridge.infoSound(3, 1));
    }

    @Test
    public void assetVersionDownloadsAUrlOnceAndLeavesOtherChannelsPlaying() throws Exception {
        WebServer server = Wiloki.serve("s0.mp3", "a", "s2.mp3", "b");
        String url = server.address();
        MainActivity a = Wiloki.open(false).get();
        MainActivity.WebAppInterface bridge = Wiloki.bridge(a);
        bridge.playSound(url + "/s0.mp3", 0, 50, 0);
        Wiloki.until(() -> bridge.infoSound(0, 1) > 0);
        bridge.playSound(url + "/s2.mp3", 2, 50, 0);
        Wiloki.until(() -> bridge.infoSound(2, 1) > 0);
        server.stop();
        assertTrue(players(a)[0].isPlaying());
        assertTrue(players(a)[2].isPlaying());
        assertEquals("b", Wiloki.read("newsounds/s2.mp3"));

        bridge.playSound(url + "/s2.mp3", 3, 50, 0);
        assertTrue(players(a)[3].isPlaying());
    }
}

/*
 * Runs HTTPManager downloads against a local WebServer holding six small files and checks
 * queueing, renaming, keeping, failing and aborting. Each get() call starts a GET command whose
 * callback records the target name and frees the command through its param. Tests therefore wait
 * with Wiloki.until on the recorded list, then read the files folder and the #http.txt log.
 */
package com.brirolio.wiloki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * The last name holds a space, which its URL keeps as is.
     */
    private static final String[] NAMES = {"f0.mp3", "f1.mp3", "f2.mp3", "f3.mp3", "f4.mp3", "f 5.mp3"};
    private final List<String> called = new ArrayList<>();
    private WebServer server;

    @Before
    public void open() throws Exception {
        server = Wiloki.serve(NAMES[0], "son 0", NAMES[1], "son 1", NAMES[2], "son 2", NAMES[3], "son 3", NAMES[4], "son 4", NAMES[5], "son 5");
        Wiloki.open(false);
    }

    @After
    public void stop() {
        server.stop();
    }

    private HTTPCommand get(String name, String result, boolean delete) {
        // The callback gets the command itself as param and calls set_free on it.
        return HTTPManager.newcommand(false, server.address() + "/" + name, result, "GET", null, delete, 0, new ParamRunnable(null) {
            @Override
            public void run() {
                called.add(result);
                ((HTTPCommand) param).set_free();
            }
        });
    }

    @Test
    public void runsAtMostFourAtOnceAndRenamesEachFile() throws Exception {
        HTTPCommand[] c = new HTTPCommand[6];
        for (int i = 0; i < 6; i++) c[i] = get(NAMES[i], "dl/" + i + ".mp3", false);
        // Only the first four commands run at once and the others wait, yet all six count as under
        // way.
        for (int i = 0; i < 6; i++) assertEquals(i < 4, c[i].isrunning());
        assertTrue(c[5].iswaiting());
        assertEquals(6, HTTPManager.nbcommandencours());
        assertTrue(HTTPManager.existcommandencours(server.address() + "/f 5.mp3"));

        // Each file ends under its result name, the folder holds only those six, nothing is left
        // under way and the log has one Fin ok line per file.
        Wiloki.until(() -> called.size() == 6);
        for (int i = 0; i < 6; i++) assertEquals("son " + i, Wiloki.read("dl/" + i + ".mp3"));
        assertEquals(6, new File(Wiloki.files(), "dl").list().length);
        assertEquals(0, HTTPManager.nbcommandencours());
        assertFalse(HTTPManager.existcommandencours(server.address() + "/f 5.mp3"));
        assertEquals(6, Wiloki.read("#http.txt").split("Fin ok : dl/").length - 1);
    }

    @Test
    public void keepsAnExistingFileWhenAskedAndDropsA404() throws Exception {
        File kept = new File(Wiloki.files(), "dl/f0.mp3");
        kept.getParentFile().mkdirs();
        java.nio.file.Files.write(kept.toPath(), "old".getBytes());
        get("f0.mp3", "dl/f0.mp3", true);
        assertEquals(Arrays.asList("dl/f0.mp3"), called);
        assertEquals("old", Wiloki.read("dl/f0.mp3"));

        get("none.mp3", "dl/none.mp3", false);
        Wiloki.until(() -> called.size() == 2);
        assertEquals(Arrays.asList("f0.mp3"), Arrays.asList(kept.getParentFile().list()));
        assertTrue(Wiloki.read("#http.txt").contains("LoadError2 : dl/none.mp3"));
    }

    @Test
    public void abortallLeavesTheDownloadInItsHashFile() throws Exception {
        HTTPCommand running = get("f0.mp3", "dl/f0.mp3", false);
        for (int i = 1; i < 5; i++) get(NAMES[i], "dl/" + i + ".mp3", false);
        // abortall marks the running command as aborting. It still ends ok but leaves its data
        // under the #-prefixed name, the unstarted fifth command leaves no file, and no callback
        // runs.
        HTTPManager.abortall();
        assertTrue(running.isaborting());
        Wiloki.until(running::isok);
        assertEquals("son 0", Wiloki.read("dl/#f0.mp3"));
        assertFalse(new File(Wiloki.files(), "dl/f0.mp3").exists());
        assertFalse(new File(Wiloki.files(), "dl/#4.mp3").exists());
        assertTrue(called.isEmpty());
    }

    @Test
    public void aCommandWithNoTargetFileEndsOk() throws Exception {
        get("f0.mp3", null, false);
        Wiloki.until(() -> !called.isEmpty());
        assertTrue(Wiloki.read("#http.txt").startsWith("Fin ok : null"));
    }
}

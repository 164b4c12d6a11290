/*
 * Drives the bridge's podcasts call. It takes a JSON array of load or remove requests and answers
 * with a JSON array whose first item gives the free space and whose other items describe each file
 * in the podcasts folder. A local WebServer supplies two files. list() turns each answer into a
 * map by file name, and ask() builds one request with its meta quoted as a JSON string.
 */
package com.brirolio.wiloki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest
{
    /** The list's podcasts by file name, after checking that it starts with the free space. */
    private static Map<String, JSONObject> list(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        assertTrue(array.getJSONObject(0).getLong("size") > 0);
        Map<String, JSONObject> byName = new TreeMap<>();
        for (int i = 1; i < array.length(); i++)
            byName.put(new File(array.getJSONObject(i).getString("name")).getName(), array.getJSONObject(i));
        return byName;
    }

    private static String ask(String name, String action, String meta) {
        return "{\"name\":\"" + name + "\",\"action\":\"" + action + "\",\"meta\":" + JSONObject.quote(meta) + "}";
    }

    @Test
    public void loadsListsAndRemovesPodcasts() throws Exception {
        WebServer server = Wiloki.serve("p1.mp3", "un", "p2.mp3", "deux!");
        String url = server.address();
        MainActivity.WebAppInterface bridge = Wiloki.bridge(Wiloki.open(false).get());
        File dir = new File(Wiloki.files(), "podcasts");

        list(bridge.podcasts("[" + ask(url + "/p1.mp3", "load", "{\"titre\":\"Un\"}") + ","
                + ask(url + "/p2.mp3", "load", "Deux") + "," + ask(url + "/..", "load", "") + "]"));
        Wiloki.until(() -> new File(dir, "p1.mp3").exists() && new File(dir, "p2.mp3").exists());
        server.stop();
        assertEquals(new HashSet<>(Arrays.asList("p1.mp3", "p1.mp3.meta", "p2.mp3", "p2.mp3.meta")), new HashSet<>(Arrays.asList(dir.list())));
        // A #-prefixed file counts as still downloading and is listed as loading.
        new File(dir, "#p3.mp3").createNewFile();

        Map<String, JSONObject> podcasts = list(bridge.podcasts("[]"));
        assertEquals("[#p3.mp3, p1.mp3, p2.mp3]", podcasts.keySet().toString());
        JSONObject p1 = podcasts.get("p1.mp3");
        assertEquals(new File(dir, "p1.mp3").getAbsolutePath(), p1.getString("name"));
        assertEquals("ready", p1.getString("state"));
        // size is the byte count, 2 for "un", and date has the form dd/MM/yyyy  HH:mm:ss.
        assertEquals(2, p1.getInt("size"));
        assertTrue(p1.getString("date").matches("\\d\\d/\\d\\d/\\d{4}  \\d\\d:\\d\\d:\\d\\d"));
        // A meta that parses as JSON comes back as an object; any other meta comes back as the
        // plain string.
        assertEquals("Un", p1.getJSONObject("meta").getString("titre"));
        assertEquals("Deux", podcasts.get("p2.mp3").getString("meta"));
        assertEquals("loading", podcasts.get("#p3.mp3").getString("state"));

        // Remove takes a bare file name, an empty name leaves nothing listed, and malformed input
        // still answers with the free space first.
        assertEquals("[#p3.mp3, p2.mp3]", list(bridge.podcasts("[" + ask("p1.mp3", "remove", "") + "]")).keySet().toString());
        assertEquals(0, list(bridge.podcasts("[" + ask("", "remove", "") + "]")).size());
        assertEquals(0, list(bridge.podcasts("[oops")).size());
    }
}

package com.brirolio.wiloki;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.WebServer;

/**
 * Test helpers: the app opened as the launcher opens it, its files folder, its page's bridge.
 */
class Wiloki
{
    static File files() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir("");
    }

    /** Opens MainActivity on a device whose storage is mounted, with "#dev.txt" when dev. */
    static ActivityController<MainActivity> open(boolean dev) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (dev) new File(files(), "#dev.txt").createNewFile();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The stand-in server, serving the given files ("name", "content", ...) from a new folder. */
    static WebServer serve(String... files) throws IOException {
        Path dir = Files.createTempDirectory("web");
        for (int i = 0; i < files.length; i += 2) Files.write(dir.resolve(files[i]), files[i + 1].getBytes("UTF-8"));
        return new WebServer(0, dir.resolve("messages.txt"), dir);
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(files(), name).toPath()), "UTF-8");
    }

    static WebView web(MainActivity a) {
        return a.findViewById(R.id.webView);
    }

    static MainActivity.WebAppInterface bridge(MainActivity a) {
        return (MainActivity.WebAppInterface) shadowOf(web(a)).getJavascriptInterface("Android");
    }

    /** A private field of the app's, as the program set it. */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Runs what the UI thread has to run until done() holds, for at most 10 s. */
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

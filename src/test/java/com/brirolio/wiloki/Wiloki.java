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

    static WebView web(MainActivity a) {
        return a.findViewById(R.id.webView);
    }

    static MainActivity.WebAppInterface bridge(MainActivity a) {
        return (MainActivity.WebAppInterface) shadowOf(web(a)).getJavascriptInterface("Android");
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

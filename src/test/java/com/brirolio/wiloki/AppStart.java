package com.brirolio.wiloki;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: MainActivity as the launcher opens it, under Robolectric (the Android
 * host), then what it opened is printed. Run: mvn -q test -Dtest=AppStart [-Ddev]
 * (-Ddev puts "#dev.txt" in the files folder first, which opens the developer screen).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        MainActivity a = Wiloki.open(System.getProperty("dev") != null).get();
        WebView web = a.findViewById(R.id.webView);
        if (web == null) {
            System.out.println("layout: activity_main");
            System.out.println("textView2: " + ((android.widget.TextView) a.findViewById(R.id.textView2)).getText());
        } else {
            System.out.println("layout: browser2");
            System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("user agent: " + web.getSettings().getUserAgentString());
        }
        for (JobInfo job : a.getSystemService(JobScheduler.class).getAllPendingJobs())
            System.out.println("job " + job.getId() + ": " + job.getService().getClassName() + ", "
                    + job.getMinLatencyMillis() / 3600000 + " h to " + job.getMaxExecutionDelayMillis() / 3600000 + " h");
        for (String f : Wiloki.files().list()) System.out.println("file: " + f);
    }
}

/*
 * Checks a remote server for a pending message tied to the user ids saved in preferences and shows
 * it as a notification. A caller runs dothejob with a Context, which is kept in a static field
 * that the other methods read. When no cached reply file exists, a background thread fetches the
 * server reply into that file, then shows and deletes it. The askinprogress field tracks progress:
 * 0 idle, 1 fetching, 2 reply written; displaynotif resets it to 0. scheduleJob plans the next
 * TestDefiJob run.
 */
package com.brirolio.wiloki;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Util {

    /**
     * Fetch state shared with the background thread: 0 idle, 1 request running, 2 reply written;
     * plain static int with no synchronization.
     */
    private static int askinprogress = 0;
    private static String iduser;
    private static Context ctx;


    public static void scheduleJob(Context context) {
        ComponentName componentName = new ComponentName(context, TestDefiJob.class);
        JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
        // 12*60*60*1000 = 43,200,000 ms, so the job waits at least 12 hours; the deadline adds one
        // hour, giving 46,800,000 ms (13 hours).
        builder.setMinimumLatency(12*60*60*1000);
        builder.setOverrideDeadline((12*60*60*1000)+(1*60*60*1000));
        // Runs only on a network that is not roaming.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NOT_ROAMING);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(builder.build());
    }

    public static void dothejob(Context c)
    {
        // Stored before any helper runs, since existfile, testnotif, displaynotif and gethttp all
        // read ctx.
        ctx=c;

        // Without at least one saved id there is nothing to ask the server for.
        if(!testnotif())
            return;
        // A fetch is already running; its thread will call displaynotif itself.
        if(askinprogress==1)
            return;
        if(askinprogress==0)
            if(!existfile("#defi.txt"))
            {
                askinprogress=1;
                httpthread();
                return;
            }
        // Reached when the reply file already exists or the state is 2, so a cached reply is shown
        // without a new request.
        displaynotif();


    }

    private static boolean existfile(String file)
    {
        File f = new File(ctx.getExternalFilesDir(""), file);
        if(f.exists())
        {
            return true;
        }
        return false;

    }

    private static boolean testnotif()
    {
        iduser="";

        SharedPreferences sharedPreference= PreferenceManager.getDefaultSharedPreferences(ctx);

        // collect the ids stored after '#' in the saved names, joined with '#'
        for(int i=0;i<6;i++)
        {
            // For example "abc#12" and "xyz#7" in two of the six slots give iduser "12#7"; names
            // without '#' are skipped.
            String name=sharedPreference.getString("Wiloki_name_"+i,"");

            int ind=name.indexOf("#");
            if(ind>=0)
            {
                if(iduser.length()>0)
                    iduser+="#";
                iduser+=name.substring(ind+1);
            }
        }

        if(iduser.length() ==0)
            return false;
        return true;


    }

    private static void  displaynotif()
    {
        File f= new File(ctx.getExternalFilesDir(""), "#defi.txt");
        // The first line is the message; an empty file, a null line or "-1" yields no
        // notification.
        if (f.isFile()){
            InputStream inputStream= null;
            String defi="";
            try {
                inputStream = new FileInputStream(f);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                defi=bufferedReader.readLine();
                if((defi!=null) && !defi.isEmpty()  && !defi.equalsIgnoreCase("-1"))
                {
                    Log.e("Wiloki","notif");

                    createNotification(defi);

                }
                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();


            } catch (IOException e) {
            }
            // Deleted whether or not a notification was shown, so the next run fetches again.
            f.delete();
        }
        askinprogress=0;

    }

    private static void  createNotification(String defi)
    {
        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(ctx, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, 0);

        Notification notification = new NotificationCompat.Builder(ctx, "channel_wiloki")
                .setContentText(defi)
                .setSmallIcon(R.drawable.notif)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is dismissed when tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 0 makes each new message replace the previous notification.
        notificationManager.notify(0, notification);
    }

    private static void  gethttp()
    {

        try {
            File f = new File(ctx.getExternalFilesDir(""), "#defi.txt");
            // Created before the request, so if the fetch throws, an empty file still exists and
            // displaynotif finds no line to show.
            f.createNewFile();


            // The server base comes from the "Wiloki_server" preference; iduser is URL-encoded, so
            // "12#7" is sent as "12%237".
            URL url = new URL(PreferenceManager.getDefaultSharedPreferences(ctx).getString("Wiloki_server", "https://www.learning.example")+"/fr/TOOL_checkNotif.asp?idUser="+URLEncoder.encode(iduser, "UTF-8"));
            Log.e("Wiloki","server "+iduser);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data");

            urlConnection.connect();

            try (DataInputStream inStream =
                    new DataInputStream(urlConnection.getInputStream())) {

                int HttpResult = urlConnection.getResponseCode();


                if (HttpResult == HttpURLConnection.HTTP_OK) {

                    int bytesRead;
                    int maxBufferSize = 2048;
                    byte[] buffer = new byte[maxBufferSize];
                    bytesRead = inStream.read(buffer, 0,maxBufferSize);

                    try (FileOutputStream fileOutputStream = new FileOutputStream(f,false)) {
                        // read returns -1 at end of stream, which ends the loop; the file is
                        // opened with append false, so earlier content is replaced.
                        while(bytesRead>0)
                        {
                            fileOutputStream.write(buffer, 0, bytesRead);
                            bytesRead = inStream.read(buffer, 0,maxBufferSize);
                        }
                    }

                }
            }
        }catch(Exception e)
        { }
        // Runs even after a swallowed exception, so the state always leaves 1 and the file is
        // processed and removed.
        askinprogress=2;
        displaynotif();

    }

    public static  void httpthread()
    {
        // The request runs off the calling thread; gethttp then calls displaynotif from this new
        // thread.
        final Thread tskthread = new Thread(new Runnable() {
            @Override
            public void run() {
                gethttp();

            }
        });
        tskthread.start();
    }




}

/*
 * Background service that asks a server for a message for the user ids found in the preferences
 * and shows it as a notification. A pass can start from onStartCommand, onBind or the optional
 * timer. It does nothing without a user id; otherwise it downloads the answer into "#defi.txt"
 * under the app's external files directory, shows the first line as a notification and deletes the
 * file. askinprogress links the steps: 0 means idle, 1 a request in flight, and 2 a response saved
 * and about to be shown. While it is 1, further passes return at once.
 */
package com.brirolio.wiloki;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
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
import java.util.Timer;
import java.util.TimerTask;

public class TestDefi extends Service {

    private Timer timer;
    private TimerTask timerTask;
    private String iduser;

    private boolean notificationexist = false;
    /**
     * Set to 1 before a fetch starts, to 2 once it ends, and back to 0 by displaynotif.
     */
    private int askinprogress = 0;



    /**
     * Paths are relative to the app's external files directory, the same place gethttp writes.
     */
    public boolean existfile(String name)
    {
        File f = new File(this.getExternalFilesDir(""), name);
        if(!f.exists()) return false;
        return true;
    }
    public void deletefile(String name)
    {
        File f = new File(this.getExternalFilesDir(""), name);
        f.delete();
    }


    public TestDefi() {
    }

    public int counter=0;
    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){

        super.onStartCommand(intent, flags, startId);

        dothejob();

        // With START_NOT_STICKY, the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    public void startTimer() {
        //set a new Timer
        timer = new Timer();

        // Runs on the Timer's own thread, so gethttp is called directly here, unlike in dothejob.
        timerTask = new TimerTask() {
            public void run() {
                if(!testnotif()) return;  // on est déconnecté

                if(askinprogress == 1) return;

                if(askinprogress == 0 && !existfile("#defi.txt"))
                {
                    askinprogress = 1;
                    gethttp();
                    return;
                }
                displaynotif(); // affiche le résultat de la question
            }
        };

        //schedule the timer: first run after 10 seconds, then every 20 seconds
        timer.schedule(timerTask, 10000, 20000);
    }

    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    private void dothejob() {
        if(!testnotif()) return;  // on est déconnecté

        if(askinprogress == 1) return;

        // A leftover "#defi.txt" from an earlier fetch is shown instead of starting a new request.
        if(askinprogress == 0 && !existfile("#defi.txt"))
        {
            askinprogress = 1;
            // Android forbids network access on the main thread, where onStartCommand and onBind run.
            new Thread(new Runnable() {
                public void run() { gethttp(); }
            }).start();
            return;
        }
        displaynotif(); // affiche le résultat de la question
    }


    /**
     * Builds iduser from the preferences "Wiloki_name_0" to "Wiloki_name_5", keeping the text
     * after the first '#' of each and joining the parts with '#'. For example, "Ann#12" and
     * "Bob#7" give "12#7". Names without '#' are skipped. When no id is found, the user is treated
     * as disconnected and nothing is done.
     */
    private boolean testnotif() {

        iduser = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        for (int k = 0; k < 6; k++)
        {
            String name = prefs.getString("Wiloki_name_" + k, "");
            int p = name.indexOf("#");
            if (p >= 0)
            {
                if (iduser.length() > 0) iduser = iduser + "#";
                iduser += name.substring(p + 1);
            }
        }

        if(iduser.length()==0) return false;
        return true;
    }

    /**
     * Shows the first line unless it is empty or "-1". The file is deleted afterwards even when
     * reading fails, and askinprogress returns to 0 so the next pass fetches again.
     */
    private void displaynotif(){

        InputStream in=null;
        InputStreamReader inr=null;
        BufferedReader br=null;

        File fichier = new File(this.getExternalFilesDir(""), "#defi.txt");
        if(fichier.isFile()) {
            try {
                in = new FileInputStream(fichier);
                inr = new InputStreamReader(in);
                br = new BufferedReader(inr);

                String ligne = br.readLine();
                if (ligne != null && !ligne.isEmpty() && !ligne.equalsIgnoreCase("-1")) {

                    notificationexist = true;
                    createNotification(ligne);
                }
                br.close();
                inr.close();
                in.close();
            } catch (IOException e) {
            }
            fichier.delete();// effacer après
        }

        askinprogress = 0;
    }
    private void createNotification(String message) {

        // Tapping the notification opens MainActivity. Id 0 makes each new message replace the
        // previous one, and FLAG_AUTO_CANCEL removes it once tapped.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        Notification not = new NotificationCompat.Builder(this, "channel_wiloki")
            .setContentText(message)
            .setSmallIcon(R.drawable.notif)
            .setContentIntent(contentIntent)
        .build();
        NotificationManager mNotificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        not.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(0, not);

    }


    /**
     * Creates the empty answer file first, so a failed or non-200 request leaves an empty file
     * that displaynotif deletes without notifying. All exceptions are swallowed.
     */
    private void gethttp(){

        File targetPath;
        HttpURLConnection urlConnectionM;

        try
        {

            targetPath = new File(this.getExternalFilesDir(""), "#defi.txt");
            targetPath.createNewFile();

                // iduser is URL-encoded, so its '#' separators become %23 and are not read as a
                // fragment. The base URL comes from the Wiloki_server preference, with a default.
                final URL url = new URL(PreferenceManager.getDefaultSharedPreferences(this).getString("Wiloki_server", "https://notif.example")+"/fr/TOOL_checkNotif.asp?idUser="+URLEncoder.encode(iduser, "UTF-8"));
                Log.e("Wiloki", "server "+iduser);
                final int responseCode;

            urlConnectionM = (HttpURLConnection) url.openConnection();
            urlConnectionM.setReadTimeout(10000);
            urlConnectionM.setConnectTimeout(15000);
            urlConnectionM.setDoInput(true);
            urlConnectionM.setDoOutput(false);
            urlConnectionM.setUseCaches (false);
            urlConnectionM.setRequestMethod("GET");
            urlConnectionM.setRequestProperty("Content-Type", "multipart/form-data");
            urlConnectionM.connect();


            // try-with-resources closes the response stream. The response code is read after
            // getInputStream, which throws for error statuses and so jumps to the catch.
            try (DataInputStream inS = new DataInputStream(urlConnectionM.getInputStream())) {
                responseCode = urlConnectionM.getResponseCode();


                    if(responseCode == HttpURLConnection.HTTP_OK)
                    {
                        final int BUFFER_SIZE = 2 * 1024;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        try (FileOutputStream outfile = new FileOutputStream(targetPath, false)) {
                            int readBytes;
                            readBytes = inS.read(buffer, 0, BUFFER_SIZE);
                            while (readBytes > 0)
                            {
                                outfile.write(buffer, 0, readBytes);
                                readBytes = inS.read(buffer, 0, BUFFER_SIZE);
                            }
                        }



                    }


            }



        }
        catch (Exception e)
        {

        }
        // Reached on success and failure alike, so whatever was saved is shown or discarded.
        askinprogress = 2;
        displaynotif();

    }




    /**
     * Binding is not supported, since the binder is null, but a bind request still triggers a
     * check.
     */
    @Override
    public IBinder onBind(Intent intent) {

        dothejob();

        return null;
    }
}

/*
 * Sends one HTTP(S) request on its own thread and reports back on the UI thread of the given
 * Activity. HTTPManager creates each command in the waiting state and calls Launch, which derives
 * a temporary name for the target file and starts runAsync. The response body streams into that
 * temporary file. Once its length matches the bytes written, the file is renamed to the final name
 * and the ParamRunnable runs. A status field, shared by the worker thread, the UI thread and
 * HTTPManager, moves from waiting to running, then to finished, flushing or aborting, and finally
 * to free when the slot may be reused. Each outcome is appended as a line to a log file.
 */
package com.brirolio.wiloki;

import android.app.Activity;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HTTPCommand
{
    /**
     * Lifecycle states held in status. HTTPManager launches only WAITING commands, polls FLUSHING
     * ones and reuses a slot only once it is FREE.
     */
    private static final int STATUS_WAITING = 1;
    private static final int STATUS_RUNNING = 2;
    private static final int STATUS_FINISHED_OK = 3;
    private static final int STATUS_FINISHED_FAIL = 4;
    private static final int STATUS_FLUSHING = 5;
    private static final int STATUS_ABORTING= 6;
    private static final int STATUS_FREE = 7;

    /**
     * command is the escaped URL that HTTPManager compares in existcommandencours. resultinter is
     * the temporary path the body is written to, set by Launch.
     */
    protected String command,resultinter;
    /**
     * Final relative path of the downloaded file, or null when the response body is not saved.
     */
    protected String result;
    private Activity activity;
    /**
     * Bytes written to the temporary file so far. waitflush compares it with the file length to
     * know when the data is fully on disk.
     */
    protected int size;
    /**
     * Expected byte count. Any value above zero enables progress updates on Misc.ddialog.
     */
    private int waitsize;
    private String errormsg;
    private int retourhttp;
    private Thread httpThread;
    private long timedebut;
    private int status;
    /**
     * Runs when the command ends on the UI thread, on success or failure. It can read the outcome
     * because the constructor hands it this command.
     */
    protected ParamRunnable call;
    /**
     * type is the HTTP method passed to setRequestMethod. envoi is the request body, and null
     * means no body is sent.
     */
    private String type,envoi;
    public Object objet;

    public HTTPCommand(Activity tactivity,String tcommand, String tresult, String ttype, String tenvoi, int twaitsize, ParamRunnable tcallBack)
    {

        activity=tactivity;
        command = tcommand;
        result=tresult;
        type = ttype;
        envoi = tenvoi;
        waitsize = twaitsize;
        call = tcallBack;
        // Precondition: tcallBack must not be null, since it is dereferenced here.
        tcallBack.setparam(this);
        status = STATUS_WAITING;
        resultinter = null;
        objet = null;
    }

    public void Launch()
    {
        status = STATUS_RUNNING;

        // Inserts '#' before the file name so the download lands beside the final file under
        // another name. For example, "img/a.png" gives "img/#a.png" and "a.png" gives "#a.png".
        if(result != null)
        {
            int k=result.lastIndexOf("/");
            if(k>=0)
                resultinter=result.substring(0,k+1)+ "#" + result.substring(k+1);
            else
                resultinter="#"+result;
        }
        // Start time, used only for the duration written to the log on success.
        timedebut=System.currentTimeMillis();
        httpThread = new Thread(new Runnable()
        {
            public void run()
            {
               runAsync();
            }
        });

        httpThread.start();

    }

    /**
     * Appends one line to the "#http.txt" log, only while external storage is mounted. Errors from
     * creating or writing the file are ignored, so logging never changes a command's outcome.
     */
    private void EndCommand(String raison){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            String raison2 = raison+"\n";
            File maFile = Misc.givefile("#http.txt");
            try
            {
                maFile.createNewFile(); // créé le fichier
            }
            catch (IOException e)
            {

            }
            try (FileOutputStream fos = new FileOutputStream(maFile,true))
            {
                fos.write(raison2.getBytes());
            }
            catch (IOException e)
            {

            }
        }
    }


    public boolean dispo()
    {
        return status==STATUS_FREE;
    }
    public boolean isrunning()
    {
        return status==STATUS_RUNNING;
    }
    public boolean iswaiting() { return status==STATUS_WAITING; }
    public boolean isflushing()
    {
        return status==STATUS_FLUSHING;
    }
    public boolean isaborting()
    {
        return status==STATUS_ABORTING;
    }
    public boolean isok()
    {
        return status==STATUS_FINISHED_OK;
    }
    public void set_ok(){
        status = STATUS_FINISHED_OK;
    }
    /**
     * Synchronized against the worker thread's failure paths, which read status under the same
     * lock. A finished command is left as it is. A waiting or flushing one is marked finished at
     * once, so suite will not launch it and waitflush will not complete it. Any other status, a
     * running one included, becomes ABORTING, so the worker discards the outcome when it ends.
     */
    public synchronized void  set_abort(){
        if(status==STATUS_FINISHED_OK) return;
        if(status== STATUS_FINISHED_FAIL) return;
        if(status != STATUS_FLUSHING && status != STATUS_WAITING )
            status = STATUS_ABORTING;
        else
            status = STATUS_FINISHED_OK;
    }
    public void set_free(){
        status = STATUS_FREE;
    }
    public String get_name(){
        return result;
    }
    /**
     * Runs on the worker thread. Except after an abort, each outcome posts one runnable to the UI
     * thread that logs the result, calls HTTPManager.suite so queued commands can start, and runs
     * the callback.
     */
    private void runAsync()
    {
        HttpURLConnection urlConnectionM = null;
        HttpsURLConnection urlConnectionS = null;
        File targetPath = null;
        try
        {
            if(result != null) {
                String dir, fic;
                // Splits the temporary path into directory and name. "img/#a.png" gives directory
                // "/img/" and file "#a.png"; "#a.png" alone gives "/" and "#a.png".
                int k = resultinter.lastIndexOf("/");
                if(k>=0)
                {
                    dir= "/"+resultinter.substring(0,k+1);
                    fic = resultinter.substring(k+1);
                }
                else
                {
                    dir ="/";
                    fic = resultinter;
                }
                File targetDir = Misc.givedir(dir);
                targetDir.mkdirs();
                targetPath = new File(targetDir, fic);
                // The empty temporary file exists before connecting, and every failure path
                // deletes it again.
                targetPath.createNewFile();
            }
            final URL url = new URL(command);
            final DataInputStream inS;
            final int responseCode;
            // Any URL not starting with "http:" takes the HTTPS branch, which casts the connection
            // to HttpsURLConnection.
            if(command.startsWith("http:")){
                urlConnectionM = (HttpURLConnection) url.openConnection();
                // A read timeout of 10 s or a connect timeout of 15 s surfaces as an exception
                // handled by the generic catch below.
                urlConnectionM.setReadTimeout(10000);
                urlConnectionM.setConnectTimeout(15000);
                urlConnectionM.setDoInput(true);
                if(envoi != null)
                    urlConnectionM.setDoOutput(true);
                else
                    urlConnectionM.setDoOutput(false);
                urlConnectionM.setUseCaches (false);
                urlConnectionM.setRequestMethod(type);
                // Over plain HTTP, every method is sent with a JSON Content-Type.
                if(type.contentEquals("POST") || type.contentEquals("DELETE"))
                {
                    urlConnectionM.setRequestProperty("Content-Type", "application/json");
                }
                else
                {
                    urlConnectionM.setRequestProperty("Content-Type", "application/json");
                }
                urlConnectionM.connect();
            }
            else {
                urlConnectionS = (HttpsURLConnection) url.openConnection();
                urlConnectionS.setReadTimeout(10000);
                urlConnectionS.setConnectTimeout(15000);
                urlConnectionS.setDoInput(true);
                if(envoi != null)
                    urlConnectionS.setDoOutput(true);
                else
                    urlConnectionS.setDoOutput(false);
                urlConnectionS.setUseCaches (false);
                urlConnectionS.setRequestMethod(type);
                // Over HTTPS, POST and DELETE declare a form-encoded body, and other methods
                // declare JSON.
                if(type.contentEquals("POST") || type.contentEquals("DELETE"))
                {
                    urlConnectionS.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                else
                {
                    urlConnectionS.setRequestProperty("Content-Type", "application/json");
                }
                urlConnectionS.connect();
            }



            // The body is written after connect. Closing the writer flushes it into the
            // connection's output stream before the response is requested.
            if(envoi != null)
            {
                final OutputStream outS;
                if(urlConnectionM != null) outS=urlConnectionM.getOutputStream();
                else outS=urlConnectionS.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outS));
                writer.write(envoi);
                writer.close();
                outS.close();

            }
            // getInputStream completes the request. For error statuses of 400 and above it throws,
            // so those responses end in the generic catch rather than in the non-OK branch below.
            if(urlConnectionM != null)
            {
                inS = new DataInputStream(urlConnectionM.getInputStream());
                responseCode = urlConnectionM.getResponseCode();
            }
            else {
                inS = new DataInputStream(urlConnectionS.getInputStream());
                responseCode = urlConnectionS.getResponseCode();
            }
            // Only a 200 response with a target path is saved. Other 2xx or 3xx codes reach the
            // failure branch further down.
            if(responseCode == HttpURLConnection.HTTP_OK && targetPath != null)
            {
                final int BUFFER_SIZE = 2 * 1024;
                byte[] buffer = new byte[BUFFER_SIZE];
                try (FileOutputStream outfile = new FileOutputStream(targetPath, false))
                {
                    int readBytes;
                    size = 0;
                    readBytes = inS.read(buffer, 0, BUFFER_SIZE);
                    while (readBytes > 0)
                    {
                        outfile.write(buffer, 0, readBytes);
                        size += readBytes;
                        readBytes = inS.read(buffer, 0, BUFFER_SIZE);
                        // A progress update is posted after each chunk. The runnable reads size
                        // when it runs, so it shows the latest count rather than the count at
                        // posting time.
                        if (waitsize > 0)
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    int percent=0;
                                    // Above 10,000,000 bytes the divisor is scaled down instead,
                                    // because size * 100 would overflow int once size passes about
                                    // 21.4 million. With waitsize 20,000,000 and size 5,000,000
                                    // this gives 5,000,000 / 200,000 = 25. With waitsize 4000 and
                                    // size 2048 the other formula gives 204,800 / 4000 = 51.
                                    if(waitsize > 10000000) percent=size / (waitsize / 100);
                                    else percent=(size * 100) / waitsize;
                                    Misc.ddialog.setProgress(percent);
                                }
                            });
                        }
                    }


                    outfile.flush();
                }

            }

            inS.close();

            if(responseCode == HttpURLConnection.HTTP_OK)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Rebuilt on the UI thread from resultinter so the length check sees the
                        // file as written. It is null when nothing was saved.
                        File targetPath2 = result == null ? null : Misc.givefile(resultinter);
                        // An abort that arrived during the download only marks the command
                        // finished: no log line, rename, callback or suite call follows.
                        if(status==STATUS_ABORTING)
                        {
                            status=STATUS_FINISHED_OK;
                            return; // on ne fait rien
                        }
                        EndCommand("Fin ok : " + result + " en " + (System.currentTimeMillis()-timedebut)+ " ms (Début:"+timedebut+")");
                        // A length equal to the bytes written means the data is on disk, so the
                        // temporary file is renamed to the final name. Otherwise the command waits
                        // in FLUSHING for waitflush to finish it.
                        if (targetPath2 == null)
                            status=STATUS_FINISHED_OK;
                        else if (size==targetPath2.length())
                        {
                            status=STATUS_FINISHED_OK;
                            targetPath2.renameTo((Misc.givefile(result)));
                        }
                        else
                        {
                            status = STATUS_FLUSHING;
                        }
                        // Rechecks every flushing command, this one included. It schedules a later
                        // retry when some files are still short and no download is running.
                        HTTPManager.waitflush();

                        // A flushing command gets its callback from waitflush instead. With no
                        // callback, the slot is freed at once.
                        if(status!=STATUS_FLUSHING)
                        {
                            if(call != null)
                                call.run();
                            else
                                status = STATUS_FREE;
                        }

                        // Called last, so this command no longer counts as running when the next
                        // waiting ones start.
                        HTTPManager.suite(); // relancer le suivant
                    }
                });

            }
            else
            {
                // The empty temporary file is removed, since nothing was saved for a non-OK code.
                if(targetPath != null)
                    targetPath.delete();// fichier effacé

                // Shares the lock with set_abort, so an abort cannot land between the check and
                // the change to FINISHED_FAIL. An aborted command just becomes FREE, with no log
                // entry or callback.
                synchronized (this)
                {
                    if(status==STATUS_ABORTING)
                    {
                        status=STATUS_FREE;
                        return; // on ne fait rien
                    }
                    // Set before posting, so suite in the runnable no longer counts this command
                    // as running.
                    status= STATUS_FINISHED_FAIL;
                }
                // Stored in a field so the UI-thread runnable can log it.
                retourhttp=responseCode;
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        HTTPManager.suite(); // relancer le suivant
                        EndCommand("Erreur (3): " + result+"/code retour:"+retourhttp);

                        if(call != null)
                            call.run();
                        else
                            status = STATUS_FREE;
                    }
                });

            }
        }
        catch (MalformedURLException e)
        {
            // Same cleanup as a non-OK response: the temporary file is removed and an aborted
            // command is freed silently. Otherwise the message is logged as LoadError1.
            if(targetPath != null)
                targetPath.delete();// fichier effacé
            synchronized (this)
            {
                if(status==STATUS_ABORTING)
                {
                    status=STATUS_FREE;
                    return; // on ne fait rien
                }
                status= STATUS_FINISHED_FAIL;
            }
            errormsg = e.getMessage();
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    HTTPManager.suite(); // relancer le suivant
                    EndCommand("LoadError1 : " + result+"/"+errormsg );
                    if(call != null)
                        call.run();
                    else
                        status = STATUS_FREE;
                }
            });
        }
        catch (Exception e)
        {
            // Any other failure, including timeouts, unreachable hosts and error statuses thrown
            // by getInputStream, is handled like a malformed URL. It is logged as LoadError2 with
            // the exception's toString.
            if(targetPath != null)
                targetPath.delete();// fichier effacé
            synchronized (this)
            {
                if(status==STATUS_ABORTING)
                {
                    status=STATUS_FREE;
                    return; // on ne fait rien
                }
                status= STATUS_FINISHED_FAIL;
            }
            errormsg = e.toString();
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    HTTPManager.suite(); // relancer le suivant
                    EndCommand("LoadError2 : "  + result+"/"+errormsg );
                    if(call != null)
                        call.run();
                    else
                        status = STATUS_FREE;
                }
            });
        }
        finally
        {
            // Closes the response stream and the connection on every path.
            if(urlConnectionM != null) urlConnectionM.disconnect();
            if(urlConnectionS != null) urlConnectionS.disconnect();
        }
    }
}

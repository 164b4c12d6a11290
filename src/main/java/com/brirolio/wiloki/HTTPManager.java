/*
 * Keeps a static pool of HTTPCommand slots, queues requests and lets at most four run at once.
 * newcommand escapes the URL, optionally aborts everything else, and takes the first empty or free
 * slot. It then either launches the command or leaves it waiting. suite, called by each finishing
 * command, launches waiting commands in slot order until four are running. waitflush completes
 * downloads whose files are not yet fully on disk and, when none is running, retries itself after
 * 30 ms through the Handler. The constructor must run before any static method, since it creates
 * the slot array and sets the Activity used for callbacks and toasts.
 */
package com.brirolio.wiloki;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.net.URI;

public class HTTPManager
{
    protected static Activity activity;
    private static HTTPCommand[] httpCommand;
    private static final int NBMAXPARALLELE=4;
    private static final int  NBMAXGET=22000;

    private static Handler customHandler = new Handler();

    public HTTPManager(Activity mainActivity) {
        activity = mainActivity;
        httpCommand = new HTTPCommand[NBMAXGET];
        for(int k=0;k<NBMAXGET;k++) httpCommand[k]=null;
    }

    private static String convertcommand(String cmd)
    {
        cmd=cmd.replace(" ","%20");
        cmd=cmd.replace("[","%5B");
        cmd=cmd.replace("\\","%5C");
        cmd=cmd.replace("]","%5D");
        cmd=cmd.replace("^","%5E");
        cmd=cmd.replace("`","%60");
        cmd=cmd.replace("{","%7B");
        cmd=cmd.replace("}","%7D");
        cmd=cmd.replace("|","%7C");
        URI uriNoSpaces = URI.create(cmd);
        return uriNoSpaces.toASCIIString();
    }

    /**
     * Reuses the first slot that is empty or FREE. When all 22000 slots are in use, a toast is
     * shown and null is returned.
     */
    private static HTTPCommand findhttpcommand(String name, String resultf, String type, String envoi, int waitsize, ParamRunnable callBack)
    {

        for(int k=0;k<NBMAXGET;k++)
        {
            if(httpCommand[k]==null){
                httpCommand[k]= new HTTPCommand(activity,name, resultf, type, envoi, waitsize,callBack);
                return httpCommand[k];
            }
            else {
                if(httpCommand[k].dispo())
                {
                    httpCommand[k]= new HTTPCommand(activity,name, resultf, type, envoi, waitsize,callBack);
                    return httpCommand[k];
                }
            }
        }
        Toast.makeText(activity,"Too much waiting get" ,Toast.LENGTH_SHORT).show();
        return null;
    }

    static public HTTPCommand newcommand(boolean empile, String name, String resultf, String type, String envoi, boolean delete, int waitsize, ParamRunnable callBack)
    {
        if(empile)
        {
            abortall();
        }
        name = convertcommand(name);

        HTTPCommand hu = findhttpcommand(name, resultf,  type, envoi,  waitsize, callBack);
        if(hu==null) return null;

        // With delete set, a target file already present is taken as the result: the command is
        // marked done and the callback runs at once, with no request. Without delete, any old file
        // is removed before downloading.
        if(delete)
        {
            if(resultf != null && Misc.existfile(resultf) )
            {
                hu.set_ok();
                if(callBack != null)
                    callBack.run();
                return hu;
            }
        }
        else if(resultf != null)
        {
            Misc.deletefile(resultf);
        }
        // The new command is still waiting and is not counted here. When four are already running,
        // it stays queued until suite starts it.
        int nb=0;
        for(int k=0;k<NBMAXGET;k++)
            if(  httpCommand[k] != null && httpCommand[k].isrunning() ) nb++;
        if(nb >= NBMAXPARALLELE) return hu;

        hu.Launch();
        return hu;
    }



    /**
     * True while a command for the same escaped URL is waiting, running or flushing.
     */
    static public boolean existcommandencours(String commande)
    {
        commande = convertcommand(commande);
        for(int k=0;k<NBMAXGET;k++)
        {
            if(httpCommand[k] != null)
                if(  httpCommand[k].command.equals(commande)  )
                if( httpCommand[k].isflushing() || httpCommand[k].isrunning() || httpCommand[k].iswaiting() ) return true;
        }
        return false;
    }

    /**
     * Counts every slot that is not FREE, including finished ones whose callback has not freed
     * them yet.
     */
    static public int nbcommandencours()
    {
        int k,nb=0;
        for(k=0;k<NBMAXGET;k++)
        {
            if(httpCommand[k] != null)
            {
                if (!httpCommand[k].dispo() || httpCommand[k].isaborting())
                    nb++;
            }
        }
        return nb;
    }

    static public void  abortall()
    {
        for(int k=0;k<NBMAXGET;k++)
        {
            if(httpCommand[k] != null)
                httpCommand[k].set_abort();
        }
    }
    static public void  waitflush()
    {
        File f;
        int nb=0;
        for(int k=0;k<NBMAXGET;k++)
        {
            if(  httpCommand[k] != null)
            if( httpCommand[k].isflushing() )
            {
                f = Misc.givefile(httpCommand[k].resultinter);
                if (httpCommand[k].size == f.length())
                {
                    httpCommand[k].set_ok();
                    f.renameTo((Misc.givefile(httpCommand[k].result)));
                    if(httpCommand[k].call != null)
                        httpCommand[k].call.run();
                }
                else
                    nb++;

            }
        }
        // Each finishing download calls waitflush again, so timed polling is only needed when
        // nothing is running.
        if(nb>0 && !httprunning()) // plus aucun téléchargement en cours : revérifier le flush plus tard
        {
           attenteflush();
        }

    }
    static private boolean httprunning()
    {
        for(int k=0;k<NBMAXGET;k++)
        {
            if(  httpCommand[k] != null)
            if( httpCommand[k].isrunning() ) return true;

        }
        return false;
    }

    /**
     * Called by each finishing command. Fills the free places up to four with waiting commands,
     * lowest slot first.
     */
    static public void  suite()
    {
        int nb=0;
        for(int k=0;k<NBMAXGET;k++)
        {
            if(  httpCommand[k] != null)
            if( httpCommand[k].isrunning() ) nb++;
        }
        if(nb>=NBMAXPARALLELE) return;
        // lancer les suivants
        for(int k=0;k<NBMAXGET;k++)
        {
            if(  httpCommand[k] != null)
            if( httpCommand[k].iswaiting() )
            {
                httpCommand[k].Launch();
                nb++;
                if(nb>=NBMAXPARALLELE) return;
            }
        }
    }


    /**
     * Removes any pending copy before running, so at most one flush check stays queued.
     */
    static public Runnable rflush = new Runnable()
    {

        public void run()
        {
            HTTPManager.customHandler.removeCallbacks(HTTPManager.rflush);
            waitflush();
        }
    };
    static public Runnable rsuite = new Runnable()
    {
        public void run()
        {
            HTTPManager.customHandler.removeCallbacks(HTTPManager.rsuite);
            suite();
        }
    };
    static private void attenteflush()
    {
        customHandler.postDelayed(HTTPManager.rflush,30L);
    }


}

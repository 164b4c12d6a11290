package com.brirolio.wiloki;

import android.app.Activity;
import android.app.ProgressDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Keeps the activity so that static helpers reach its files. Names are relative to
 * getExternalFilesDir("") and may start with "/".
 */
public class Misc
{
    private static Activity activity;
    /**
     * Waiting dialog whose progress HTTPCommand sets while a download with a waitsize runs.
     */
    public static ProgressDialog ddialog = null;

    public Misc(Activity mainActivity) {
        activity = mainActivity;
    }

    public static File givefile(String name)
    {
        return new File(activity.getExternalFilesDir(""), name);
    }

    /**
     * The folder is made when missing.
     */
    public static File givedir(String dir)
    {
        File f = givefile(dir);
        f.mkdirs();
        return f;
    }

    public static boolean existfile(String name)
    {
        return givefile(name).exists();
    }

    public static void deletefile(String name)
    {
        givefile(name).delete();
    }

    /**
     * Deletes the folder with all it holds.
     */
    public static void deletefiledir(File dir)
    {
        File[] files = dir.listFiles();
        if (files != null)
            for (File f : files)
            {
                if (f.isDirectory()) deletefiledir(f);
                else f.delete();
            }
        dir.delete();
    }

    public static String timestampdate(long stamp)
    {
        SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss");
        return sdf.format(new Date(stamp));
    }
}

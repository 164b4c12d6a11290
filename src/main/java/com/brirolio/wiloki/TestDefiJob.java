package com.brirolio.wiloki;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class TestDefiJob extends JobService {

    private String iduser;

    private boolean notificationexist = false;
    private int askinprogress = 0;


    public TestDefiJob() {
    }

    public int counter=0;

    /**
     * Runs the check, which fetches on its own thread, then schedules the next run. Returning false
     * tells the system the job is done, so it releases the job at once.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Util.dothejob(getApplicationContext());
        Util.scheduleJob(getApplicationContext()); // reschedule the job
        return false;
    }

    /**
     * Returning true asks the system to reschedule the stopped job.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }



}

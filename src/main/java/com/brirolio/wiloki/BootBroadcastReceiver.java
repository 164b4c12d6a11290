package com.brirolio.wiloki;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that handles intents when device is recovering from off state
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    /**
     * Every received intent reschedules the job; the action is not checked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Util.scheduleJob(context);   // reschedule the job
    }
}

/*
 * Schedules job id 1 for FlexJobService after boot, with the same 10-second minimum delay and
 * network requirement the service uses; from then on the job reschedules itself.
 */
package org.jalvaren.flex2;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FlexReceiver extends BroadcastReceiver {
    private static final String TAG = "FlexReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the boot-completed action is handled; any other action is ignored.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.v(TAG, "Received Boot Completed Message");
            Log.v(TAG, "Start JobScheduler");
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(
                    context.getPackageName(),
                    FlexJobService.class.getName()));

            builder.setMinimumLatency(10 * 1000);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            scheduler.schedule(builder.build());
        }
    }

}

/*
 * Job that starts FlexService in the foreground, with extra "working" set, once an account public
 * key exists, and then schedules its own next run. Each run uses job id 1 and requires at least 10
 * s of delay and any network, so the job keeps repeating while those conditions hold.
 */
package org.jalvaren.flex2;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.security.interfaces.RSAPublicKey;

public class FlexJobService extends JobService {
    private final static String TAG = "FlexJobService";
    @Override
    public boolean onStartJob(JobParameters params) {
        // Start the foreground service only once an account key exists

        RSAPublicKey pubkey = Globe.GetPublicKey(getApplicationContext());
        if(pubkey != null) {
            Intent intent = new Intent(this, FlexService.class);
            intent.putExtra("working", true);
            startForegroundService(intent);
        }

        // Scheduling under the same id 1 replaces any pending job, so only one is queued at a
        // time.
        refreshScheduler();
        // The work is already done synchronously, so the job is marked finished without retry
        // before returning.
        jobFinished(params, false);
        return true;
    }

    private void refreshScheduler(){
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getPackageName(), FlexJobService.class.getName()));

        // wait at least 10 sec before the job runs again
        builder.setMinimumLatency(10 * 1000);

        // Only execute if network is 1 --> ANY("Any working network connection", 1)
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        scheduler.schedule(builder.build());
    }
    @Override
    public boolean onStopJob(JobParameters params) {
        // false: an interrupted run is not retried; the next run comes from the job already
        // scheduled.
        return false;
    }
}

/*
 * Runs as the WorkManager job that DownloadService.download queues when a download cannot start at
 * once. It succeeds once no unfinished downloads remain. Otherwise it calls
 * DownloadService.cleanup to re-enqueue them and asks for a retry, so it runs again after the
 * backoff delay.
 */
package ca.zalvorio.hattrick.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;

public class DownloadWorker extends Worker {
    private static final String TAG = DownloadWorker.class.getSimpleName();

    public DownloadWorker(
            @NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        LogHelper.d(TAG, "doWork");
        if (ContentAbstract.getIncompleteDownloadIds().isEmpty()) {
            return Result.success();
        } else {
            DownloadService.cleanup();
            return Result.retry();
        }
    }

}

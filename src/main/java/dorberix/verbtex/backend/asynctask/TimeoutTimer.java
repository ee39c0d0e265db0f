/*
 * Posts one delayed check to the main thread's looper for the wrapped task. Each call to start
 * schedules a separate check.
 */
package dorberix.verbtex.backend.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

/**
 * Cancels a task that has not finished within Constant.MAX_TIMEOUT, so its onCancelled runs.
 */
public class TimeoutTimer {
    private static final ILogger logger = LogManager.getLogger();

    private final BaseAsyncTask<?, ?> task;

    public TimeoutTimer(BaseAsyncTask<?, ?> task) {
        this.task = task;
    }

    public void start() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // A finished or already cancelled task is left alone, so it is not cancelled twice and
            // no warning is logged.
            if (task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled()) {
                logger.warn("[start] Task took too long. Cancel it.");
                // Passing true lets AsyncTask interrupt the worker thread if it is still running.
                task.cancel(true);
            }
        }, Constant.MAX_TIMEOUT);
    }
}

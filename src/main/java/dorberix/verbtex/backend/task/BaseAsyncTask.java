/*
 * Runs a subclass's doAsync off the UI thread through Android's AsyncTask and hands the outcome to
 * one callback. Any exception thrown by doAsync is caught and wrapped in a Result, so the callback
 * always gets either a value or an exception. The callback is delivered through onPostExecute
 * after a normal run, and through onCancelled after a cancelled one.
 */
package dorberix.verbtex.backend.task;

import android.os.AsyncTask;

import java.io.IOException;

import dorberix.verbtex.backend.IAsyncCallback;
import dorberix.verbtex.backend.Result;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public abstract class BaseAsyncTask<Params, Response> extends AsyncTask<Params, Integer, Result<Response>> {
    private static final ILogger logger = LogManager.getLogger();
    private IAsyncCallback<Response> callback;

    /**
     * The callback must be stored before execute, because the completion hooks read it. AsyncTask
     * lets an instance execute only once, so start can be called only once per task.
     */
    public void start(Params[] params, IAsyncCallback<Response> callback) {
        this.callback = callback;
        this.execute(params);
    }

    @Override
    protected Result<Response> doInBackground(Params[] params) {
        // Every exception, checked or not, becomes a Result carrying that exception instead of
        // escaping the worker thread, so callers see failures through the callback's second
        // argument.
        try {
            return doAsync(params);
        } catch (Exception e) {
            logger.error(e, "[doInBackground] Could no execute action.");
            return new Result<>(e);
        }
    }

    protected abstract Result<Response> doAsync(Params[] params) throws IOException, ApplicationException, ConnectException;

    @Override
    protected void onPostExecute(Result<Response> result) {
        // A null result or a missing callback means nothing is delivered. With a Result present,
        // the callback gets both getResult and getException, and one of them is normally null.
        if (result != null && callback != null) {
            callback.onResult(result.getResult(), result.getException());
        }
    }

    @Override
    protected void onCancelled(Result<Response> result) {
        // A cancelled task still reports to the same callback, so callers cannot tell it apart
        // from a finished one.
        if (result != null && callback != null) {
            callback.onResult(result.getResult(), result.getException());
        }
    }
}

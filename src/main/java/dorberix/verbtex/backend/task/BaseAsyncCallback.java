package dorberix.verbtex.backend.task;

import dorberix.verbtex.backend.IAsyncCallback;

/**
 * Base of the anonymous callbacks handed to BaseAsyncTask.start.
 */
public abstract class BaseAsyncCallback<T> implements IAsyncCallback<T> {
}

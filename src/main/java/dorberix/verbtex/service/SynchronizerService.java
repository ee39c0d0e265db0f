/*
 * Runs periodic cloud synchronization as a bound Android service and shows its progress as a
 * spinner on registered activities. The first bind starts a Timer task that repeats every INTERVAL
 * ms. Each run waits until connect has supplied a context and asks CloudSynchronizerFactory for a
 * synchronizer. If that synchronizer is linked and the network is up, the run authenticates and
 * synchronizes, with the spinner shown around the work. connect and disconnect change the shared
 * context and activity list under syncObject, and onUnbind cancels the timer and clears this
 * state.
 */
package dorberix.verbtex.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Network;
import dorberix.verbtex.frontend.BaseActivity;
import dorberix.verbtex.frontend.BaseFragmentActivity;

public class SynchronizerService extends Service {
	private final static ILogger logger = LogManager.getLogger();

	/**
	 * Period between task starts under fixed-rate scheduling: 20000 ms, that is 20 seconds.
	 */
	private int INTERVAL = 20000;
	/**
	 * Once stopService cancels it, a Timer accepts no new tasks, so startService only works before
	 * the first stopService on this instance.
	 */
	private Timer timer = new Timer();

	/**
	 * Incremented in onBind, decremented in disconnect and reset to 0 in stopService; the timer
	 * starts only when an increment yields 1.
	 */
	private AtomicInteger bindCounter = new AtomicInteger();
	private final IBinder mBinder = new LocalBinder();
	private final Object syncObject = new Object();
	/**
	 * The activity most recently passed to connect; it is null until then, and the timer task
	 * loops until it is set.
	 */
	private Context context = null;

	/**
	 * Holds at most one activity per local class name, as addActivity enforces; the spinner
	 * methods read it through copies taken under syncObject.
	 */
	private List<Activity> activities = new Vector<Activity>();
	/**
	 * Volatile so that isRunning, called from other threads, sees writes made on the timer thread;
	 * true only between showSpinner and the next hideSpinner or stopService.
	 */
	private volatile boolean isRunning = false;

    public class LocalBinder extends Binder {
		public SynchronizerService getService() {
			return SynchronizerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only the bind that takes the count from 0 to 1 starts the timer; later binds just get
		// the same binder.
		int numOfConnections = bindCounter.incrementAndGet();
		logger.debug("Number of bound activities: " + numOfConnections);
		if (numOfConnections == 1) {
			logger.debug("Start the synchronization service");
			startService();
		}
		return mBinder;
	}

    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug("Stop the synchronization service");
        stopService();
        return true;
    }

	/**
	 * Only unregisters the activity and lowers the count; stopping happens in onUnbind.
	 */
	public void disconnect(Activity activity) {
		synchronized (syncObject) {
			bindCounter.decrementAndGet();
			removeActivity(activity);
		}
	}
	
	/**
	 * Must be called after binding so the timer task can get past its wait for a context; the
	 * activity becomes the shared context and receives spinner updates.
	 */
	public void connect(Activity context) {
		synchronized (syncObject) {
			this.context = context;
			addActivity(context);
		}
	}
	
	/**
	 * Only a linked DropboxV2Syncer or BoxSyncer gives Dropbox or Box; a null, unlinked or other
	 * synchronizer gives None.
	 */
	public CloudSyncerType getCloudSyncerType() {
		ISyncer synchronizer = CloudSynchronizerFactory.getSynchronizer(getContext());
		if(synchronizer != null && synchronizer.isLinked()) {
			if(synchronizer instanceof DropboxV2Syncer) {
				return CloudSyncerType.Dropbox;
			} else if (synchronizer instanceof BoxSyncer) {
				return CloudSyncerType.Box;
			} else {
				return CloudSyncerType.None;
			}
		}
		return CloudSyncerType.None;
	}
	
	private Context getContext() {
		synchronized (syncObject) {
			return context;
		}
	}

	private void startService() {
		timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Context context = getContext();
                // Holds the single Timer thread in 1 s steps until connect runs; with fixed-rate
                // scheduling, the runs missed meanwhile then execute back to back.
                while (context == null) {
                    waitInMs(1000);
                    context = getContext();
                }

                ISyncer synchronizer = CloudSynchronizerFactory.getSynchronizer(getContext());
                if (synchronizer == null || !synchronizer.isLinked()) {
                    logger.debug("Synchronizer ('" + synchronizer + "') is not linked. Do nothing.");
                    // Each early exit also clears isRunning and stops any spinner on the
                    // registered activities.
                    hideSpinner();
                    return;
                }

                if (!Network.isConnectionAvailable(context)) {
                    logger.debug("No network connection available. Do nothing.");
                    hideSpinner();
                    return;
                }

                synchronizer.setRootFolderLocation();
                showSpinner();
                try {
                    // Prepare
                    synchronizer.authenticate();
                    // Exceptions are logged and swallowed because an uncaught exception in a
                    // TimerTask ends the Timer thread and cancels all future runs.
                    synchronizer.synchronize();
                } catch (Exception ex) {
                    logger.error(ex, "Could not synchronize");
                }
                hideSpinner();
                // Keeps the Timer thread busy for 5 s after each attempt; a run that overruns the
                // 20 s period is followed at once by the delayed ones.
                waitInMs(5000);
            }
		}, 0, INTERVAL);
	}

	private void hideSpinner() {
        isRunning = false;
        List<Activity> tempActivities;
        // The list is copied under the lock so the UI posts below happen without holding
        // syncObject while connect or disconnect may change the list.
        synchronized (syncObject) {
            tempActivities = new Vector<Activity>(activities);
        }

        // Activities that extend neither BaseActivity nor BaseFragmentActivity are skipped; each
        // call is posted to the activity's UI thread because this runs on the timer thread.
        for (Activity activity : tempActivities) {
            if (activity instanceof BaseActivity) {
                final BaseActivity activityFinal = (BaseActivity) activity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityFinal.stopSpinner();
                    }
                });
            }

            if (activity instanceof BaseFragmentActivity) {
                final BaseFragmentActivity activityFinal = (BaseFragmentActivity) activity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityFinal.stopSpinner();
                    }
                });
            }

        }
    }

    /**
     * Mirrors hideSpinner but sets isRunning and posts startSpinner.
     */
    private void showSpinner() {
        isRunning = true;
        List<Activity> tempActivities;
        synchronized (syncObject) {
            tempActivities = new Vector<Activity>(activities);
        }

        for (Activity activity : tempActivities) {
            if (activity instanceof BaseActivity) {
                final BaseActivity activityFinal = (BaseActivity) activity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityFinal.startSpinner();
                    }
                });
            }

            if (activity instanceof BaseFragmentActivity) {
                final BaseFragmentActivity activityFinal = (BaseFragmentActivity) activity;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityFinal.startSpinner();
                    }
                });
            }

        }
    }

	/**
	 * Add activity to the synchronizer service
	 * Remove activity with same name if exists and add it again
	 */
	private void addActivity(Activity activity) {
		// Matching is by getLocalClassName, so a new instance of an already registered activity
		// class replaces the old one instead of being added beside it.
		Activity earlierInstance = null;
		for(Activity registered : activities) {
			if(registered.getLocalClassName().equals(activity.getLocalClassName())) {
				earlierInstance = registered;
				break;
			}
		}
		if(earlierInstance != null && activities.contains(earlierInstance)) {
			activities.remove(earlierInstance);
		}
		activities.add(activity);
	}
	
	private void removeActivity(Activity activity) {
		if(activities.contains(activity)) {
			activities.remove(activity);
		}
	}
	
	/**
	 * An interruption is logged and ends the wait early.
	 */
	private void waitInMs(int ms) {
		try {
			logger.debug("Wait a little bit (" + ms + "ms)");
			Thread.sleep(ms);
		} catch(InterruptedException ex) {
			logger.error(ex, "Could not wait");
		}
	}

	/**
	 * Timer.cancel lets a run already in progress finish, so that run can still reach hideSpinner,
	 * which then sees the list as it was when it copied it.
	 */
	private void stopService() {
	    isRunning = false;
        timer.cancel();
		activities.clear();
		bindCounter.set(0);
	}

    public boolean isRunning() {
        return isRunning;
    }
}

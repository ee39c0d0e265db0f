/*
 * Runs at process start: it stores the application context for the static getAppContext, installs
 * a crash handler, turns on file logging if the user enabled it, and then initializes Injector.
 * The crash handler reads the static context, so the context has to be set before the handler is
 * installed. When a crash happens, the handler sets a flag in the default shared preferences, logs
 * the throwable and then passes control to the handler that was installed before it.
 */
package dorberix.verbtex;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogConfig;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;

public class VerbTexApplication extends Application {

	private static final ILogger logger = LogManager.getLogger();
	@SuppressLint("StaticFieldLeak")
	private static Context context;

	public static Context getAppContext() {
		return context;
	}

	// to know when application starts
	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned first because ExceptionHandler and any code that calls getAppContext during
		// startup read this field.
		context = getApplicationContext();

		// The ExceptionHandler constructor runs before setDefaultUncaughtExceptionHandler, so it
		// captures the handler that was in place before this call.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isFileLogEnabled = pref.getBoolean("prefIsFileLogEnabled", false);
		// When the preference is false or missing, setConfig is not called at all.
		if (isFileLogEnabled)
		{
			LogConfig config = new LogConfig(true, AppFile.getAppDir(context), "log_%s.txt", 1000000, 3);
			LogManager.setConfig(config);
		}

		Injector.initialize(getApplicationContext());
	}

	private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

		private ExceptionHandler() {
			// Saved so that a crash still reaches the platform's original handling after this
			// handler has recorded it.
			defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		}

		@Override
		public void uncaughtException(final Thread t, final Throwable e) {

			try {
				// commit writes synchronously, so the crash flag is stored before the process
				// dies; apply would write later and could lose it.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefCrashedLastTime", true).commit();

				logger.error(e, "[uncaughtException] Something bad happened.");
			} catch (Exception x) {
				logger.error(x, "[uncaughtException] Could not write file.");
			}
			// Delegation happens outside the try block, so it still runs when writing the flag or
			// logging fails.
			defaultExceptionHandler.uncaughtException(t, e);
		}
	}
}

/*
 * Application startup: keeps the application Context in a static field for getAppContext, installs
 * a crash handler that records a crash flag before passing the error on, and optionally switches
 * logging to files. It then wires Injector and BillingService. Injector.initialize must come
 * before the first inject so that Context constructor arguments are filled. Billing is set up
 * before the observer that queries it on resume is added.
 */
package dorberix.verbtex;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import java.io.File;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.billing.BillingService;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogConfig;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;

public class VelaraApplication extends Application {

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static final ILogger logger = LogManager.getLogger();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // The handler's constructor runs before this call, so it captures the previous default
        // handler and chains to it.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

        boolean isFileloggingEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefIsFileLogEnabled", false);
        if (isFileloggingEnabled){
            File dir = AppFile.getAppDir(context);
            LogConfig fileLogConfig = new LogConfig(true, dir, "log_%s.txt", 1000000, 3);
            LogManager.setConfig(fileLogConfig);
        }

        Injector.initialize(getApplicationContext());
        BillingService billingService = Injector.inject(BillingService.class);
        billingService.init(getApplicationContext());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
    }

    public static Context getAppContext() {
        return context;
    }

    private static class ExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

        public ExceptionHandler() {
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            try {
                // commit writes synchronously, so the flag is stored before control passes to the
                // previous handler.
                PreferenceManager.getDefaultSharedPreferences(VelaraApplication.context).edit().putBoolean("prefCrashedLastTime", true).commit();
                logger.error(e, "[uncaughtException] Something bad happened.");
            } catch (Exception ex2) {
                logger.error(ex2, "[uncaughtException] Could not write file." );
            }
            // Runs even if saving the flag or logging failed, so the previous handler still
            // receives the original error.
            defaultExceptionHandler.uncaughtException(t, e);
        }
    }
}

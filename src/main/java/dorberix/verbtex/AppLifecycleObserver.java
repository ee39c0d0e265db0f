/*
 * Process-wide lifecycle callback: each time the app resumes, it fetches the shared BillingService
 * from Injector and has it query purchases, but only once that service reports it is initialized.
 * Pausing only logs.
 */
package dorberix.verbtex;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.billing.BillingService;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class AppLifecycleObserver implements DefaultLifecycleObserver {
    private static final ILogger logger = LogManager.getLogger();

    public AppLifecycleObserver() {
        super();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        logger.info("[onResume]");

        // Injector caches per class, so this is the same instance VelaraApplication.onCreate set
        // up.
        BillingService billingService = Injector.inject(BillingService.class);
        if (billingService.isInitialized){
            billingService.queryPurchases();
        }
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        logger.info("[onPause]");
    }


}

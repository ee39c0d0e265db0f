package dorberix.verbtex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import dorberix.verbtex.service.SynchronizerService;
import robolectric.AndroidKeyStoreProvider;

/**
 * Robolectric uses this class in place of the manifest's VelaraApplication for every run (tests and
 * the Start command). It does what the Android host does and Robolectric doesn't: the "AndroidKeyStore"
 * provider exists (empty, as after a fresh install), the manifest's install-time permissions are
 * granted, the active network reaches the internet (this machine is online), and a bindService of the
 * declared SynchronizerService connects to that service. Static state that a new process would not
 * have is cleared first.
 */
public class TestVelaraApplication extends VelaraApplication {

    private SynchronizerService service;

    @Override
    public void onCreate() {
        AndroidKeyStoreProvider.install();
        // A new process starts with no FileProvider paths cached; Robolectric keeps the static cache,
        // with an earlier test's data dir, across the tests of a sandbox.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Nor any local broadcast receivers: activities an earlier test left started would still get them.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        super.onCreate();
        try {
            shadowOf(this).grantPermissions(getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        Intent intent = new Intent(this, SynchronizerService.class);
        service = Robolectric.buildService(SynchronizerService.class, intent).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, SynchronizerService.class), service.onBind(intent));
    }

    /** Robolectric ends each test here: the service's timer would run on into the next tests. */
    @Override
    public void onTerminate() {
        service.onUnbind(null);
        super.onTerminate();
    }
}

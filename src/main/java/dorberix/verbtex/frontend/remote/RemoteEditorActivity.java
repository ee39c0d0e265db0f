/*
 * Tells the shared editor that its project is stored on the cloud server, and lets it run only
 * when both the internet and network-state permissions are granted.
 */
package dorberix.verbtex.frontend.remote;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.EditorActivity;

/**
 * Editor for a project stored on the cloud server.
 */
public class RemoteEditorActivity extends EditorActivity {

    @Override
    protected boolean hasRequiredPermissions() {
        int internetStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int stateStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        // Both checks must pass, so a denial of either permission returns false.
        return (internetStatus == PackageManager.PERMISSION_GRANTED) && (stateStatus == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected String getPlace() {
        return Constant.PLACE_REMOTE;
    }
}

package dorberix.verbtex.frontend.local;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.EditorActivity;

/**
 * Editor for a project on the device. Also opened by other apps with a file to edit (SEND/VIEW),
 * which EditorActivity turns into a new local project.
 */
public class LocalEditorActivity extends EditorActivity {

    @Override
    protected boolean hasRequiredPermissions() {
        int internetStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int stateStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        return (internetStatus == PackageManager.PERMISSION_GRANTED) && (stateStatus == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected String getPlace() {
        return Constant.PLACE_LOCAL;
    }
}

package dorberix.verbtex.frontend.dialog;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.service.GitAction;

/**
 * Tells the git screens that a dialog finished: sends the local broadcast "update" with the
 * GitAction code under "action". A clone also carries url, target path and credentials.
 */
public class DialogHelper {

    public static void notifyCaller(Context context, GitAction action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(createIntent(action));
    }

    public static void notifyCaller(Context context, GitAction action, String url, String basePath, String userName, String password) {
        Intent intent = createIntent(action);
        intent.putExtra("url", url);
        intent.putExtra("basePath", basePath);
        intent.putExtra("userName", userName);
        intent.putExtra("password", password);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static Intent createIntent(GitAction action) {
        Intent intent = new Intent(Constant.ACTION_UPDATE);
        intent.putExtra("action", action.getValue());
        return intent;
    }
}

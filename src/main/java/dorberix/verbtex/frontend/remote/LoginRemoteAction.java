package dorberix.verbtex.frontend.remote;

import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.asynctask.LoginActionBase;
import dorberix.verbtex.backend.model.LoginData;
import dorberix.verbtex.backend.model.LoginResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

/**
 * Logs in to the cloud server.
 */
public class LoginRemoteAction extends LoginActionBase {

    private static final ILogger logger = LogManager.getLogger();

    public LoginRemoteAction(RemoteLoginActivity context, String message, LoginData loginData) {
        super(context, message, loginData);
    }

    /**
     * Runs on the task's background thread, where the fragment may already be detached, so the
     * application context is used. A ConnectException becomes STATUS_NO_INTERNET_CONNECTION.
     */
    @Override
    public LoginResult login() {
        LoginResult result;
        try {
            result = Remote.getInstance(VelaraApplication.getAppContext()).login(loginData);
        } catch (ConnectException e) {
            logger.info("Could not login: " + e.getMessage());
            result = new LoginResult();
            result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
        }
        return result;
    }
}

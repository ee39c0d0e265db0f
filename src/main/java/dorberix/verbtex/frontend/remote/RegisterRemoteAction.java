package dorberix.verbtex.frontend.remote;

import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.asynctask.RegisterActionBase;
import dorberix.verbtex.backend.model.RegisterData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

/**
 * Registers a new cloud account on the server.
 */
public class RegisterRemoteAction extends RegisterActionBase {

    private static final ILogger logger = LogManager.getLogger();

    public RegisterRemoteAction(RemoteRegisterActivity context, String message, RegisterData registerData) {
        super(context, message, registerData);
    }

    /**
     * Runs on the task's background thread, where the fragment may already be detached, so the
     * application context is used. A ConnectException becomes STATUS_NO_INTERNET_CONNECTION.
     */
    @Override
    public StatusResult register() {
        StatusResult result;
        try {
            result = Remote.getInstance(VelaraApplication.getAppContext()).register(registerData);
        } catch (ConnectException e) {
            logger.info("Could not register: " + e.getMessage());
            result = new StatusResult();
            result.status = Constant.STATUS_NO_INTERNET_CONNECTION;
        }
        return result;
    }
}

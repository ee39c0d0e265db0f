package dorberix.verbtex.backend.asynctask;

import androidx.fragment.app.Fragment;

import dorberix.verbtex.backend.model.LoginData;
import dorberix.verbtex.backend.model.LoginResult;
import dorberix.verbtex.frontend.handler.ILoginHandler;
import dorberix.verbtex.frontend.remote.RemoteLoginActivity;

/**
 * Base class for login action.
 */
public abstract class LoginActionBase
{
    /**
     * The same activity passed to the constructor fills both fields, so RemoteLoginActivity must
     * be a Fragment and an ILoginHandler.
     */
    private Fragment context;
    private ILoginHandler handler;

    private String message;
    protected LoginData loginData;

    /**
     * Constructs a new {@link LoginActionBase}.
     *
     * @param context {@link RemoteLoginActivity}.
     * @param message The message to be displayed when this task is executed.
     * @param loginData {@link LoginData}.
     */
    public LoginActionBase(RemoteLoginActivity context, String message, LoginData loginData)
    {
        this.context = context;
        this.handler = context;
        this.message = message;
        this.loginData = loginData;
    }

    /**
     * Gets the handler.
     *
     * @return {@link ILoginHandler}.
     */
    public ILoginHandler getHandler()
    {
        return this.handler;
    }

    /**
     * Gets the message.
     *
     * @return String.
     */
    public String getMessage()
    {
        return this.message;
    }

    /**
     * Gets the context.
     *
     * @return {@link Fragment}.
     */
    public Fragment getContext()
    {
        // LoginTask reaches the dialog's activity through this fragment. That activity is null
        // while the fragment is not attached.
        return this.context;
    }

    /**
     * Performs the login.
     *
     * @return {@link LoginResult}.
     */
    public abstract LoginResult login();
}

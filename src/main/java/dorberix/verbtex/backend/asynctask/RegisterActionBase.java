package dorberix.verbtex.backend.asynctask;

import androidx.fragment.app.Fragment;

import dorberix.verbtex.backend.model.RegisterData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.frontend.handler.IRegisterHandler;
import dorberix.verbtex.frontend.remote.RemoteRegisterActivity;

/**
 * Base class for register action.
 */
public abstract class RegisterActionBase
{
    /**
     * The same activity passed to the constructor fills both fields, so RemoteRegisterActivity
     * must be a Fragment and an IRegisterHandler.
     */
    private Fragment context;
    private IRegisterHandler handler;

    private String message;
    protected RegisterData registerData;

    /**
     * Constructs a new {@link RegisterActionBase}.
     *
     * @param context {@link RemoteRegisterActivity}.
     * @param message The message to be displayed when this task is executed.
     * @param registerData {@link RegisterData}.
     */
    public RegisterActionBase(RemoteRegisterActivity context, String message, RegisterData registerData)
    {
        this.context = context;
        this.handler = context;
        this.message = message;
        this.registerData = registerData;
    }

    /**
     * Gets the handler.
     *
     * @return {@link IRegisterHandler}.
     */
    public IRegisterHandler getHandler()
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
        // RegisterTask reaches the dialog's activity through this fragment. That activity is null
        // while the fragment is not attached.
        return this.context;
    }

    /**
     * Performs the registration.
     *
     * @return {@link StatusResult}.
     */
    public abstract StatusResult register();
}

/*
 * Builds the login page and, when "remember me" was set, fills it from the default shared
 * preferences. A button press packs the entered name, password and app language into a
 * LoginRemoteAction and runs it through a LoginTask. The task reports back to handleLogin. On
 * success, handleLogin stores or clears the remembered data and opens the remote project list; on
 * any other status it shows a toast chosen by that status. The password is kept only encrypted and
 * Base64-encoded, so getRememberedPassword and storeRememberMe must use the same Encryption and
 * Base64 flags to round-trip it.
 */
package dorberix.verbtex.frontend.remote;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.asynctask.LoginTask;
import dorberix.verbtex.backend.model.LoginData;
import dorberix.verbtex.backend.model.LoginResult;
import dorberix.verbtex.common.encryption.Encryption;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.frontend.handler.ILoginHandler;

/**
 * Login page of the login/register pager. With "remember me" the user name and the encrypted
 * password are kept after a successful login and filled in next time.
 */
public class RemoteLoginActivity extends Fragment implements ILoginHandler {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Set in onViewCreated; the click listener, handleLogin and storeRememberMe read them after
     * that.
     */
    private EditText etUsername;
    private EditText etPassword;
    private CheckBox cbRememberMe;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etUsername = view.findViewById(R.id.tfLoginUsername);
        etPassword = view.findViewById(R.id.tfLoginPassword);
        cbRememberMe = view.findViewById(R.id.cbRememberMe);

        // The fields are filled only when the flag is set. A missing flag counts as false, so on
        // first use the fields stay empty.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        if (prefs.getBoolean(Constant.PREF_REMEMBER_ME, false)) {
            cbRememberMe.setChecked(true);
            etUsername.setText(prefs.getString(Constant.PREF_REMEMBER_ME_USERNAME, ""));
            etPassword.setText(getRememberedPassword(prefs));
        }

        // Each press builds a fresh LoginData from the fields as they read at that moment and
        // starts a new LoginTask.
        view.findViewById(R.id.btnLogin).setOnClickListener(v -> {
            LoginData loginData = new LoginData();
            loginData.username = etUsername.getText().toString();
            loginData.password = etPassword.getText().toString();
            loginData.lang = Global.getLanguage(getActivity());
            // The fragment itself is passed as context and handler, so the result comes back to
            // handleLogin below.
            LoginRemoteAction action = new LoginRemoteAction(this, getString(R.string.dialogLoggingIn), loginData);
            new LoginTask(action).execute();
        });
    }

    @Override
    public void handleLogin(LoginResult result) {
        // The result can arrive after the fragment was detached. Then there is nothing to show a
        // toast in or start an activity from, so the result is dropped.
        if (getActivity() == null) {
            logger.warn("[handleLogin] No activity available.");
            return;
        }

        // A null result gives a null status. It matches no case and ends in the no-connection
        // toast, the same one shown for a ConnectException turned into
        // STATUS_NO_INTERNET_CONNECTION.
        String status = result != null ? result.status : null;
        if (Constant.STATUS_OK.equals(status)) {
            // Preferences change only after a successful login and before leaving the page, so a
            // rejected password is never remembered.
            storeRememberMe();
            startActivity(new Intent(getActivity(), RemoteProjectListActivity.class));
        } else if (Constant.STATUS_LOGIN_MISSING_FIELD.equals(status)) {
            Toast.makeText(getActivity(), R.string.pleaseFillAllRequiredFields, Toast.LENGTH_SHORT).show();
        } else if (Constant.STATUS_LOGIN_INVALID_CREDENTIALS.equals(status)) {
            Toast.makeText(getActivity(), R.string.loginErrorInvalidCredentials, Toast.LENGTH_SHORT).show();
        } else if (Constant.STATUS_LOGIN_INACTIVE.equals(status)) {
            Toast.makeText(getActivity(), R.string.loginErrorInactive, Toast.LENGTH_SHORT).show();
        } else if (Constant.STATUS_LOGIN_NOT_VERIFIED.equals(status)) {
            Toast.makeText(getActivity(), R.string.loginErrorNotVerified, Toast.LENGTH_SHORT).show();
        } else {
            // Every status not listed above, including STATUS_NO_INTERNET_CONNECTION, ends here.
            Toast.makeText(getActivity(), R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns an empty password when none is stored or it cannot be decrypted.
     */
    private String getRememberedPassword(SharedPreferences prefs) {
        String codedPassword = prefs.getString(Constant.PREF_REMEMBER_ME_PASSWORD_ENC, null);
        if (codedPassword == null) {
            return "";
        }
        try {
            Encryption encryption = new Encryption(requireContext());
            // The stored text is decoded from Base64 with DEFAULT flags, matching storeRememberMe.
            // The decrypted bytes become a String in the platform default charset, the same
            // charset getBytes() used when encrypting.
            return new String(encryption.decrypt(Base64.decode(codedPassword, Base64.DEFAULT)));
        } catch (Exception e) {
            logger.warn("[getRememberedPassword] Could not decrypt password.");
            return "";
        }
    }

    /**
     * Keeps the entered name and encrypted password when "remember me" is checked, otherwise
     * forgets them. If the password cannot be encrypted, nothing is kept.
     */
    private void storeRememberMe() {
        Context context = requireContext();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // All three keys are removed first. Unchecking the box then forgets earlier data, and a
        // failed encryption leaves no partial entry behind.
        editor.remove(Constant.PREF_REMEMBER_ME);
        editor.remove(Constant.PREF_REMEMBER_ME_USERNAME);
        editor.remove(Constant.PREF_REMEMBER_ME_PASSWORD_ENC);
        if (cbRememberMe.isChecked()) {
            try {
                Encryption encryption = new Encryption(context);
                String password = Base64.encodeToString(encryption.encrypt(etPassword.getText().toString().getBytes()), Base64.DEFAULT);
                editor.putBoolean(Constant.PREF_REMEMBER_ME, true);
                editor.putString(Constant.PREF_REMEMBER_ME_USERNAME, etUsername.getText().toString());
                editor.putString(Constant.PREF_REMEMBER_ME_PASSWORD_ENC, password);
            } catch (Exception e) {
                // The removals queued above still apply, so after this failure no remembered login
                // is left.
                logger.error(e, "[storeRememberMe] Could not encrypt password.");
            }
        }
        // The removals and puts are committed together in one asynchronous write.
        editor.apply();
    }
}

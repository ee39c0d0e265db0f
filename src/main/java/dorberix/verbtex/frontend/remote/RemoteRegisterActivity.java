/*
 * Runs the registration page of the login/register pager. It shows a small addition puzzle and
 * checks the answer, the e-mail and the password length on the device, then hands the filled-in
 * RegisterData to a RegisterTask with this fragment as the handler. The two random addends live in
 * Global, so the click handler can check the puzzle set up in onViewCreated. handleRegister maps
 * the returned status to a screen change or a toast. A not-verified status swaps the form for a
 * panel that names the entered e-mail and offers a way back to the login tab.
 */
package dorberix.verbtex.frontend.remote;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Date;
import java.util.Random;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.asynctask.RegisterTask;
import dorberix.verbtex.backend.model.RegisterData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.frontend.handler.IRegisterHandler;

public class RemoteRegisterActivity extends Fragment implements IRegisterHandler {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Checked on the device before any request is made: a 7-character password is rejected, an
     * 8-character one is accepted.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.register, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        logger.info("[onViewCreated]");
        super.onViewCreated(view, savedInstanceState);

        // Each new view starts with the form visible and the not-verified panel hidden;
        // handleRegister swaps the two later.
        View llRegister = view.findViewById(R.id.llRegister);
        llRegister.setVisibility(View.VISIBLE);
        View llNotVerified = view.findViewById(R.id.llNotVerified);
        llNotVerified.setVisibility(View.GONE);
        TextView lblVerification = view.findViewById(R.id.lblVerification);
        // nextInt(48) + 1 gives each addend a value from 1 to 48, so the label reads for example
        // "12 + 30 = " with an expected answer of 42. New numbers are drawn every time the view is
        // created.
        Random random = new Random(new Date().getTime());
        Global.number1 = random.nextInt(48) + 1;
        Global.number2 = random.nextInt(48) + 1;
        String verificationLabelText = Global.number1 + " + " + Global.number2 + " = ";
        lblVerification.setText(verificationLabelText);
        setRegisterBtnEventHandler(view);
        View btnNotVerifiedToLogin = view.findViewById(R.id.btnNotVerifiedToLogin);
        // Switches the hosting activity's pager to page 0, the login tab; a missing activity does
        // nothing and a lookup failure is only logged.
        btnNotVerifiedToLogin.setOnClickListener(v -> {
            try {
                Activity activity = getActivity();
                if(activity != null) {
                    ViewPager2 viewPager = activity.findViewById(R.id.container);
                    viewPager.setCurrentItem(0);
                }
            } catch (Exception e) {
                logger.error("[setOnClickListener] Could not open login activity.");
            }
        });
        View btnSendAgain = view.findViewById(R.id.btnSendAgain);
        btnSendAgain.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://app.example/register");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });
    }

    private void setRegisterBtnEventHandler(View view) {
        Button btnRegister = view.findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(v -> {

            EditText username = view.findViewById(R.id.tfUsername);
            CheckBox cbAcceptTerms = view.findViewById(R.id.cbAcceptTerms);
            final EditText etPassword = view.findViewById(R.id.tfPassword);
            final EditText etPasswordAgain = view.findViewById(R.id.tfPasswordAgain);
            final EditText etEmail = view.findViewById(R.id.tfEmail);
            EditText etVerification = view.findViewById(R.id.tfVerification);
            boolean acceptTerms = cbAcceptTerms.isChecked();

            int verificationNumber = Global.number1 + Global.number2;
            // The answer is compared as text, so only the exact digits pass: for 12 + 30, "42"
            // passes while " 42" or "042" fails.
            if(!etVerification.getText().toString().equals("" + verificationNumber)) {
                String errorIncorrectVerification = getString(R.string.pleaseCheckResult, Global.number1, Global.number2);
                Toast.makeText(getActivity(), errorIncorrectVerification, Toast.LENGTH_SHORT).show();
                return;
            }

            // The checks stop at the first failure, in this order: puzzle, e-mail presence,
            // password length. Matching passwords, a taken username and acceptance of the terms
            // are not checked here; handleRegister reports them from the returned status.
            if(etEmail == null || etEmail.getText().length() == 0) {
                Toast.makeText(getActivity(), R.string.missingEmail, Toast.LENGTH_SHORT).show();
                return;
            }

            if(etPassword != null && etPassword.getText().length() < MIN_PASSWORD_LENGTH) {
                Toast.makeText(getActivity(), R.string.registerErrorPasswordLength, Toast.LENGTH_SHORT).show();
                return;
            }

            RegisterData registerData = new RegisterData();
            registerData.username = username.getText().toString();
            registerData.password = etPassword.getText().toString();
            registerData.passwordAgain = etPasswordAgain.getText().toString();
            registerData.email = etEmail.getText().toString();
            // The checkbox state is sent as the text "true" or "false".
            registerData.acceptTerms = acceptTerms + "";
            registerData.lang = Global.getLanguage(getActivity());
            // The fragment itself is passed as the handler, together with the localized progress
            // message and the collected data.
            RegisterRemoteAction registerRemoteAction = new RegisterRemoteAction(this,
                    getResources().getString(R.string.dialogRegistering), registerData);
            RegisterTask registerTask = new RegisterTask(registerRemoteAction);
            registerTask.execute();
        });
    }

    @Override
    public void handleRegister(StatusResult result) {
        final String status = result.status;
        // A missing status is reported as a failed registration rather than as a connection error.
        if(status == null) {
            Toast.makeText(getActivity(), R.string.couldNotRegister, Toast.LENGTH_SHORT).show();
            return;
        }

        // Success opens the project list; if starting it throws, the user is told that
        // registration worked but the view could not change.
        if(status.equals(Constant.STATUS_OK)) {
            try {
                Intent intent = new Intent(getActivity(), RemoteProjectListActivity.class);
                startActivity(intent);
            } catch (Exception e) {
                logger.error("[handleRegister] Registration was successful but could not start project list");
                Toast.makeText(getActivity(), R.string.registerSuccessfulButCouldNotChangeView, Toast.LENGTH_SHORT).show();
            }
        } else if(status.equals(Constant.STATUS_NOT_VERIFIED)) {
            // This branch looks its views up through the activity, so it needs an attached
            // activity and otherwise returns with a warning. The text shown reuses the e-mail
            // still typed in the form.
            final Activity activity = getActivity();
            if(activity == null) {
                logger.warn("[handleRegister] No activity available.");
                return;
            }

            //show hint for verification:
            View llRegister = activity.findViewById(R.id.llRegister);
            TextView tvNotVerifiedDesc = activity.findViewById(R.id.tvNotVerifiedDesc);
            EditText etEmail = activity.findViewById(R.id.tfEmail);

            tvNotVerifiedDesc.setText(getString(R.string.lblNotVerifiedDesc, etEmail.getText()));
            llRegister.setVisibility(View.GONE);
            View llNotVerified = activity.findViewById(R.id.llNotVerified);
            llNotVerified.setVisibility(View.VISIBLE);
        } else if(status.equals(Constant.STATUS_REGISTER_PASSWORDS_DONT_MATCH)) {
            Toast.makeText(getActivity(), R.string.passwordsDoNotMatch, Toast.LENGTH_SHORT).show();
        } else if(status.equals(Constant.STATUS_REGISTER_USERNAME_EXISTS)) {
            Toast.makeText(getActivity(), R.string.usernameAlreadyExists, Toast.LENGTH_SHORT).show();
        } else if(status.equals(Constant.STATUS_REGISTER_EMAIL_EXISTS)) {
            Toast.makeText(getActivity(), R.string.emailAlreadyExists, Toast.LENGTH_SHORT).show();
        } else if(status.equals(Constant.STATUS_REGISTER_MISSING_FIELD)) {
            Toast.makeText(getActivity(), R.string.pleaseFillAllRequiredFields, Toast.LENGTH_SHORT).show();
        } else if(status.equals(Constant.STATUS_REGISTER_DOESNT_ACCEPT_TERMS)) {
            Toast.makeText(getActivity(), R.string.pleaseAcceptTermsAndConditions, Toast.LENGTH_SHORT).show();
        } else if(status.equals(Constant.STATUS_REGISTER_INVALID_CREDENTIALS)) {
            Toast.makeText(getActivity(), R.string.usernameAndPasswordMustBe4CharactersLong, Toast.LENGTH_SHORT).show();
        } else if(status.equals(Constant.STATUS_REGISTER_TOO_SHORT_INTERVAL)) {
            Toast.makeText(getActivity(), R.string.pleaseWait60Seconds, Toast.LENGTH_SHORT).show();
        } else if(status.equals(Constant.STATUS_REGISTER_WEAK_PASSWORD)) {
            Toast.makeText(getActivity(), R.string.weakPassword, Toast.LENGTH_SHORT).show();
        } else {
            // Any status not matched above, including the no-internet status, shows the
            // no-connection message.
            Toast.makeText(getActivity(), R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
        }
    }
}

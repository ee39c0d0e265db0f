package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.utility.Constant;

/**
 * Shows the terms of use on the first start. Accept stores prefIsAcceptTermsOfUse; Decline closes
 * the activity and leaves the preference unset, so the terms are shown again on the next start.
 */
public class DialogTermsOfUse extends DialogFragmentBase {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_terms_of_use, container);
        setCancelable(false);

        view.findViewById(R.id.btnAccept).setOnClickListener((v) -> {
            PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext()).edit()
                    .putBoolean(Constant.PREF_IS_ACCEPT_TERMS_OF_USE, true).apply();
            dismiss();
        });

        view.findViewById(R.id.btnDecline).setOnClickListener((v) -> {
            dismiss();
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        return view;
    }
}

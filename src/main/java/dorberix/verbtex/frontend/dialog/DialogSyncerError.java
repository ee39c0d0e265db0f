/*
 * Shows the most recent cloud sync error, read from a shared global, as three lines for its type,
 * details and a suggested solution, each with its label in bold. When no error is stored it falls
 * back to the General type, empty details and the contact solution. The OK button only dismisses
 * the dialog.
 */
package dorberix.verbtex.frontend.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.service.CloudSyncerError;

public class DialogSyncerError extends DialogFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defaults used when Global.lastCloudSyncerError is null.
        CloudSyncerError.Type type = CloudSyncerError.Type.General;
        String details = "";
        String solution = getString(R.string.syncerErrorSolutionContact);

        if (Global.lastCloudSyncerError != null) {
            type = Global.lastCloudSyncerError.getType();
            details = Global.lastCloudSyncerError.getDescription();

            // These four types get the relink solution; every other type keeps the contact
            // solution set above.
            if (type == CloudSyncerError.Type.Database || type == CloudSyncerError.Type.CloudStructure ||
                    type == CloudSyncerError.Type.InvalidAccessToken || type == CloudSyncerError.Type.NotLinked) {
                solution = getString(R.string.syncerErrorSolutionRelink);
            }
        }

        View view = inflater.inflate(R.layout.dialog_syncer_error, container);

        // Each text is the label, one space, then the value, and the bold span covers only the
        // label's characters: a 5-character label is bolded over 0 to 5, leaving the space and
        // value regular. The type is printed through its string form, which for an enum is the
        // constant name.
        Spannable typeBoldText = new SpannableString(String.format("%s %s", getString(R.string.syncerErrorType), type));
        typeBoldText.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.syncerErrorType).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        Spannable detailsBoldText = new SpannableString(String.format("%s %s", getString(R.string.syncerErrorDetails), details));
        detailsBoldText.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.syncerErrorDetails).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        Spannable solutionBoldText = new SpannableString(String.format("%s %s", getString(R.string.syncerErrorSolution), solution));
        solutionBoldText.setSpan(new StyleSpan(Typeface.BOLD), 0, getString(R.string.syncerErrorSolution).length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        ((TextView) view.findViewById(R.id.tvSyncerErrorDesc)).setText(getString(R.string.syncerErrorDesc));
        ((TextView) view.findViewById(R.id.tvSyncerErrorType)).setText(typeBoldText);
        ((TextView) view.findViewById(R.id.tvSyncerErrorDetails)).setText(detailsBoldText);
        ((TextView) view.findViewById(R.id.tvSyncerErrorSolution)).setText(solutionBoldText);

        view.findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());

        return view;
    }

}

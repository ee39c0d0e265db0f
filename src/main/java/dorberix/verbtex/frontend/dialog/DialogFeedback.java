/*
 * A feedback form. Send builds a SendFeedbackData with a fixed name plus the entered email and
 * message, sends it through SendFeedbackTask, and reports the outcome with a toast. The dialog
 * stays open after a failure and closes only after a successful send.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.model.SendFeedbackData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.SendFeedbackTask;
import dorberix.verbtex.common.utility.Constant;

public class DialogFeedback extends DialogFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_feedback, container);

        view.findViewById(R.id.btnSend).setOnClickListener(v -> {
            Context c = getContext();
            // Without a context, the tap is ignored.
            if (c == null)
                return;

            SendFeedbackData feedback = new SendFeedbackData();
            String email = ((EditText) view.findViewById(R.id.tiEmail)).getText().toString();
            String message = ((EditText) view.findViewById(R.id.tiMessage)).getText().toString();

            // Only an exactly empty message is rejected; the text is not trimmed, so whitespace
            // counts as content, and the email may be blank.
            if (message.isEmpty())
                return;

            // The name field carries a fixed app label rather than anything the user entered.
            feedback.name = "VerbTeX (Android)";
            feedback.email = email;
            feedback.message = message;

            SendFeedbackTask sfTask = new SendFeedbackTask(Remote.getInstance(c));
            sfTask.start(new SendFeedbackData[]{feedback}, new BaseAsyncCallback() {
                @Override
                public void onResult(Object result, Exception exception) {
                    onResult((StatusResult) result, exception);
                }

                public void onResult(StatusResult result, Exception exception) {
                    // A null result, a null status and any status other than OK all produce the
                    // no-connection message.
                    if (result == null || result.status == null || !result.status.equals(Constant.STATUS_OK))
                        Toast.makeText(c, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
                    else {
                        Toast.makeText(c, R.string.feedback_thank_you, Toast.LENGTH_SHORT).show();
                        // Dismissal happens only on success, so after a failure the typed text
                        // remains for another attempt.
                        dismiss();
                    }
                }
            });
        });
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());

        return view;
    }
}

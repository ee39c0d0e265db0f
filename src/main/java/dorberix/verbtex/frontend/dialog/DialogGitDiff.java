/*
 * Shows the working changes reported by GitService.diff as colored text. A failed status or
 * missing diff text produces a toast and closes the dialog, with a separate message when HEAD is
 * not found. Otherwise, each line of the unified diff is wrapped in a span chosen by its first
 * characters and appended to one builder, which becomes the TextView's text.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.service.GitDiffResult;
import dorberix.verbtex.service.GitService;
import dorberix.verbtex.service.GitStatus;

public class DialogGitDiff extends DialogFragment {
    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View view = inflater.inflate(R.layout.dialog_git_diff, container);
        TextView tvDiff = view.findViewById(R.id.tvDiff);

        try {

            view.findViewById(R.id.btnCancel).setOnClickListener(view2 -> {
                // Close.
                dismiss();
            });

            // The diff is computed synchronously while the view is created, on the UI thread.
            GitService gitService = Injector.inject(GitService.class);
            GitDiffResult result = gitService.diff();

            if (result.getGitStatus() != GitStatus.Ok || result.getDiff() == null) {
                final Context context = getContext();
                // The toast needs a context, so this error handling runs only while the fragment
                // is attached.
                if (context != null) {

                    if (result.getGitStatus() == GitStatus.HeadNotFound) {
                        Toast.makeText(context, R.string.git_diff_no_head_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.git_diff_general_error, Toast.LENGTH_SHORT).show();
                    }

                    dismiss();
                    return view;
                }
            }

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // split drops trailing empty strings, so a final newline in the diff adds no empty
            // last line.
            String[] lines = result.getDiff().split("\n");

            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];

                // Context lines start with a space and keep the default text color.
                if (line.startsWith(" ")) {

                    SpannableString spannableString = new SpannableString(line);
                    builder.append(spannableString);

                } else if (line.startsWith("-") && !line.startsWith("---")) {

                    // Removed lines are red; the "---" file header also starts with "-" but is
                    // excluded, so it falls through to the gray case.
                    SpannableString spannableString = new SpannableString(line);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);

                    spannableString.setSpan(foregroundColorSpan,
                            0, spannableString.length(), 0);

                    builder.append(spannableString);

                } else if (line.startsWith("+") && !line.startsWith("+++")) {

                    // Added lines are green, with "+++" headers excluded the same way.
                    SpannableString spannableString = new SpannableString(line);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#00a67d"));

                    spannableString.setSpan(foregroundColorSpan,
                            0, spannableString.length(), 0);

                    builder.append(spannableString);

                } else {

                    // Everything else is gray, such as "--- a/file", "diff --git" lines and "@@
                    // -1,2 +1,2 @@" hunk headers.
                    SpannableString spannableString = new SpannableString(line);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.GRAY);

                    spannableString.setSpan(foregroundColorSpan,
                            0, spannableString.length(), 0);

                    builder.append(spannableString);

                }

                // Newlines go only between lines, so three lines get exactly two separators and no
                // trailing break.
                if (i < lines.length - 1) {
                    builder.append(Constant.CHARACTER_NEWLINE);
                }

            }

            tvDiff.setText(builder);

        } catch (Exception e) {
            logger.error(e, "Could not handle dialog.");
        }

        return view;
    }
}

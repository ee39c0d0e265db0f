/*
 * Shows the engine's messages as a list of tappable lines, most severe first. Messages are sorted
 * by level in descending order, then each is turned into a line of the form "Level: text (file,
 * line: n)". Warnings and errors are colored, and the level word is bolded. Tapping a message that
 * carries location info returns that info as JSON in the activity result and closes the screen. A
 * separate button opens a feedback dialog.
 */
package dorberix.verbtex.frontend;

import static android.graphics.Typeface.BOLD;
import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.stream.Collectors;

import dorberix.verbnox.VerbnoxMessage;
import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.frontend.dialog.DialogFeedback;

/**
 * Keeps no fields; each message is attached to its own TextView as a tag, which is how the click
 * handler finds it.
 */
public class LogVerbnoxActivity extends BaseActivity {

    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.log_verbnox);
        this.initToolbar(true);

        // The comparator puts higher levels first: levels [0, 2, 1] come out as [2, 1, 0]. Equal
        // levels compare as 0, and sorting an ordered stream is stable, so messages of the same
        // level keep the wrapper's order.
        final List<VerbnoxMessage> verbnoxMessages = VerbnoxWrapper.getInstance().getVerbnoxMessages().stream().sorted((o1, o2) -> {
            if (o1.level == o2.level) return 0;
            else return o1.level < o2.level ? 1 : -1;
        }).collect(Collectors.toList());

        // Displays a dialog that asks the user to provide feedback about Verbnox's log.
        this.findViewById(R.id.btnSendFeedback).setOnClickListener(l ->
                new DialogFeedback().show(this.getSupportFragmentManager(), "dialogFeedback"));

        // Fixed colors: one for warnings and one for errors; other levels keep the default text
        // color.
        final int warnColor = Color.parseColor("#BBB529");
        final int errorColor = Color.parseColor("#FF6B68");
        final int marginInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics());

        // Each message becomes one TextView added to llLog in sorted order.
        for (final VerbnoxMessage verbnoxMessage : verbnoxMessages) {
            // Level 1 is a warning, level 2 an error.
            String message = verbnoxMessage.level == 1 ? "Warn" : "Info";
            if (verbnoxMessage.level == 2) message = "Error";
            // Without metaInfo the suffix is empty, so the line ends with a single trailing space.
            final String metaInfo = verbnoxMessage.metaInfo != null ? "(" + verbnoxMessage.metaInfo.file + ", line: " + verbnoxMessage.metaInfo.line + ")" : "";
            message = message + ": " + verbnoxMessage.text + " " + metaInfo;
            final SpannableString spannableMessage = new SpannableString(message);

            if (verbnoxMessage.level == 1) {
                spannableMessage.setSpan(new ForegroundColorSpan(warnColor), 0, message.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                // Bolds everything before the first colon, which is the level word, e.g. 5
                // characters for "Error".
                spannableMessage.setSpan(new StyleSpan(BOLD), 0, message.split(":")[0].length(), SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (verbnoxMessage.level == 2) {
                spannableMessage.setSpan(new ForegroundColorSpan(errorColor), 0, message.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableMessage.setSpan(new StyleSpan(BOLD), 0, message.split(":")[0].length(), SPAN_EXCLUSIVE_EXCLUSIVE);
            } else spannableMessage.setSpan(new StyleSpan(BOLD), 0, message.split(":")[0].length(), SPAN_EXCLUSIVE_EXCLUSIVE);

            final TextView textView = new TextView(this.getApplicationContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setPadding(0, marginInDp, 0, marginInDp);
            textView.setText(spannableMessage);
            // Stores the message on the view so the shared listener shape can read it back from
            // the clicked view.
            textView.setTag(verbnoxMessage);
            textView.setOnClickListener(l -> {
                final Object object = l.getTag();
                if (object instanceof VerbnoxMessage) {
                    VerbnoxMessage clickedMessage = (VerbnoxMessage) object;
                    // Only messages with location info react to a tap; others do nothing.
                    if (clickedMessage.metaInfo != null) {
                        final Intent intent = new Intent();
                        // The location info is serialized to JSON under the key "log_nox", and is
                        // returned with RESULT_CODE_LOG_NOX before the activity finishes, so the
                        // caller receives it as the result.
                        intent.putExtra("log_nox", BaseActivity.SERIALIZER.toJson(clickedMessage.metaInfo));
                        this.setResult(Constant.RESULT_CODE_LOG_NOX, intent);
                        this.finish();
                    }
                }
            });
            ((LinearLayout) this.findViewById(R.id.llLog)).addView(textView);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // The home button behaves like back; other items are handed to the base class.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        } else return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Builds a plain-text form of the messages with the same level words and location suffix as
     * the on-screen lines, one per message, each ended by "\n"; an empty list gives an empty
     * string.
     */
    private String copyToString (final List<VerbnoxMessage> verbnoxMessages) {
        final StringBuilder message = new StringBuilder();

        for (final VerbnoxMessage verbnoxMessage : verbnoxMessages) {
            String errorLevel = verbnoxMessage.level == 1 ? "Warn" : "Info";
            if (verbnoxMessage.level == 2) errorLevel = "Error";
            final String metaInfo = verbnoxMessage.metaInfo != null ? "(" + verbnoxMessage.metaInfo.file + ", line: " + verbnoxMessage.metaInfo.line + ")" : "";
            message.append(errorLevel + ": " + verbnoxMessage.text + " " + metaInfo);
            message.append("\n");
        }
        return message.toString();
    }
}

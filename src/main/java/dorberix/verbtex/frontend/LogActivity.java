/*
 * Loads the compile log stored in generic data slot 0, opening the database only for that read.
 * When data exists, it splits the log into rows and tracks each row's start offset in the full
 * text, marking rows that start with "! " in red bold. If building the spans throws, the raw log
 * is shown instead. The options menu is empty, and home acts as back.
 */
package dorberix.verbtex.frontend;

import static android.graphics.Typeface.BOLD;
import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.database.DatabaseManager;

/**
 * Displays the stored compile log and highlights its error lines.
 */
public class LogActivity extends BaseActivity {

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.log);
        this.initToolbar(true);

        String data;
        // try-with-resources closes the DatabaseManager right after the read, before any view
        // work.
        try (final DatabaseManager databaseManager = new DatabaseManager(VelaraApplication.getAppContext())) {
            data = databaseManager.getGenericData(0);
        }
        // With no stored log the TextView keeps the content from the layout.
        if (data != null) {
            final TextView tvLog = this.findViewById(R.id.tvLog);
            try {
                SpannableString spannableLog = new SpannableString(data);
                // Offsets are tracked alongside the rows: each row's start is the sum of earlier
                // row lengths plus one per separator. For "ab\n! x" the first row starts at 0, the
                // second at 3, and indices 3 to 5 are marked.
                final String[] rows = data.split(Constant.CHARACTER_NEWLINE);
                int position = 0;
                for (String row : rows) {
                    if (row.toLowerCase().startsWith("! ")) {
                        int color = Color.parseColor("#FF4444");
                        spannableLog.setSpan(new ForegroundColorSpan(color), position, position + row.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableLog.setSpan(new StyleSpan(BOLD), position, position + row.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Counts the separator as one character; this keeps spans aligned with the
                    // original text only if the separator is a single character.
                    position += row.length() + 1;
                }
                tvLog.setText(spannableLog);
            } catch (Exception e) {
                // Any exception while adding spans, such as an offset past the end of the text,
                // falls back to the unformatted log.
                tvLog.setText(data);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Stores the menu in the inherited field and inflates the empty menu; returning true lets
        // it show.
        this.menu = menu;
        this.getMenuInflater().inflate(R.menu.menu_empty, menu);
        this.initSpinner();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Perform different actions for different menu items.
        if (item.getItemId() == android.R.id.home) {
            // The home button closes the log like back; other items go to the base class.
            this.onBackPressed();
        } else return super.onOptionsItemSelected(item);

        return true;
    }
}

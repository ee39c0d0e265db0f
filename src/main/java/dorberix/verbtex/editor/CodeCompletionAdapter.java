/*
 * Adapter for a completion dropdown of TeX commands. It renders each command with the
 * already-typed prefix coloured and marks one selected row with its own background. The selected
 * index starts at 0. The next and previous methods move it one step, clamped to the list's bounds,
 * and getTexCommand reads the command at that index. Colours are dark-theme defaults, swapped for
 * a lighter set when the stored app theme is the light one.
 */
package dorberix.verbtex.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import java.util.List;

import dorberix.verbnox.TexCommand;
import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.ThemeUtility;

public class CodeCompletionAdapter extends ArrayAdapter<TexCommand> {
    /**
     * Holds the same list object given to the superclass, and the selection methods check bounds
     * against it.
     */
    List<TexCommand> items;
    private int selectionIndex = 0;

    /**
     * Stays null until setPartialTexCommand is called, and while null no prefix colouring is
     * applied.
     */
    String partialCmd = null;

    public CodeCompletionAdapter(Context context, int resource, List<TexCommand> items) {
        super(context, resource, items);
        this.items = items;
    }

    @Override
    public @NonNull
    View getView(int position, View view, @NonNull ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            // Inflates a row only when no recycled view is passed in, and it uses a null parent.
            view = inflater.inflate(R.layout.list_item_code, null);
        }

        TexCommand item = this.getItem(position);

        // Dark-theme defaults. The preference check below replaces all three with lighter values
        // when the light theme is stored.
        int highlightColor = Color.parseColor("#5c6bc0");
        int selectionColor = Color.parseColor("#303f9f");
        int highlightColorText = Color.parseColor("#9fa8da");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        if(ThemeUtility.getAppTheme(preferences) == R.style.AppThemeLight) {
            highlightColor = Color.parseColor("#c5cae9");
            selectionColor = Color.parseColor("#e8eaf6");
            highlightColorText = Color.parseColor("#5c6bc0");
        }

        if (item != null) {
            TextView tvLanguage = view.findViewById(R.id.li_code);

            if (tvLanguage != null) {
                Spannable language = new SpannableString(item.getCommand());

                // color the part that the user already typed
                if (partialCmd != null)
                    language.setSpan(new ForegroundColorSpan(highlightColorText), 0, partialCmd.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tvLanguage.setText(language);
            }
        }

        // The selected row gets highlightColor and every other row gets selectionColor. Recycled
        // views are always recoloured, so no stale background remains.
        if (position == selectionIndex)
            view.setBackgroundColor(highlightColor);
        else
            view.setBackgroundColor(selectionColor);

        return view;
    }

    /**
     * Stores the index without a bounds check, and getTexCommand reads it directly.
     */
    public void setSelection(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    /**
     * Moves down one step but stops at the last index. With three items, index 2 stays 2. With an
     * empty list, size - 1 is -1, so the index stays at its current value.
     */
    public int getNextSelectionIndex() {
        if (items == null)
            return 0;

        if (selectionIndex < items.size() - 1) {
            this.selectionIndex++;
        }

        return this.selectionIndex;
    }

    /**
     * Moves up one step but never below 0.
     */
    public int getPrevSelectionIndex() {
        if (items == null)
            return 0;

        if (selectionIndex > 0) {
            this.selectionIndex--;
        }

        return this.selectionIndex;
    }

    /**
     * Reads the list at the current selection, so the index must be in range for the list.
     */
    public TexCommand getTexCommand() {
        if (items != null) {
            return items.get(this.selectionIndex);
        }

        return null;
    }

    public void setPartialTexCommand(String cmd) {
        this.partialCmd = cmd;
    }
}

/*
 * Single-choice font style picker. The "fontStyle" argument is matched against
 * DIALOG_FONTSTYLE_STYLES to preselect an entry, and a changed choice is stored under the
 * prefFontFamily preference. The two labels must align by index with the styles array.
 */
package dorberix.verbtex.frontend.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.Constant;

public class DialogFontStyle extends DialogFragmentBase {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Unlike the font size dialog, there is no null check, so arguments must always be set.
        int currentFontStyle = arguments.getInt("fontStyle");
        final String[] items = {
                getString(R.string.fontDefault),
                getString(R.string.fontMonospace)
        };
        final int _fontStyle = currentFontStyle;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectFontStyle);

        // Index 1 (the monospace label) is preselected when the current value matches no entry.
        int iDefaultSelection = 1;
        for (int i = 0; i < Constant.DIALOG_FONTSTYLE_STYLES.length; i++) {
            if (_fontStyle == Constant.DIALOG_FONTSTYLE_STYLES[i]) {
                iDefaultSelection = i;
                break;
            }
        }

        builder.setSingleChoiceItems(items, iDefaultSelection, (dialog, selection) -> {
            // The stored style value is compared with the tapped index, not with the style at that
            // index, so a write happens whenever the two numbers differ.
            if (_fontStyle != selection) {
                Toast.makeText(getContext(), getString(R.string.setFontStyleTo, items[selection]), Toast.LENGTH_SHORT).show();
                int newFontStyle = Constant.DIALOG_FONTSTYLE_STYLES[selection];
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("prefFontFamily", newFontStyle);
                editor.apply();
            }
            dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dismiss());
        return builder.create();
    }
}

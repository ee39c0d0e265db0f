/*
 * Single-choice font size picker. The "fontSize" argument is matched against DIALOG_FONTSIZE_SIZES
 * to preselect an entry. A changed choice is written to the prefFontSize preference with a toast,
 * and any tap closes the dialog. The three labels must line up by index with the sizes array.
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

public class DialogFontSize extends DialogFragmentBase {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The default size is used only when the dialog has no arguments.
        float currentFontSize = Constant.DEFAULT_FONTSIZE;
        if (arguments != null) {
            currentFontSize = arguments.getFloat("fontSize");
        }
        final String[] items = {
                getString(R.string.small),
                getString(R.string.medium),
                getString(R.string.large)
        };
        final float _fontSize = currentFontSize;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.selectFontSize);

        // Index 1 (medium) is preselected when the current size equals none of the array entries;
        // the comparison is exact float equality.
        int iDefaultSelection = 1;
        for (int i = 0; i < Constant.DIALOG_FONTSIZE_SIZES.length; i++) {
            if (_fontSize == Constant.DIALOG_FONTSIZE_SIZES[i]) {
                iDefaultSelection = i;
                break;
            }
        }

        builder.setSingleChoiceItems(items, iDefaultSelection, (dialog, selection) -> {
            // For example, if the current size equals sizes[0], tapping the first item writes
            // nothing, while tapping the third stores sizes[2] and toasts the large label.
            if (_fontSize != Constant.DIALOG_FONTSIZE_SIZES[selection]) {
                Toast.makeText(getContext(), getString(R.string.setFontSizeTo, items[selection]), Toast.LENGTH_SHORT).show();
                float newFontSize = Constant.DIALOG_FONTSIZE_SIZES[selection];
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putFloat("prefFontSize", newFontSize);
                // apply commits the edit to memory at once and writes it to disk in the
                // background.
                editor.apply();
            }
            dismiss();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> dismiss());
        return builder.create();
    }
}

/*
 * Dialog that moves the caret of the activity's main text area to the start of a 1-based line
 * number typed by the user. The OK handler parses the input and adds up the length of every
 * earlier line plus one for each line break. It then sets the selection at that offset. Any
 * failure is logged, and the dialog closes in every case.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

public class DialogGotoLine extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        var view = inflater.inflate(R.layout.dialog_goto_line, container);

        getDialog().setTitle(R.string.goToLine);
        // Allows digits and a decimal point but no sign; input containing a point makes parseInt
        // below throw, which is only logged.
        DigitsKeyListener keyListener = new DigitsKeyListener(false, true);
        ((EditText) view.findViewById(R.id.etGoToLine)).setKeyListener(keyListener);


        view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field from the fragment's current view at click time rather than from
                // the inflated view.
                EditText editText = getView().findViewById(R.id.etGoToLine);
                String text = editText.getText().toString();

                // The desired row which the cursor is supposed to be placed at
                int row = 0;

                int cursorPosition = 0;
                try {
                    row = Integer.parseInt(text);

                    // A row of 0 leaves the caret where it is and only closes the dialog.
                    if(row > 0) {
                        // Calculate the cursor position of the desired row
                        EditText mainTextArea = getActivity().findViewById(R.id.mainTextArea);
                        String[] lines = mainTextArea.getText().toString().split(Constant.CHARACTER_NEWLINE);
                        // Example: the text "ab\ncde\nf" with row 3 gives 3 + 4 = 7, the index of
                        // "f". A row past the last line sums every line, giving an offset one past
                        // the text's end; if setSelection throws, the catch below logs it.
                        for(int i = 0; i < lines.length; i++) { // Start from 0
                            if(row == (i + 1)) {
                                break;
                            } else {
                                cursorPosition += lines[i].length() + 1; // +1 for the line break
                            }
                        }

                        mainTextArea.setSelection(cursorPosition);
                    }
                } catch(Exception e) {
                    logger.error("Could not set caret position: " + e.getMessage());
                }

                dismiss();
            }
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

}

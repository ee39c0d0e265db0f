/*
 * Shows a line diff as one TextView per line and lets the user strike out added or removed lines
 * by tapping them. On accept, it rebuilds text from the lines that are not struck and hands it to
 * the hosting activity through IMergeResolveConflictDiff. The diff comes from setData before the
 * dialog is shown, or from the saved-instance bundle after recreation, and displayData renders it
 * inside onCreateView. Accepting disables the button, collects the text, then dismisses.
 */
package dorberix.verbtex.frontend.dialog;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.CalculateDiffDataDetail;
import dorberix.verbtex.backend.model.CalculateDiffResult;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

public class DialogMergeResolveConflictDiff extends DialogFragmentBase {

    private static final ILogger logger = LogManager.getLogger();
    private final String STATE_DATA = "stateData";
    private CalculateDiffResult calculateDiffResult = null;

    public DialogMergeResolveConflictDiff() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_merge, container);
        // Back presses and outside touches do not close the dialog.
        this.setCancelable(false);
        getDialog().setTitle(R.string.lblMergeConflicts);

        Button btnAccept = view.findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = getView().findViewById(R.id.btnAccept);
                // The button is disabled before any work so that a second tap cannot send the
                // merged text twice.
                b.setEnabled(false);
                acceptChanges(getView());
                DialogMergeResolveConflictDiff.this.dismiss();
            }
        });

        if (savedInstanceState != null) {
            logger.info("Restore from previously saved instance");
            // After recreation the value passed through setData is gone, so it is restored here
            // before displayData runs; without this the diff area would be empty.
            this.calculateDiffResult = (CalculateDiffResult) savedInstanceState.getSerializable(STATE_DATA);
        }

        displayData(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // putSerializable only accepts Serializable values, so CalculateDiffResult has to
        // implement Serializable for this to compile and for the cast on restore to work.
        bundle.putSerializable(STATE_DATA, this.calculateDiffResult);
        super.onSaveInstanceState(bundle);
    }

    public void setData(CalculateDiffResult data) {
        this.calculateDiffResult = data;
    }

    private void acceptChanges(View view) {
        LinearLayout linearLayoutInnerDiff = view.findViewById(R.id.llInnerDiff);

        StringBuffer result = new StringBuffer();
        for(int i =0; i < linearLayoutInnerDiff.getChildCount(); i++) {
            // Buttons inside the diff container are skipped; every other child is cast to
            // TextView.
            if(linearLayoutInnerDiff.getChildAt(i) instanceof Button)
                continue;
            TextView textView = (TextView) linearLayoutInnerDiff.getChildAt(i);

            // Lines given a spannable buffer in displayData are the tappable ones; other lines
            // take the else branch and are always kept.
            if(textView.getText() instanceof Spannable) {
                Spannable sp = (Spannable) textView.getText();
                // A tappable line is kept only if it has no strikethrough span, so struck lines
                // are left out of the result.
                if(sp.getSpans(0,sp.length(), StrikethroughSpan.class).length==0) {
                    CharSequence charSequenceToAdd = textView.getText();
                    // The click handler turns an empty line into a single space so there is a
                    // character to strike; here that single space becomes an empty line again.
                    if(charSequenceToAdd.length() == 1 && charSequenceToAdd.charAt(0) == ' ')
                        charSequenceToAdd = Constant.CHARACTER_EMPTY;

                    result.append(charSequenceToAdd);
                    // A newline constant follows every kept line, including the last one.
                    result.append(Constant.CHARACTER_NEWLINE);
                }
            } else {
                result.append(textView.getText());
                result.append(Constant.CHARACTER_NEWLINE);
            }
        }
        ((IMergeResolveConflictDiff) getActivity()).mergeResolveConflictDiff(result.toString());
    }

    private void displayData(View view) {
        if(this.calculateDiffResult != null) {
            LinearLayout linearLayoutInnerDiff = view.findViewById(R.id.llInnerDiff);
            // Lines are added in diffData order, which is the order acceptChanges reads them back
            // in.
            for(CalculateDiffDataDetail detail : this.calculateDiffResult.diffData) {
                TextView tvLine = new TextView(view.getContext());
                tvLine.setTextColor(Color.parseColor("#000000"));
                tvLine.setBackgroundColor(Color.parseColor("#ffffff"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
                params.setMargins(margin,0,margin,0);
                tvLine.setLayoutParams(params);
                // Type 0 lines get plain text and no click handler, so they cannot be struck out.
                // Type 1 lines get one background color, and any other type value gets the other.
                if(detail.type == 0)
                    tvLine.setText(detail.line);
                    else {
                        Spannable text = new SpannableString(detail.line);
                        if (detail.type == 1)
                            text.setSpan(new BackgroundColorSpan(Color.parseColor("#DDF7CB")), 0,text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        else
                            text.setSpan(new BackgroundColorSpan(Color.parseColor("#FCD7D8")), 0,text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // BufferType.SPANNABLE makes getText return a Spannable, which both the
                        // click handler and acceptChanges cast to.
                        tvLine.setText(text, TextView.BufferType.SPANNABLE);
                        tvLine.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TextView tvLine = (TextView) v;
                                Spannable spanText = (Spannable) tvLine.getText();
                                if(spanText.length()==0)
                                    spanText = new SpannableString(Constant.CHARACTER_WHITESPACE);
                                StrikethroughSpan[] spans = spanText.getSpans(0, spanText.length(), StrikethroughSpan.class);

                                // Only this handler adds strikethrough, and it adds one span at
                                // most, so the count is 0 or 1 and the tap toggles it.
                                if(spans.length == 1) {
                                    spanText.removeSpan(spans[0]);
                                } else
                                    spanText.setSpan(new StrikethroughSpan(), 0, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                // Setting the text again is what makes a new single-space buffer,
                                // created for an empty line, become the view's content.
                                tvLine.setText(spanText);
                            }
                        });
                    }

                linearLayoutInnerDiff.addView(tvLine);
            }

        }
    }
}

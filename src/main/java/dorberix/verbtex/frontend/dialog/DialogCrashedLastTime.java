/*
 * Shows a fixed notice that the app crashed last time; its OK button only dismisses it, and the
 * width comes from the base class default of 450dp.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dorberix.verbtex.R;

public class DialogCrashedLastTime extends DialogFragmentBase {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_crashed_last_time, container);

        view.findViewById(R.id.btnCrashedLastTimeOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }
}

/*
 * Tells the user that a PDF could not be generated, using a message passed in the arguments or a
 * default string. It offers a buy-now button that views Constant.MARKET_URI_VERBTEX_PRO and a
 * cancel button; both close the dialog.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

public class DialogGeneratePdfNotAllowed extends DialogFragment {

    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String defaultMessage = getString(R.string.pdfCouldNotBeGenerated);
        String message;


        View v = inflater.inflate(R.layout.dialog_generate_pdf_not_allowed, container);

        Bundle args = getArguments();

        // The default message is used only when there are no arguments at all; if arguments exist
        // but lack "message", getString returns null and that null goes to the TextView.
        if (args != null) {
            message = args.getString("message");
        } else {
            message = defaultMessage;
        }

        TextView tvMessage = v.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        v.findViewById(R.id.btnBuyNow).setOnClickListener(clickedView -> {

            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Constant.MARKET_URI_VERBTEX_PRO);
            // An activity lookup failure is logged instead of thrown, so the dismiss below always
            // runs.
            try {
                startActivity(marketIntent);
            } catch (Exception e) {
                logger.error(e, "Could not open market");
            }
            dismiss();
        });

        v.findViewById(R.id.btnCancel).setOnClickListener(clickedView -> {
            dismiss();
        });

        return v;
    }
}

/*
 * Dialog with two buttons for the case where adding a document is not allowed. Buy now sends an
 * ACTION_VIEW intent for Constant.MARKET_URI_VERBTEX_PRO and then closes the dialog; cancel only
 * closes it.
 */
package dorberix.verbtex.frontend.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;

public class DialogAddDocumentNotAllowed extends DialogFragment {

    private static final ILogger logger = LogManager.getLogger();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_add_document_not_allowed, container);

        v.findViewById(R.id.btnBuyNow).setOnClickListener(clickedView -> {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Constant.MARKET_URI_VERBTEX_PRO);
            // startActivity throws when no installed app can handle the URI; the error is caught
            // and logged so the dialog still dismisses.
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

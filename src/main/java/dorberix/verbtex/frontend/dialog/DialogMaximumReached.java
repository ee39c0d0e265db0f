/*
 * Upgrade prompt shown when a limit is reached. It shows a message, feature rows that depend on
 * the build variant, and purchase options built from prices held statically by BillingService.
 * Each purchase option starts the matching in-app purchase through the injected BillingService
 * with the current activity, then closes. The cancel views only close. When neither price is
 * known, both purchase options are hidden and a billing-not-initialized notice is shown instead.
 */
package dorberix.verbtex.frontend.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.billing.BillingService;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.VelaraUtility;

public class DialogMaximumReached extends DialogFragmentBase {
    private static final ILogger logger = LogManager.getLogger();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The general message is used only when no arguments are passed; any arguments bundle
        // supplies the text through its "message" key.
        var message = getString(R.string.errorMaximumReachedGeneral);
        var arguments = getArguments();
        if(arguments != null) {
            message = arguments.getString("message");
        }

        var view = inflater.inflate(R.layout.dialog_maximum_reached, container);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(message);

        // Feature descriptions, based on the build variant.
        if(VelaraUtility.isVerbTeX()) {
            // In the VerbTeX variant, the code completion and unlimited upload rows are shown and
            // the file upload row is hidden; the else branch reverses all three.
            view.findViewById(R.id.llFeatureCodeCompletion).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llFeatureUnlimitedFileUploads).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llFeatureFileUpload).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.llFeatureCodeCompletion).setVisibility(View.GONE);
            view.findViewById(R.id.llFeatureUnlimitedFileUploads).setVisibility(View.GONE);
            view.findViewById(R.id.llFeatureFileUpload).setVisibility(View.VISIBLE);
        }

        // Each price is checked on its own below, so when only one is known, only that option gets
        // click handlers and price text, and the other keeps the state set by the layout.
        if(BillingService.priceOneTime == null && BillingService.priceMonthly == null) {
            view.findViewById(R.id.tvBillingNotInitialized).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llPurchaseMonthly).setVisibility(View.GONE);
            view.findViewById(R.id.llPurchaseForever).setVisibility(View.GONE);
        } else {
            if(BillingService.priceOneTime != null) {
                // One listener is shared by the row and its two text views, so a tap anywhere on
                // the option starts the one-time purchase; without an activity the dialog just
                // closes.
                View.OnClickListener oc = v -> {
                    var activity = getActivity();
                    if(activity == null) {
                        dismiss();
                        return;
                    }

                    var billingService = Injector.inject(BillingService.class);
                    // The product id passed here selects the one-time upgrade; the monthly option
                    // below passes its own id.
                    billingService.startPurchase("dorberix.verbtex.upgrade", activity);
                    dismiss();
                };

                view.findViewById(R.id.llPurchaseForever).setOnClickListener(oc);
                view.findViewById(R.id.tvPurchaseForever1).setOnClickListener(oc);
                view.findViewById(R.id.tvPurchaseForever2).setOnClickListener(oc);

                TextView tvPurchaseForever2 = view.findViewById(R.id.tvPurchaseForever2);
                // Price and suffix are joined with a space, e.g. "4.99" and the suffix give "4.99
                // " followed by the suffix text.
                tvPurchaseForever2.setText(
                        BillingService.priceOneTime + " "
                        + getString(R.string.upgradeSubscriptionOneTimeSuffix));
            }

            if(BillingService.priceMonthly != null) {
                View.OnClickListener oc = v -> {
                    var activity = getActivity();
                    if (activity == null) {
                        dismiss();
                        return;
                    }

                    var billingService = Injector.inject(BillingService.class);
                    billingService.startPurchase("dorberix.verbtex.monthly", activity);
                    dismiss();
                };

                view.findViewById(R.id.llPurchaseMonthly).setOnClickListener(oc);
                view.findViewById(R.id.tvPurchaseMonthly1).setOnClickListener(oc);
                view.findViewById(R.id.tvPurchaseMonthly2).setOnClickListener(oc);

                TextView tvPurchaseMonthly2 = view.findViewById(R.id.tvPurchaseMonthly2);
                // Unlike the one-time text, no space is inserted here, so any gap between the
                // price and the suffix must come from the string resource.
                tvPurchaseMonthly2.setText(
                        BillingService.priceMonthly + getString(R.string.upgradeSubscriptionMonthlySuffix));
            }
        }

        // Shared by the cancel text and its layout, so either one only closes the dialog.
        View.OnClickListener oc = v -> {
            dismiss();
        };

        view.findViewById(R.id.tvCancel).setOnClickListener(oc);
        view.findViewById(R.id.llCancel).setOnClickListener(oc);

        return view;
    }
}

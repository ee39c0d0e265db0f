package dorberix.verbtex.frontend.dialog;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.R;
import dorberix.verbtex.billing.BillingService;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.frontend.local.LocalProjectListActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogMaximumReachedTest {

    /**
     * A free user with the two projects a free user may hold adds a third and gets the upgrade
     * dialog. Play Billing has no store on this host and answers as for an unpaid user: no price,
     * so no purchase is offered; the purchase the rows would start finds no product, and the user
     * stays free.
     */
    @Test
    public void freeUserAtProjectLimitGetsUpgradeDialogAndStaysFree() throws Exception {
        for (String name : new String[] {"first", "second"}) {
            write(new File(local(), name + "/document.tex"), "\\documentclass{article}");
        }
        LocalProjectListActivity list = localList();
        DialogFragment dialog = tapAddProject(list);
        View view = dialog.requireView();
        assertEquals(list.getString(R.string.errorMaximumReachedProjects, 2), ((TextView) view.findViewById(R.id.tvMessage)).getText().toString());
        assertNull(BillingService.priceOneTime);
        assertEquals(View.VISIBLE, view.findViewById(R.id.tvBillingNotInitialized).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.llPurchaseForever).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.llPurchaseMonthly).getVisibility());

        // what a purchase row runs when it is offered
        Injector.inject(BillingService.class).startPurchase("dorberix.verbtex.upgrade", list);
        click(dialog, R.id.llCancel);
        assertFalse(dialog.isAdded());
        assertFalse(Validator.isProVersion());
        assertFalse(prefs().contains("prefIsVerbtexPro"));
        assertTrue(tapAddProject(list) instanceof DialogMaximumReached);
    }

    private static DialogFragment tapAddProject(LocalProjectListActivity list) {
        click(list, R.id.btnAddProject);
        assertNull(dialog(list, "dialogAddProject"));
        return dialog(list, "DialogMaximumReached");
    }
}

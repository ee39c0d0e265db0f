/*
 * Checks the feedback dialog of the Verbnox log screen. An empty message keeps the dialog open and
 * shows no toast. A filled one dismisses the dialog, shows the thank-you toast and leaves a
 * feedback.txt that combines the address and the message.
 */
package dorberix.verbtex.frontend;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.remote.CloudEditorTesting;

/**
 * Feedback from the Verbnox log screen to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogVerbnoxActivityTest {

    private CloudEditorTesting cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudEditorTesting();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void sendFeedback() throws Exception {
        LogVerbnoxActivity activity = Robolectric.buildActivity(LogVerbnoxActivity.class).setup().get();
        click(activity, R.id.btnSendFeedback);
        DialogFragment dialog = dialog(activity, "dialogFeedback");
        setText(dialog, R.id.tiEmail, "me@example.org");

        // Without a message nothing is sent.
        click(dialog, R.id.btnSend);
        // The dialog is still attached and no toast exists, so the empty message was refused
        // before anything was sent.
        assertTrue(dialog.isAdded());
        assertNull(ShadowToast.getLatestToast());

        setText(dialog, R.id.tiMessage, "The table is missing.");
        click(dialog, R.id.btnSend);
        // The test polls with waitFor until a toast appears rather than checking straight after
        // the click.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.feedback_thank_you), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isAdded());
        // The expected record is a From line with the app label and the address in angle brackets,
        // then the message, then a blank line.
        assertEquals("From: VerbTeX (Android) <me@example.org>\nThe table is missing.\n\n",
                read(new File(cloud.data.toFile(), "feedback.txt")));
    }
}

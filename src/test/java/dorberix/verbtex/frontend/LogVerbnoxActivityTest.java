package dorberix.verbtex.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import dorberix.verbtex.R;
import server.Server;

/**
 * Feedback from the Verbnox log screen to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogVerbnoxActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File data;
    private Server server;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder();
        server = new Server(data.toPath()).start(0);
        System.setProperty("serverAddress", "http://127.0.0.1:" + server.port());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("serverAddress");
    }

    @Test
    public void sendFeedback() throws Exception {
        LogVerbnoxActivity activity = Robolectric.buildActivity(LogVerbnoxActivity.class).setup().get();
        activity.findViewById(R.id.btnSendFeedback).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogFeedback");
        View view = dialog.requireView();
        ((EditText) view.findViewById(R.id.tiEmail)).setText("me@example.org");

        // Without a message nothing is sent.
        view.findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isAdded());
        assertEquals(null, ShadowToast.getLatestToast());

        ((EditText) view.findViewById(R.id.tiMessage)).setText("The table is missing.");
        view.findViewById(R.id.btnSend).performClick();
        long end = System.currentTimeMillis() + 30000;
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(activity.getString(R.string.feedback_thank_you), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();
        assertTrue(!dialog.isAdded());
        assertEquals("From: VerbTeX (Android) <me@example.org>\nThe table is missing.\n\n",
                Files.readString(new File(data, "feedback.txt").toPath()));
    }
}

package dorberix.verbtex.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.utility.Constant;
import dorberix.verbtex.R;

@RunWith(RobolectricTestRunner.class)
public class HelpVerbnoxActivityTest {

    /** Start menu → Help → the commands tab lists what the device compile supports. */
    @Test
    public void listsSupportedCommandsAndEnvironments() {
        VerbTexActivity start = Robolectric.buildActivity(VerbTexActivity.class).setup().get();
        shadowOf(start).clickMenuItem(R.id.menuItemHelp);
        Intent next = shadowOf(start).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
        TabLayout tabs = help.findViewById(R.id.helpTabs);
        assertEquals(help.getString(R.string.helpTabCommands), tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        Fragment page = help.getSupportFragmentManager().findFragmentByTag("f1");

        List<String> commands = texts(page.requireView().findViewById(R.id.llHelpCommands));
        assertEquals(Constant.SUPPORTED_COMMANDS.length, commands.size());
        assertTrue(commands.contains("\\section{heading}: Starts a new section with the given heading."));
        // commands whose entry has no description, and one with no entry at all
        assertTrue(commands.contains("\\medskip"));
        assertTrue(commands.contains("\\setlength"));
        assertTrue(commands.contains("\\vfill"));

        List<String> environments = texts(page.requireView().findViewById(R.id.llHelpEnvironments));
        assertEquals(19, environments.size());
        // entries without a description, and one without an entry
        assertTrue(environments.contains("\\begin{itemize}"));
        assertTrue(environments.contains("math"));
    }

    private static List<String> texts(LinearLayout list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}

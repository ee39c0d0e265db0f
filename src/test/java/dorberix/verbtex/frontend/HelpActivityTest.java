/*
 * Drives the app from its start screen into the help screen under Robolectric and checks the
 * tabbed help. There must be two labelled tabs backed by a ViewPager2. The general page's text
 * must begin with the help label. The commands page holds two lists, with one row per supported
 * command and one per supported environment. The pager's page fragments are looked up by the tags
 * "f0" and "f1", which the test expects for positions 0 and 1.
 */
package dorberix.verbtex.frontend;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbnox.utility.Constant;
import dorberix.verbtex.R;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /**
     * Start menu → Help: two tabs, the general text first; the second tab lists the commands the
     * offline compiler supports.
     */
    @Test
    public void helpTabsShowGeneralTextAndCommands() {
        VerbTexActivity start = start();
        shadowOf(start).clickMenuItem(R.id.menuItemHelp);
        // The checks below read the HelpActivity that the menu click started, not the start
        // screen.
        HelpActivity help = started(start, HelpActivity.class);
        idle();
        TabLayout tabs = help.findViewById(R.id.helpTabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(help.getString(R.string.helpTabGeneral), tabs.getTabAt(0).getText().toString());
        assertEquals(help.getString(R.string.helpTabCommands), tabs.getTabAt(1).getText().toString());

        Fragment general = help.getSupportFragmentManager().findFragmentByTag("f0");
        assertTrue(general instanceof HelpGeneralActivity);
        String text = ((TextView) general.requireView().findViewById(R.id.tvHelp)).getText().toString();
        assertTrue(text, text.startsWith(help.getString(R.string.lblHelp)) && text.contains("5.0.3"));

        // Selecting the second tab must also move the pager to item 1, which ties the tab strip to
        // the pager; the "f1" fragment is looked up only after idle() has run.
        tabs.getTabAt(1).select();
        idle();
        assertEquals(1, ((ViewPager2) help.findViewById(R.id.helpPager)).getCurrentItem());
        Fragment commands = help.getSupportFragmentManager().findFragmentByTag("f1");
        assertTrue(commands instanceof HelpVerbnoxActivity);
        ViewGroup list = commands.requireView().findViewById(R.id.llHelpCommands);
        assertEquals(Constant.SUPPORTED_COMMANDS.length, list.getChildCount());
        assertEquals(VerbnoxWrapper.getInstance().getSupportedEnvs().size(),
                ((ViewGroup) commands.requireView().findViewById(R.id.llHelpEnvironments)).getChildCount());
    }
}

/*
 * Builds the help screen: after the base setup, a pager gets two fragment pages and a
 * TabLayoutMediator ties a tab row to it, titling tabs by the same position test the adapter uses.
 * The toolbar's home item goes back.
 */
package dorberix.verbtex.frontend;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import dorberix.verbtex.R;

/**
 * Hosts the help pages in a tabbed ViewPager2: the general help text is page 0 and the list of
 * commands supported by the offline compiler is page 1.
 */
public class HelpActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        initToolbar(true);

        ViewPager2 viewPager = findViewById(R.id.helpPager);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Every position other than 0 gives the commands page, so adding a page needs a
                // case here as well as a new count below.
                return position == 0 ? new HelpGeneralActivity() : new HelpVerbnoxActivity();
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });

        TabLayout tabLayout = findViewById(R.id.helpTabs);
        // attach() creates one tab per page and keeps tab taps and swipes in step; the title test
        // must match the page order.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(position == 0 ? R.string.helpTabGeneral : R.string.helpTabCommands)).attach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

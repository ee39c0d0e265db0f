/*
 * Hosts a two-tab screen in which a ViewPager2 pages between a login fragment and a registration
 * fragment, with TabLayoutMediator keeping the tab strip and the pager in step. The options menu
 * comes in a light or dark variant chosen from the stored app theme. Its terms item opens
 * TermsActivity, and the home arrow acts as back.
 */
package dorberix.verbtex.frontend.remote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import dorberix.verbtex.R;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.frontend.BaseFragmentActivity;

public class RemoteLoginRegisterActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginregister);

        initToolbar(true);

        // The adapter is bound to the activity's own fragment manager and lifecycle, so the
        // pager's fragments are created, saved and restored together with this activity.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), getLifecycle());
        ViewPager2 viewPager = findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // The mediator asks for a label per page index: index 0 gets the login text and 1 the
        // register text, matching the order in which SectionsPagerAdapter creates its fragments.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            if(position == 0) {
                tab.setText(R.string.login);
            } if(position == 1) {
                tab.setText(R.string.register);
            }
        }).attach();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater menuInflater = getMenuInflater();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only an exact match with the light theme style picks the light menu; any other theme
        // value falls back to the dark menu resources.
        if(ThemeUtility.getAppTheme(sharedPreferences) == R.style.AppThemeLight) {
            menuInflater.inflate(R.menu.menu_cloud_terms_theme_light, menu);
        } else {
            menuInflater.inflate(R.menu.menu_cloud_terms_theme_dark, menu);
        }
        initSpinner();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {            //handles clicks on menu symbols

        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if(item.getItemId() == R.id.menuItemTerms) {
            showTerms();
            return true;
        }

        //default variant:
        return super.onOptionsItemSelected(item);
    }

    private void showTerms() {
        startActivity(new Intent(this, TermsActivity.class));
    }

    /**
     * Supplies the pager's two pages: position 0 is the login fragment and any other position the
     * registration fragment, while getItemCount limits the positions to 0 and 1.
     */
    public static class SectionsPagerAdapter extends FragmentStateAdapter {

        public SectionsPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            if(position == 0) {
                return new RemoteLoginActivity();
            } else {
                return new RemoteRegisterActivity();
            }
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

}

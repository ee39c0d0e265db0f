/*
 * Shows the terms layout under a toolbar whose home button acts as back.
 */
package dorberix.verbtex.frontend.remote;

import android.os.Bundle;
import android.view.MenuItem;

import dorberix.verbtex.R;
import dorberix.verbtex.frontend.BaseActivity;

/**
 * Shows the terms of the cloud mode.
 */
public class TermsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);

        initToolbar(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow behaves like the back key; every other item goes to the base
        // class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

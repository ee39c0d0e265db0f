/*
 * Shows the result of a generation run. onCreate reads a "place" string and a JSON-encoded result
 * from the intent extras. It renders the result's output into a linear layout with one of two
 * display routines, chosen by the current engine type. The output-files section and its selector
 * are shown only when the result lists files. The options menu is inflated from a light or a dark
 * resource to match the stored app theme, and the home (up) item behaves like the back button.
 */
package dorberix.verbtex.frontend;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.preference.PreferenceManager;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.VelaraGenerateEngineType;
import dorberix.verbtex.backend.model.VelaraGenerateResult;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.ThemeUtility;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.common.utility.ViewOutputUtility;
import dorberix.verbtex.frontend.widget.OutputFileSelector;

public class ViewOutputActivity extends BaseActivity {

    private static final ILogger logger = LogManager.getLogger();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_output);
        initToolbar(true);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        String place = extras.getString("place");
        // The "output" extra is parsed from JSON into the result model, so both extras must be
        // present before this screen starts.
        VelaraGenerateResult velaraGenerateResult = SERIALIZER.fromJson(extras.getString("output"), VelaraGenerateResult.class);

        LinearLayout llOutput = findViewById(R.id.llOutput);

        VelaraGenerateEngineType engineType = VelaraUtility.getEngineType();
        // The octave engine needs a temp folder path plus the layout's height and width; when no
        // temp folder is available, no output is rendered at all.
        if (engineType == VelaraGenerateEngineType.octave) {
            File tempFolder = VelaraUtility.getTempFolder();
            if (tempFolder != null)
                ViewOutputUtility.displayOutputOctave(
                        tempFolder.getAbsolutePath(), velaraGenerateResult.output, llOutput, this, llOutput.getHeight(), llOutput.getWidth());
        } else {
            ViewOutputUtility.displayOutput(velaraGenerateResult.output, llOutput, this);
        }

        // The visibility is set in both branches, so the files section is shown only for a
        // non-empty file list regardless of its state in the layout resource.
        if (!velaraGenerateResult.fileNames.isEmpty()) {
            View llOutputFiles = findViewById(R.id.llOutputFiles);
            llOutputFiles.setVisibility(View.VISIBLE);
            OutputFileSelector outputFileSelector = findViewById(R.id.outputFileSelector);
            // The selector receives the file names, the zip name and size, and the place string
            // from the extras.
            outputFileSelector.setFiles(velaraGenerateResult.fileNames, velaraGenerateResult.zipFileName, velaraGenerateResult.zipFileSizeInBytes, place);
        } else {
            View llOutputFiles = findViewById(R.id.llOutputFiles);
            llOutputFiles.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored in the inherited field before initSpinner runs.
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the light app theme gets the light menu resource; every other theme value falls
        // through to the dark one.
        if (ThemeUtility.getAppTheme(preferences) == R.style.AppThemeLight)
            inflater.inflate(R.menu.menu_view_output_theme_light, menu);
        else
            inflater.inflate(R.menu.menu_view_output_theme_dark, menu);

        initSpinner();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Returning false leaves every other item unhandled here.
        return false;
    }
}

/*
 * An activity that shows a help screen built the same way as the general help: string resources
 * are read, headings are bolded, examples are set in monospace, and everything is joined into one
 * CharSequence for tvHelp. Its sections differ, covering the editor, output, export, sync,
 * functions and read/write alongside the shared mode and hotkey parts. All text is built once in
 * onCreate, after the layout and toolbar are set up. The options menu inflates an empty menu, and
 * the home button acts as back.
 */
package dorberix.verbtex.frontend;

import static android.graphics.Typeface.BOLD;
import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import dorberix.verbtex.R;

/**
 * Holds no fields of its own; the menu field and initToolbar, initSpinner come from the base
 * class.
 */
public class HelpVelaraActivity extends BaseFragmentActivity {

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // The base onCreate must run before setContentView, and setContentView before findViewById
        // at the end, or tvHelp would not be found.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.help_velara);
        this.initToolbar(true);

        // Define data to be shown in the help view.
        final String lblHelp =                      this.getString(R.string.lblHelp);
        // Each label is read separately so headings, descriptions and examples can receive
        // different spans before being joined.
        final String lblHelpDesc1 =                 this.getString(R.string.lblHelpDesc1);
        final String lblHelpUrl =                   this.getString(R.string.lblHelpUrl);
        final String lblHelpDesc2 =                 this.getString(R.string.lblHelpDesc2);
        final String lblHelpLocalMode =             this.getString(R.string.lblHelpLocalMode);
        final String lblHelpLocalModeDesc =         this.getString(R.string.lblHelpLocalModeDesc);
        final String lblHelpCloudMode =             this.getString(R.string.lblHelpCloudMode);
        final String lblHelpCloudModeDesc =         this.getString(R.string.lblHelpCloudModeDesc);
        final String lblHelpDeleteProject =         this.getString(R.string.lblHelpDeleteProject);
        final String lblHelpDeleteProjectDesc =     this.getString(R.string.lblHelpDeleteProjectDesc);
        final String lblHelpEditor =                this.getString(R.string.lblHelpEditor);
        final String lblHelpEditorDesc =            this.getString(R.string.lblHelpEditorDesc);
        final String lblHelpHotkeys =               this.getString(R.string.lblHelpHotkeys);
        final String lblHelpHotkeysDesc =           this.getString(R.string.lblHelpHotkeysDesc);
        final String lblHelpHotkeysExample =        this.getString(R.string.lblHelpHotkeysExample);
        final String lblHelpOutput =                this.getString(R.string.lblHelpOutput);
        final String lblHelpOutputDesc =            this.getString(R.string.lblHelpOutputDesc);
        final String lblHelpExport =                this.getString(R.string.lblHelpExport);
        final String lblHelpExportDesc =            this.getString(R.string.lblHelpExportDesc);
        final String lblHelpSync =                  this.getString(R.string.lblHelpSync);
        final String lblHelpSyncDesc =              this.getString(R.string.lblHelpSyncDesc);
        final String lblHelpFunction =              this.getString(R.string.lblHelpFunction);
        final String lblHelpFunctionDesc =          this.getString(R.string.lblHelpFunctionDesc);
        // Has a second description and a second example, which the concat call places between and
        // after the two function examples.
        final String lblHelpFunctionDesc2 =         this.getString(R.string.lblHelpFunctionDesc2);
        final String lblHelpFunctionExample =       this.getString(R.string.lblHelpFunctionExample);
        final String lblHelpFunctionExample2 =      this.getString(R.string.lblHelpFunctionExample2);
        final String lblHelpReadWrite =             this.getString(R.string.lblHelpReadWrite);
        final String lblHelpReadWriteDesc =         this.getString(R.string.lblHelpReadWriteDesc);
        final String lblHelpReadWriteExample =      this.getString(R.string.lblHelpReadWriteExample);
        final String lblHelpContact =               this.getString(R.string.lblHelpContact);
        final String lblHelpContactDesc =           this.getString(R.string.lblHelpContactDesc);

        // Set the respective help content.
        SpannableString spannableHelp =             new SpannableString(lblHelp);
        // Bolds the heading from index 0 to its full length; EXCLUSIVE_EXCLUSIVE keeps text
        // inserted later at either edge from taking on the style.
        spannableHelp.setSpan(new StyleSpan(BOLD), 0, lblHelp.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpUrl =          new SpannableString(lblHelpUrl);
        spannableHelpUrl.setSpan(new StyleSpan(BOLD), 0, lblHelpUrl.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpLocalMode =    new SpannableString(lblHelpLocalMode);
        spannableHelpLocalMode.setSpan(new StyleSpan(BOLD), 0, lblHelpLocalMode.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpCloudMode =    new SpannableString(lblHelpCloudMode);
        spannableHelpCloudMode.setSpan(new StyleSpan(BOLD), 0, lblHelpCloudMode.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpDeleteProject= new SpannableString(lblHelpDeleteProject);
        spannableHelpDeleteProject.setSpan(new StyleSpan(BOLD), 0, lblHelpDeleteProject.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpEditor =       new SpannableString(lblHelpEditor);
        spannableHelpEditor.setSpan(new StyleSpan(BOLD), 0, lblHelpEditor.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpHotkeys =      new SpannableString(lblHelpHotkeys);
        spannableHelpHotkeys.setSpan(new StyleSpan(BOLD), 0, lblHelpHotkeys.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpHotkeysExample=new SpannableString(lblHelpHotkeysExample);
        // Examples get the monospace font family instead of bold, so they read as code.
        spannableHelpHotkeysExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpHotkeysExample.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpOutput =       new SpannableString(lblHelpOutput);
        spannableHelpOutput.setSpan(new StyleSpan(BOLD), 0, lblHelpOutput.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpExport =       new SpannableString(lblHelpExport);
        spannableHelpExport.setSpan(new StyleSpan(BOLD), 0, lblHelpExport.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpSync =         new SpannableString(lblHelpSync);
        spannableHelpSync.setSpan(new StyleSpan(BOLD), 0, lblHelpSync.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpFunction=      new SpannableString(lblHelpFunction);
        spannableHelpFunction.setSpan(new StyleSpan(BOLD), 0, lblHelpFunction.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpFunctionExample= new SpannableString(lblHelpFunctionExample);
        // Both function examples are monospace; in the final text they are separated by the second
        // function description.
        spannableHelpFunctionExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpFunctionExample.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpFunctionExample2= new SpannableString(lblHelpFunctionExample2);
        spannableHelpFunctionExample2.setSpan(new TypefaceSpan("monospace"), 0, lblHelpFunctionExample2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpReadWrite =    new SpannableString(lblHelpReadWrite);
        spannableHelpReadWrite.setSpan(new StyleSpan(BOLD), 0, lblHelpReadWrite.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpReadWriteExample=new SpannableString(lblHelpReadWriteExample);
        spannableHelpReadWriteExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpReadWriteExample.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpContact =      new SpannableString(lblHelpContact);
        spannableHelpContact.setSpan(new StyleSpan(BOLD), 0, lblHelpContact.length(), SPAN_EXCLUSIVE_EXCLUSIVE);

        // TextUtils.concat keeps each piece's spans at their shifted offsets and inserts nothing
        // between pieces, so spacing has to come from the resources. Order on screen follows this
        // list, e.g. function heading, first description, first example, second description,
        // second example. The final piece formats lblHelpVersion with "5.0.3".
        CharSequence help = TextUtils.concat(spannableHelp, lblHelpDesc1, spannableHelpUrl, lblHelpDesc2, spannableHelpLocalMode, lblHelpLocalModeDesc,
                spannableHelpCloudMode, lblHelpCloudModeDesc,spannableHelpDeleteProject, lblHelpDeleteProjectDesc, spannableHelpEditor, lblHelpEditorDesc,
                spannableHelpHotkeys, lblHelpHotkeysDesc, spannableHelpHotkeysExample, spannableHelpOutput, lblHelpOutputDesc,
                spannableHelpExport, lblHelpExportDesc, spannableHelpSync, lblHelpSyncDesc, spannableHelpFunction, lblHelpFunctionDesc,
                spannableHelpFunctionExample, lblHelpFunctionDesc2, spannableHelpFunctionExample2, spannableHelpReadWrite, lblHelpReadWriteDesc,
                spannableHelpReadWriteExample, spannableHelpContact, lblHelpContactDesc, this.getString(R.string.lblHelpVersion, "5.0.3"));

        ((TextView) this.findViewById(R.id.tvHelp)).setText(help);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only delegates; no extra state is stored, since the whole text is rebuilt from resources
        // in onCreate each time.
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Keeps the menu in the inherited field before inflating, so the base class can reach it;
        // menu_empty adds no items of its own here.
        this.menu = menu;
        this.getMenuInflater().inflate(R.menu.menu_empty, menu);
        this.initSpinner();

        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Perform different actions for different menu items.
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's home button closes the screen the same way as the back button.
            this.onBackPressed();
        } else return super.onOptionsItemSelected(item);

        // Reports the home case as handled; every other item id is passed to the base class and
        // its result returned.
        return true;
    }
}

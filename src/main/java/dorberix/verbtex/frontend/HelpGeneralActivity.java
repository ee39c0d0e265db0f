/*
 * A fragment that shows one long help text, built from string resources, in a single TextView.
 * onCreateView only inflates the help_general layout; onViewCreated then reads every heading,
 * description and example string. It wraps each heading in a bold span and each example in a
 * monospace span, leaving descriptions plain. It joins all pieces in a fixed order with
 * TextUtils.concat, appends a formatted version line, and sets the result on tvHelp. No state is
 * kept between calls, so the text is rebuilt whenever the view is recreated.
 */
package dorberix.verbtex.frontend;

import static android.graphics.Typeface.BOLD;
import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import dorberix.verbtex.R;

/**
 * Declares no fields: every span and string is created locally in onViewCreated and handed to the
 * TextView, so nothing survives once the view is destroyed.
 */
public class HelpGeneralActivity extends Fragment {

    /**
     * Nullable per the Fragment contract, although this override always returns the inflated
     * layout.
     */
    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false so the fragment manager, not the inflater, attaches the view to the
        // container; the container is still passed so the layout root's parameters resolve against
        // it.
        return inflater.inflate(R.layout.help_general, container, false);
    }

    /**
     * Runs after onCreateView has returned the inflated layout, so tvHelp can be looked up on the
     * given view here.
     */
    @Override
    public void onViewCreated (@NonNull View view, Bundle savedInstanceState) {
        // The base call comes first; all work below only fills the view that was already inflated.
        super.onViewCreated(view, savedInstanceState);
        // Define data to be shown in the help view.
        final String lblHelp =                      this.getString(R.string.lblHelp);
        // Each label is read with getString, which needs the fragment to be attached to a context;
        // that holds during onViewCreated. Headings, descriptions and examples are separate
        // strings so that each can get its own span, or none.
        final String lblHelpDesc1 =                 this.getString(R.string.lblHelpDesc1);
        // The URL is a separate string so it can be bolded between the two halves of the opening
        // description.
        final String lblHelpUrl =                   this.getString(R.string.lblHelpUrl);
        final String lblHelpDesc2 =                 this.getString(R.string.lblHelpDesc2);
        final String lblHelpLocalMode =             this.getString(R.string.lblHelpLocalMode);
        final String lblHelpLocalModeDesc =         this.getString(R.string.lblHelpLocalModeDesc);
        final String lblHelpCloudMode =             this.getString(R.string.lblHelpCloudMode);
        final String lblHelpCloudModeDesc =         this.getString(R.string.lblHelpCloudModeDesc);
        final String lblHelpHotkeys =               this.getString(R.string.lblHelpHotkeys);
        final String lblHelpHotkeysDesc =           this.getString(R.string.lblHelpHotkeysDesc);
        // Example strings are kept apart from their descriptions because they get a monospace span
        // below instead of bold.
        final String lblHelpHotkeysExample =        this.getString(R.string.lblHelpHotkeysExample);
        final String lblHelpMakeIndex =             this.getString(R.string.lblHelpMakeIndex);
        final String lblHelpMakeIndexDesc =         this.getString(R.string.lblHelpMakeIndexDesc);
        final String lblHelpMakeIndexExample =      this.getString(R.string.lblHelpMakeIndexExample);
        final String lblHelpUploadFiles =           this.getString(R.string.lblHelpUploadFiles);
        final String lblHelpUploadFilesDescTemplate = this.getString(R.string.lblHelpUploadFilesDescTemplate);
        final String lblHelpCustomProjectTemplate = this.getString(R.string.lblHelpCustomProjectTemplate);
        final String lblHelpCustomProjectTemplateDesc = this.getString(R.string.lblHelpCustomProjectTemplateDesc);
        final String lblHelpCustomTemplate =        this.getString(R.string.lblHelpCustomTemplate);
        final String lblHelpCustomTemplateDesc =    this.getString(R.string.lblHelpCustomTemplateDesc);
        final String lblHelpImportProject =         this.getString(R.string.lblHelpImportProject);
        final String lblHelpImportProjectDesc =     this.getString(R.string.lblHelpImportProjectDesc);
        final String lblHelpFont =                  this.getString(R.string.lblHelpFont);
        final String lblHelpFontDesc =              this.getString(R.string.lblHelpFontDesc);
        final String lblHelpFontExample =           this.getString(R.string.lblHelpFontExample);
        final String lblHelpChinesePdfTeX =         this.getString(R.string.lblHelpChinesePdfTeX);
        final String lblHelpChinesePdfTeXDesc =     this.getString(R.string.lblHelpChinesePdfTeXDesc);
        final String lblHelpChinesePdfTeXExample =  this.getString(R.string.lblHelpChinesePdfTeXExample);
        final String lblHelpChineseXeTeX =          this.getString(R.string.lblHelpChineseXeTeX);
        final String lblHelpChineseXeTeXDesc =      this.getString(R.string.lblHelpChineseXeTeXDesc);
        final String lblHelpChineseXeTeXExample =   this.getString(R.string.lblHelpChineseXeTeXExample);
        // The order in which labels are read does not decide the screen order; the concat call
        // does, which puts delete project right after cloud mode.
        final String lblHelpDeleteProject =         this.getString(R.string.lblHelpDeleteProject);
        final String lblHelpDeleteProjectDesc =     this.getString(R.string.lblHelpDeleteProjectDesc);
        final String lblHelpAddCollaborator =       this.getString(R.string.lblHelpAddCollaborator);
        final String lblHelpAddCollaboratorDesc =   this.getString(R.string.lblHelpAddCollaboratorDesc);
        final String lblHelpRemoveCollaborator =    this.getString(R.string.lblHelpRemoveCollaborator);
        final String lblHelpRemoveCollaboratorDesc = this.getString(R.string.lblHelpRemoveCollaboratorDesc);
        final String lblHelpContact =               this.getString(R.string.lblHelpContact);
        final String lblHelpContactDesc =           this.getString(R.string.lblHelpContactDesc);

        // Set the respective help content.
        SpannableString spannableHelp =             new SpannableString(lblHelp);
        // Bolds the whole heading: the span runs from 0 to the label's length, so a 9-character
        // heading is styled at indices 0 to 8. With an empty label the span is simply empty.
        // EXCLUSIVE_EXCLUSIVE means text inserted at either edge later would not take on the bold.
        spannableHelp.setSpan(new StyleSpan(BOLD), 0, lblHelp.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpUrl =          new SpannableString(lblHelpUrl);
        spannableHelpUrl.setSpan(new StyleSpan(BOLD), 0, lblHelpUrl.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpLocalMode =    new SpannableString(lblHelpLocalMode);
        spannableHelpLocalMode.setSpan(new StyleSpan(BOLD), 0, lblHelpLocalMode.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpCloudMode =    new SpannableString(lblHelpCloudMode);
        spannableHelpCloudMode.setSpan(new StyleSpan(BOLD), 0, lblHelpCloudMode.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpDeleteProject= new SpannableString(lblHelpDeleteProject);
        spannableHelpDeleteProject.setSpan(new StyleSpan(BOLD), 0, lblHelpDeleteProject.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpHotkeys =      new SpannableString(lblHelpHotkeys);
        spannableHelpHotkeys.setSpan(new StyleSpan(BOLD), 0, lblHelpHotkeys.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpHotkeysExample= new SpannableString(lblHelpHotkeysExample);
        // Examples use the monospace font family rather than bold, so commands stand out as code
        // inside the prose.
        spannableHelpHotkeysExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpHotkeysExample.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpMakeIndex =    new SpannableString(lblHelpMakeIndex);
        spannableHelpMakeIndex.setSpan(new StyleSpan(BOLD), 0, lblHelpMakeIndex.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpMakeIndexExample= new SpannableString(lblHelpMakeIndexExample);
        spannableHelpMakeIndexExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpMakeIndexExample.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpImportProject= new SpannableString(lblHelpImportProject);
        spannableHelpImportProject.setSpan(new StyleSpan(BOLD), 0, lblHelpImportProject.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpUploadFiles =  new SpannableString(lblHelpUploadFiles);
        spannableHelpUploadFiles.setSpan(new StyleSpan(BOLD), 0, lblHelpUploadFiles.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
		SpannableString spannableHelpCustomProjectTemplate = new SpannableString(lblHelpCustomProjectTemplate);
        spannableHelpCustomProjectTemplate.setSpan(new StyleSpan(BOLD), 0, lblHelpCustomProjectTemplate.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpCustomTemplate = new SpannableString(lblHelpCustomTemplate);
        spannableHelpCustomTemplate.setSpan(new StyleSpan(BOLD), 0, lblHelpCustomTemplate.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpFont =         new SpannableString(lblHelpFont);
        spannableHelpFont.setSpan(new StyleSpan(BOLD), 0, lblHelpFont.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpFontExample=   new SpannableString(lblHelpFontExample);
        spannableHelpFontExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpFontExample.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpChinesePdfTeX= new SpannableString(lblHelpChinesePdfTeX);
        // The end index is taken from the SpannableString instead of the String; both have the
        // same length because the SpannableString wraps the same characters.
        spannableHelpChinesePdfTeX.setSpan(new StyleSpan(BOLD), 0, spannableHelpChinesePdfTeX.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpChinesePdfTeXExample= new SpannableString(lblHelpChinesePdfTeXExample);
        spannableHelpChinesePdfTeXExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpChinesePdfTeXExample.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpChineseXeTeX=  new SpannableString(lblHelpChineseXeTeX);
        spannableHelpChineseXeTeX.setSpan(new StyleSpan(BOLD), 0, spannableHelpChineseXeTeX.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpChineseXeTeXExample= new SpannableString(lblHelpChineseXeTeXExample);
        spannableHelpChineseXeTeXExample.setSpan(new TypefaceSpan("monospace"), 0, lblHelpChineseXeTeXExample.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpAddCollaborator= new SpannableString(lblHelpAddCollaborator);
        spannableHelpAddCollaborator.setSpan(new StyleSpan(BOLD), 0, lblHelpAddCollaborator.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpRemoveCollaborator= new SpannableString(lblHelpRemoveCollaborator);
        spannableHelpRemoveCollaborator.setSpan(new StyleSpan(BOLD), 0, lblHelpRemoveCollaborator.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString spannableHelpContact =      new SpannableString(lblHelpContact);
        spannableHelpContact.setSpan(new StyleSpan(BOLD), 0, lblHelpContact.length(), SPAN_EXCLUSIVE_EXCLUSIVE);

        // TextUtils.concat keeps the spans of each Spanned piece, moving them to that piece's new
        // offset, and adds no separators, so all spacing and line breaks must already be inside
        // the resource strings. The argument order sets the order on screen: each bold heading
        // sits just before its description, and the hotkeys, make-index, font and both Chinese
        // examples follow their descriptions directly. The last piece formats lblHelpVersion with
        // the literal "5.0.3" as its only argument.
        CharSequence help = TextUtils.concat(spannableHelp, lblHelpDesc1, spannableHelpUrl, lblHelpDesc2, spannableHelpLocalMode, lblHelpLocalModeDesc,
                spannableHelpCloudMode, lblHelpCloudModeDesc,spannableHelpDeleteProject, lblHelpDeleteProjectDesc, spannableHelpHotkeys, lblHelpHotkeysDesc,
                spannableHelpHotkeysExample, spannableHelpMakeIndex, lblHelpMakeIndexDesc, spannableHelpMakeIndexExample,
                spannableHelpImportProject, lblHelpImportProjectDesc, spannableHelpUploadFiles, lblHelpUploadFilesDescTemplate,
				spannableHelpCustomProjectTemplate, lblHelpCustomProjectTemplateDesc, spannableHelpCustomTemplate, lblHelpCustomTemplateDesc,
                spannableHelpFont, lblHelpFontDesc, spannableHelpFontExample, spannableHelpChinesePdfTeX,
                lblHelpChinesePdfTeXDesc, spannableHelpChinesePdfTeXExample, spannableHelpChineseXeTeX, lblHelpChineseXeTeXDesc,
                spannableHelpChineseXeTeXExample, spannableHelpAddCollaborator, lblHelpAddCollaboratorDesc, spannableHelpRemoveCollaborator,
                lblHelpRemoveCollaboratorDesc, spannableHelpContact, lblHelpContactDesc, this.getString(R.string.lblHelpVersion, "5.0.3"));

        ((TextView) view.findViewById(R.id.tvHelp)).setText(help);
    }
}

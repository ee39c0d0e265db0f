package dorberix.verbtex.frontend.local;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import dorberix.verbtex.R;

@RunWith(RobolectricTestRunner.class)
public class EditorDocumentsTest {

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
    }

    @Test
    public void addRenameMoveRemove() throws Exception {
        File project = new File(local(), "Thesis");
        LocalEditorActivity activity = openThesis().get();
        openDrawer(activity);
        System.out.println("ROWS " + outlineRows(activity));

        // add
        activity.findViewById(R.id.btnNewTexFile).performClick();
        DialogFragment add = dialog(activity, "dialog_add_document");
        ((EditText) add.requireView().findViewById(R.id.etAddDocument)).setText("appendix");
        ((EditText) add.requireView().findViewById(R.id.etAddSubfolder)).setText("chapters");
        add.requireView().findViewById(R.id.btnAdd).performClick();
        waitFor("new document", () -> outlineRows(activity).contains("chapters/appendix.tex"));
        assertTrue(new File(project, "chapters/appendix.tex").isFile());

        // rename
        outlineRow(activity, "chapters/appendix.tex").getChildAt(1).performClick();
        DialogFragment handle = dialog(activity, "DialogDocumentHandle");
        AlertDialog alert = (AlertDialog) handle.getDialog();
        alert.getListView().performItemClick(null, 0, 0); // Rename
        DialogFragment rename = dialog(activity, "DialogRenameDocument");
        EditText newName = rename.requireView().findViewById(R.id.etNewFileName);
        assertEquals("appendix.tex", newName.getText().toString());
        newName.setText("annex");
        rename.requireView().findViewById(R.id.btnRename).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ROWS " + outlineRows(activity));
        assertTrue(new File(project, "chapters/annex.tex").isFile());
        assertFalse(new File(project, "chapters/appendix.tex").exists());

        // move to the root folder
        outlineRow(activity, "chapters/annex.tex").getChildAt(1).performClick();
        ((AlertDialog) dialog(activity, "DialogDocumentHandle").getDialog()).getListView().performItemClick(null, 1, 1);
        DialogFragment move = dialog(activity, "DialogMoveDocument");
        android.widget.TextView path = move.requireView().findViewById(R.id.tvParentPath);
        System.out.println("PATH " + path.getText());
        android.widget.LinearLayout items = move.requireView().findViewById(R.id.llFolderItems);
        items.getChildAt(0).performClick(); // ".."
        System.out.println("PATH " + path.getText());
        move.requireView().findViewById(R.id.btnMove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ROWS " + outlineRows(activity));
        assertTrue(new File(project, "annex.tex").isFile());

        // remove
        outlineRow(activity, "annex.tex").getChildAt(1).performClick();
        ((AlertDialog) dialog(activity, "DialogDocumentHandle").getDialog()).getListView().performItemClick(null, 2, 2);
        DialogFragment remove = dialog(activity, "DialogRemoveDocument");
        remove.requireView().findViewById(R.id.btnYes).performClick();
        waitFor("removed", () -> !outlineRows(activity).contains("annex.tex"));
        assertFalse(new File(project, "annex.tex").exists());
        System.out.println("ROWS " + outlineRows(activity));

        // import a device file into a chosen folder
        File picked = new File(app().getCacheDir(), "photo.png");
        java.nio.file.Files.write(picked.toPath(), new byte[]{1, 2, 3});
        activity.findViewById(R.id.btnExistingFile).performClick();
        DialogFragment manage = dialog(activity, "DialogManageFileFolder");
        ((EditText) manage.requireView().findViewById(R.id.etSubfolder)).setText("figures");
        manage.requireView().findViewById(R.id.btnChooseFile).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ROWS " + outlineRows(activity));
        assertTrue(new File(project, "figures/photo.png").isFile());
    }
}

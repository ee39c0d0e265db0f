/*
 * Reads the File from the intent, titles the screen with its name and passes it to the PDFViewer
 * in the layout; the toolbar's home item goes back.
 */
package dorberix.verbtex.frontend;

import android.os.Bundle;
import android.view.MenuItem;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.pdf.PDFViewer;

/**
 * Shows the PDF given in the "pdfFile" extra (a File) when no PDF app is installed.
 */
public class PDFViewerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        initToolbar(true);

        // Callers must put a File under "pdfFile"; without it file is null and getName() throws.
        File file = (File) getIntent().getSerializableExtra("pdfFile");
        setTitle(file.getName());
        PDFViewer pdfViewer = findViewById(R.id.pdfViewer);
        pdfViewer.setPdf(file);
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

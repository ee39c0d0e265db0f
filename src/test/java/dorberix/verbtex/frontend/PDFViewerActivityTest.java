package dorberix.verbtex.frontend;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.pdf.ZoomableImageView;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerActivityTest {

    /** A PDF of two pages, red and blue, shown in the viewer screen: page count, next and prev. */
    @Test
    public void showsTwoPagesWithNextAndPrev() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pdf = new File(app.getExternalFilesDir(null), "Local/p/p.pdf");
        writePdf(pdf, Color.RED, Color.BLUE);

        Intent intent = new Intent(app, PDFViewerActivity.class).putExtra("pdfFile", pdf);
        PDFViewerActivity activity = Robolectric.buildActivity(PDFViewerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager2 pager = activity.findViewById(R.id.pdfView);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals("p.pdf", activity.getTitle().toString());
        assertEquals(Color.RED, shownColor(pager));

        activity.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.BLUE, shownColor(pager));
        activity.findViewById(R.id.btnNext).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());

        activity.findViewById(R.id.btnPrev).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Color.RED, shownColor(pager));
    }

    /** The centre pixel of the page the pager shows. */
    private static int shownColor(ViewPager2 pager) {
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        assertEquals(1, pages.getChildCount());
        ZoomableImageView page = pages.getChildAt(0).findViewById(R.id.pageImgView);
        Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    public static void writePdf(File file, int... colors) throws Exception {
        file.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            for (int color : colors) {
                PDPage page = new PDPage(PDRectangle.A6);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.setNonStrokingColor(new java.awt.Color(color, true));
                    content.addRect(20, 20, page.getMediaBox().getWidth() - 40, page.getMediaBox().getHeight() - 40);
                    content.fill();
                }
            }
            doc.save(file);
        }
    }
}

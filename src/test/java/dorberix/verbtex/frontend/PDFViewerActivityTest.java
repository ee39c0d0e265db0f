/*
 * Opens the PDF viewer on a generated two-page PDF, red then blue, and checks paging, sharing, and
 * zoom and pan through the page's image matrix. open() writes the file and starts the activity
 * with it as the "pdfFile" extra. shownColor samples the centre pixel of the single page the pager
 * has laid out. scale, drag and doubleTap read the matrix and send synthetic touch sequences to a
 * ZoomableImageView. Both touch helpers end in idle(), so pending work has run before the next
 * assertion.
 */
package dorberix.verbtex.frontend;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import dorberix.verbtex.R;
import dorberix.verbtex.pdf.ZoomableImageView;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerActivityTest {

    /**
     * Written afresh by each open() before the activity starts.
     */
    private final File pdf = new File(local(), "p/p.pdf");

    /** The viewer screen on a PDF of two pages, red and blue. */
    private PDFViewerActivity open() throws Exception {
        writePdf(pdf, Color.RED, Color.BLUE);
        PDFViewerActivity activity = Robolectric.buildActivity(PDFViewerActivity.class,
                new Intent(app(), PDFViewerActivity.class).putExtra("pdfFile", pdf)).setup().get();
        idle();
        return activity;
    }

    /** Page count, next and prev. */
    @Test
    public void showsTwoPagesWithNextAndPrev() throws Exception {
        PDFViewerActivity activity = open();
        ViewPager2 pager = activity.findViewById(R.id.pdfView);
        assertEquals(2, pager.getAdapter().getItemCount());
        // The title is the file name alone, without its directory.
        assertEquals("p.pdf", activity.getTitle().toString());
        assertEquals(Color.RED, shownColor(pager));

        click(activity, R.id.btnNext);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.BLUE, shownColor(pager));
        // Pressing next on the last page leaves the pager at index 1 rather than wrapping around
        // or going past the end.
        click(activity, R.id.btnNext);
        assertEquals(1, pager.getCurrentItem());

        click(activity, R.id.btnPrev);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(Color.RED, shownColor(pager));
    }

    /** The centre pixel of the page the pager shows. */
    private static int shownColor(ViewPager2 pager) {
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // Exactly one laid-out page is required, so the sampled pixel belongs to the current page
        // and not to a neighbour.
        assertEquals(1, pages.getChildCount());
        ZoomableImageView page = pages.getChildAt(0).findViewById(R.id.pageImgView);
        Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Share sends the PDF through the FileProvider; the zoom buttons and double taps step 1, 2, 4
     * times the fit; a drag pans only while zoomed.
     */
    @Test
    public void shareZoomAndPan() throws Exception {
        PDFViewerActivity activity = open();
        activity.findViewById(R.id.btnPdfShare).performClick();
        // The PDF is sent as a SEND intent inside a chooser. The stream URI must carry the read
        // grant and, when read back through the content resolver, must match the file byte for
        // byte.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(pdf.toPath()), in.readAllBytes());
        }

        ViewPager2 pager = activity.findViewById(R.id.pdfView);
        // A page the renderer could not draw has no bitmap when it is laid out.
        LayoutInflater.from(activity).inflate(R.layout.pdf_page, pager, false).layout(0, 0, 100, 100);
        ZoomableImageView page = ((RecyclerView) pager.getChildAt(0)).getChildAt(0).findViewById(R.id.pageImgView);
        // fit is the scale the page starts at, and every later zoom is checked as a multiple of
        // it.
        float fit = scale(page);
        assertTrue(fit > 0);
        activity.findViewById(R.id.btnZoomIn).performClick();
        assertEquals(2 * fit, scale(page), 1e-4);
        activity.findViewById(R.id.btnZoomIn).performClick();
        // Two more clicks from 2× stop at 4×, so 4× is the top step; one zoom-out from there goes
        // straight back to fit, not to 2×.
        activity.findViewById(R.id.btnZoomIn).performClick();
        assertEquals(4 * fit, scale(page), 1e-4);
        activity.findViewById(R.id.btnZoomOut).performClick();
        assertEquals(fit, scale(page), 1e-4);

        float[] values = new float[9];
        drag(page);
        page.getImageMatrix().getValues(values);
        // The drag at fit scale leaves the scale unchanged, and the translation after it becomes
        // the baseline fitX, fitY.
        float fitX = values[Matrix.MTRANS_X], fitY = values[Matrix.MTRANS_Y];
        assertEquals(fit, scale(page), 1e-4);

        doubleTap(page);
        assertEquals(2 * fit, scale(page), 1e-4);
        doubleTap(page);
        assertEquals(4 * fit, scale(page), 1e-4);
        drag(page);
        page.getImageMatrix().getValues(values);
        // Both steps doubled about the tapped (100, 100), which stays under the finger until the drag.
        assertEquals(4 * fitX - 300 - 50, values[Matrix.MTRANS_X], 1e-4);
        assertEquals(4 * fitY - 300 - 20, values[Matrix.MTRANS_Y], 1e-4);
        // A third double tap at 4× resets both scale and translation to the fit baseline, which
        // drops the earlier pan.
        doubleTap(page);
        page.getImageMatrix().getValues(values);
        assertEquals(fit, values[Matrix.MSCALE_X], 1e-4);
        assertEquals(fitX, values[Matrix.MTRANS_X], 1e-4);
        assertEquals(fitY, values[Matrix.MTRANS_Y], 1e-4);
    }

    /**
     * Reads only the x scale, which the checks treat as the page's overall zoom.
     */
    private static float scale(ZoomableImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** A drag of (-50, -20) from (100, 100). */
    private static void drag(ZoomableImageView view) {
        long t = SystemClock.uptimeMillis();
        // A down, two moves and an up, all with one down time; the up repeats the last point, so
        // it adds no further movement.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 90, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 80, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 80, 0));
        idle();
    }

    private static void doubleTap(ZoomableImageView view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // The second tap lands at the same point, 150 ms after the first down and 100 ms after the
        // first up.
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
    }
}

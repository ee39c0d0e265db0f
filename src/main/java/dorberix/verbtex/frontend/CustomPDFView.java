/*
 * Shows one page of a PDF file as a bitmap that the user can drag with one finger and pinch to
 * zoom. openRenderer must be called before displayPage. displayPage opens the requested page,
 * renders it into a bitmap with a white background and asks for a redraw, and onDraw then paints
 * that bitmap through the shared matrix. onTouchEvent adds translations to that one matrix and the
 * nested ScaleListener adds scalings about the pinch focus, so pan and zoom build up in a single
 * transform.
 */
package dorberix.verbtex.frontend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.io.IOException;

public class CustomPDFView extends View {
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    private Bitmap bitmap;
    /**
     * The pan and zoom transform built up so far. onTouchEvent and ScaleListener change it, and
     * onDraw applies it to the bitmap.
     */
    private Matrix matrix;
    private int pageIndex = 0;
    private float lastTouchX, lastTouchY;
    private int touchMode;
    /**
     * Total zoom compared with the rendered page size, kept between 0.1 and 10 by ScaleListener.
     * The pan test also uses it.
     */
    private float scaleFactor = 1.f;
    private ScaleGestureDetector scaleGestureDetector;

    public CustomPDFView(Context context) {
        super(context);
        init(context);
    }

    public CustomPDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomPDFView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
    }

    /**
     * The new renderer is built before the old one is released, so a file that fails to open
     * leaves the previous document and page usable. On that failure the descriptor is closed here,
     * because no renderer took ownership of it.
     */
    public void openRenderer(Context context, File file) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer;
        try {
            renderer = new PdfRenderer(parcelFileDescriptor);
        } catch (IOException | RuntimeException e) {
            parcelFileDescriptor.close();
            throw e;
        }
        // The open page belongs to the old renderer, so it is closed first and the field is
        // cleared before that renderer is closed.
        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }
        if (pdfRenderer != null)
            pdfRenderer.close();
        pdfRenderer = renderer;
    }

    public void closeRenderer() {
        if (currentPage != null)
            currentPage.close();
        pdfRenderer.close();
    }

    /**
     * Any index at or beyond the page count is ignored. The bitmap takes the page's own width and
     * height, so enlarging it is left to the matrix.
     */
    public void displayPage(int pageIndex) {
        if (pdfRenderer.getPageCount() <= pageIndex)
            return;
        if (currentPage != null)
            currentPage.close();

        currentPage = pdfRenderer.openPage(pageIndex);

        bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Paints a white background, so areas the page leaves empty show white rather than being
        // transparent.
        canvas.drawColor(Color.WHITE);

        // With a null clip and a null transform, the whole page is scaled to fill the bitmap.
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            // save and restore limit the matrix to the bitmap and leave the rest of the canvas
            // state unchanged.
            canvas.save();
            canvas.concat(matrix);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the scale detector first, so pinches update the zoom. The same event
        // still drives the pan logic below.
        scaleGestureDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = x;
                lastTouchY = y;
                touchMode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (bitmap == null)
                    break;
                // The deltas are measured from the previous event's position, which is updated at
                // the end of each move.
                float dx = x - lastTouchX;
                float dy = y - lastTouchY;

                // first translate the image, then check which is left and so on
                Matrix futureTranslation = new Matrix(matrix);
                futureTranslation.postTranslate(dx, dy);
                // Mapping the whole bitmap rectangle through the trial matrix gives where the page
                // edges would land in view coordinates after this move.
                RectF newBorders = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                futureTranslation.mapRect(newBorders);

                // The horizontal step is kept when any of three tests holds: the moved left edge
                // times scaleFactor is not negative, the finger moves right, or the right edge
                // still reaches the view's width. Example: dx = -30, the left edge is negative and
                // the right edge lands at 1000 in a 1080-wide view, so all three tests fail and
                // the step is dropped.
                if (newBorders.left * scaleFactor >= 0 || dx > 0 || newBorders.right >= getWidth())
                    matrix.postTranslate(dx, 0);

                // The vertical step uses the same test with top, bottom and the view height,
                // separately from the horizontal one, so a diagonal drag can keep one axis and
                // lose the other.
                if (newBorders.top * scaleFactor >= 0 || dy > 0 || newBorders.bottom >= getHeight())
                    matrix.postTranslate(0, dy);

                invalidate();
                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                break;
        }
        // Returning true claims the gesture, so later move and up events keep arriving here.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float oldScale = scaleFactor;
            // The detector reports the change since its last callback, so multiplying builds up
            // the total, and the clamp then bounds it. The matrix only gets the ratio of new to
            // old: going from 2.0 to 2.4 applies 1.2 around the finger focus. At a limit the ratio
            // is 1 and nothing changes.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(.1f, Math.min(scaleFactor, 10.0f));
            matrix.postScale(scaleFactor / oldScale, scaleFactor / oldScale, detector.getFocusX(), detector.getFocusY());
            invalidate();
            return true;
        }
    }
}

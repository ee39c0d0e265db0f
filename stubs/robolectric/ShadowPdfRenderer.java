/*
 * Renders PDF pages with PDFBox in place of PdfRenderer's native code: the constructor reads the
 * whole file into a PDDocument, each Page takes its size from the page's crop box, and render
 * paints the page scaled to the bitmap.
 */
package robolectric;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Host stand-in for Robolectric, not app code: PdfRenderer has no pdfium under Robolectric, so PDFBox
 * reads the document and renders its pages (needs NATIVE graphics). As on Android, one page may be
 * open at a time, close() closes the file descriptor, and render draws over the bitmap's content.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    private PDDocument document;
    private PdfRenderer.Page openPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike Android's openPage, nothing checks here that the renderer is still open or that
        // index is below the page count; a bad index fails only when the Page's shadow looks the
        // page up in PDFBox.
        if (openPage != null) {
            throw new IllegalStateException("Current page not closed");
        }
        openPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        return openPage;
    }

    @Implementation
    protected void close() {
        try {
            document.close();
            input.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer renderer;
        private int index;
        private PDRectangle box;

        @Implementation
        protected void __constructor__(PdfRenderer pdfRenderer, int index) {
            renderer = Shadow.extract(pdfRenderer);
            this.index = index;
            box = renderer.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box.getHeight();
        }

        /** Renders the whole page onto the whole bitmap, the only way the app asks for. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            if (destClip != null || transform != null) {
                throw new UnsupportedOperationException("clip and transform are not supported by this stand-in");
            }
            int w = destination.getWidth(), h = destination.getHeight();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            // PDFBox clears the page with the background colour first, opaque black by default
            graphics.setBackground(new Color(0, 0, 0, 0));
            try {
                new PDFRenderer(renderer.document).renderPageToGraphics(index, graphics, w / box.getWidth(), h / box.getHeight());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            graphics.dispose();
            Bitmap page = Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
            new Canvas(destination).drawBitmap(page, 0, 0, null);
        }

        @Implementation
        protected void close() {
            renderer.openPage = null;
        }
    }
}

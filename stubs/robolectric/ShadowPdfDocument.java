/*
 * Gives PdfDocument a working body without native code: startPage returns a Page whose Canvas
 * draws onto a bitmap and records each drawText, and nativeWriteTo builds one PDFBox page per
 * started page, in start order, from that image plus an invisible text layer.
 */
package robolectric;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in for Robolectric, not app code: PdfDocument has no native side under Robolectric.
 * Each page is drawn on a real bitmap Canvas (needs NATIVE graphics, 2 pixels per point), and writeTo
 * writes, through PDFBox, a PDF whose pages are those images plus the drawn texts as an invisible
 * text layer, so the text can be found and extracted. PdfDocument's own checks (one open page,
 * closed document) stay in force.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final int SCALE = 2;

    @RealObject
    private PdfDocument realDocument;
    private final List<PageCanvas> pages = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        // A fixed handle; no native document is created behind it.
        return 1;
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        ReflectionHelpers.callInstanceMethod(realDocument, "throwIfClosed");
        ReflectionHelpers.callInstanceMethod(realDocument, "throwIfCurrentPageNotFinished");
        PageCanvas canvas = new PageCanvas(info);
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        ReflectionHelpers.setField(realDocument, "mCurrentPage", page);
        pages.add(canvas);
        return page;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            // Any Unicode font serves the invisible text; Roboto comes with Robolectric's native runtime.
            PDFont font = PDType0Font.load(pdf, ShadowPdfDocument.class.getClassLoader().getResourceAsStream("fonts/Roboto-Regular.ttf"));
            for (PageCanvas page : pages) {
                page.writeTo(pdf, font);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            pdf.save(bytes); // save closes its stream; PdfDocument leaves out open
            bytes.writeTo(out);
        }
    }

    private static class PageCanvas extends Canvas {
        private record Text(String text, float x, float y, float size, float width) {
        }

        private final Bitmap bitmap;
        private final int width, height;
        private final List<Text> texts = new ArrayList<>();

        PageCanvas(PdfDocument.PageInfo info) {
            this(Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888), info);
        }

        private PageCanvas(Bitmap bitmap, PdfDocument.PageInfo info) {
            super(bitmap);
            this.bitmap = bitmap;
            width = info.getPageWidth();
            height = info.getPageHeight();
            scale(SCALE, SCALE);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            // The app draws left-aligned text only.
            texts.add(new Text(text, x, y, paint.getTextSize(), paint.measureText(text)));
        }

        void writeTo(PDDocument pdf, PDFont font) throws IOException {
            PDPage page = new PDPage(new PDRectangle(width, height));
            pdf.addPage(page);
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                // Unlike Android's PdfDocument, which writes the drawing itself into the PDF, each
                // page here becomes one image at SCALE pixels per point.
                content.drawImage(LosslessFactory.createFromImage(pdf, image), 0, 0, width, height);
                content.beginText();
                content.setRenderingMode(RenderingMode.NEITHER);
                for (Text text : texts) {
                    // Extracted text can differ from what was drawn: characters the font cannot
                    // encode become '?', and texts of zero width are left out.
                    String shown = encodable(font, text.text);
                    float fontWidth = font.getStringWidth(shown) / 1000 * text.size;
                    if (fontWidth <= 0 || text.width <= 0) {
                        continue;
                    }
                    // stretched to the drawn width, so gaps between words stay where the page shows them
                    content.setFont(font, text.size);
                    content.setHorizontalScaling(100 * text.width / fontWidth);
                    content.setTextMatrix(Matrix.getTranslateInstance(text.x, height - text.y));
                    content.showText(shown);
                }
                content.endText();
            }
        }

        private static String encodable(PDFont font, String text) {
            StringBuilder shown = new StringBuilder();
            for (int c : text.codePoints().toArray()) {
                String ch = new String(Character.toChars(c));
                try {
                    font.encode(ch);
                    shown.append(ch);
                } catch (IOException | IllegalArgumentException noGlyph) {
                    shown.append('?');
                }
            }
            return shown.toString();
        }
    }
}

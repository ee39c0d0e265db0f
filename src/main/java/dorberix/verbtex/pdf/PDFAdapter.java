package dorberix.verbtex.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

/**
 * Pages of a PDF for the ViewPager2 of PDFViewer. Each page is rendered into a bitmap on a white
 * background when it is bound.
 */
public class PDFAdapter extends RecyclerView.Adapter<PDFAdapter.PageViewHolder>
{
    private static final ILogger logger = LogManager.getLogger();

    // Pages are rendered at twice their size in points, so zoomed pages stay readable.
    private static final int RENDER_SCALE = 2;

    private final PdfRenderer renderer;
    private final Context context;

    public PDFAdapter(ParcelFileDescriptor pfd, Context context) throws IOException
    {
        try
        {
            this.renderer = new PdfRenderer(pfd);
        }
        catch (IOException | RuntimeException e)
        {
            pfd.close();
            throw e;
        }
        this.context = context;
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        return new PageViewHolder((ZoomableImageView) LayoutInflater.from(context).inflate(R.layout.pdf_page, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position)
    {
        try (PdfRenderer.Page page = renderer.openPage(position))
        {
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * RENDER_SCALE, page.getHeight() * RENDER_SCALE, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            holder.pageImgView.setImageBitmap(bitmap);
            // A recycled view keeps the zoom of the page it showed before.
            holder.pageImgView.reset();
        }
        catch (Exception ex)
        {
            logger.error(ex, "[onBindViewHolder] Could not render page " + position + ".");
        }
    }

    @Override
    public int getItemCount()
    {
        return renderer.getPageCount();
    }

    /**
     * Closes the renderer, which also closes the file descriptor it was opened with.
     */
    public void close()
    {
        renderer.close();
    }

    static class PageViewHolder extends RecyclerView.ViewHolder
    {
        final ZoomableImageView pageImgView;

        PageViewHolder(@NonNull ZoomableImageView pageImgView)
        {
            super(pageImgView);
            this.pageImgView = pageImgView;
        }
    }
}

/*
 * Custom layout that inflates the PDF viewer layout into itself and wires its buttons: previous
 * and next move the pager by one page, the zoom buttons act on a page image, and share sends the
 * file through a chooser. setPdf opens a file read-only, installs a new PDFAdapter and closes the
 * adapter it replaced. pdfFile is the state the share button and setPdf have in common.
 */
package dorberix.verbtex.pdf;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class PDFViewer extends ConstraintLayout
{
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Stays null until setPdf runs; until then the share button does nothing.
     */
    private File pdfFile = null;

    public PDFViewer(@NonNull Context context)
    {
        super(context);
        init(context);
    }

    public PDFViewer(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public PDFViewer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Using this view as the root makes the inflated children its own, which is how setPdf
        // later finds the pager with findViewById.
        View root = inflater.inflate(R.layout.pdf_viewer, this);

        ViewPager2 pager = root.findViewById(R.id.pdfView);

        root.findViewById(R.id.btnPrev).setOnClickListener((v) -> {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        });

        root.findViewById(R.id.btnNext).setOnClickListener((v) -> {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        });

        // Zoom out returns the page straight to its fitted view instead of stepping back one
        // level.
        root.findViewById(R.id.btnZoomOut).setOnClickListener((v) -> {
            try
            {
                if (pager.getChildCount() == 0)
                    return;

                // The image is looked up below the pager's first child; any failure in the lookup
                // or the call is logged rather than thrown.
                View item = pager.getChildAt(0);
                ZoomableImageView img = item.findViewById(R.id.pageImgView);
                img.reset();
            }
            catch (Exception ex)
            {
                logger.error(ex, "[init] Could not handle click zoom out.");
            }
        });

        root.findViewById(R.id.btnZoomIn).setOnClickListener((v) -> {
            try
            {
                if (pager.getChildCount() == 0)
                    return;

                View item = pager.getChildAt(0);
                ZoomableImageView img = item.findViewById(R.id.pageImgView);
                img.zoomIn();
            }
            catch (Exception ex)
            {
                logger.error(ex, "[init] Could not handle click zoom in.");
            }
        });

        root.findViewById(R.id.btnPdfShare).setOnClickListener((v) -> {
            if (pdfFile == null)
                return;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");

            // The authority must match a FileProvider the app declares, or getUriForFile throws;
            // the application context is used for the lookup.
            Uri contentUri = FileProvider.getUriForFile(VelaraApplication.getAppContext(), "dorberix.verbtex.provider", pdfFile);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Setting the URI as clip data as well lets the read and write grants reach the app
            // chosen in the chooser, not only the chooser itself.
            intent.setClipData(ClipData.newRawUri("", contentUri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        });
    }

    public void setPdf(File file)
    {
        try
        {
            // Stored before the file is opened, so share uses this file even if opening it fails
            // below.
            pdfFile = file;

            ViewPager2 pager = findViewById(R.id.pdfView);
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PDFAdapter adapter = new PDFAdapter(pfd, getContext());
            // The old adapter is kept so it can be closed after the pager has switched to the new
            // one.
            RecyclerView.Adapter<?> previous = pager.getAdapter();
            pager.setAdapter(adapter);
            // The replaced adapter's renderer is no longer shown, so it is released.
            if (previous instanceof PDFAdapter)
                ((PDFAdapter) previous).close();
        }
        catch (Exception ex)
        {
            logger.error(ex, "[initPdfViewer] Could not init PDF viewer.");
        }
    }
}

/*
 * Shows the files packed in one remote zip archive as a single name button with previous/next
 * arrows. On demand it downloads that archive, unzips it, and opens or shares the chosen file.
 * setFiles loads a new list and resets the downloaded flag. The first tap on the name or share
 * button starts downloadZipFile, and later taps use the files already unpacked. A generation
 * counter, bumped by setFiles, lets a finishing download tell whether the list it was started for
 * is still the one shown.
 */
package dorberix.verbtex.frontend.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.task.VelaraDownloadTask;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.common.utility.ShareUtility;
import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.common.utility.Zipper;

public class OutputFileSelector extends ConstraintLayout {

    private static final IFilesystem filesystem = new Filesystem(VelaraApplication.getAppContext());
    private static final ILogger logger = LogManager.getLogger();
    private static final Zipper zipper = new Zipper();
    /**
     * Held weakly so the widget does not keep its context alive; init and getActivity both return
     * early when it is gone.
     */
    private final WeakReference<Context> contextWeak;
    private int currentIndex = 0;
    private List<String> fileNames;
    private String zipFileName;
    private long zipFileSizeInBytes;
    private String place;
    private boolean isDownloaded = false;
    /**
     * Incremented on every setFiles call. A download captures the value when it starts and marks
     * the files downloaded only if the value is unchanged when it ends.
     */
    private int downloadGeneration = 0;

    public OutputFileSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        contextWeak = new WeakReference<>(context);

        init();
    }

    public void setFiles(List<String> fileNames, String zipFileName, long zipFileSizeInBytes, String place) {
        this.isDownloaded = false;
        this.downloadGeneration++;
        this.fileNames = fileNames;
        this.zipFileName = zipFileName;
        this.zipFileSizeInBytes = zipFileSizeInBytes;
        this.place = place;
        // The new archive details and the reset flag are stored first, so a null list still clears
        // the downloaded state but leaves the label and arrows as they were.
        if (fileNames == null) {
            return;
        }

        // An empty list leaves the label and index untouched, while the branch below hides the
        // arrows for it, just as for a single file.
        if (!fileNames.isEmpty()) {
            Button btnFileName = findViewById(R.id.btnFileName);
            btnFileName.setText(StringUtility.trimSlash(fileNames.get(0)));
            currentIndex = 0;
        }
        if(fileNames.size() > 1) {
            View btnNext = findViewById(R.id.btnNext);
            btnNext.setVisibility(View.VISIBLE);
            View btnPrev = findViewById(R.id.btnPrev);
            btnPrev.setVisibility(View.VISIBLE);
        } else {
            View btnNext = findViewById(R.id.btnNext);
            btnNext.setVisibility(View.GONE);
            View btnPrev = findViewById(R.id.btnPrev);
            btnPrev.setVisibility(View.GONE);
        }
    }

    private void init() {
        final Context context = contextWeak.get();
        if (context == null) {
            return;
        }

        LayoutInflater.from(context).inflate(R.layout.file_selector, this, true);

        final Button btnFileName = findViewById(R.id.btnFileName);
        btnFileName.setOnClickListener(v -> {
            if(isDownloaded) {
                openCurrentFile();
            } else {
                downloadZipFile(false);
            }
        });

        ImageButton btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(v -> {
            // The arrows wrap around: with three files, next from index 2 goes to 0 and previous
            // from index 0 goes to 2.
            if (currentIndex < fileNames.size() - 1) {
                currentIndex++;
            } else {
                currentIndex = 0;
            }
            btnFileName.setText(StringUtility.trimSlash(fileNames.get(currentIndex)));
        });
        ImageButton btnPrev = findViewById(R.id.btnPrev);
        btnPrev.setOnClickListener(v -> {
            if (currentIndex > 0) {
                currentIndex--;
            } else {
                currentIndex = fileNames.size() - 1;
            }
            btnFileName.setText(StringUtility.trimSlash(fileNames.get(currentIndex)));
        });
        ImageButton btnFileShare = findViewById(R.id.btnFileShare);
        // Before a download, share first downloads and unzips the archive and then shares; after
        // that it shares right away.
        btnFileShare.setOnClickListener(v -> {
            if(isDownloaded) {
                Activity activity = getActivity();
                if(activity == null) {
                    return;
                }
                ShareUtility.shareResult(activity);
            } else {
                downloadZipFile(true);
            }
        });
    }

    private void openCurrentFile() {
        Activity activity = getActivity();
        File tempFolder = AppFile.getAppDir(VelaraApplication.getAppContext());
        if(activity == null || tempFolder == null) {
            return;
        }
        String tempDirPath = tempFolder.getAbsolutePath();

        // Looks for the current entry in the PLACE_TEMP folder under the app directory; if no
        // regular file is there, nothing happens.
        final File file = new File(tempDirPath + File.separator
                + Constant.PLACE_TEMP + File.separator
                + fileNames.get(currentIndex));
        if (file.exists() && file.isFile()) {
            ViewUtility.openFileSystem(file, activity);
        }
    }

    private Activity getActivity() {
        Context context = contextWeak.get();
        if(context == null) {
            return null;
        } if (context instanceof Activity) {
            return (Activity)context;
        }
        return null;
    }

    private void downloadZipFile(final boolean share) {
        final Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        File tempFolder = VelaraUtility.prepareTempFolder();
        if(tempFolder == null) {
            return;
        }

        final Button button = findViewById(R.id.btnFileName);
        final ProgressBar progressBar = findViewById(R.id.pbProgress);
        final VelaraDownloadTask velaraDownloadTask = new VelaraDownloadTask(activity, progressBar);

        button.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // A random UUID name gives each download its own zip file in the temp folder.
        File tempFile = new File(tempFolder.getAbsolutePath()
                + File.separator
                + UUID.randomUUID()
                + Constant.SUFFIX_ZIP);

        final int generation = downloadGeneration;
        velaraDownloadTask.download(tempFile, zipFileName, place, zipFileSizeInBytes, result -> {
            // The button and progress bar are restored for every finished download, stale or not.
            // Unzipping and opening happen only for a success that still matches the current
            // generation.
            button.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            if (result && generation == downloadGeneration) {
                isDownloaded = true;
                try {
                    // Unzip errors are logged, and the open or share step is then left out.
                    zipper.unzipFile(tempFile);
                    if(share) {
                        ShareUtility.shareResult(activity);
                    } else {
                        openCurrentFile();
                    }
                } catch(Exception e) {
                    logger.error(e, "[downloadZipFile] Could not unzip file.");
                }
            }
        });
    }
}

/*
 * Runs a generation through VerbnoxWrapper on a background thread while a modal progress dialog
 * tracks it, then reports the resulting messages grouped by file and line. execute shows the
 * dialog on the calling thread, submits one job to a single-thread executor and shuts that
 * executor down. The job forwards numbered state callbacks to the main thread as progress steps,
 * then gathers the wrapper's messages into GenerateError groups. Last, it posts to the main thread
 * to dismiss the dialog and pass the groups and an error flag to the completion.
 */
package dorberix.verbtex.common.verbnox;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.verbnox.ICallbackState;
import dorberix.verbnox.VerbnoxMessage;
import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.GenerateError;
import dorberix.verbtex.backend.model.GenerateErrorItem;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class VerbnoxStarter {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * execute shuts this executor down after submitting its job, so each instance runs only one
     * generation; a second call is rejected by the executor.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Posts view updates and the completion back to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Receives the grouped messages and whether any message had error level; it runs on the main
     * thread after the dialog is dismissed.
     */
    public interface IVerbnoxStarterCompletion {
        void execute(List<GenerateError> generateErrors, boolean hasError);
    }

    /**
     * When context is null, returns without showing a dialog or calling completion.
     */
    public void execute(Context context, String rootFileName, GeneratePdfData pdfData, File entryFile, File outputFile, IVerbnoxStarterCompletion completion) {
        if (context == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_progress, null);

        ProgressBar pbProgress = dialogView.findViewById(R.id.pbProgress);
        TextView tvProgress = dialogView.findViewById(R.id.tvProgress);

        Dialog dialog = new Dialog(context);
        dialog.setContentView(dialogView);
        // The user cannot dismiss the dialog; it closes only in the final main-thread post.
        dialog.setCancelable(false);
        dialog.show();

        // The wrapper's messages are read as soon as its execute call returns on this worker
        // thread.
        executorService.execute(() -> {
            // Start verbnox
            VerbnoxWrapper.getInstance().execute(context, rootFileName, pdfData, new ICallbackState() {
                @Override
                public void execute(int state) {
                    // State callbacks can arrive off the main thread, so view updates are posted.
                    // States 2 to 6 set the bar to 15, 30, 50, 65 and 80, and state 1 resets it.
                    // Other values change nothing, and the bar is never set to 100.
                    handler.post(() -> {
                        if (state == 1) {
                            tvProgress.setText("");
                            pbProgress.setProgress(0);
                        } else if (state == 2) {
                            pbProgress.setProgress(15);
                            tvProgress.setText(context.getString(R.string.verbnox_tokenize));
                        } else if (state == 3) {
                            pbProgress.setProgress(30);
                            tvProgress.setText(context.getString(R.string.verbnox_parse));
                        } else if (state == 4) {
                            pbProgress.setProgress(50);
                            tvProgress.setText(context.getString(R.string.verbnox_structure));
                        } else if (state == 5) {
                            pbProgress.setProgress(65);
                            tvProgress.setText(context.getString(R.string.verbnox_reference));
                        } else if (state == 6) {
                            pbProgress.setProgress(80);
                            tvProgress.setText(context.getString(R.string.verbnox_pdf));
                        }
                    });
                }
            }, entryFile, outputFile);

            // Handle errors
            List <GenerateError> generateErrors = new ArrayList<>();
            boolean hasError = false;
            try {
                for (VerbnoxMessage verbnoxMessage : VerbnoxWrapper.getInstance().getVerbnoxMessages()) {
                    // Level 1 maps to warn, level 2 maps to error and sets hasError, and any other
                    // level stays info.
                    GenerateErrorItem.Type messageType = GenerateErrorItem.Type.info;

                    String file = null;
                    int line = 0;
                    if (verbnoxMessage.metaInfo != null) {
                        file = verbnoxMessage.metaInfo.file;
                        line = verbnoxMessage.metaInfo.line;
                    }

                    if (verbnoxMessage.level == 1) {
                        messageType = GenerateErrorItem.Type.warn;
                    } else if (verbnoxMessage.level == 2) {
                        messageType = GenerateErrorItem.Type.error;
                        hasError = true;
                    }

                    String finalFile = file;
                    // Only groups with a non-null file can match, so each file-less message gets a
                    // new GenerateError of its own.
                    GenerateError error = generateErrors.stream().filter(e -> e.getFile() != null && e.getFile().equals(finalFile)).findFirst().orElse(null);
                    if (error == null) {
                        error = new GenerateError(file, new ArrayList<>());
                        generateErrors.add(error);
                    }

                    if (file == null) {
                        GenerateErrorItem errorItem = new GenerateErrorItem(line, verbnoxMessage.text, messageType);
                        error.getItems().add(errorItem);
                    } else {
                        int finalLine = line;
                        GenerateErrorItem errorItem = error.getItems().stream().filter(item -> item.getLineNumber() == finalLine).findFirst().orElse(null);
                        if (errorItem == null) {
                            errorItem = new GenerateErrorItem(line, verbnoxMessage.text, messageType);
                            error.getItems().add(errorItem);
                        } else if (!errorItem.getMessages().contains(verbnoxMessage.text)) {
                            errorItem.getMessages().add(verbnoxMessage.text);
                        }
                    }
                }
            }
            catch (Exception e) {
                // A failure stops the loop, but the groups gathered so far are still delivered.
                logger.error(e, "[execute] Could not handle errors");
            }


            // Lambdas capture only effectively final locals, which is also why finalFile and
            // finalLine exist.
            boolean finalHasError = hasError;
            handler.post(() -> {
                dialog.dismiss();
                completion.execute(generateErrors, finalHasError);
            });
        });
        // shutdown lets the submitted job finish but refuses any new one.
        executorService.shutdown();
    }
}

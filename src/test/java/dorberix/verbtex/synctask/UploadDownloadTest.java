/*
 * Tests the byte counts that upload and download tasks report to their observers, and how a batch
 * upload behaves when the server refuses a file, both against the CloudEditorTesting server. The
 * first test sums every upload notification and compares the total with the file sizes, then
 * downloads a file and checks its length and the final percentage. The second test takes a file
 * name with one upload, then sends a batch that starts with the same name and checks the server
 * never received the second file.
 */
package dorberix.verbtex.synctask;

import static dorberix.verbtex.frontend.local.EditorTesting.*;
import static dorberix.verbtex.frontend.remote.CloudEditorTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Initializer;
import dorberix.verbtex.domain.UploadFileInformation;
import dorberix.verbtex.frontend.remote.CloudEditorTesting;

/** The byte counts behind the upload and download progress bars, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadDownloadTest {

    @Test
    public void progressCountsEveryByteOnce() throws Exception {
        CloudEditorTesting cloud = new CloudEditorTesting();
        // what every screen runs on creation: the app takes the stand-in's address
        Initializer.initialize(app());
        try {
            // Two files of several 2 KB chunks; the second without a folder (as when none is chosen).
            UploadFileTask upload = new UploadFileTask(new UploadFileInformation[]{
                    file("a.png", 5000, ""), file("b.png", 7000, null)},
                    Constant.SERVER_CMD_UPLOADSTATELESS, Remote.getInstance(app()));
            // A one-element array lets the lambda add to a local total. With files of 5000 and
            // 7000 bytes, the total must come to 12000, so any chunk that is reported twice or
            // skipped shows up as a different sum.
            long[] sent = {0};
            // Each notification's argument is read as a byte count through its string form.
            upload.addObserver((o, arg) -> sent[0] += Long.parseLong(arg.toString()));
            assertEquals(Constant.STATUS_OK, upload.execute(Constant.PLACE_LOCAL).status);
            idle();
            assertEquals(12000, sent[0]);

            // Read in chunks of up to 64 KB; the last notification covers the whole file.
            write(new File(cloud.data.toFile(), "documents_local/out.pdf"), new byte[200_000]);
            FileDownloader download = new FileDownloader(app());
            List<Integer> percents = new ArrayList<>();
            download.addObserver((o, arg) -> percents.add((Integer) arg));
            File target = new File(app().getCacheDir(), "out.pdf");
            // The size passed here matches the 200,000 bytes written above.
            download.download(Constant.SERVER_ADDRESS + Constant.SERVER_DOCUMENTS_LOCAL + "/out.pdf", target, 200_000);
            assertEquals(200_000, target.length());
            // Only the last percentage is checked, so it must reach exactly 100. The values before
            // it are not asserted.
            assertEquals(100, (int) percents.get(percents.size() - 1));
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void batchStopsAtTheFirstRefusedFile() throws Exception {
        CloudEditorTesting cloud = new CloudEditorTesting();
        try {
            CloudEditorTesting.Session alice = cloud.register("alice");
            createProject(alice, "Paper");
            open(logIn("alice"), "Paper");
            IRemote remote = Remote.getInstance(app());
            UploadFileInformation taken = file("a.png", 10, "");
            // This first upload succeeds and takes the name a.png in the opened project.
            assertEquals(Constant.STATUS_OK, new UploadFileTask(new UploadFileInformation[]{taken},
                    Constant.SERVER_CMD_UPLOAD, remote).execute(Constant.PLACE_REMOTE).status);

            // The taken name is refused, and the file after it is not sent.
            UploadFileTask upload = new UploadFileTask(new UploadFileInformation[]{taken, file("b.png", 10, "")},
                    Constant.SERVER_CMD_UPLOAD, remote);
            // The batch reports the refusal of its first file as its own status.
            assertEquals(Constant.STATUS_RESOURCE_EXISTS, upload.execute(Constant.PLACE_REMOTE).status);
            // The session's getResources call shows that b.png, which comes after the refused
            // file, never reached the server.
            assertFalse(alice.ok("getResources", Map.of()).toString().contains("b.png"));
        } finally {
            cloud.stop();
        }
    }

    /**
     * Writes size zero bytes under the app's cache directory. The path, including an empty string
     * or null, is stored unchanged.
     */
    private static UploadFileInformation file(String name, int size, String path) throws Exception {
        UploadFileInformation information = new UploadFileInformation();
        information.file = new File(app().getCacheDir(), name);
        write(information.file, new byte[size]);
        information.path = path;
        return information;
    }
}

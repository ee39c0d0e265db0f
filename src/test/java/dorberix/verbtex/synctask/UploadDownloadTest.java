package dorberix.verbtex.synctask;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.domain.UploadFileInformation;
import server.Server;

/** The byte counts behind the upload and download progress bars, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadDownloadTest {

    @Test
    public void progressCountsEveryByteOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path data = Files.createTempDirectory("server");
        Server server = new Server(data).start(0);
        String defaultAddress = Constant.SERVER_ADDRESS;
        Constant.SERVER_ADDRESS = "http://127.0.0.1:" + server.port();
        try {
            // Two files of several 2 KB chunks; the second without a folder (as when none is chosen).
            UploadFileTask upload = new UploadFileTask(new UploadFileInformation[]{
                    file(app, "a.png", 5000, ""), file(app, "b.png", 7000, null)},
                    Constant.SERVER_CMD_UPLOADSTATELESS, Remote.getInstance(app));
            long[] sent = {0};
            upload.addObserver((o, arg) -> sent[0] += Long.parseLong(arg.toString()));
            assertEquals(Constant.STATUS_OK, upload.execute(Constant.PLACE_LOCAL).status);
            ShadowLooper.idleMainLooper();
            assertEquals(12000, sent[0]);

            // Read in chunks of up to 64 KB; the last notification covers the whole file.
            Files.write(data.resolve("documents_local/out.pdf"), new byte[200_000]);
            FileDownloader download = new FileDownloader(app);
            List<Integer> percents = new ArrayList<>();
            download.addObserver((o, arg) -> percents.add((Integer) arg));
            File target = new File(app.getCacheDir(), "out.pdf");
            download.download(Constant.SERVER_ADDRESS + Constant.SERVER_DOCUMENTS_LOCAL + "/out.pdf", target, 200_000);
            assertEquals(200_000, target.length());
            assertEquals(100, (int) percents.get(percents.size() - 1));
        } finally {
            server.stop();
            Constant.SERVER_ADDRESS = defaultAddress;
        }
    }

    private static UploadFileInformation file(Application app, String name, int size, String path) throws Exception {
        UploadFileInformation information = new UploadFileInformation();
        information.file = new File(app.getCacheDir(), name);
        Files.write(information.file.toPath(), new byte[size]);
        information.path = path;
        return information;
    }
}

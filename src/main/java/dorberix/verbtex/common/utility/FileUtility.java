package dorberix.verbtex.common.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class FileUtility {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Writes the data to the file, replacing its content. Failures are logged.
     */
    public static void write(File file, byte[] data) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            logger.error(e, "[write] Could not write " + file.getAbsolutePath());
        }
    }

    /**
     * Copies the content of sourceDir into targetDir, recursively, replacing existing files.
     * Failures are logged and the remaining files are still copied.
     */
    public static void copyFiles(File sourceDir, File targetDir) {
        File[] children = sourceDir.listFiles();
        if (children == null) {
            return;
        }
        targetDir.mkdirs();
        for (File child : children) {
            File target = new File(targetDir, child.getName());
            if (child.isDirectory()) {
                copyFiles(child, target);
            } else {
                try {
                    Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    logger.error(e, "[copyFiles] Could not copy " + child.getAbsolutePath());
                }
            }
        }
    }
}

/*
 * Packs a directory tree into a zip archive, and extracts an archive into its own directory.
 * createZipFile lists the root's children and opens the output stream. processZipFiles writes each
 * file as an entry named by its path relative to the root, and recurses into subdirectories whose
 * names are not excluded. It throws ApplicationException when a file cannot be read or when the
 * running byte count passes the error limit. unzipFile extracts entries beside the archive,
 * refuses any entry that resolves outside that directory, and then deletes the archive. Calls
 * share no state besides the static logger.
 */
package dorberix.verbtex.common.utility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class Zipper {

    private static final ILogger logger = LogManager.getLogger();

    public Zipper() {
    }

    /**
     * Returns false for a null or non-directory root; otherwise it archives the root's direct
     * children with entry names relative to entryDir. If listFiles returns null, nothing is
     * written, and the empty archive still yields true.
     */
    public boolean createZipFile(File entryDir, File zipFile, String[] excludedDirs) {
        if (entryDir == null) {
            return false;
        } else if (entryDir.isDirectory()) {
            File[] files = entryDir.listFiles();
            return this.createZipFile(entryDir, files, zipFile, excludedDirs);
        } else {
            return false;
        }
    }

    /**
     * Returns true only if the archive was fully written. If the size limit is hit or a file
     * cannot be read, the partial archive is deleted. Any other exception is only logged.
     */
    public boolean createZipFile(File entryDir, File[] files, File zipFile, String[] excludedDirs) {
        ZipOutputStream zipStream = null;
        try {
            // An existing archive is replaced rather than appended to, so the stream opened next
            // writes it from the start.
            if (zipFile.exists()) {
                zipFile.delete();
                zipFile.createNewFile();
            }
            zipStream = new ZipOutputStream(new FileOutputStream(zipFile.getAbsolutePath()));
            // Depth starts at 0 for the root's children, and any ApplicationException thrown while
            // recursing lands in the first catch.
            processZipFiles(entryDir, files, 0, zipStream, excludedDirs);
            // Closing here finishes the archive, so true is returned only after it is complete;
            // the close in finally covers the paths that leave early.
            zipStream.close();
            return true;
        } catch (ApplicationException e) {
            logger.warn("[createZipFile] Could no create zip file.");
            if (zipFile.exists())
                zipFile.delete();
        } catch (Exception e) {
            logger.error("[createZipFile] Could no create zip file.");
        } finally {
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException ex) {
                    logger.error("Could not close stream.");
                }
            }
        }
        return false;
    }

    /**
     * Extracts every entry into the directory that holds zipFile, creating subdirectories as
     * needed and overwriting files of the same name. A null file, or one with no parent, does
     * nothing.
     */
    public void unzipFile(File zipFile) {
        if (zipFile != null && zipFile.getParentFile() != null) {
            ZipInputStream zipStream = null;
            try {
                zipStream = new ZipInputStream(new FileInputStream(zipFile));
                ZipEntry zipEntry;
                while ((zipEntry = zipStream.getNextEntry()) != null) {
                    logger.debug("Unzipping: " + zipEntry.getName());
                    // The target joins the parent directory and the entry name, so an entry
                    // sub/a.tex lands in <parent>/sub/a.tex.
                    File entryFile = new File(zipFile.getParentFile().getAbsolutePath() + File.separator + zipEntry.getName());
                    // Reject entries that resolve outside the target directory
                    String canonicalPath = (new File(zipFile.getParentFile().getAbsolutePath(), zipEntry.getName())).getCanonicalPath();
                    // The trailing separator means the prefix test only passes for paths inside
                    // the directory, so /data/proj2/x does not pass for /data/proj.
                    String canonicalID = zipFile.getParentFile().getCanonicalPath() + File.separator;
                    if (!canonicalPath.startsWith(canonicalID)) {
                        // Caught by the catch below, which logs it and stops extraction; entries
                        // already written stay on disk.
                        throw new SecurityException();
                    }

                    if (zipEntry.isDirectory()) {
                        entryFile.mkdirs();
                        continue;
                    }

                    // Parents are created even when the archive holds no separate directory entry
                    // for them.
                    File entryFileParent = entryFile.getParentFile();
                    if (entryFileParent != null) {
                        entryFileParent.mkdirs();
                    }
                    byte[] buffer = new byte[2048];
                    FileOutputStream fileOutStream = new FileOutputStream(entryFile);
                    BufferedOutputStream bufOutStream = new BufferedOutputStream(fileOutStream, 2048);
                    try {
                        int length;
                        // read returns -1 at the end of the current entry, not the whole archive,
                        // so the outer loop then moves on to the next entry.
                        while ((length = zipStream.read(buffer, 0, 2048)) != -1) {
                            bufOutStream.write(buffer, 0, length);
                        }

                        bufOutStream.flush();
                    } finally {
                        // Closing in finally releases the output file even when a read fails
                        // partway through an entry.
                        bufOutStream.close();
                    }
                }
                zipStream.close();
            } catch (Exception ex) {
                logger.error(ex, "Could not unzip file");
            } finally {
                if (zipStream != null) {
                    try {
                        zipStream.close();
                    } catch (IOException ex) {
                        logger.error(ex, "Could not close zip stream");
                    }
                }
            }
            // This sits after the try block, so the archive is deleted whether extraction
            // succeeded or failed.
            zipFile.delete();
        }
    }

    /**
     * Recursion step for one subdirectory: lists its children and hands them to the array
     * overload; a null listing adds nothing.
     */
    private void processZipFiles(File entryDir, File entryFile, int depth, ZipOutputStream zipStream, String[] excludedDirs) throws ApplicationException {
        File[] files = entryFile.listFiles();
        processZipFiles(entryDir, files, depth, zipStream, excludedDirs);
    }

    /**
     * Skips entries that no longer exist; regular files become one entry each, and other entries
     * are treated as directories to descend into.
     */
    private void processZipFiles(File entryDir, File[] files, int depth, ZipOutputStream zipStream, String[] excludedDirs) throws ApplicationException {
        if (files != null) {
            byte[] buffer = new byte[1024];
            // Counts the bytes of all files in this one listing. Each recursive call starts again
            // at 0, so the limits apply to one directory's direct files, not to the whole archive.
            int totalLength = 0;

            for (File file : files) {
                if (file.exists()) {
                    if (file.isFile()) {
                        FileInputStream inStream = null;

                        try {
                            inStream = new FileInputStream(file);
                            // Takes the part between the root path and the file name. Example:
                            // root /a/proj and file /a/proj/sub/x.tex give "/sub/", to which a
                            // separator and the name are then appended.
                            String fileName = file.getAbsolutePath().substring(entryDir.getAbsolutePath().length(), file.getAbsolutePath().length() - file.getAbsoluteFile().getName().length());
                            zipStream.putNextEntry(new ZipEntry(fileName + File.separator + file.getName()));

                            int len;
                            while ((len = inStream.read(buffer)) > 0) {
                                zipStream.write(buffer, 0, len);
                                totalLength += len;
                                // The error check comes first, so once the hard limit is passed no
                                // warning is logged. Every later buffer past the warning limit
                                // logs the warning again.
                                if (totalLength > Constant.ZIP_ERROR_FILESIZE) {
                                    logger.error("Length of input file '" + file.getName() + "' exceeds " + Constant.ZIP_ERROR_FILESIZE + "KB. Canceling process.");
                                    throw new ApplicationException("Zip size too big.", Constant.STATUS_ZIP_PROCESSING);
                                } else if (totalLength > Constant.ZIP_WARN_FILESIZE) {
                                    logger.warn("Length of input file '" + file.getName() + "' exceeds " + Constant.ZIP_WARN_FILESIZE + " KB. Continue.");
                                }
                            }

                            zipStream.closeEntry();
                        } catch (IOException ioex) {
                            logger.error("Could not create zip file.");
                            // Read and write failures become ApplicationException so that the
                            // caller deletes the partial archive.
                            throw new ApplicationException("Could not read input file.", Constant.STATUS_ZIP_PROCESSING);
                        } finally {
                            if (inStream != null) {
                                try {
                                    inStream.close();
                                } catch (IOException e) {
                                    logger.error("Could not close stream.");
                                }
                            }
                        }
                    } else {
                        logger.info("The input for the .zip is a directory: " + file.getAbsolutePath() + ".");
                        // excludedDirs must be non-null once a subdirectory is reached. Matching
                        // is by exact directory name and applies at any depth.
                        List<String> excludedList = Arrays.asList(excludedDirs);
                        String fileName = file.getName();
                        if (!excludedList.contains(fileName))
                            processZipFiles(entryDir, file, depth + 1, zipStream, excludedDirs);
                    }
                }
            }

        }
    }
}

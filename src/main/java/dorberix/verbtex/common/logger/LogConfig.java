/*
 * Holds the settings the logger's file output reads: whether file logging is on, the target
 * directory, a file name template with one %s slot, the byte size that triggers rollover, and how
 * many rolled files to keep. Values are fixed once a constructor runs.
 */
package dorberix.verbtex.common.logger;

import java.io.File;

public class LogConfig {

  private final boolean isFileLogEnabled;
  private File appDir;
  private String fileNameTemplate;
  private int maxSizeInBytes;
  private int maxFileCount;

  public LogConfig(boolean isFileLogEnabled, File appDir, String fileNameTemplate, int maxSizeInBytes, int maxFileCount) {
    this.isFileLogEnabled = isFileLogEnabled;
    this.appDir = appDir;
    this.fileNameTemplate = fileNameTemplate;
    this.maxSizeInBytes = maxSizeInBytes;
    this.maxFileCount = maxFileCount;
  }

  /**
   * Leaves the directory and template null and both limits zero, which only suits a configuration
   * with file logging turned off.
   */
  public LogConfig(boolean isFileLogEnabled) {
    this.isFileLogEnabled = isFileLogEnabled;
  }

  public boolean isFileLogEnabled() {
    return isFileLogEnabled;
  }

  public String getFileNameTemplate() {
    return fileNameTemplate;
  }

  public int getMaxSizeInBytes() {
    return maxSizeInBytes;
  }

  public int getMaxFileCount() {
    return maxFileCount;
  }

  public File getAppDir() {
    return appDir;
  }
}

/*
 * Sends each log line to Android's log and, when the shared configuration enables it, appends it
 * to numbered rolling files. A lock file, named by filling the template with "lock", holds the
 * index of the current file. For each line, write reads that index and appends to the matching
 * file. It then bumps the index once the file grows past the size limit and deletes the file
 * maxFileCount indices back. The configuration is a static field replaced through
 * LogManager.setConfig.
 */
package dorberix.verbtex.common.logger;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;

/**
 * Logger writing logs to file in rolling log files and displaying logs via the
 * build-in logging mechanism of Android.
 */
public class Logger
    implements ILogger {

  private static final String TAG = "Logger";

  private final boolean isEnabled;
  /**
   * Shared by every instance; starts with file logging off, so calls made before a configuration
   * is set reach only the Android log.
   */
  public static LogConfig logConfig = new LogConfig(false);

  /**
   * Static monitor, so concurrent log calls from any thread or instance cannot interleave the
   * read, append and rollover steps in write.
   */
  private static final Object syncObject = new Object();

  public Logger() {
    isEnabled = true;
  }

  @Override
  public void debug(String text) {
    try {
      // The Android entry comes first, so it still appears when building or writing the file line
      // fails; any failure becomes one error under the Logger tag and is never thrown to the
      // caller.
      Log.d(getCallingClass(), text);
      // File line format: the Date's toString, the level in brackets, the short caller class name,
      // then the text.
      String stringToWrite = new Date() + " [DEBUG] " + getCallingClass() + ": " + text;
      if (logConfig.isFileLogEnabled()) {
        write(logConfig.getFileNameTemplate(), stringToWrite + "\n");
      }
    } catch (Exception ex) {
      Log.e(TAG, "Could not write log.");
    }
  }

  @Override
  public void info(String text) {
    try {
      Log.i(getCallingClass(), text);
      String stringToWrite = new Date() + " [INFO] " + getCallingClass() + ": " + text;
      if (logConfig.isFileLogEnabled()) {
        write(logConfig.getFileNameTemplate(), stringToWrite + "\n");
      }
    } catch (Exception ex) {
      Log.e(TAG, "Could not write log.");
    }
  }

  @Override
  public void warn(String text) {
    try {
      Log.w(getCallingClass(), text);
      String stringToWrite = new Date() + " [WARN] " + getCallingClass() + ": " + text;
      if (logConfig.isFileLogEnabled()) {
        write(logConfig.getFileNameTemplate(), stringToWrite + "\n");
      }
    } catch (Exception ex) {
      Log.e(TAG, "Could not write log.");
    }
  }

  @Override
  public void warn(Exception e, String text) {
    try {
      Log.w(getCallingClass(), text, e);
      // Adds the exception's toString and its frames as one comma-separated list, keeping the
      // whole trace on a single file line.
      String stringToWrite = new Date() + " [WARN] " + getCallingClass() + ": " + text + ". " + e + ": " + Arrays
          .toString(e.getStackTrace());
      if (logConfig.isFileLogEnabled()) {
        write(logConfig.getFileNameTemplate(), stringToWrite + "\n");
      }
    } catch (Exception ex) {
      Log.e(TAG, "Could not write log.");
    }
  }

  @Override
  public void error(Exception e, String text) {
    try {
      Log.e(getCallingClass(), text, e);
      String stringToWrite = new Date() + " [ERROR] " + getCallingClass() + ": " + text + ". " + e + ": " + Arrays
          .toString(e.getStackTrace());
      if (logConfig.isFileLogEnabled()) {
        write(logConfig.getFileNameTemplate(), stringToWrite + "\n");
      }
    } catch (Exception ex) {
      Log.e(TAG, "Could not write log.");
    }
  }

  @Override
  public void error(Throwable e, String text) {
    try {
      Log.e(getCallingClass(), text, e);
      String stringToWrite = new Date() + " [ERROR] " + getCallingClass() + ": " + text + ". " + e + ": " + Arrays
          .toString(e.getStackTrace());
      if (logConfig.isFileLogEnabled()) {
        write(logConfig.getFileNameTemplate(), stringToWrite + "\n");
      }
    } catch (Exception ex) {
      Log.e(TAG, "Could not write log.");
    }
  }

  @Override
  public void error(String text) {
    try {
      Log.e(getCallingClass(), text);
      String stringToWrite = new Date() + " [ERROR] " + getCallingClass() + ": " + text;
      if (logConfig.isFileLogEnabled()) {
        write(logConfig.getFileNameTemplate(), stringToWrite + "\n");
      }
    } catch (Exception ex) {
      Log.e(TAG, "Could not write log.");
    }
  }

  @Override
  public File getLastFile() {
    try {
      File appDir = AppFile.getAppDir(VelaraApplication.getAppContext());
      if (appDir == null) {
        return null;
      }
      // Uses AppFile's directory and a fixed log_%s.txt template rather than the configured ones;
      // the returned file is not checked for existence, and a missing lock file is created holding
      // 0.
      String path = appDir.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String
          .format("log_%s.txt", "" + getLockContent(appDir, "log_%s.txt"));
      return new File(path);
    } catch (Exception ex) {
      Log.e(TAG, "Could not get last file.");
      return null;
    }
  }

  @Override
  public void reset() {
    File appDir = AppFile.getAppDir(VelaraApplication.getAppContext());
    if (appDir == null) {
      return;
    }
    // clean all log files.
    File[] files = appDir.listFiles((dir, name) -> name.startsWith("log_") && name.endsWith(".txt"));
    // The filter also matches log_lock.txt, so after a reset the index starts again at 0.
    if (files != null) {
      Arrays.stream(files).forEach(file -> {
        if (file.exists() && file.isFile()) {
          file.delete();
        }
      });
    }
  }

  /**
   * Returns the index stored in the lock file, treating an empty, unreadable or non-numeric lock
   * as 0; an absent lock file is created holding 0.
   */
  private int getLockContent(File appDir, String fileNameTemplate) {
    String lockFilePath = appDir.getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String
        .format(fileNameTemplate, "lock");
    File lockFile = new File(lockFilePath);
    if (lockFile.exists()) {
      byte[] content = read(lockFile);
      int lockContent = 0;
      if (content != null) {
        try {
          lockContent = Integer.parseInt(new String(content, StandardCharsets.UTF_8));
        } catch (Exception ex) {
          Log.e(TAG, "[writeRollingFile] Could not parse lock file.");
        }
      }
      return lockContent;
    }
    write(lockFile, "" + 0, false);
    return 0;
  }

  private String getCallingClass() {
    String className = "n/a";
    try {
      String fullClassName = "n/a";
      StackTraceElement[] trace = Thread.currentThread().getStackTrace();
      // Takes the stack frame at index 4 and keeps the text after the last dot, so a.b.Foo$Bar
      // becomes Foo$Bar; with too few frames or on any exception the result stays n/a.
      if (trace.length > 4) {
        fullClassName = trace[4].getClassName();
        className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
      }
    } catch (Exception ex) {
      // eat
    }
    return className;
  }

  /**
   * The template needs exactly one %s slot, which is filled with the index for log files and with
   * "lock" for the index file.
   */
  private void write(String fileNameTemplate, String text) {
    synchronized (syncObject) {
      if (logConfig.getAppDir() == null) {
        Log.e(TAG, "[writeRollingFile] Could not get root path for log file.");
      } else {
        int lockContent = getLockContent(logConfig.getAppDir(), fileNameTemplate);
        String logFilePath = logConfig.getAppDir().getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String
            .format(fileNameTemplate, "" + lockContent);
        File logFile = new File(logFilePath);
        write(logFile, text, logFile.exists());

        // Size is checked after appending, so a file can exceed the limit by its last entry; only
        // the lock changes here, and the next call opens the new file. Example: limit 1000, index
        // 4, log_4.txt reaching 1020 bytes sets the lock to 5.
        if (logFile.length() > logConfig.getMaxSizeInBytes()) {
          int nextLockNumber = lockContent + 1;
          Log.i(TAG, "[writeRollingFile] Rollover to " + nextLockNumber + " since " + logFile.length() + " > " +
              logConfig.getMaxSizeInBytes());
          String lockFileName = logConfig.getAppDir().getAbsolutePath() + Constant.CHARACTER_SEPARATOR
              + String.format(fileNameTemplate, "lock");
          write(new File(lockFileName), "" + nextLockNumber, false);
        }
        // Uses the index from before any bump: with maxFileCount 3 and index 4, log_1.txt is
        // deleted; below index 3 nothing is removed.
        if ((lockContent - logConfig.getMaxFileCount()) >= 0) {
          String removeFileName = logConfig.getAppDir().getAbsolutePath() + Constant.CHARACTER_SEPARATOR + String
              .format(fileNameTemplate, "" + (lockContent - logConfig.getMaxFileCount()));
          File removeFile = new File(removeFileName);
          if (removeFile.exists()) {
            Log.i(TAG, "[writeRollingFile] Remove oldest file with index " + (lockContent - logConfig.getMaxFileCount()));
            removeFile.delete();
          }
        }
      }
    }
  }

  private static byte[] read(File file) {
    if (file == null) {
      return null;
    }
    // The buffer is sized from file.length() and filled by a single read call; a null file or an
    // I/O failure yields null.
    byte[] result = new byte[(int) file.length()];
    try {
      try (InputStream input = new FileInputStream(file)) {
        input.read(result);
      }
    } catch (Exception e) {
      Log.e(TAG, "[read] Can't read file " + file.getAbsolutePath());
      return null;
    }
    return result;
  }

  private static void write(File file, String text, boolean append) {
    if (file == null || text == null) {
      return;
    }
    try {
      // Encodes as UTF-8 and appends or overwrites per the flag; I/O failures are logged, not
      // thrown.
      try (OutputStream output = new BufferedOutputStream(new FileOutputStream(file, append))) {
        output.write(text.getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception ex) {
      Log.e(TAG, "[write] Can't write file");
    }
  }
}

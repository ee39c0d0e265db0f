/*
 * Resolves the app's external files directory from a context. It logs a warning and returns null
 * when the context is null or Android reports no such directory.
 */
package dorberix.verbtex.common.utility;

import android.content.Context;

import java.io.File;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class AppFile {

  private static final ILogger logger = LogManager.getLogger();

  public static File getAppDir(Context context) {
    if (context == null) {
      logger.warn("[getAppDir] Context not set.");
      return null;
    }
    File appDir = context.getExternalFilesDir(null);
    if (appDir == null) {
      logger.warn("[getAppDir] Could not get app folder.");
      return null;
    }
    return appDir;
  }
}

/*
 * Hands out one shared Logger and replaces the static configuration that every Logger reads, so
 * setConfig changes all logging at once.
 */
package dorberix.verbtex.common.logger;

public class LogManager {

  private static final ILogger logger = new Logger();

  public static void setConfig(LogConfig logConfig) {
    Logger.logConfig = logConfig;
  }

  public static ILogger getLogger() {
    return logger;
  }
}

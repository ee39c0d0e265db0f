package dorberix.verbtex.common.logger;

import java.io.File;

public interface ILogger {
    void debug(String text);

    void info(String text);

    void warn(String text);

    void warn(Exception e, String text);

    void error(Exception e, String text);

    void error(Throwable e, String text);

    void error(String text);

    File getLastFile();

    void reset();
}

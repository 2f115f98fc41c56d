// Stand-in for the host platform (kd.bos): a logger, handed on to java.util.logging; it logs from the
// level in system property kd.log.level (WARNING by default).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
        logger.setLevel(Level.parse(System.getProperty("kd.log.level", "WARNING")));
    }

    public void info(String message) {
        logger.info(message);
    }

    public boolean isInfoEnabled() {
        return logger.isLoggable(Level.INFO);
    }
}

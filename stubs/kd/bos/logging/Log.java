// Stand-in for the host platform's API: a log that hands on to SLF4J.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        this.logger.info(format, args);
    }

    public void error(String message, Throwable throwable) {
        this.logger.error(message, throwable);
    }
}

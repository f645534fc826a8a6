package org.jalvolin.Dicom;

/**
 * The logger of the DICOM layer and of the proxy: a log4j 1.2 category named after a class or
 * given by name.
 */
public class Logger {

    protected org.apache.log4j.Logger logger;

    protected Logger(org.apache.log4j.Logger value) {
        logger = value;
    }

    public static Logger getLogger(Class<?> value) {
        return new Logger(org.apache.log4j.Logger.getLogger(value));
    }

    public static Logger getLogger(String name) {
        return new Logger(org.apache.log4j.Logger.getLogger(name));
    }

    public void trace(Object message) {
        logger.trace(message);
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void info(Object message) {
        logger.info(message);
    }

    /**
     * Logs the format with each {} replaced by the argument.
     */
    public void info(String format, Object arg) {
        logger.info(format.replace("{}", String.valueOf(arg)));
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }
}

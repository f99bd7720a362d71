// Stand-in for the framework class ifs.fnd.log.LogMgr, which is not served: hands out the shared integration logger and one logger per class.
package ifs.fnd.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LogMgr {

    private static final Map<Class<?>, Logger> CLASS_LOGGERS = new ConcurrentHashMap<>();

    private LogMgr() {
    }

    // Created on first use; the JVM's class initialization makes this thread-safe.
    private static final class IntegrationHolder {
        static final Logger LOGGER = new Logger();
    }

    public static Logger getIntegrationLogger() {
        return IntegrationHolder.LOGGER;
    }

    public static Logger getClassLogger(Class<?> c) {
        return CLASS_LOGGERS.computeIfAbsent(c, k -> new Logger());
    }
}

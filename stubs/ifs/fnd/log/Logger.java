// Stand-in for the framework class ifs.fnd.log.Logger, which is not served: writes one line per call to standard output, naming the calling method.
package ifs.fnd.log;

import ifs.fnd.util.Str;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Each call builds one line of level, tags, the message filled in by Str.formatMessage and the
 * calling method. It prints that line, and any stack trace, while holding System.out, so two
 * Logger calls do not mix their lines. The constructor sets the level flags once from
 * fnd.log.level, an unknown value giving info, but the print methods never read them. A
 * removeFromStack call applies only to the next line logged on the same thread.
 */
public class Logger {

    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    // Per thread: the class and method whose caller the next line should name.
    private static final ThreadLocal<Object[]> REMOVED = new ThreadLocal<>();

    public boolean debug;
    public boolean trace;
    public boolean info;
    public boolean warning;

    Logger() {
        String level = System.getProperty("fnd.log.level", "info").trim().toLowerCase();
        int rank;
        switch (level) {
            case "error": rank = 0; break;
            case "warning": rank = 1; break;
            case "trace": rank = 3; break;
            case "debug": rank = 4; break;
            default: rank = 2; break;
        }
        warning = rank >= 1;
        info = rank >= 2;
        trace = rank >= 3;
        debug = rank >= 4;
    }

    public void debug(String msg, Object... p) {
        log("DEBUG", null, null, msg, p);
    }

    public void debug(Tags tags, String msg, Object... p) {
        log("DEBUG", null, tags, msg, p);
    }

    public void debug(Throwable t, Tags tags, String msg, Object... p) {
        log("DEBUG", t, tags, msg, p);
    }

    public void trace(String msg, Object... p) {
        log("TRACE", null, null, msg, p);
    }

    public void trace(Tags tags, String msg, Object... p) {
        log("TRACE", null, tags, msg, p);
    }

    public void info(String msg, Object... p) {
        log("INFO", null, null, msg, p);
    }

    public void info(Tags tags, String msg, Object... p) {
        log("INFO", null, tags, msg, p);
    }

    public void warning(String msg, Object... p) {
        log("WARNING", null, null, msg, p);
    }

    public void warning(Tags tags, String msg, Object... p) {
        log("WARNING", null, tags, msg, p);
    }

    public void error(Throwable t) {
        log("ERROR", t, null, String.valueOf(t), null);
    }

    public void error(Throwable t, String msg, Object... p) {
        log("ERROR", t, null, msg, p);
    }

    public void error(Throwable t, Tags tags, String msg, Object... p) {
        log("ERROR", t, tags, msg, p);
    }

    public void error(Tags tags, String msg, Object... p) {
        log("ERROR", null, tags, msg, p);
    }

    public void removeFromStack(Class<?> c, String method) {
        REMOVED.set(new Object[] {c, method});
    }

    private void log(String level, Throwable t, Tags tags, String msg, Object[] p) {
        Object[] removed = REMOVED.get();
        REMOVED.remove();
        StringBuilder line = new StringBuilder();
        line.append(level).append(" [").append(tags == null ? "" : tags.toString()).append("] ");
        line.append(Str.formatMessage(msg, p));
        line.append(" (").append(caller(removed)).append(')');
        synchronized (System.out) {
            System.out.println(line);
            if (t != null) {
                System.out.print(Str.getStackTrace(t));
            }
            System.out.flush();
        }
    }

    // The first frame outside this class, or, when a method was removed, the frame that called it.
    private static String caller(Object[] removed) {
        List<StackWalker.StackFrame> frames = WALKER.walk(s -> s
                .filter(f -> f.getDeclaringClass() != Logger.class)
                .collect(Collectors.toList()));
        int index = 0;
        if (removed != null) {
            Class<?> c = (Class<?>) removed[0];
            String method = (String) removed[1];
            int i = 0;
            while (i < frames.size() && !matches(frames.get(i), c, method)) {
                i++;
            }
            if (i < frames.size()) {
                while (i < frames.size() && matches(frames.get(i), c, method)) {
                    i++;
                }
                index = i < frames.size() ? i : 0;
            }
        }
        if (frames.isEmpty()) {
            return "unknown";
        }
        StackWalker.StackFrame f = frames.get(index);
        return f.getClassName() + "." + f.getMethodName();
    }

    // c may be a subclass of the class that declares the method (callers pass getClass()).
    private static boolean matches(StackWalker.StackFrame f, Class<?> c, String method) {
        return f.getMethodName().equals(method) && c != null && f.getDeclaringClass().isAssignableFrom(c);
    }
}

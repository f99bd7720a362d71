// Stand-in for the framework class ifs.fnd.tc.framework.util.Debug, which is not served: the instance's log file, with timestamped lines.
package ifs.fnd.tc.framework.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Debug {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");

    // Shared by all instances, since several may write to the same file.
    private static final Object LOCK = new Object();

    private final boolean enabled;
    private final int level;
    private final String instance;
    private final String file;

    public Debug(boolean enabled, String level, String instance, String file) {
        this.enabled = enabled;
        this.level = parseLevel(level);
        this.instance = instance;
        this.file = file;
    }

    public void write(String text, int level) {
        if (enabled && level <= this.level) {
            append("DEBUG", instance, text);
        }
    }

    public void write(String text) {
        if (enabled) {
            append("DEBUG", instance, text);
        }
    }

    public void writeToLog(String text, String instance, int category) {
        String word = category == 3 ? "ERROR" : category == 2 ? "WARNING" : "INFO";
        append(word, instance, text);
    }

    private static int parseLevel(String level) {
        if (level != null) {
            switch (level.trim().toUpperCase()) {
                case "MEDIUM": return 2;
                case "HIGH": return 3;
                default: break;
            }
        }
        return 1;
    }

    private void append(String word, String inst, String text) {
        String line = LocalDateTime.now().format(STAMP) + " " + word + " [" + inst + "] " + text;
        synchronized (LOCK) {
            if (file == null) {
                System.out.println(line);
                return;
            }
            try {
                Path p = Paths.get(file);
                Path parent = p.toAbsolutePath().getParent();
                if (parent != null) {
                    Files.createDirectories(parent);
                }
                Files.write(p, (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.err.println("Cannot write to log file " + file + ": " + e);
            }
        }
    }
}

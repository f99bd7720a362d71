// Stand-in for the framework class ifs.fnd.tc.framework.util.FileUtil, which is not served: reads and writes whole files.
package ifs.fnd.tc.framework.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class FileUtil {

    private FileUtil() {
    }

    public static void saveByteArrayToFile(String path, byte[] data) throws IOException {
        Path p = Paths.get(path);
        Path parent = p.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.write(p, data == null ? new byte[0] : data);
    }

    public static void saveStringToFile(String path, String content) throws IOException {
        saveByteArrayToFile(path, content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] readFileToByteArray(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static byte[] readFileToByteArray(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }
}

// Stand-in for the framework class ifs.fnd.service.Util, which is not served: reads a text file.
package ifs.fnd.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class Util {

    private Util() {
    }

    public static String readAndTrimFile(String fileName) throws IOException {
        return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8).trim();
    }
}

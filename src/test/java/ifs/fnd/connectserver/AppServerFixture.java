package ifs.fnd.connectserver;

import appserver.ApplicationServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the application server stand-in for a test and points the connection settings at it, in
 * this JVM and in the programs that a test starts.
 */
public class AppServerFixture {

    public static final String USER = "IFSCONNECT";
    public static final String PASSWORD = "secret";

    /** Starts the stand-in on a free port with the given data folder. */
    public static ApplicationServer start(Path data) throws IOException {
        ApplicationServer srv = new ApplicationServer(0, data.toFile(), USER, PASSWORD, "/fndext/clientgateway");
        srv.start();
        System.setProperty("fnd.connection.url", url(srv));
        System.setProperty("fnd.connect.user", USER);
        System.setProperty("fnd.connect.password", PASSWORD);
        return srv;
    }

    public static String url(ApplicationServer srv) {
        return "http://localhost:" + srv.getPort();
    }

    /** Writes data/Integration/group/instance.properties with the given lines. */
    public static void config(Path data, String group, String instance, String... lines) throws IOException {
        Path file = data.resolve("Integration").resolve(group).resolve(instance + ".properties");
        Files.createDirectories(file.getParent());
        Files.write(file, Arrays.asList(lines));
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a main class of the built classes as a user would, in the given working folder, with
     * the connection settings of the stand-in, stubs/bin first on PATH and the output in out.txt.
     */
    public static Process java(ApplicationServer srv, Path dir, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", Paths.get("target", "classes").toAbsolutePath().toString(),
            "-Dfnd.connection.url=" + url(srv), "-Dfnd.connect.user=" + USER, "-Dfnd.connect.password=" + PASSWORD,
            mainClass));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("out.txt").toFile());
        pb.environment().put("PATH", Paths.get("stubs", "bin").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        return pb.start();
    }
}

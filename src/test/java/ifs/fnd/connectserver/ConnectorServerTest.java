/*
 * Runs ConnectorServer as a separate java process against a new ApplicationServer for each test,
 * and judges it only by its out.txt, its log file and its HTTP port. Each test writes
 * configuration under data/Integration with AppServerFixture.config, starts the child with
 * AppServerFixture.java in its own working folder, and polls out.txt with await until a startup
 * line appears. The child is ended with destroy, and the stop messages it prints while ending are
 * then checked. Every finally block calls destroyForcibly and waits, so no child outlives a failed
 * assert.
 */
package ifs.fnd.connectserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import appserver.ApplicationServer;
import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.AddressLabelStateEnumeration;
import ifs.fnd.record.serialization.FndXmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorServerTest {

    /**
     * This is the main class that every child process starts.
     */
    private static final String MAIN = "ifs.fnd.connectserver.ConnectorServer";

    @TempDir
    Path dir;

    private Path data;
    private ApplicationServer srv;

    /**
     * The ApplicationServer is started on a free port with its data under the temporary folder,
     * and the child gets the same URL and login through -D options.
     */
    @BeforeEach
    void startAppServer() throws IOException {
        data = dir.resolve("data");
        srv = AppServerFixture.start(data);
    }

    @AfterEach
    void stopAppServer() {
        srv.stop();
    }

    @Test
    void serverHandsPostedLabelsToItsSendersAndStopsOnSigterm() throws Exception {
        // The port is found by opening and closing a socket, then given to the server as HTTP_PORT
        // so the test knows where to connect.
        int port = AppServerFixture.freePort();
        // The server CS1 lists two sender instances, and each sender gets a configuration file of
        // its own.
        AppServerFixture.config(data, "Servers", "CS1", "CONNECTORS=SENDER1,SENDER2", "HTTP_PORT=" + port);
        AppServerFixture.config(data, "ConnectorSenders", "SENDER1", "DEBUG=FALSE");
        AppServerFixture.config(data, "ConnectorSenders", "SENDER2", "DEBUG=FALSE");
        Path work = Files.createDirectories(dir.resolve("work"));
        // The manifest is written into the working folder of the child process, and it names
        // ConnectorSender under Sender-class.
        Files.writeString(work.resolve("MANIFEST.MF"),
            "Manifest-Version: 1.0\nSender-class: ifs.fnd.connectserver.ConnectorSender\n");
        Process p = AppServerFixture.java(srv, work, MAIN, "INS=CS1");
        try {
            // The test waits for the SENDER2 line and then checks that SENDER1's line is already
            // in the same output, so both senders are ready before the first request.
            assertTrue(await(work, "SENDER2 sender is initialized").contains("SENDER1 sender is initialized"));

            // There are three labels: two over CONNECT to the configured senders, and one over
            // WINDOWSPOPUP with no sender instance. "Zürich" checks that non-ASCII text survives
            // the round trip as UTF-8.
            byte[] msg = message(label("SENDER1", "CONNECT", "Zürich"), label("SENDER2", "CONNECT", "r2"),
                label(null, "WINDOWSPOPUP", "operator"));
            // Content-Length is msg.length, the count of bytes and not of characters, which
            // matters because "ü" takes two bytes in UTF-8.
            String answer = http(port, "POST /connectserver HTTP/1.1\r\nContent-Length: " + msg.length, msg);
            assertTrue(answer.startsWith("HTTP/1.1 200 "), answer);
            ApplicationMessage back = new ApplicationMessage();
            // The body starts after the first blank line; the +4 skips the CR LF CR LF itself.
            FndXmlUtil.parseRecord(answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes(UTF_8), back);
            assertEquals(3, back.addressLabelList.size());
            assertEquals("Zürich", back.addressLabelList.get(0).addressData.getValue());
            for (int i = 0; i < 3; i++) {
                assertEquals(AddressLabelStateEnumeration.TRANSFERRED, back.addressLabelList.get(i).state.getValue());
            }
            // The WINDOWSPOPUP label is expected to leave "operator: " plus the body text in
            // net-send.log in the working folder; stubs/bin comes first on the child's PATH.
            assertEquals("operator: Order 7 is ready\n", Files.readString(work.resolve("net-send.log")));

            // SENDER9 is not listed in CONNECTORS, so the request fails as a whole with status
            // 500.
            msg = message(label("SENDER9", "CONNECT", "r9"));
            assertTrue(http(port, "POST /connectserver HTTP/1.1\r\nContent-Length: " + msg.length, msg)
                .startsWith("HTTP/1.1 500 "));
            // On /connectserver, GET gets a welcome SOAP envelope. Another path gets 404, and
            // another method gets 400.
            String welcome = http(port, "GET /connectserver HTTP/1.1", new byte[0]);
            assertTrue(welcome.startsWith("HTTP/1.1 200 OK\r\n\r\n<?xml"), welcome);
            assertTrue(welcome.contains("<SOAP-ENV:Body><Connect>Welcome to "), welcome);
            assertTrue(http(port, "GET /other HTTP/1.1", new byte[0]).startsWith("HTTP/1.1 404 "));
            assertTrue(http(port, "PUT /connectserver HTTP/1.1", new byte[0]).startsWith("HTTP/1.1 400 "));
            // This connection sends no request at all. Reading until the end, with a 20 second
            // timeout, checks that the server closes such a connection rather than holding it
            // open, and that it stays up for the shutdown below.
            try (Socket s = new Socket("localhost", port)) {
                s.setSoTimeout(20000);
                s.shutdownOutput();
                s.getInputStream().readAllBytes();
            }

            // destroy is followed by up to 30 seconds of waiting, and the output must then show
            // both senders stopped and the HTTP server terminated.
            p.destroy();
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            String out = Files.readString(work.resolve("out.txt"));
            assertTrue(out.contains("SENDER1 is stopped") && out.contains("SENDER2 is stopped"), out);
            assertTrue(out.contains("HTTP server is terminated"), out);
            String log = Files.readString(work.resolve("CS1.log"));
            assertTrue(log.contains("Server is started") && log.contains("Server is stopped"), log);
            // Once the process is gone, the port refuses connections.
            assertThrows(ConnectException.class, () -> new Socket("localhost", port).close());
        } finally {
            p.destroyForcibly().waitFor();
        }
    }

    @Test
    void readerAgentFromItsJarRunsUntilTheServerStops() throws Exception {
        // The JAR holds only ProbeAgent's class file, and its manifest names it under
        // Receiver-class, so the server has to load the agent from the file given as JAR_FILE.
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Receiver-class", ProbeAgent.class.getName());
        Path jar = dir.resolve("probe.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), mf)) {
            out.putNextEntry(new JarEntry(ProbeAgent.class.getName().replace('.', '/') + ".class"));
            // The resource name is resolved against ProbeAgent's own package, and the entry name
            // turns the dots of the class name into slashes.
            out.write(ProbeAgent.class.getResourceAsStream("ProbeAgent.class").readAllBytes());
        }
        AppServerFixture.config(data, "Servers", "CS2", "CONNECTORS=READER1");
        // Forward slashes keep a Windows path free of backslashes in the .properties line.
        AppServerFixture.config(data, "ConnectorReaders", "READER1", "JAR_FILE=" + jar.toString().replace('\\', '/'));
        Path work = Files.createDirectories(dir.resolve("work"));
        Process p = AppServerFixture.java(srv, work, MAIN, "INS=CS2");
        try {
            // await fails the test if the agent's line does not appear within about 20 seconds.
            await(work, "[READER1] Probe agent runs");
            p.destroy();
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            String out = Files.readString(work.resolve("out.txt"));
            // The agent's loop ends once isStopped turns true, and the server reports the agent as
            // stopped and its connector as closed.
            assertTrue(out.contains("[READER1] Is stopped") && out.contains("READER1 is closed"), out);
        } finally {
            p.destroyForcibly().waitFor();
        }
    }

    @Test
    void serverEndsOnUnknownInstanceWrongPasswordOrNoConnectors() throws Exception {
        // EMPTY has a configuration file but no CONNECTORS line.
        AppServerFixture.config(data, "Servers", "EMPTY", "USE_CACHE=FALSE");
        assertEnds(srv, "INS=NOSUCH", "Configuration not found. Aborting...");
        assertEnds(srv, "INS=EMPTY", "No connector receivers are defined for this server");
        // This second server expects the password "other", while the child still sends the
        // fixture's password, so the login fails.
        ApplicationServer other = new ApplicationServer(0, data.toFile(), AppServerFixture.USER, "other", "/gw");
        other.start();
        try {
            assertEnds(other, "INS=EMPTY", "Invalid username/password. Aborting...");
        } finally {
            other.stop();
        }
    }

    /**
     * Each run gets a temporary folder of its own so the out.txt files of the runs do not mix. The
     * child must end within 30 seconds with a nonzero exit code and print the given text.
     */
    private void assertEnds(ApplicationServer to, String arg, String text) throws Exception {
        Path work = Files.createTempDirectory(dir, "run");
        Process p = AppServerFixture.java(to, work, MAIN, arg);
        try {
            assertTrue(p.waitFor(30, TimeUnit.SECONDS), arg);
            assertNotEquals(0, p.exitValue());
            String out = Files.readString(work.resolve("out.txt"));
            assertTrue(out.contains(text), out);
        } finally {
            p.destroyForcibly().waitFor();
        }
    }

    /**
     * With a null sender, senderInstance is left unset, as the WINDOWSPOPUP label needs.
     */
    private static AddressLabel label(String sender, String transport, String address) {
        AddressLabel label = new AddressLabel();
        if (sender != null) {
            label.senderInstance.setValue(sender);
        }
        label.transportConnector.setValue(transport);
        label.addressData.setValue(address);
        return label;
    }

    /**
     * All the labels share one message body named ORDER, whose text is what net-send.log is
     * expected to record.
     */
    private static byte[] message(AddressLabel... labels) throws Exception {
        ApplicationMessage msg = new ApplicationMessage();
        for (AddressLabel label : labels) {
            msg.addressLabelList.add(label);
        }
        MessageBody body = msg.messageBodies.addNew();
        body.name.setValue("ORDER");
        body.messageValue.setValue("Order 7 is ready".getBytes(UTF_8));
        return FndXmlUtil.formatRecord(msg);
    }

    /** Sends one request in one write (retrying until the listener is up) and reads the answer to its end. */
    private static String http(int port, String head, byte[] body) throws Exception {
        // The head is closed with a blank line and the body follows it, so the whole request goes
        // out in a single write.
        byte[] h = (head + "\r\n\r\n").getBytes(UTF_8);
        byte[] req = new byte[h.length + body.length];
        System.arraycopy(h, 0, req, 0, h.length);
        System.arraycopy(body, 0, req, h.length, body.length);
        // Only ConnectException is retried, at most 101 attempts 200 ms apart, which is about 20
        // seconds while the listener is not yet bound. readAllBytes returns only when the server
        // closes the connection.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("localhost", port)) {
                s.setSoTimeout(20000);
                OutputStream out = s.getOutputStream();
                out.write(req);
                out.flush();
                return new String(s.getInputStream().readAllBytes(), UTF_8);
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    /**
     * out.txt is polled 200 times at 100 ms, which is about 20 seconds, and the whole output is
     * returned so callers can look for more text. fail is generic in its return type, so its call
     * can be returned.
     */
    private static String await(Path work, String text) throws Exception {
        Path file = work.resolve("out.txt");
        for (int i = 0; i < 200; i++) {
            String out = Files.exists(file) ? new String(Files.readAllBytes(file), UTF_8) : "";
            if (out.contains(text)) {
                return out;
            }
            Thread.sleep(100);
        }
        return fail("'" + text + "' not in output:\n" + Files.readString(file));
    }
}

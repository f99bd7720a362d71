/*
 * Tests MessageSender.sendMessage inside the test JVM: posting to the ApplicationServer, unzipping
 * zipped input, reading replies with several addresses, and writing error copies through a
 * ConnectorFramework. The three connection system properties are JVM-wide and are overwritten by
 * AppServerFixture.start and by answer, so setUp saves them and tearDown restores them. Tests that
 * need a given reply call answer. It starts a JDK HttpServer that returns fixed bytes for every
 * request and points fnd.connection.url at it, while the ApplicationServer keeps running unused.
 */
package ifs.fnd.connectserver.mess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appserver.ApplicationServer;
import com.sun.net.httpserver.HttpServer;
import ifs.application.applicationmessage.AddressLabel;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.application.applicationmessage.MessageBody;
import ifs.enumeration.AddressLabelStateEnumeration;
import ifs.enumeration.MessageStateTypesEnumeration;
import ifs.fnd.connectserver.AppServerFixture;
import ifs.fnd.connectserver.ConnectorFramework;
import ifs.fnd.connectserver.setup.Arguments;
import ifs.fnd.connectserver.setup.ParameterList;
import ifs.fnd.record.serialization.FndXmlUtil;
import ifs.fnd.tc.framework.soap.SOAPEnvelope;
import ifs.fnd.tc.framework.soap.SOAPFault;
import ifs.fnd.tc.framework.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessageSenderTest {

    /**
     * These keys are saved before each test and restored after it.
     */
    private static final String[] KEYS = {"fnd.connection.url", "fnd.connect.user", "fnd.connect.password"};

    @TempDir
    Path dir;
    /**
     * A null value means the property was not set, so tearDown clears it, since System.setProperty
     * does not accept a null value.
     */
    private final Map<String, String> saved = new HashMap<>();
    private ApplicationServer srv;
    private HttpServer fake;
    private Path err;
    private ConnectorFramework fw;

    @BeforeEach
    void setUp() throws Exception {
        for (String k : KEYS) {
            saved.put(k, System.getProperty(k));
        }
        // The data folder is the temporary folder itself, so posted messages are stored under
        // dir/messages.
        srv = AppServerFixture.start(dir);
        err = dir.resolve("err");
        // This framework has dir/err as its error folder, and the tests that expect an error copy
        // pass it to sendMessage.
        fw = new ConnectorFramework(new Arguments(new String[0]), "C1", "TC", new ParameterList(), false, false,
            new Debug(true, "HIGH", "C1", null), err.toString(), "SYS");
    }

    @AfterEach
    void tearDown() {
        srv.stop();
        if (fake != null) {
            fake.stop(0);
        }
        saved.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }

    @Test
    void postsToStandIn() throws Exception {
        MessageSender ms = new MessageSender();
        // The last argument is null, so no framework is passed.
        MessageSender.Response r = ms.sendMessage("<a/>".getBytes(), "in", "a.xml", null);
        File stored = new File(new File(dir.toFile(), "messages"), "1.xml");
        assertEquals(MessageSender.POSTED, r.status);
        // The first post is stored as 1.xml, and info names the stored file's path.
        assertEquals("Message 1 is posted to " + stored.getPath(), r.info);
        assertTrue(new String(r.data).contains("MESSAGE_RECEIPT"));
        // createdFrom joins "Test", the location and the file name with commas.
        assertEquals("Test,in,a.xml", stored(stored).createdFrom.getValue());
        // getAllResponses stays empty for a plain post, which has no further addresses.
        assertEquals(0, ms.getAllResponses().length);
    }

    @Test
    void senderAddressAtTheStartOfTheLocationGoesToTheSubject() throws Exception {
        // A location that starts with SENDER_ADDRESS is moved into the subject, and the location
        // part of createdFrom is left empty.
        MessageSender.Response r = new MessageSender().sendMessage("<a/>".getBytes(), "SENDER_ADDRESS = x", "a.xml", null);
        assertEquals(MessageSender.POSTED, r.status, r.info);
        ApplicationMessage msg = stored(dir.resolve("messages/1.xml").toFile());
        assertEquals("Test,,a.xml", msg.createdFrom.getValue());
        assertEquals("This message is received by the Test , SENDER_ADDRESS = x", msg.subject.getValue());
    }

    @Test
    void unzipsZippedInputBeforePosting() throws Exception {
        // Zipped input is posted as its entry's content, and the entry name z.xml replaces a.xml
        // in createdFrom.
        assertEquals(MessageSender.POSTED, new MessageSender().sendMessage(zip("z.xml", "<z/>"), "in", "a.xml", null).status);
        ApplicationMessage msg = stored(dir.resolve("messages/1.xml").toFile());
        assertEquals("Test,in,z.xml", msg.createdFrom.getValue());
        assertEquals("<z/>", new String(msg.messageBodies.get(0).messageValue.getValue()));
    }

    @Test
    void emptyMessageFailsAndGoesToErrorFolder() throws Exception {
        MessageSender ms = new MessageSender();
        // An empty body fails before any post, and the error folder gets an empty .org file and a
        // .err file with the reason.
        MessageSender.Response r = ms.sendMessage(new byte[0], "in", "a.xml", fw);
        assertEquals(MessageSender.FAILED, r.status);
        assertTrue(r.info.startsWith("The message has no body"), r.info);
        assertErrorCopy("", "The message has no body");
        assertEquals(0, ms.getAllResponses().length);
    }

    @Test
    void serverDownGivesExceptionWithoutErrorCopy() throws Exception {
        // Nothing listens on a free port, so the connection is refused. The result is EXCEPTION,
        // and no error folder is created even though fw is passed.
        System.setProperty("fnd.connection.url", "http://localhost:" + AppServerFixture.freePort());
        MessageSender.Response r = new MessageSender().sendMessage("<a/>".getBytes(), "in", "a.xml", fw);
        assertEquals(MessageSender.EXCEPTION, r.status);
        assertTrue(r.info.contains("ConnectException"), r.info);
        assertFalse(Files.exists(err));
    }

    @Test
    void bizapiReplyIsZippedAgainAndOtherAddressesReported() throws Exception {
        // The reply holds a TRANSFERRED main label over BIZAPI to API1 and a FAILED second label.
        answer(FndXmlUtil.formatRecord(reply(AddressLabelStateEnumeration.Enum.TRANSFERRED)));
        MessageSender ms = new MessageSender();
        MessageSender.Response r = ms.sendMessage(zip("z.xml", "<m/>"), "in", "a.xml", null);
        assertEquals(MessageSender.EXECUTION_IS_OK, r.status);
        assertEquals("Message is successfully executed", r.info);
        assertEquals("API1", r.bizapiAddress);
        assertTrue(r.zip);
        // The input was zipped, so the main reply body comes back zipped under the same entry
        // name; "PK" is how a ZIP file starts.
        assertEquals("PK", new String(r.data, 0, 2));
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(r.data));
        assertEquals("z.xml", zis.getNextEntry().getName());
        assertEquals("<ok/>", new String(zis.readAllBytes()));
        // The second address is reported apart from the main one, with its own error text and
        // reply body.
        MessageSender.Response[] all = ms.getAllResponses();
        assertEquals(1, all.length);
        assertEquals(MessageSender.EXECUTION_WITH_ERROR, all[0].status);
        assertEquals("second failed", all[0].info);
        assertEquals("<bad/>", new String(all[0].data));
    }

    @Test
    void failedMainAddressGoesToErrorFolder() throws Exception {
        // When the main label has FAILED, info comes from the message's error text and data is
        // still the main reply body. The error copy holds the unzipped original, "<m/>".
        ApplicationMessage msg = reply(AddressLabelStateEnumeration.Enum.FAILED);
        msg.errorText.setValue("main failed");
        answer(FndXmlUtil.formatRecord(msg));
        MessageSender.Response r = new MessageSender().sendMessage(zip("z.xml", "<m/>"), "in", "a.xml", fw);
        assertEquals(MessageSender.EXECUTION_WITH_ERROR, r.status);
        assertEquals("main failed", r.info);
        assertEquals("<ok/>", new String(r.data));
        assertErrorCopy("<m/>", "main failed");
    }

    @Test
    void soapFaultAnsweredWith200GivesException() throws Exception {
        // Even though the fault comes back with HTTP status 200, the result is EXCEPTION with the
        // fault text as info.
        SOAPEnvelope env = new SOAPEnvelope();
        env.setFault(new SOAPFault(0, "Handler broke"));
        answer(env.serialize().getBytes("UTF-8"));
        MessageSender.Response r = new MessageSender().sendMessage("<a/>".getBytes(), "in", "a.xml", null);
        assertEquals(MessageSender.EXCEPTION, r.status);
        assertEquals("Handler broke", r.info);
    }

    private static ApplicationMessage stored(File file) throws Exception {
        ApplicationMessage msg = new ApplicationMessage();
        FndXmlUtil.parseRecord(Files.readAllBytes(file.toPath()), msg);
        return msg;
    }

    /**
     * The FINISHED reply has a main label with sequence number 1 and a failed label with sequence
     * number 2, and each carries a reply body linked to it.
     */
    private static ApplicationMessage reply(AddressLabelStateEnumeration.Enum mainState) {
        ApplicationMessage msg = new ApplicationMessage();
        msg.state.setValue(MessageStateTypesEnumeration.Enum.FINISHED);
        AddressLabel main = label(msg, 1, mainState, "G1", "<ok/>");
        main.transportConnector.setValue("BIZAPI");
        main.addressData.setValue("API1");
        label(msg, 2, AddressLabelStateEnumeration.Enum.FAILED, "G2", "<bad/>").errorText.setValue("second failed");
        return msg;
    }

    /**
     * The body is marked as a reply and tied to its label through addressSeqNo, which is how a
     * reply body is matched to its address.
     */
    private static AddressLabel label(ApplicationMessage msg, long seqNo, AddressLabelStateEnumeration.Enum state,
                                      String reply, String value) {
        AddressLabel addr = new AddressLabel();
        addr.seqNo.setValue(seqNo);
        addr.state.setValue(state);
        addr.reply.setValue(reply);
        msg.addressLabelList.add(addr);
        MessageBody body = new MessageBody();
        body.reply.setValue(true);
        body.addressSeqNo.setValue(seqNo);
        body.messageValue.setValue(value.getBytes());
        msg.messageBodies.add(body);
        return addr;
    }

    /**
     * The server is bound to a free loopback port and reads each request body in full before
     * answering with status 200 and the fixed bytes. tearDown stops it.
     */
    private void answer(byte[] body) throws IOException {
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        fake.start();
        // This replaces the URL set by AppServerFixture.start; tearDown restores the saved value.
        System.setProperty("fnd.connection.url", "http://localhost:" + fake.getAddress().getPort());
    }

    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            zos.putNextEntry(new ZipEntry(name));
            zos.write(text.getBytes());
        }
        return out.toByteArray();
    }

    /**
     * The folder must hold exactly two files: C1_<digits>.err and then the .org file with the same
     * stem, since "e" sorts before "o". The .org file must equal the original bytes, and the .err
     * file must contain the error text.
     */
    private void assertErrorCopy(String org, String errorText) throws IOException {
        List<String> names;
        try (Stream<Path> files = Files.list(err)) {
            names = files.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
        assertEquals(2, names.size(), names.toString());
        assertTrue(names.get(0).matches("C1_\\d+\\.err"), names.get(0));
        assertEquals(names.get(0).replace(".err", ".org"), names.get(1));
        assertArrayEquals(org.getBytes(), Files.readAllBytes(err.resolve(names.get(1))));
        assertTrue(Files.readString(err.resolve(names.get(0))).contains(errorText));
    }
}

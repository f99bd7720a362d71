/*
 * Runs SendNativeMessage as a separate java process in the temporary folder against a new
 * ApplicationServer for each test, and checks the files it writes and the counters it prints to
 * out.txt. A properties file chooses the mode: creating request files from an operation list,
 * sending input files in filtered passes, or normalizing run-dependent values. Positional
 * arguments send one file or print the usage text. Messages posted to the ApplicationServer land
 * under data/messages, which is how the tests tell whether a post happened.
 */
package ifs.fnd.connectserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appserver.ApplicationServer;
import ifs.application.applicationmessage.ApplicationMessage;
import ifs.fnd.record.serialization.FndXmlUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendNativeMessageTest {

    @TempDir
    Path dir;
    ApplicationServer srv;

    @BeforeEach
    void start() throws Exception {
        srv = AppServerFixture.start(dir.resolve("data"));
    }

    @AfterEach
    void stop() {
        srv.stop();
    }

    /**
     * The child gets up to 60 seconds. Its exit code is not checked; its whole out.txt is
     * returned.
     */
    private String run(String... args) throws Exception {
        Process p = AppServerFixture.java(srv, dir, "ifs.fnd.connectserver.SendNativeMessage", args);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return Files.readString(dir.resolve("out.txt"));
    }

    /**
     * Every properties file starts with the connection URL and login of the running server,
     * followed by the test's own lines. The file's name is the only argument.
     */
    private String runProps(String... lines) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("http.connection.string=" + AppServerFixture.url(srv),
            "http.header.auth.login=" + AppServerFixture.USER, "http.header.auth.passwd=" + AppServerFixture.PASSWORD));
        all.addAll(Arrays.asList(lines));
        Files.write(dir.resolve("my.properties"), all);
        return run("my.properties");
    }

    private Path write(String path, String text) throws Exception {
        Path file = dir.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    private String read(String path) throws Exception {
        return Files.readString(dir.resolve(path));
    }

    @Test
    void createsRequestFilesForBizapisAndOperations() throws Exception {
        // The first line is a comment. Nine files follow from the list: four for RECEIVE_ORDER
        // (SOAP_IFS, SOAP_SIMPLE, IFS_XML, READER), four for SEND_INVOICE with OUTBOUND (PLAP
        // instead of READER), and one SOAP_SIMPLE file for OrderHandler:GetOrder.
        write("ops.txt", "# list\nRECEIVE_ORDER\nSEND_INVOICE,OUTBOUND\nOrderHandler:GetOrder\n");
        String out = runProps("mode=create_requests", "operation.list.file=ops.txt", "result.dir=req");
        assertTrue(out.contains("number of created files : 9"), out);
        for (String api : new String[] {"RECEIVE_ORDER", "SEND_INVOICE"}) {
            assertTrue(read("req/" + api + "-SOAP_IFS.xml").contains("<REQUEST_NAME>" + api + "</REQUEST_NAME>"));
            assertTrue(read("req/" + api + "-SOAP_SIMPLE.xml").contains("Envelope"));
            assertTrue(read("req/" + api + "-IFS_XML.xml").contains("<" + api + "/>"));
            assertFalse(read("req/" + api + "-IFS_XML.xml").contains("Envelope"));
        }
        ApplicationMessage reader = new ApplicationMessage();
        // The READER file is an ApplicationMessage whose first body holds exactly the bytes of the
        // SOAP_IFS request.
        FndXmlUtil.parseRecord(Files.readAllBytes(dir.resolve("req/RECEIVE_ORDER-READER.xml")), reader);
        assertArrayEquals(Files.readAllBytes(dir.resolve("req/RECEIVE_ORDER-SOAP_IFS.xml")),
            reader.messageBodies.get(0).messageValue.getValue());
        String plap = read("req/SEND_INVOICE-PLAP.xml");
        assertTrue(plap.contains("<BIZAPI_NAME>SEND_INVOICE</BIZAPI_NAME>") && plap.contains("<SEND_INVOICE"), plap);
        assertFalse(Files.exists(dir.resolve("req/SEND_INVOICE-READER.xml")));
        assertFalse(Files.exists(dir.resolve("req/RECEIVE_ORDER-PLAP.xml")));
        assertTrue(read("req/OrderHandler-GetOrder-SOAP_SIMPLE.xml").contains("<GetOrder/>"));
    }

    @Test
    void sendsPassesThroughMessageSenderAndOverHttp() throws Exception {
        // The two inputs differ only in their suffix, so each pass's file filter picks one of
        // them.
        write("in/ORDER-READER.xml", "<ORDER/>");
        write("in/ORDER-SOAP_SIMPLE.xml", "<ORDER/>");
        String out = runProps("input.dir=in", "output.dir=out", "error.dir=err",
            "pass.1.soap.action=none", "pass.1.file.filters=READER",
            "pass.2.soap.action=xml_gateway", "pass.2.file.filters=SOAP_SIMPLE");
        // Two messages are sent in all, one in each pass.
        assertTrue(out.contains("number of messages    : 2"), out);
        // Pass 1 with action "none" posts to the ApplicationServer, which stores it as
        // data/messages/1.xml. The response is named after the file stem, the suffix and the
        // action.
        assertTrue(read("out/ORDER_READER-no_action_response.xml").contains("Message 1 is posted to"));
        assertTrue(Files.exists(dir.resolve("data/messages/1.xml")));
        // Pass 2 stores nothing. The server answers it with a fault, which lands in the error
        // folder, indented, and not in the output folder.
        assertFalse(Files.exists(dir.resolve("data/messages/2.xml")));
        String fault = read("err/ORDER_SOAP_SIMPLE-xml_gateway_response.xml");
        assertTrue(fault.contains("Unknown SOAP action 'xml_gateway:ORDER'"), fault);
        assertTrue(fault.contains("\n  <SOAP-ENV:Fault>"), fault);
        assertFalse(Files.exists(dir.resolve("out/ORDER_SOAP_SIMPLE-xml_gateway_response.xml")));
    }

    @Test
    void normalizesRunDependentValues() throws Exception {
        // One body is XML and one is plain text, and both are Base64 encoded as a message body
        // would be.
        String body = Base64.getEncoder().encodeToString("<ORDER><ID>7</ID><NAME>x</NAME></ORDER>".getBytes(StandardCharsets.UTF_8));
        String text = Base64.getEncoder().encodeToString("Order 7 is ready, and this text is no XML.".getBytes(StandardCharsets.UTF_8));
        // The message holds a GUID, a timestamp and a message number that would change from run to
        // run.
        write("xml/a.xml", "<APPLICATION_MESSAGE><CREATED_FROM>0a1b2c3d-4e5f-6789-abcd-ef0123456789</CREATED_FROM>"
            + "<ERROR_TEXT>2026-05-01T10:20:30</ERROR_TEXT><SUBJECT>Message 12 is posted to x</SUBJECT>"
            + "<MESSAGE_BODIES><MESSAGE_BODY><MESSAGE_VALUE>" + text + "</MESSAGE_VALUE></MESSAGE_BODY>"
            + "<MESSAGE_BODY><MESSAGE_VALUE>" + body + "</MESSAGE_VALUE></MESSAGE_BODY></MESSAGE_BODIES>"
            + "</APPLICATION_MESSAGE>");
        String out = runProps("mode=normalize_only", "xml.files.dir=xml", "xml.concat.file=all.xml", "fix.tags=true");
        assertTrue(out.contains("number of read files : 1"), out);
        String all = read("all.xml");
        // Each run-dependent value must be replaced by a fixed text, and the XML body must appear
        // decoded.
        for (String s : new String[] {"Normalized text: GUID", "Normalized text: 2001-01-01T10:15:45",
            "Normalized text: Message NNN is posted to x", "<ID>7</ID>"}) {
            assertTrue(all.contains(s), all);
        }
        // Only the XML body is decoded: its block comes before its content and its Base64 form is
        // gone. The text body keeps its Base64. A split with -1 gives one more piece than there
        // are markers, so the result 1 means exactly one BASE64_DECODED block.
        assertTrue(all.indexOf("<BASE64_DECODED>") < all.indexOf("<ORDER>"), all);
        assertFalse(all.contains(body), all);
        assertTrue(all.contains("<MESSAGE_VALUE>" + text + "</MESSAGE_VALUE>"), all);
        assertEquals(1, all.split("<BASE64_DECODED>", -1).length - 1, all);
    }

    @Test
    void positionalArgumentsSendOneFileOrPrintUsage() throws Exception {
        write("in/order.xml", "<ORDER/>");
        // With a file and an action, the response is written next to the input as
        // <stem>-<action>_response.xml.
        run("in/order.xml", "none");
        assertTrue(read("in/order-no_action_response.xml").contains("Message 1 is posted to"));
        // Six arguments are not accepted, so only the usage text is printed, and no second message
        // is stored.
        String out = run("in/order.xml", "none", "1", "1", "0", "x");
        assertTrue(out.contains("Arg1 : Input file to send"), out);
        assertFalse(Files.exists(dir.resolve("data/messages/2.xml")));
    }
}

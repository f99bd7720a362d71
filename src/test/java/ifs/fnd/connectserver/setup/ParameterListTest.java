package ifs.fnd.connectserver.setup;

import static org.junit.jupiter.api.Assertions.*;

import appserver.ApplicationServer;
import com.sun.net.httpserver.HttpServer;
import ifs.fnd.base.MissingConfigParameterInstanceException;
import ifs.fnd.connectserver.AppServerFixture;
import ifs.fnd.ifw.sta.UnauthorizedAccessException;
import ifs.fnd.service.IfsConstants;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParameterListTest {

    private static final String GROUP = "ConnectorReaders";
    private static final String[] PROPS = {"fnd.connection.url", "fnd.connect.user", "fnd.connect.password"};

    @TempDir
    Path tmp;

    /**
     * Slots 0 to 2 mirror PROPS and slots 3 and 4 hold IFS_HOME and IFS_INSTANCE, so the fixed
     * indexes below assume PROPS keeps exactly three entries.
     */
    private final String[] old = new String[PROPS.length + 2];
    private ApplicationServer srv;

    @BeforeEach
    void setUp() throws Exception {
        for (int i = 0; i < PROPS.length; i++) {
            old[i] = System.getProperty(PROPS[i]);
        }
        old[3] = IfsConstants.IFS_HOME;
        old[4] = IfsConstants.IFS_INSTANCE;
        // A home inside the temporary folder makes the saved configuration land there; saved()
        // rebuilds the same path from "home" and "T1".
        IfsConstants.IFS_HOME = tmp.resolve("home").toString();
        IfsConstants.IFS_INSTANCE = "T1";
        Path data = tmp.resolve("data");
        // B1 to B4 are spellings expected to read as true, including the mixed-case "oN"; BADNUM
        // does not parse as a number; the [TypeBinary] suffix makes BIN a binary parameter holding
        // the base64 of "bytes".
        AppServerFixture.config(data, GROUP, "R1", "TEXT=hello", "B1=True", "B2=oN", "B3=yes", "B4=y", "B5=no",
            "NUM=42", "BADNUM=4x", "BIN[TypeBinary]=" + Base64.getEncoder().encodeToString("bytes".getBytes()));
        srv = AppServerFixture.start(data);
    }

    @AfterEach
    void tearDown() {
        srv.stop();
        // A property that was unset before is cleared rather than set, because System.setProperty
        // throws on a null value.
        for (int i = 0; i < PROPS.length; i++) {
            if (old[i] == null) {
                System.clearProperty(PROPS[i]);
            } else {
                System.setProperty(PROPS[i], old[i]);
            }
        }
        IfsConstants.IFS_HOME = old[3];
        IfsConstants.IFS_INSTANCE = old[4];
    }

    private Path saved(String instance) {
        return tmp.resolve("home/instance/T1/conf/Config_" + instance + ".xml");
    }

    @Test
    void fetchAnswersLookupsAndSavesTheConfig() throws Exception {
        ParameterList p = new ParameterList("R1", GROUP);
        assertEquals("hello", p.getParameter("TEXT"));
        // True, oN, yes and y must all read as true, while "no" and an unknown name read as false.
        for (String name : new String[] {"B1", "B2", "B3", "B4"}) {
            assertTrue(p.getBooleanParameter(name), name);
        }
        assertFalse(p.getBooleanParameter("B5"));
        assertFalse(p.getBooleanParameter("NONE"));
        assertEquals(42, p.getNumParameter("NUM"));
        // A value that does not parse and a name that does not exist both give -1 rather than an
        // exception.
        assertEquals(-1, p.getNumParameter("BADNUM"));
        assertEquals(-1, p.getNumParameter("NONE"));
        assertArrayEquals("bytes".getBytes(), p.getBinaryParameter("BIN"));
        // Asking a text parameter for its binary value gives null.
        assertNull(p.getBinaryParameter("TEXT"));
        assertTrue(Files.isRegularFile(saved("R1")));
    }

    @Test
    void savedConfigIsReadWhenTheServerIsDownOnlyIfAllowed() throws Exception {
        // The first construction, made while the server is up, writes the saved file that the
        // later construction must fall back on.
        new ParameterList("R1", GROUP);
        srv.stop();
        // The third argument permits the saved file when the server cannot be reached; with false
        // the same call must throw.
        ParameterList p = new ParameterList("R1", GROUP, true);
        assertEquals("hello", p.getParameter("TEXT"));
        assertArrayEquals("bytes".getBytes(), p.getBinaryParameter("BIN"));
        assertThrows(Exception.class, () -> new ParameterList("R1", GROUP, false));
    }

    @Test
    void unknownInstanceAndWrongPasswordFailWithoutFileFallback() throws Exception {
        new ParameterList("R1", GROUP);
        // A saved file for R2 exists, yet the server's "not found" answer must still surface, so
        // only an unreachable server triggers the fallback.
        Files.copy(saved("R1"), saved("R2"));
        assertThrows(MissingConfigParameterInstanceException.class, () -> new ParameterList("R2", GROUP));
        // A wrong password must raise the authorization error even though a saved copy of R1 is on
        // disk.
        System.setProperty("fnd.connect.password", "wrong");
        assertThrows(UnauthorizedAccessException.class, () -> new ParameterList("R1", GROUP));
    }

    @Test
    void soapFaultDetailBecomesTheErrorMessage() throws Exception {
        byte[] fault = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
            + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>failed</faultstring>"
            + "<detail>Instance R1 is locked</detail></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes();
        // Loopback with port 0 takes a free port; the handler reads the request, then answers 200
        // with the fault whatever was asked.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(200, fault.length);
            ex.getResponseBody().write(fault);
            ex.close();
        });
        http.start();
        try {
            // Points ParameterList at the fake server; tearDown restores the original URL.
            System.setProperty("fnd.connection.url", "http://localhost:" + http.getAddress().getPort());
            Exception e = assertThrows(Exception.class, () -> new ParameterList("R1", GROUP));
            // The text of the fault's detail element, not its faultstring "failed", must become
            // the exception message.
            assertEquals("Instance R1 is locked", e.getMessage());
        } finally {
            http.stop(0);
        }
    }
}

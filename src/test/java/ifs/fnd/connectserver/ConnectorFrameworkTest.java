/*
 * Tests how ConnectorFramework merges command-line arguments with configured parameters, and how
 * sendToErrorDir writes failed messages and their faults into a folder. setUp points the static
 * IfsConstants home and instance at the temporary folder and "T1", so the error-folder pattern
 * "$IFS_HOME/errors/$INSTANCE" resolves to tmp/errors/T1. tearDown puts the old values back,
 * because those fields are static and shared by every test in the JVM. The first test needs the
 * ApplicationServer only while ParameterList loads, and it stops the server before the framework
 * is built.
 */
package ifs.fnd.connectserver;

import static org.junit.jupiter.api.Assertions.*;

import appserver.ApplicationServer;
import ifs.fnd.connectserver.setup.Arguments;
import ifs.fnd.connectserver.setup.ParameterList;
import ifs.fnd.service.IfsConstants;
import ifs.fnd.tc.framework.soap.SOAPEnvelope;
import ifs.fnd.tc.framework.util.Debug;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectorFrameworkTest {

    @TempDir
    Path tmp;

    /**
     * These hold the static IfsConstants values that were in place before the test, so tearDown
     * can restore them.
     */
    private String oldHome;
    private String oldInstance;

    @BeforeEach
    void setUp() {
        oldHome = IfsConstants.IFS_HOME;
        oldInstance = IfsConstants.IFS_INSTANCE;
        IfsConstants.IFS_HOME = tmp.toString();
        IfsConstants.IFS_INSTANCE = "T1";
    }

    @AfterEach
    void tearDown() {
        IfsConstants.IFS_HOME = oldHome;
        IfsConstants.IFS_INSTANCE = oldInstance;
    }

    /**
     * Every framework here runs with debug output at "HIGH" and uses the error-folder pattern that
     * setUp turns into tmp/errors/T1.
     */
    private static ConnectorFramework framework(String instance, ParameterList p, String... args) throws Exception {
        return new ConnectorFramework(new Arguments(args), instance, "TC", p, false, false,
            new Debug(true, "HIGH", instance, null), "$IFS_HOME/errors/$INSTANCE", "SYS");
    }

    @Test
    void argumentsTakePrecedenceOverParameters() throws Exception {
        // DEBUG=FALSE in the file is meant to be overridden by the DEBUG=y argument below, and A
        // is set in both places while B is set only in the file.
        AppServerFixture.config(tmp.resolve("data"), "ConnectorSenders", "C1", "A=param", "B=param", "DEBUG=FALSE");
        ApplicationServer srv = AppServerFixture.start(tmp.resolve("data"));
        ParameterList p;
        // The server is stopped in finally, before any assert, so the asserts below show that the
        // parameter values are kept from the load and not fetched later.
        try {
            p = new ParameterList("C1", "ConnectorSenders");
        } finally {
            srv.stop();
        }
        ConnectorFramework f = framework("C1", p, "A=arg", "DEBUG=y");
        assertEquals("arg", f.getParameter("A"));
        assertEquals("param", f.getParameter("B"));
        // "y" counts as a true value, and the argument beats DEBUG=FALSE from the configuration.
        assertTrue(f.debug);
        // A parameter that is not set falls back to the given default, whichever it is.
        assertTrue(f.getBooleanParameter("NONE", true));
        assertFalse(f.getBooleanParameter("NONE", false));
        // A is set to "arg", which is not read as true, so the default of true is ignored.
        assertFalse(f.getBooleanParameter("A", true));
    }

    @Test
    void sendToErrorDirWritesTheMessageAndAFault() throws Exception {
        Path dir = tmp.resolve("errors/T1");
        String answer = framework("C1", new ParameterList()).sendToErrorDir("<m/>".getBytes(), "went wrong");
        // Backslashes are replaced because the answer names the folder with forward slashes even
        // when the path comes from Windows.
        assertEquals("Message is moved to " + dir.toString().replace('\\', '/') + " (ERROR:went wrong)", answer);
        // A null body gives only a .err file for C2, with no .org copy.
        framework("C2", new ParameterList()).sendToErrorDir(null, "no body");
        List<String> names;
        try (Stream<Path> files = Files.list(dir)) {
            names = files.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
        }
        // Sorted, the names are C1_<digits>.err, then C1_<digits>.org (since "e" sorts before
        // "o"), then C2_<digits>.err, because "C1" sorts before "C2".
        assertEquals(3, names.size(), names.toString());
        String stem = names.get(0).replace(".err", "");
        assertTrue(stem.matches("C1_\\d+"), stem);
        assertEquals(stem + ".org", names.get(1));
        assertTrue(names.get(2).matches("C2_\\d+\\.err"), names.get(2));
        assertEquals("<m/>", Files.readString(dir.resolve(stem + ".org")));
        String err = Files.readString(dir.resolve(stem + ".err"));
        // The .err file holds a SOAP envelope, and the error text is the detail of its fault.
        assertEquals("went wrong", new SOAPEnvelope(err).getFault().getDetail());
    }
}

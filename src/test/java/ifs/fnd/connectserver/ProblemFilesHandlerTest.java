/*
 * Tests ProblemFilesHandler, which keeps a list of problem files in an XML file. Each addProblem
 * rewrites that file and keeps the previous content in a .bck copy. A new handler reads the file
 * back in its constructor and matches a descriptor only when name, owner, size, creation date and
 * modified date all agree. A malformed file makes the constructor throw IfsRuntimeException, and
 * main prints the names and waits for "q" input.
 */
package ifs.fnd.connectserver;

import static org.junit.jupiter.api.Assertions.*;

import ifs.fnd.base.IfsRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProblemFilesHandlerTest {

    /**
     * The two dates differ and both carry millisecond parts, so swapping one for the other in a
     * descriptor must break the match.
     */
    private static final Date C = new Date(1700000000123L);
    private static final Date M = new Date(1700000100456L);

    @TempDir
    Path dir;

    /**
     * Every descriptor built here has the name in/a.xml, so the match checks below differ in one
     * other field only.
     */
    private static ProblemFilesHandler.FileDesc desc(ProblemFilesHandler h, String owner, long size, Date c, Date m) {
        ProblemFilesHandler.FileDesc d = h.newFileDesc("in/a.xml");
        d.setOwner(owner);
        d.setSize(size);
        d.setCreationDate(c);
        d.setModifiedDate(m);
        return d;
    }

    @Test
    void problemsAreWrittenWithBackupAndReadBack() throws Exception {
        String file = dir.resolve("problems.xml").toString();
        ProblemFilesHandler h = new ProblemFilesHandler(file);
        h.addProblem(desc(h, "ann", 12, C, M), "bad a");
        // The content after the first add is kept, and after the second add the .bck file must
        // equal it, so the backup holds the state before each rewrite.
        String first = Files.readString(Path.of(file));
        h.addProblem(h.newFileDesc("in/b.xml"), "bad b");
        h.close();
        assertEquals(first, Files.readString(Path.of(file + ".bck")));

        ProblemFilesHandler r = new ProblemFilesHandler(file);
        assertTrue(r.isProblem(desc(r, "ann", 12, C, M)));
        // in/b.xml was added with only a name, and a descriptor with only that name matches it.
        assertTrue(r.isProblem(r.newFileDesc("in/b.xml")));
        // From here on, each descriptor differs from the stored one in exactly one field: owner,
        // size, creation date or modified date.
        assertFalse(r.isProblem(desc(r, "bob", 12, C, M)));
        assertFalse(r.isProblem(desc(r, "ann", 13, C, M)));
        assertFalse(r.isProblem(desc(r, "ann", 12, M, M)));
        assertFalse(r.isProblem(desc(r, "ann", 12, C, C)));
        assertFalse(r.isProblem(r.newFileDesc("in/c.xml")));
        // getNames gives comma-separated names, and they are compared as a set so their order does
        // not matter.
        assertEquals(Set.of("in/a.xml", "in/b.xml"), Set.of(r.getNames().split(",")));
        r.close();
    }

    @Test
    void syntaxErrorsAreRejected() throws Exception {
        // Every broken entry is wrapped in the otherwise valid outer elements.
        String entry = "<ProblemFiles><FileList><FileDesc>%s</FileDesc></FileList></ProblemFiles>";
        // Each text breaks one rule: a wrong root element, a wrong list element, bare text, an
        // unclosed document, a blank name, a size that is not a number, a bad date, an element
        // inside Name, or an unknown element.
        String[] files = {
            "<Problems/>",
            "<ProblemFiles><FileList><File/></FileList></ProblemFiles>",
            "<ProblemFiles><FileList>text</FileList></ProblemFiles>",
            "<ProblemFiles><FileList>",
            String.format(entry, "<Name> </Name>"),
            String.format(entry, "<Name>a</Name><Size>1x</Size>"),
            String.format(entry, "<Name>a</Name><Created>2026-12-01 08:30:00,000x</Created>"),
            String.format(entry, "<Name><b/></Name>"),
            String.format(entry, "<Name>a</Name><Kind>x</Kind>")
        };
        Path file = dir.resolve("problems.xml");
        for (String text : files) {
            Files.writeString(file, text);
            // The constructor reads the file, so the error has to surface there.
            assertThrows(IfsRuntimeException.class, () -> new ProblemFilesHandler(file.toString()), text);
        }
    }

    @Test
    void descriptorIsFrozenOnceAddedAndNeedsAName() throws Exception {
        ProblemFilesHandler h = new ProblemFilesHandler(dir.resolve("problems.xml").toString());
        ProblemFilesHandler.FileDesc d = h.newFileDesc("a");
        h.addProblem(d, "bad");
        // Once a descriptor has been added it rejects setters, and an empty name is rejected when
        // a descriptor is created.
        assertThrows(IfsRuntimeException.class, () -> d.setSize(1));
        assertThrows(IfsRuntimeException.class, () -> h.newFileDesc(""));
        h.close();
    }

    @Test
    void mainPrintsTheNamesAndWaitsForQTwice() throws Exception {
        Path file = dir.resolve("problems.xml");
        // The example file is found relative to the working folder the tests run in.
        Files.copy(Path.of("stubs/example/problems.xml"), file);
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // Two "q" lines are fed because main waits for input twice. System.in and System.out
            // are swapped here and restored in finally.
            System.setIn(new ByteArrayInputStream("q\nq\n".getBytes()));
            System.setOut(new PrintStream(buf, true));
            ProblemFilesHandler.main(new String[] {file.toString()});
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String nl = System.lineSeparator();
        // The line separator is taken from the platform because main prints line by line.
        assertTrue(buf.toString().contains(">>> Calling getNames():" + nl + "in/order_1001.xml" + nl), buf.toString());
        assertTrue(buf.toString().endsWith("Waiting to finish program" + nl + "Press 'q' and ENTER" + nl), buf.toString());
    }
}

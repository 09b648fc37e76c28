/*
 * Runs the document jobs the way users invoke them. Ant builds are generated on the fly, Cmd.main
 * runs in-process, and a child JVM drives the interactive shell. Each test starts from upload(),
 * which creates a federation and fills /docs with a.xml, sub/c.xml and notes.txt. The results are
 * read back from exported files, from captured output, or through a driver session.
 */
package xDB.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.tools.Cmd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the document side as their users run them: the Ant tasks upload, parse, serialize,
 * deserialize and exportlibrary, and the xdb commands cat in the shell,
 * backup-library and repair-input-encoding.
 */
public class DomIoJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Nested element for every Ant task. ${bootstrap} is resolved from the Ant user property that
     * runAnt sets, and %s takes the library path.
     */
    private static final String DB = "<database name=\"db\" bootstrap=\"${bootstrap}\" user=\"Administrator\""
            + " password=\"adminpw\"><library path=\"%s\"/></database>";

    /**
     * Fills the library path into the database element, for example db("/docs") yields library
     * path="/docs".
     */
    static String db(String path) {
        return String.format(DB, path);
    }

    /** Uploads an XML file, one in a subdirectory and, with the parse task, a text file into /docs. */
    private String upload(File data) throws Exception {
        write(new File(data, "a.xml"), "<?xml version=\"1.0\"?>\n<a n=\"1\"><b>text &amp; more</b></a>");
        write(new File(data, "sub/c.xml"), "<c xmlns=\"urn:c\"/>");
        write(new File(data, "notes.txt"), "<notes>parsed</notes>");
        String bootstrap = StorageTest.createFederation(folder.newFolder("db"));
        runAnt(folder.getRoot(), bootstrap, "<upload>" + db("/docs") + "<fileset dir=\"" + data + "\" includes=\"**/*.xml\"/>"
                + "</upload>"
                + "<parse>" + db("/docs") + "<fileset dir=\"" + data + "\" includes=\"*.txt\"/></parse>");
        return bootstrap;
    }

    /** Runs the tasks in an Ant build in the folder and returns what they logged. */
    static String runAnt(File folder, String bootstrap, String tasks) throws Exception {
        // The build loads the task definitions from the antlib resource and wraps the given tasks
        // in a single default target.
        File build = write(new File(folder, "build.xml"),
                "<project default=\"run\"><taskdef resource=\"com/minetra/anttasks/antlib.xml\"/>"
                + "<target name=\"run\">" + tasks + "</target></project>");
        Project project = new Project();
        final StringBuilder log = new StringBuilder();
        project.addBuildListener(new DefaultLogger() {
            @Override
            public void messageLogged(BuildEvent event) {
                // Ant gives more severe messages lower priority numbers, so this keeps error,
                // warning and info messages and drops verbose and debug ones.
                if (event.getPriority() <= Project.MSG_INFO)
                    log.append(event.getMessage()).append('\n');
            }
        });
        project.init();
        // Must be set before configureProject, so that ${bootstrap} in the task attributes
        // resolves.
        project.setUserProperty("bootstrap", bootstrap);
        ProjectHelper.configureProject(project, build);
        project.executeTarget("run");
        return log.toString();
    }


    @Test
    public void antUploadSerializeDeserializeExport() throws Exception {
        String bootstrap = upload(folder.newFolder("data"));
        File out = folder.newFolder("out");
        // In order, this serializes /docs to a file, creates an empty /copy with an upload that
        // has no fileset, deserializes the file into /copy, and exports /copy to disk.
        runAnt(folder.getRoot(), bootstrap, "<serialize file=\"" + out + "/docs.ser\">" + db("/docs") + "</serialize>"
                + "<upload>" + db("/copy") + "</upload>"
                + "<deserialize file=\"" + out + "/docs.ser\">" + db("/copy") + "</deserialize>"
                + "<exportlibrary destdir=\"" + out + "\">" + db("/copy") + "</exportlibrary>");
        // The deserialized library keeps its name docs under copy, so the export lands in
        // copy/docs and keeps the sub directory.
        File docs = new File(out, "copy/docs");
        // The exported a.xml is indented and keeps the &amp; escape.
        assertEquals("<a n=\"1\">\n  <b>text &amp; more</b>\n</a>", body(new File(docs, "a.xml")));
        assertEquals("<c xmlns=\"urn:c\"/>", body(new File(docs, "sub/c.xml")));
        assertEquals("<notes>parsed</notes>", body(new File(docs, "notes.txt")));
    }

    /** The exported file without its XML declaration. */
    private static String body(File file) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Takes everything after the first "?>" and trims the surrounding whitespace.
        return text.substring(text.indexOf("?>") + 2).trim();
    }

    @Test
    public void shellRunsCatAfterAnError() throws Exception {
        String bootstrap = upload(folder.newFolder("data"));
        // Starts Cmd in a separate JVM with the same classpath and only global options. With no
        // command given, it reads commands from standard input as a shell.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Cmd.class.getName(),
                "-b", bootstrap, "-d", "db", "-u", "Administrator", "-p", "adminpw");
        // The first command fails because /docs is a library; the second must still run.
        builder.redirectInput(write(folder.newFile("commands"), "cat /docs\ncat /docs/sub/c.xml\n"));
        builder.redirectError(folder.newFile("stderr"));
        Process process = builder.start();
        byte[] output = process.getInputStream().readAllBytes();
        // The shell exits with status 0 even though one command failed.
        assertEquals(0, process.waitFor());
        String text = new String(output, StandardCharsets.UTF_8);
        // The prompt printed after the output of cat shows that the shell went on reading
        // commands.
        assertTrue(text, text.contains("<c xmlns=\"urn:c\"/>\nxdb> "));
        String errors = new String(Files.readAllBytes(new File(folder.getRoot(), "stderr").toPath()));
        assertTrue(errors, errors.endsWith("/docs is a library\n"));
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void backupLibraryWritesTheSerializedLibrary() throws Exception {
        String bootstrap = upload(folder.newFolder("data"));
        File backup = new File(folder.getRoot(), "docs.bak");
        // backup-library writes the serialized /docs library to the file given with -o.
        Cmd.main(new String[] {"-b", bootstrap, "-d", "db", "-u", "Administrator", "-p", "adminpw",
                "backup-library", "-o", backup.getPath(), "/docs"});
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        try {
            Session2 session = StorageTest.connect(driver);
            session.begin();
            MinetraLibraryIf root = session.getDatabase().getRoot();
            MinetraLibraryIf copy;
            try (FileInputStream in = new FileInputStream(backup)) {
                // Deserializing into the root rebuilds the library from the backup. Each document
                // is compared with its original by serializing both.
                copy = (MinetraLibraryIf) root.deserialize(in);
            }
            MinetraLibraryChildIf original = root.get("docs");
            assertEquals("docs", copy.getName());
            for (String name : new String[] {"a.xml", "notes.txt"})
                assertEquals(xml(original, name), xml(copy, name));
            // Rolling back discards the deserialized copy, so the stored database is left
            // unchanged.
            session.rollback();
        } finally {
            driver.close();
        }
    }

    /**
     * Serializes the named document with the library's own LSSerializer.
     */
    private static String xml(MinetraLibraryChildIf library, String name) {
        return ((MinetraLibraryIf) library).createLSSerializer()
                .writeToString((MinetraDocumentIf) ((MinetraLibraryIf) library).get(name));
    }

    @Test
    public void repairInputEncodingChecksAndRepairs() throws Exception {
        String bootstrap = upload(folder.newFolder("data"));
        // a.xml gets the layout from before the upgrade: the input encoding without its length
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrap);
        driver.init();
        try {
            Session2 session = StorageTest.connect(driver);
            session.begin();
            DocumentNode doc = (DocumentNode) session.getDatabase().getRoot().getByPath("/docs/a.xml");
            byte[] data = doc.getPage().getWritableData();
            // The two bytes just before the slot offset give the end of the document node's data.
            int end = Page.readUnsignedShort(data, PageNodeBase.slotOffset(data, doc.getSlot()) - 2);
            // Six bytes before that end sit the length byte 5 and the five characters of UTF-8.
            // Removing that single byte gives the older layout, with the encoding but no length.
            assertEquals(5, data[end - 6]);
            PageNodeBase.removeBytes(data, doc.getSlot(), end - 6, 1);
            session.commit();
        } finally {
            driver.close();
        }
        // Without --repair the command only checks and reports.
        String check = repair(bootstrap, false);
        assertTrue(check, check.contains("Checking database db\n"));
        assertTrue(check, check.contains("Old format: encoding = UTF-8\nDocument in old format: needs repair"));
        // c.xml and notes.txt count as correct, and only a.xml is in the old format.
        assertTrue(check, check.contains("Correct documents found: 2\nDocuments in old format: 1"));
        String repair = repair(bootstrap, true);
        assertTrue(repair, repair.contains("Repairing database db\n"));
        assertTrue(repair, repair.contains("Document in old format: repaired"));
        check = repair(bootstrap, false);
        // After the repair, all three documents count as correct.
        assertTrue(check, check.contains("Correct documents found: 3\nDocuments in old format: 0"));
    }

    /** Runs xdb repair-input-encoding and returns what it printed. */
    private static String repair(String bootstrap, boolean repair) throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // The two argument lists differ only in the trailing --repair flag.
            Cmd.main(repair ? new String[] {"-b", bootstrap, "-d", "db", "-u", "Administrator", "-p", "adminpw",
                    "repair-input-encoding", "--repair"}
                    : new String[] {"-b", bootstrap, "-d", "db", "-u", "Administrator", "-p", "adminpw",
                    "repair-input-encoding"});
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }
}

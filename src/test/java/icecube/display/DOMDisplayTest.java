/*
 * Starts DOMDisplay.main in a separate JVM with the test class path and checks its exit codes and
 * console output. The cases cover an unknown option, bad numbers, inconsistent flags, an unknown
 * DOM and a known one. Standard error is merged into the captured output, which is read only after
 * the process ends.
 */
package icecube.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs DOMDisplay.main as a user does, in a directory holding nicknames.txt.
 */
public class DOMDisplayTest {

    private Process process;
    private String output;

    /**
     * Each call makes a fresh temporary directory, writes the shared name table into it as
     * nicknames.txt, and starts the child with that directory as its working directory.
     */
    private void start(String[] args) throws Exception {
        File dir = Files.createTempDirectory("domdisplay").toFile();
        FileWriter w = new FileWriter(new File(dir, "nicknames.txt"));
        w.write(DOMNamesTest.NAMES);
        w.close();
        ArrayList command = new ArrayList();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        // Surefire's property gives the test class path under Maven; otherwise the JVM's own class
        // path is used.
        command.add(System.getProperty("surefire.test.class.path",
                                       System.getProperty("java.class.path")));
        command.add("icecube.display.DOMDisplay");
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).directory(dir)
            .redirectErrorStream(true).start();
    }

    private int run(String[] args) throws Exception {
        start(args);
        // The 60 second limit makes a hung child fail the test instead of blocking it.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        output = new String(process.getInputStream().readAllBytes());
        return process.exitValue();
    }

    @Test
    public void unknownOptionPrintsUsage() throws Exception {
        // An unknown option prints the usage text and still exits with 0.
        assertEquals(0, run(new String[] {"-x"}));
        assertTrue(output, output.contains("usage:"));
        assertTrue(output, output.contains("-D xxx"));
    }

    @Test
    public void numberErrorsNameTheirOption() throws Exception {
        // Exit codes are not checked here, only that each message names the option whose numbers
        // were rejected.
        run(new String[] {"-S", "Alpha", "x", "1"});
        assertTrue(output, output.contains("Invalid numeric format in -S option"));
        run(new String[] {"-A", "2", "1", "0", "0", "1"});
        assertTrue(output, output.contains("Invalid time range in -A option"));
        run(new String[] {"-A", "1", "2", "3", "0", "1"});
        assertTrue(output, output.contains("Invalid channel in -A option"));
    }

    @Test
    public void inconsistentOptionsAreRefused() throws Exception {
        run(new String[] {"-sa"});
        assertTrue(output, output.contains("Inconsistent combination of options."));
    }

    @Test
    public void unknownDOMIsRefused() throws Exception {
        assertEquals(1, run(new String[] {"-D", "nosuch"}));
        assertTrue(output, output.contains("ERROR, requested DOM not recognized: nosuch"));
    }

    @Test
    public void knownDOMIsAccepted() throws Exception {
        // start is used instead of run because a valid DOM leaves the program running; waitFor
        // returning false after 8 seconds is the pass, and destroy in finally ends the child
        // either way.
        start(new String[] {"-D", "Alpha"});
        try {
            // the program keeps running with its windows open
            assertTrue(!process.waitFor(8, TimeUnit.SECONDS));
        } finally {
            process.destroy();
        }
    }
}

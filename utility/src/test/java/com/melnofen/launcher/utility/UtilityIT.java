/*
 * Runs the built utility.jar as a child process with LocalAppData pointed at a per-test folder, so
 * its log lands under logDir() where the tests read it. The parent's side of the talk is plain
 * text lines: tests write commands to the child's stdin and read replies from its stdout, then
 * check the exit code and the log. startWithArguments gives the three arguments the utility needs,
 * and argumentErrorsAreShownAndEndTheUtility drops or breaks each in turn.
 */
package com.melnofen.launcher.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the built utility.jar as the parent launcher does and talks to it over stdin/stdout. */
class UtilityIT {

    @TempDir
    Path dir;

    Path logDir() {
        return dir.resolve(Logger.VENDOR_NAME).resolve(Logger.APPLICATION_NAME).resolve(Logger.LOG_DIR_NAME);
    }

    Path log() {
        return logDir().resolve("CollabLaunchUtility" + Logger.LOG_SUFFIX);
    }

    void waitForLog(String text) throws Exception {
        // Polls up to 100 times at 100 ms, ten seconds, until the log exists and holds the text;
        // the final check reads the file again and fails with the text as message.
        for (int wait = 0; wait < 100 && !(Files.exists(log()) && Files.readString(log()).contains(text)); wait++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log()).contains(text), text);
    }

    Process start(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-jar", "target/utility.jar"));
        command.addAll(Arrays.asList(args));
        // stderr goes to the test's own output, while stdout stays a pipe for the replies.
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT);
        builder.environment().put("LocalAppData", dir.toString());
        return builder.start();
    }

    Process startWithArguments() throws Exception {
        return start("-settings", dir.resolve("settings.properties").toString(),
                "-cache", Files.createDirectories(dir.resolve("cache")).toString(), "-version", "1.0");
    }

    @Test
    void parentTalksToTheUtilityOverStdin() throws Exception {
        Process utility = startWithArguments();
        Writer stdin = new OutputStreamWriter(utility.getOutputStream(), StandardCharsets.US_ASCII);
        BufferedReader stdout = new BufferedReader(new InputStreamReader(utility.getInputStream(), StandardCharsets.US_ASCII));
        // One write carries two messages; the unknown "hello" is only logged, and the utility
        // still answers "shutdown-query" with "shutdown-go".
        stdin.write("hello\r\nshutdown-query\n");
        stdin.flush();
        assertEquals("shutdown-go", stdout.readLine());
        // Upper case here and lower case in aFullLogRollsOverAtStart both end the utility.
        stdin.write("SHUTDOWN\n");
        stdin.flush();
        assertTrue(utility.waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, utility.exitValue());
        assertTrue(Files.readString(log()).contains("Received unrecognized message: hello"));
    }

    @Test
    void endOfStdinEndsTheInputMonitor() throws Exception {
        Process utility = startWithArguments();
        // Closing stdin gives the input monitor end of input; it logs an EOFException while the
        // window keeps the process alive, so destroy ends it.
        utility.getOutputStream().close();
        try {
            waitForLog("java.io.EOFException: End of input on stdin");
            assertTrue(utility.isAlive(), "the window stays open");
        } finally {
            utility.destroy();
        }
    }

    @Test
    void argumentErrorsAreShownAndEndTheUtility() throws Exception {
        Path file = Files.writeString(dir.resolve("not-a-folder"), "x");
        // Each case leaves out or breaks one argument, and logged[i] is the message expected for
        // cases[i]; the last case gives a plain file as the cache.
        String[][] cases = {
            {"-cache", dir.toString(), "-version", "1.0"},
            {"-settings", "s.properties", "-version", "1.0"},
            {"-settings", "s.properties", "-cache", dir.toString()},
            {"-settings", "s.properties", "-cache", file.toString(), "-version", "1.0"},
        };
        String[] logged = {"No settings file", "No JWS cache path", "No Launcher Version", "JWS cache path is not a directory"};
        Robot robot = new Robot();
        for (int i = 0; i < cases.length; i++) {
            Process utility = start(cases[i]);
            waitForLog(logged[i]);
            // The error dialog keeps the utility running until the user dismisses it.
            assertFalse(utility.waitFor(1500, TimeUnit.MILLISECONDS), "no error dialog");
            // Robot presses Enter on the display up to 20 times, waiting 500 ms after each, to
            // dismiss the error dialog.
            for (int press = 0; press < 20 && utility.isAlive(); press++) {
                robot.keyPress(KeyEvent.VK_ENTER);
                robot.keyRelease(KeyEvent.VK_ENTER);
                utility.waitFor(500, TimeUnit.MILLISECONDS);
            }
            // A status of -1 is read back as 255 where only the low eight bits are kept: -1 & 0xFF
            // = 255.
            assertEquals(255, utility.exitValue(), "exit code -1");
        }
    }

    @Test
    void aFullLogRollsOverAtStart() throws Exception {
        Files.createDirectories(logDir());
        // A 32 KiB log of zero bytes is in place before start; after one normal run the whole file
        // is found under the old suffix and a fresh log holds the startup line.
        Files.write(log(), new byte[32 * 1024]);
        Process utility = startWithArguments();
        utility.getOutputStream().write("shutdown\n".getBytes(StandardCharsets.US_ASCII));
        utility.getOutputStream().flush();
        assertTrue(utility.waitFor(20, TimeUnit.SECONDS));
        assertEquals(32 * 1024, Files.size(logDir().resolve("CollabLaunchUtility" + Logger.OLD_SUFFIX)));
        assertTrue(Files.readString(log()).contains("Utility Window startup"));
    }
}

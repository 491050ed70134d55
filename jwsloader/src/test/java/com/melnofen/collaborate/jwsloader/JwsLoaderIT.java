/*
 * Runs the built agent end to end: each test starts a child JVM on the STANDIN jar and the agent,
 * then reads the labelled lines com.sun.javaws.Main prints, such as "platform: ..." and "user
 * home: ...". java() builds the command from this JVM's own java and sets the child's environment.
 * It returns stdout and stderr joined by "---" and fails on a nonzero exit. line() pulls one
 * labelled value out of that text. Both jars must already be built at the relative paths below.
 */
package com.melnofen.collaborate.jwsloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts a JVM with the built agent, as the README does, and reads what the program prints. */
class JwsLoaderIT {

    /**
     * Made absolute so the relaunch-argument checks can match "-javaagent:" + AGENT exactly.
     */
    static final String STANDIN = new File("../stubs/target/javaws-standin.jar").getAbsolutePath();
    static final String AGENT = new File("target/jwsloader.jar").getAbsolutePath();

    @TempDir
    Path support;

    /** Runs java with the arguments and returns stdout, then stderr, after "---". */
    String java(Map<String, String> env, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command);
        // An inherited BB_JNLPX_DEBUG would change the relaunch arguments; tests that want it pass
        // it in env, which is applied last and so wins.
        builder.environment().remove("BB_JNLPX_DEBUG");
        builder.environment().put("BBWL_SUPPORTPATH", support.toString());
        builder.environment().putAll(env);
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), err);
        return out + "---\n" + err;
    }

    String underJavaWebStart(Map<String, String> env) throws Exception {
        // The agent jar sits on the boot class path beside the Web Start classes so boot-loaded,
        // rewritten classes can resolve the agent's classes; -Xverify:remote is given so the
        // relaunch test can check it is not passed on.
        return java(env, "-Xbootclasspath/a:" + STANDIN + File.pathSeparator + AGENT, "-javaagent:" + AGENT,
                "-Xverify:remote", "com.sun.javaws.Main");
    }

    /**
     * Example: with label "user home", the line "user home: /tmp/s/Deployment" yields
     * "/tmp/s/Deployment", the text after the label and ": ".
     */
    static String line(String output, String label) {
        for (String line : output.split("\n")) {
            if (line.startsWith(label + ": ")) {
                return line.substring(label.length() + 2);
            }
        }
        throw new AssertionError("no '" + label + "' in:\n" + output);
    }

    @Test
    void agentRewritesPlatformFactoryOnTheBootClassPath() throws Exception {
        String output = underJavaWebStart(Map.of());
        String platform = line(output, "platform");
        assertTrue(platform.startsWith("com.sun.deploy.config.Platform$ByteBuddy$"), platform);
        assertFalse(output.contains("Retransform classes is not supported."), output);
    }

    @Test
    void platformFoldersAreRedirected() throws Exception {
        String output = underJavaWebStart(Map.of());
        assertEquals(support.resolve("Deployment").toString(), line(output, "user home"));
        assertEquals(Utils.concatPath(System.getProperty("java.io.tmpdir"), WinPlatformInterceptor.BB_DEPLOYMENT),
                line(output, "system home"));
        assertEquals("[]", line(output, "installed JREs"));
        // No "caching" output means cacheCurrentConfig never reached WinPlatform's printing
        // version.
        assertFalse(output.contains("caching"), output);
    }

    @Test
    void relaunchArgumentsCarryTheAgent() throws Exception {
        String args = line(underJavaWebStart(Map.of("BB_JNLPX_DEBUG", "-Xdebug")), "relaunch arguments");
        // The BB_JNLPX_DEBUG value comes first, then the agent and -noverify.
        assertTrue(args.startsWith("[-Xdebug, -javaagent:" + AGENT + ", -noverify, "), args);
        assertFalse(args.contains("-Xverify:remote"), args);
    }

    @Test
    void agentRewritesClassesOnTheClassPath() throws Exception {
        String output = java(Map.of(), "-javaagent:" + AGENT, "-cp", STANDIN, "com.sun.javaws.Main");
        assertTrue(line(output, "platform").startsWith("com.sun.deploy.config.Platform$ByteBuddy$"), output);
        assertEquals(support.resolve("Deployment").toString(), line(output, "user home"));
        assertTrue(line(output, "relaunch arguments").startsWith("[-javaagent:" + AGENT + ", -noverify"), output);
    }

    @Test
    void withoutJavaWebStartTheProgramRunsUnchanged(@TempDir Path dir) throws Exception {
        Path hello = dir.resolve("Hello.java");
        Files.writeString(hello, "class Hello { public static void main(String[] a) { System.out.println(\"hello\"); } }");
        String output = java(Map.of(), "-javaagent:" + AGENT, hello.toString());
        assertTrue(output.startsWith("hello\n---\n"), output);
        String warning = "jwsLoader: It seems that either deploy.jar or javaws.jar";
        // Counts occurrences by splitting with limit -1: one occurrence gives two pieces, so the
        // warning must appear exactly once.
        assertEquals(1, output.split(warning, -1).length - 1, output);
    }
}

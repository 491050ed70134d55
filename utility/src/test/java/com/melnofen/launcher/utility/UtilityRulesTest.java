/*
 * Checks the rules under the utility's jobs without opening the dialog. UtilityProperties writes
 * its file only when a value really changes and leaves no other file. Its text helpers turn
 * settings into booleans and ints, NumericDocumentFilter keeps a field to digits within a maximum,
 * and Logger rolls its file over only at a given size.
 */
package com.melnofen.launcher.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the utility's jobs rest on. */
class UtilityRulesTest {

    @TempDir
    Path dir;

    @BeforeEach
    void logger() {
        // Same log name as SettingsWindowTest, so both classes share one logger and file in one
        // JVM.
        if (!Logger.isInitialized()) {
            Logger.initialize("SettingsWindowTest");
        }
    }

    List<String> files() throws Exception {
        try (Stream<Path> list = Files.list(dir)) {
            return list.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    void savingWritesOnlyChangesAndLeavesNoOtherFile() throws Exception {
        Path file = dir.resolve("settings.properties");
        UtilityProperties properties = new UtilityProperties(file.toString());
        properties.saveAppProperties();
        assertFalse(Files.exists(file), "written with nothing changed");

        properties.setSetting("a", 1);
        properties.saveAppProperties();
        properties.setSetting("a", "1");
        Files.writeString(file, "a=untouched\n");
        // 1 and "1" count as the same value: the file, overwritten behind the object's back, is
        // not written again.
        properties.saveAppProperties();
        assertEquals("a=untouched\n", Files.readString(file), "written again with the same value");

        properties.setSetting("a", true);
        properties.saveAppProperties();
        assertEquals("true", new UtilityProperties(file.toString()).getSetting("a"));
        // No backup or temporary file is left beside the settings.
        assertEquals(List.of("settings.properties"), files());

        Path shortName = dir.resolve("s.properties");
        properties = new UtilityProperties(shortName.toString());
        properties.setSetting("a", "b");
        properties.saveAppProperties();
        assertEquals("b", new UtilityProperties(shortName.toString()).getSetting("a"));
    }

    @Test
    void textToBooleanAndInteger() {
        assertTrue(UtilityProperties.booleanValue("YES", false));
        assertFalse(UtilityProperties.booleanValue("no", true));
        assertTrue(UtilityProperties.booleanValue("1", true));
        assertFalse(UtilityProperties.booleanValue(null, false));
        assertEquals(3, UtilityProperties.integerValue(3.9, 0));
        assertEquals(-2, UtilityProperties.integerValue("-2", 0));
        // Examples: 3.9 truncates to 3; " 8" is not trimmed and 99999999999 is past int range, so
        // both give the default 7, as null does.
        assertEquals(7, UtilityProperties.integerValue(" 8", 7));
        assertEquals(7, UtilityProperties.integerValue("99999999999", 7));
        assertEquals(7, UtilityProperties.integerValue(null, 7));
    }

    @Test
    void portFieldTakesDigitsUpToItsMaximum() throws Exception {
        JTextField field = new JTextField();
        ((AbstractDocument) field.getDocument()).setDocumentFilter(new NumericDocumentFilter(65535));
        field.setText("8080");
        // Each change is judged on the whole resulting text: "8080a" has a letter, "98080" and
        // "80800" exceed 65535, so all three are refused; removing the first digit gives "080",
        // value 80, which passes.
        field.getDocument().insertString(4, "a", null);
        field.getDocument().insertString(0, "9", null);
        assertEquals("8080", field.getText());
        field.getDocument().insertString(4, "0", null);
        assertEquals("8080", field.getText());
        field.getDocument().remove(0, 1);
        assertEquals("080", field.getText());
        field.setText("65535");
        assertEquals("65535", field.getText());
        // A refused setText keeps the previous text rather than emptying the field.
        field.setText("65536");
        assertEquals("65535", field.getText());
        field.setText("");
        assertEquals("", field.getText());
    }

    @Test
    void logRollsOverOnlyAtItsLimit() throws Exception {
        Path logs = Path.of(System.getenv("LocalAppData"), Logger.VENDOR_NAME, Logger.APPLICATION_NAME, Logger.LOG_DIR_NAME);
        Path log = logs.resolve("Rollover" + Logger.LOG_SUFFIX);
        Path old = logs.resolve("Rollover" + Logger.OLD_SUFFIX);
        Files.createDirectories(logs);
        Files.writeString(old, "oldest");
        Files.write(log, new byte[99]);
        // The shared logger is shut down first so it can be initialized again with a 100-byte
        // limit.
        Logger.shutdown();
        try {
            // Trace: the log starts at 99 bytes, under the limit, so the first start appends and
            // keeps the old file; the log then exceeds 99 bytes, so the second start moves it over
            // the old file and begins a smaller one.
            Logger.initialize("Rollover", 100);
            Logger.shutdown();
            assertEquals("oldest", Files.readString(old));
            assertTrue(Files.size(log) > 99, "not appended to");

            Logger.initialize("Rollover", 100);
            Logger.shutdown();
            assertTrue(Files.size(old) > 99, "old log not replaced");
            assertTrue(Files.size(log) < Files.size(old));
        } finally {
            Logger.shutdown();
        }
    }
}

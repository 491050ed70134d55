/*
 * Drives the real settings dialog through Swing. open() builds a BackPanel over a
 * UtilityProperties on a per-test settings file and cache folder, all() and button() find
 * components by type and by label text, and clicks run on the event dispatch thread through onEdt.
 * Each test then checks the window tree, the settings file read back from disk, the cache folder,
 * the log or System.out. The fields properties and backPanel are set by open() and shared with the
 * test body. closeWindows disposes every window after each test, and inside a test when the dialog
 * must be built again.
 */
package com.melnofen.launcher.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings dialog as Main builds it, its buttons found by their text and clicked. Runs under a
 * display (xvfb-run), with stubs/ on PATH and the log under target/ (see the pom).
 */
class SettingsWindowTest {

    /**
     * Expected texts are looked up by key in the bundle for Main instead of being written out.
     */
    static final I18nLite STRINGS = I18nLite.getInstance(Main.class);

    @TempDir
    Path dir;

    Path settings;
    Path cache;
    UtilityProperties properties;
    BackPanel backPanel;

    @BeforeEach
    void setUp() throws Exception {
        // The logger is initialized once per JVM; UtilityRulesTest initializes it under the same
        // name, so whichever class runs first sets it up.
        if (!Logger.isInitialized()) {
            Logger.initialize("SettingsWindowTest");
        }
        settings = dir.resolve("settings.properties");
        cache = Files.createDirectories(dir.resolve("cache"));
    }

    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    /**
     * Runs the task synchronously with invokeAndWait and rethrows its checked exception on the
     * test thread; the result and any failure go through AtomicReference because the lambda cannot
     * assign locals. Errors such as a failed assertion inside the task are not caught here and
     * reach the caller wrapped by invokeAndWait, so the test still fails. It must not be called
     * from the event dispatch thread itself, where invokeAndWait throws.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Builds and shows the dialog as Main.run does. */
    BackPanel open(boolean admin) throws Exception {
        // The dialog is made visible so that isShowing holds and its modal children can open;
        // "9.8.7" is the version the About test looks for.
        backPanel = onEdt(() -> {
            properties = new UtilityProperties(settings.toString());
            BackPanel panel = new BackPanel(properties, "9.8.7", cache, admin);
            panel.pack();
            panel.setLocation(100, 100);
            panel.setVisible(true);
            return panel;
        });
        return backPanel;
    }

    /**
     * Depth-first over getComponents, collecting matches at every depth but never the root itself;
     * separate windows such as open dialogs are not children and are not searched.
     */
    static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Returns the first button whose text equals the label exactly, or null, which the admin test
     * relies on; click() on a missing label fails with a NullPointerException inside onEdt.
     */
    static AbstractButton button(Container root, String text) {
        for (AbstractButton button : all(root, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    static void click(Container root, String text) throws Exception {
        onEdt(() -> {
            button(root, text).doClick();
            return null;
        });
    }

    /** Clicks a button that opens a modal dialog, and waits for that dialog. */
    static <T extends Window> T clickToOpen(Container root, String text, Class<T> dialog) throws Exception {
        // The button is found on the event dispatch thread but clicked later through invokeLater:
        // the click shows a modal dialog whose setVisible blocks until it closes, so a click
        // through invokeAndWait would never return.
        AbstractButton button = onEdt(() -> button(root, text));
        SwingUtilities.invokeLater(button::doClick);
        // Polls up to 100 times at 50 ms, about five seconds, for a showing window of the wanted
        // type.
        for (int i = 0; i < 100; i++) {
            T shown = onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (dialog.isInstance(window) && window.isShowing()) {
                        return dialog.cast(window);
                    }
                }
                return null;
            });
            if (shown != null) {
                return shown;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(dialog.getSimpleName() + " did not open");
    }

    /**
     * Reads the file from disk so checks see what was written rather than the in-memory settings;
     * it throws if nothing was saved yet.
     */
    Properties saved() throws Exception {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(settings)) {
            properties.load(in);
        }
        return properties;
    }

    void waitForPurge() throws Exception {
        // isOkayToShutdown is false while a purge runs; this polls for up to 200 × 50 ms, ten
        // seconds.
        for (int i = 0; i < 200 && !backPanel.isOkayToShutdown(); i++) {
            Thread.sleep(50);
        }
        assertTrue(backPanel.isOkayToShutdown());
    }

    static String html(Container panel) throws Exception {
        return onEdt(() -> all(panel, JTextPane.class).get(0).getText());
    }

    @Test
    void startShowsTheThreeTabs() throws Exception {
        open(false);
        List<String> titles = onEdt(() -> {
            JTabbedPane tabs = (JTabbedPane) backPanel.getContentPane();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                names.add(tabs.getTitleAt(i));
            }
            return names;
        });
        assertEquals(List.of("About", "Acknowledgements", "Advanced"), titles);
        assertTrue(backPanel.isShowing());
    }

    @Test
    void aboutShowsTheLauncherAndOpensItsLink() throws Exception {
        open(false);
        AboutPanel about = all(backPanel, AboutPanel.class).get(0);
        String text = html(about);
        String url = STRINGS.getString("AboutPanel.learningCentreUrlTarget");
        assertTrue(text.contains(STRINGS.getString("AboutPanel.learningCentreUrlText")), text);
        assertTrue(text.contains("href=\"" + url + "\""), text);
        assertTrue(text.contains(STRINGS.getString("AboutPanel.mainLauncherVersionTitleText") + " 9.8.7"), text);
        assertTrue(text.contains(STRINGS.getString("AboutPanel.copyrightText")), text);

        // Only log text written after the click is checked, from this offset on.
        int before = logText().length();
        onEdt(() -> {
            JTextPane pane = all(about, JTextPane.class).get(0);
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, new java.net.URL(url)));
            return null;
        });
        assertFalse(logText().substring(before).contains("Launching web browser"), "cmd.exe did not start");
    }

    static String logText() throws Exception {
        // The log path is built from the LocalAppData environment variable, so it must be set for
        // this test; the layout matches UtilityIT's logDir().
        return Files.readString(Path.of(System.getenv("LocalAppData"), Logger.VENDOR_NAME, Logger.APPLICATION_NAME,
                Logger.LOG_DIR_NAME, "SettingsWindowTest" + Logger.LOG_SUFFIX));
    }

    @Test
    void acknowledgementsNameTheRunningJava() throws Exception {
        open(false);
        String text = html(all(backPanel, AcknowledgementsPanel.class).get(0));
        assertTrue(text.contains("built on the Java platform"), text);
        assertTrue(text.contains("Running on Java " + System.getProperty("java.version") + " from "
                + System.getProperty("java.vendor")), text);
    }

    @Test
    void networkSettingsAreSavedOnOkAndDroppedOnCancel() throws Exception {
        open(false);
        NetworkSettingsPanel network = clickToOpen(backPanel, "Network Settings...", NetworkSettingsPanel.class);
        List<JTextField> fields = all(network.getContentPane(), JTextField.class);
        JTextField address = fields.get(0), port = fields.get(1), script = fields.get(2);
        onEdt(() -> {
            // The proxy fields stay disabled until "Use proxy server" is chosen, which also swaps
            // the description label and leaves the script field disabled.
            assertFalse(address.isEnabled());
            button(network, "Use proxy server").doClick();
            assertEquals(STRINGS.getString("NetworkSettings.overrideProxyDescription"),
                    all(network.getContentPane(), JLabel.class).get(0).getText());
            assertTrue(address.isEnabled() && port.isEnabled() && !script.isEnabled());
            address.setText("proxy.example");
            // A port of 70000 is refused as a whole, leaving the field empty, before a valid port
            // is typed.
            port.setText("70000");
            assertEquals("", port.getText());
            port.setText("8080");
            button(network, "Bypass proxy server for local addresses").doClick();
            button(network, "OK").doClick();
            return null;
        });
        Properties stored = saved();
        // OK writes the settings at once; "1" is the stored value of the proxy-server choice.
        assertEquals("1", stored.getProperty(NetworkSettingsPanel.PROXY_SELECTION_PREF));
        assertEquals("proxy.example", stored.getProperty(NetworkSettingsPanel.HTTP_PROXY_ADDRESS_PREF));
        assertEquals("8080", stored.getProperty(NetworkSettingsPanel.HTTP_PROXY_PORT_PREF));
        assertEquals("true", stored.getProperty(NetworkSettingsPanel.PROXY_BYPASS_PROXY_SERVER_FOR_LOCAL_ADDRESSES_PREF));

        // The returned dialog is not kept: the rest of the test goes on using the first instance
        // and its fields, so the panel is expected to show the same dialog again.
        clickToOpen(backPanel, "Network Settings...", NetworkSettingsPanel.class);
        onEdt(() -> {
            button(network, "Use automatic proxy configuration script").doClick();
            assertTrue(script.isEnabled() && !address.isEnabled());
            script.setText("http://config.example/proxy.pac");
            button(network, "Cancel").doClick();
            return null;
        });
        // Cancel leaves the file as it was and resets the dialog: on reopening the script text is
        // gone and the earlier choice is selected.
        assertEquals(stored, saved());
        clickToOpen(backPanel, "Network Settings...", NetworkSettingsPanel.class);
        assertEquals("", onEdt(script::getText));
        assertTrue(onEdt(() -> button(network, "Use proxy server").isSelected()));
    }

    @Test
    void advancedProxySettingsGoBackThroughTheNetworkDialog() throws Exception {
        open(false);
        NetworkSettingsPanel network = clickToOpen(backPanel, "Network Settings...", NetworkSettingsPanel.class);
        click(network, "Use proxy server");
        List<JTextField> fields = all(network.getContentPane(), JTextField.class);
        onEdt(() -> {
            fields.get(0).setText("proxy.example.org");
            fields.get(1).setText("8080");
            return null;
        });
        // The Advanced dialog opens with the HTTP address and port already typed in the network
        // dialog, before any OK.
        ProxySettingsPanel proxies = clickToOpen(network, "Advanced...", ProxySettingsPanel.class);
        List<JTextField> rows = all(proxies.getContentPane(), JTextField.class);
        onEdt(() -> {
            assertEquals("proxy.example.org", rows.get(0).getText());
            assertEquals("8080", rows.get(1).getText());
            rows.get(0).setText("http.example");
            rows.get(1).setText("3128");
            rows.get(6).setText("socks.example");
            // With one proxy for all protocols, fields 2 to 5 are disabled while the SOCKS address
            // at index 6 stays enabled.
            button(proxies, "Use the same proxy server for all protocols").doClick();
            for (int i = 2; i < 6; i++) {
                assertFalse(rows.get(i).isEnabled(), "row field " + i);
            }
            assertTrue(rows.get(6).isEnabled());
            all(proxies.getContentPane(), JTextPane.class).get(0).setText("localhost;intranet");
            button(proxies, "OK").doClick();
            // The Advanced OK copies the HTTP values back into the network dialog, and the network
            // OK then saves the settings of both dialogs.
            assertEquals("http.example", fields.get(0).getText());
            assertEquals("3128", fields.get(1).getText());
            button(network, "OK").doClick();
            return null;
        });
        Properties stored = saved();
        assertEquals("http.example", stored.getProperty(ProxySettingsPanel.HTTP_PROXY_ADDRESS_PREF));
        assertEquals("3128", stored.getProperty(ProxySettingsPanel.HTTP_PROXY_PORT_PREF));
        assertEquals("socks.example", stored.getProperty(ProxySettingsPanel.SOCKS_PROXY_ADDRESS_PREF));
        assertEquals("true", stored.getProperty(ProxySettingsPanel.USE_SAME_PROXY_SERVER_PREF));
        assertEquals("localhost;intranet", stored.getProperty(ProxySettingsPanel.DO_NOT_USE_PROXY_SERVER_ADDRESS_LIST_PREF));
    }

    @Test
    void clearCacheEmptiesTheCacheFolder() throws Exception {
        // A nested folder and a file, so the purge must remove subtrees too; the cache folder
        // itself must survive.
        Files.createDirectories(cache.resolve("app/lib"));
        Files.writeString(cache.resolve("app/lib/a.jar"), "a");
        Files.writeString(cache.resolve("index"), "i");
        open(false);
        click(backPanel, "Clear Cache...");
        waitForPurge();
        assertTrue(Files.isDirectory(cache));
        try (var left = Files.list(cache)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void aLargeCacheShowsProgressThatCanBeCancelled() throws Exception {
        // 5000 entries keep the purge running long enough that the progress window is still up
        // when the checks below run.
        for (int i = 0; i < 5000; i++) {
            Files.createFile(cache.resolve("entry" + i));
        }
        open(false);
        onEdt(() -> {
            button(backPanel, "Clear Cache...").doClick();
            // isOkayToShutdown turns false as soon as the click starts the purge.
            assertFalse(backPanel.isOkayToShutdown());
            JWindow progress = null;
            for (Window window : Window.getWindows()) {
                if (window instanceof JWindow && window.isShowing()) {
                    progress = (JWindow) window;
                }
            }
            assertNotNull(progress, "no progress window");
            // doClick(0) presses with no hold time; the last showing JWindow found is taken as the
            // progress window.
            button(progress, "Cancel").doClick(0);
            return null;
        });
        waitForPurge();
        try (var left = Files.list(cache)) {
            // Entries left behind show the cancel stopped the purge part way.
            assertTrue(left.count() > 0, "cancel did not stop the purge");
        }
    }

    @Test
    void checkForUpdatesTellsTheParent() throws Exception {
        open(false);
        PrintStream out = System.out;
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The click runs synchronously inside onEdt, so whatever it prints reaches the buffer
        // before System.out is restored; trim drops the line ending.
        System.setOut(new PrintStream(sent, true));
        try {
            click(backPanel, "Check for Updates...");
        } finally {
            System.setOut(out);
        }
        assertEquals("update", sent.toString().trim());
    }

    @Test
    void javaConsoleChoiceIsSavedAndShownAgain() throws Exception {
        open(false);
        assertTrue(onEdt(() -> button(backPanel, "Do not start console").isSelected()));
        click(backPanel, "Show console");
        // The radio choice is saved at once, without an OK, as "0" for showing the console.
        assertEquals("0", saved().getProperty("javaConsoleSelection"));
        // Reopening builds a new UtilityProperties from the file, so the choice must come back
        // from disk.
        closeWindows();
        open(false);
        assertTrue(onEdt(() -> button(backPanel, "Show console").isSelected()));
    }

    @Test
    void adminHasNoNetworkOrUpdateControls() throws Exception {
        open(true);
        onEdt(() -> {
            // Admin mode leaves out the network and update buttons but keeps Clear Cache.
            assertNull(button(backPanel, "Network Settings..."));
            assertNull(button(backPanel, "Check for Updates..."));
            assertNotNull(button(backPanel, "Clear Cache..."));
            return null;
        });
    }

    @Test
    void closingTheWindowSavesTheSettings() throws Exception {
        open(false);
        // Set in memory only; it must reach the file through the closing handler.
        properties.setSetting("closedWith", "window");
        onEdt(() -> {
            backPanel.dispatchEvent(new WindowEvent(backPanel, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // An empty task queued after the closing event waits until the events posted so far,
        // including any the handler queued, have run.
        onEdt(() -> null);
        assertFalse(backPanel.isDisplayable());
        assertEquals("window", saved().getProperty("closedWith"));
    }
}

/*
 * Shows maintenance controls: a network-settings button, a cache-clear button, an update-check
 * button and a three-way choice for the Java console. When admin is set, the network and update
 * rows are replaced by blank labels. The constructor only stores the properties, cache path and
 * admin flag; createContent must then be called once to build the widgets, load the saved console
 * choice, wire the listeners and lay out the grid. Clearing the cache first counts the cache
 * entries up to 100 on the calling thread and shows a progress window when that limit is reached.
 * It then deletes everything below the cache root on a background PurgeThread, and the volatile
 * okayToShutdown flag stays false for the length of the purge.
 */
package com.melnofen.launcher.utility;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Display the Advanced panel
 */
@SuppressWarnings("serial")
public class AdvancedPanel extends JPanel {

    /**
     * These display strings are fixed in English; only the progress window's message and cancel
     * label come from i18n.
     */
    private String configureNetworkSettingsString = "Configure network settings";
    private String networkSettingButtonString = "Network Settings...";
    private String clearYourJavaCacheString = "Clear your Java cache to resolve some issues";
    private String clearCacheButtonString = "Clear Cache...";
    private String checkForTheLatestCollaborateLauncherUpdatesString = "Check for the latest Collaborate Launcher updates";
    private String checkForUpdatesButtonString = "Check for Updates...";
    private String javaConsoleSettingsTitle = "Java Console Settings";
    private String showConsoleString = "Show console";
    private String hideConsoleString = "Hide console";
    private String doNotStartConsoleString = "Do not start console";

    /**
     * These are setting keys stored in UtilityProperties; the console key holds one of the three
     * values below.
     */
    public final String AUTOMATICALLY_DOWNLOAD_UPDATES_PREF = "automaticallyDownloadUpdates";
    public final String JAVA_CONSOLE_SELECTION_PREF = "javaConsoleSelection";
    /**
     * These are final with constant initializers, so they are compile-time constants and can serve
     * as case labels in createContent's switch. The values 0, 1 and 2 are what gets written to the
     * console setting.
     */
    public final int JAVA_CONSOLE_SHOW = 0;
    public final int JAVA_CONSOLE_HIDE = 1;
    public final int JAVA_CONSOLE_DO_NOT_START = 2;

    private final I18nLite i18n;

    private UtilityProperties properties;
    private Path jwsCachePath;

    private JLabel configureLabel;
    private JLabel fillConfigureLabel;
    private JButton networkSettingsButton;
    private JLabel clearCacheLabel;
    private JButton clearCacheButton;
    private JLabel checkForLatestLabel;
    private JLabel fillCheckForLatestLabel;
    private JButton checkForUpdatesButton;
    private ButtonGroup consoleButtonGroup;
    private JRadioButton showConsoleButton;
    private JRadioButton hideConsoleButton;
    private JRadioButton doNotStartConsoleButton;

    /**
     * True while no purge is running. It is cleared on the event thread before a PurgeThread
     * starts and set again in that thread's finally block, hence volatile.
     */
    private volatile boolean okayToShutdown = true;

    /**
     * Created on the first click of the network button and reused afterwards, so its state
     * persists between openings.
     */
    private NetworkSettingsPanel networkSettingsPanel = null;

    /**
     * When true, the network and update controls are never created and their fields stay null;
     * blank filler labels take their grid places instead.
     */
    private boolean admin = false;

    AdvancedPanel(final UtilityProperties properties, final Path jwsCachePath, final boolean admin) {
        super();
        this.properties = properties;
        this.jwsCachePath = jwsCachePath;
        i18n = I18nLite.getInstance(this);
        this.admin = admin;
    }

    public boolean isOkayToShutdown() {
        return okayToShutdown;
    }

    /**
     * The admin branches here decide which components exist. layOutContent and the listener wiring
     * test the same flag, so all three places must agree, or an add or addActionListener call
     * would reach a null field.
     */
    protected void createContent() {
        if (!admin) {
            configureLabel = new JLabel(configureNetworkSettingsString, JLabel.LEFT);
            networkSettingsButton = new JButton(networkSettingButtonString);
        } else {
            fillConfigureLabel = new JLabel("", JLabel.LEFT);
        }

        clearCacheLabel = new JLabel(clearYourJavaCacheString, JLabel.LEFT);
        clearCacheButton = new JButton(clearCacheButtonString);

        if (!admin) {
            checkForLatestLabel = new JLabel(checkForTheLatestCollaborateLauncherUpdatesString, JLabel.LEFT);
            checkForUpdatesButton = new JButton(checkForUpdatesButtonString);
        } else {
            fillCheckForLatestLabel = new JLabel("", JLabel.LEFT);
        }

        consoleButtonGroup = new ButtonGroup();

        showConsoleButton = new JRadioButton(showConsoleString);
        showConsoleButton.setOpaque(false);
        consoleButtonGroup.add(showConsoleButton);

        hideConsoleButton = new JRadioButton(hideConsoleString);
        hideConsoleButton.setOpaque(false);
        consoleButtonGroup.add(hideConsoleButton);

        doNotStartConsoleButton = new JRadioButton(doNotStartConsoleString);
        doNotStartConsoleButton.setOpaque(false);
        consoleButtonGroup.add(doNotStartConsoleButton);

        if (!admin) {
            properties.getBooleanSetting(AUTOMATICALLY_DOWNLOAD_UPDATES_PREF, false);
        }
        // A missing console setting defaults to JAVA_CONSOLE_DO_NOT_START.
        final int javaConsoleSelection = properties.getIntegerSetting(JAVA_CONSOLE_SELECTION_PREF, JAVA_CONSOLE_DO_NOT_START);

        // Any stored value other than 0 or 1, e.g. 7, selects "Do not start console" through the
        // default branch.
        switch (javaConsoleSelection) {
            case JAVA_CONSOLE_SHOW:
                showConsoleButton.setSelected(true);
                break;
            case JAVA_CONSOLE_HIDE:
                hideConsoleButton.setSelected(true);
                break;
            case JAVA_CONSOLE_DO_NOT_START:
            default:
                doNotStartConsoleButton.setSelected(true);
                break;
        }

        if (!admin) {
            // On the first click the dialog is created, sized and centred on this panel; later
            // clicks only make it visible again.
            networkSettingsButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent actionEvent) {
                    if (networkSettingsPanel == null) {
                        networkSettingsPanel = new NetworkSettingsPanel();
                        networkSettingsPanel.createContent(properties);
                        networkSettingsPanel.pack();
                        networkSettingsPanel.setLocationRelativeTo(AdvancedPanel.this);
                    }
                    networkSettingsPanel.setVisible(true);
                }
            });
        }

        clearCacheButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                clearWebStartCache();
            }
        });

        if (!admin) {
            checkForUpdatesButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent actionEvent) {
                    checkForUpdateNow();
                }
            });
        }

        showConsoleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                // The ButtonGroup keeps exactly one radio button selected. Each listener writes
                // its own value and saves the properties immediately, so a choice persists without
                // any separate apply step.
                if (showConsoleButton.isSelected()) {
                    properties.setSetting(JAVA_CONSOLE_SELECTION_PREF, JAVA_CONSOLE_SHOW);
                    properties.saveAppProperties();
                }
            }
        });
        hideConsoleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                if (hideConsoleButton.isSelected()) {
                    properties.setSetting(JAVA_CONSOLE_SELECTION_PREF, JAVA_CONSOLE_HIDE);
                    properties.saveAppProperties();
                }
            }
        });
        doNotStartConsoleButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent actionEvent) {
                if (doNotStartConsoleButton.isSelected()) {
                    properties.setSetting(JAVA_CONSOLE_SELECTION_PREF, JAVA_CONSOLE_DO_NOT_START);
                    properties.saveAppProperties();
                }
            }
        });

        layOutContent();
    }

    /**
     * Builds a two-column grid row by row with one shared GridBagConstraints. Each add copies the
     * constraints, so changing gbc after an add only affects later components. Insets start at 30
     * on the left, right and top for the first row, and the top inset shrinks to 10 from the
     * second row on.
     */
    private void layOutContent() {
        setLayout(new GridBagLayout());

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;
        gbc.anchor = GridBagConstraints.BASELINE;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.weightx = 0.5;
        gbc.weighty = 0.5;

        gbc.insets.left = 30;
        gbc.insets.right = 30;
        gbc.insets.top = 30;
        gbc.insets.bottom = 10;

        if (!admin) {
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.gridwidth = 1;
            add(configureLabel, gbc);

            gbc.gridx = 1;
            gbc.gridy = row;
            gbc.gridwidth = 1;
            add(networkSettingsButton, gbc);
        } else {
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.gridwidth = 1;
            add(fillConfigureLabel, gbc);
        }

        gbc.insets.top = 10;

        gbc.gridx = 0;
        gbc.gridy = ++row;
        gbc.gridwidth = 1;
        add(clearCacheLabel, gbc);

        gbc.gridx = 1;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        add(clearCacheButton, gbc);

        if (!admin) {
            gbc.gridx = 0;
            gbc.gridy = ++row;
            gbc.gridwidth = 1;
            gbc.insets.bottom = 0;
            add(checkForLatestLabel, gbc);

            gbc.gridx = 1;
            gbc.gridy = row;
            gbc.gridwidth = 1;
            add(checkForUpdatesButton, gbc);
        }

        gbc.gridx = 0;
        gbc.gridy = ++row;
        // REMAINDER makes the console panel span to the last column.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.top = 0;
        gbc.insets.left += 15;
        gbc.insets.bottom = 10;

        // The three radio buttons share one row in equal-width cells under a titled border.
        final JPanel consolePanel = new JPanel();
        consolePanel.setOpaque(false);
        consolePanel.setLayout(new GridLayout(1, 3));
        consolePanel.add(showConsoleButton);
        consolePanel.add(hideConsoleButton);
        consolePanel.add(doNotStartConsoleButton);
        consolePanel.setBorder(BorderFactory.createTitledBorder(javaConsoleSettingsTitle));

        // The console panel spans from the first column to the end of its row, with 30 pixels
        // above it and 25 below.
        gbc.gridx = 0;
        gbc.gridy = ++row;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets.top = 30;
        gbc.insets.left -= 15;
        gbc.insets.bottom = 25;
        add(consolePanel, gbc);

        // In admin mode a blank label fills the row under the console panel.
        if (admin) {
            gbc.gridx = 0;
            gbc.gridy = ++row;
            gbc.gridwidth = 1;
            add(fillCheckForLatestLabel, gbc);
        }
    }

    /**
     * Starts a purge of the Java Web Start cache unless the directory is absent or a purge is
     * already running. Both of those cases return without telling the user; only the first one is
     * logged.
     */
    private void clearWebStartCache() {
        if (!Files.isDirectory(jwsCachePath)) {
            Logger.getSharedInstance().println("JWS cache directory does not exist: " + jwsCachePath);
            return;
        }

        // A purge is already running, so a second click starts no second one.
        if (!okayToShutdown) {
            return;
        }

        // The flag is cleared before the thread starts, so a click that arrives before the thread
        // runs also sees a purge in progress. PurgeThread's finally block sets it back.
        okayToShutdown = false;
        Logger.getSharedInstance().println("Clearing web start cache: " + jwsCachePath);

        // The PurgeThread constructor runs here on the calling thread: it counts the cache entries
        // and may open the progress window before start hands the deletion to the new thread.
        final PurgeThread purgeThread = new PurgeThread(jwsCachePath);
        purgeThread.start();
    }

    private void checkForUpdateNow() {

        // Pass check for Update to Main - to parent process
        // so that it happens when 'admin' mode is not set
        if (!admin) {
            Main.sendMessage("update");
        }
    }

    /**
     * Undecorated progress window shown during a long purge. The purge thread polls isCancelled,
     * and setDetail and close post their UI changes to the event thread because they are called
     * from the purge thread.
     */
    private class ProgressWindow extends JWindow {

        private JLabel messageLabel;
        private JProgressBar progressBar;
        private JLabel detailLabel;
        private JButton cancelBtn;

        /**
         * Written by the cancel button on the event thread and read by the purge thread, hence
         * volatile.
         */
        private volatile boolean cancelled = false;

        public ProgressWindow(final Window parent, final String messageStr, final String detailStr) {
            super(parent);

            getContentPane().setBackground(Color.WHITE);
            getContentPane().setLayout(new BorderLayout());

            ((JComponent) getContentPane()).setBorder(BorderFactory.createLineBorder(Color.BLACK, 2, true));

            messageLabel = new JLabel(messageStr, JLabel.CENTER);
            progressBar = new JProgressBar();
            detailLabel = new JLabel(detailStr, JLabel.RIGHT);
            cancelBtn = new JButton(i18n.getString("AdvancedPanel.Progress.cancelButton"));
            cancelBtn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    // Cancel only raises the flag. The walk stops at the purge visitor's next
                    // callback, and entries already deleted stay deleted.
                    cancelled = true;
                    cancelBtn.setEnabled(false); // disable myself
                    Logger.getSharedInstance().println("Cancelling clearing of JWS cache");
                }
            });

            Font temp = messageLabel.getFont();

            // The message text is two points larger and bold, and the detail text is two points
            // smaller.
            messageLabel.setFont(temp.deriveFont(temp.getSize() + 2.0f).deriveFont(Font.BOLD));

            temp = detailLabel.getFont();
            detailLabel.setFont(temp.deriveFont(temp.getSize() - 2.0f));

            progressBar.setIndeterminate(true);
            // The bar is four fifths of the parent window's width, e.g. 400 pixels for a 500-pixel
            // window, at a fixed height of 18.
            final int pbw = parent.getWidth() * 4 / 5;
            progressBar.setPreferredSize(new Dimension(pbw, 18));

            final JPanel mainpanel = new JPanel(new BorderLayout(12, 12));
            mainpanel.setOpaque(false);
            mainpanel.setBorder(BorderFactory.createEmptyBorder(12, 24, 12, 24));

            mainpanel.add(messageLabel, BorderLayout.NORTH);
            mainpanel.add(progressBar, BorderLayout.CENTER);
            mainpanel.add(detailLabel, BorderLayout.SOUTH);

            final JPanel bpanel = new JPanel(new FlowLayout());
            bpanel.setOpaque(false);
            bpanel.add(cancelBtn);

            getContentPane().add(mainpanel, BorderLayout.CENTER);
            getContentPane().add(bpanel, BorderLayout.SOUTH);
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void setDetail(final String info) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    detailLabel.setText(info);
                }
            });
        }

        public void close() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setVisible(false);
                    dispose();
                }
            });
        }
    }

    /**
     * Background thread that deletes the cache tree. The progress window exists only when the
     * counting walk in the constructor reached its limit.
     */
    private class PurgeThread extends Thread {

        private Path rootDir = null;
        private ProgressWindow progress = null;

        public PurgeThread(final Path rootDir) {
            super("Bb Purge Cache Thread");
            this.rootDir = rootDir;

            // The counting walk stops after 101 visits, so deciding whether to show progress stays
            // cheap on large caches. Any error here is printed; if it happens before the window is
            // created, the purge runs without one.
            try {
                final CounterVisitor visitor = new CounterVisitor(100);
                Files.walkFileTree(rootDir, visitor);
                if (visitor.isLimitReached()) {
                    progress = new ProgressWindow(SwingUtilities.getWindowAncestor(AdvancedPanel.this),
                            i18n.getString("AdvancedPanel.Progress.messageString"), rootDir.getFileName().toString());
                    progress.pack();
                    progress.setLocationRelativeTo(AdvancedPanel.this);
                    progress.setVisible(true);
                }
            } catch (final Throwable t) {
                t.printStackTrace();
            }
            // Lowered to one below normal priority, which is 4 with the standard constants.
            setPriority(Thread.NORM_PRIORITY - 1);
        }

        @Override
        public void run() {
            try {
                final PurgeVisitor visitor = new PurgeVisitor(rootDir, progress);
                // The finally block closes any progress window and clears the running state, even
                // when the walk throws.
                Files.walkFileTree(rootDir, visitor);
            } catch (final Exception ex) {
                ex.printStackTrace();
            } finally {
                if (progress != null) {
                    progress.close();
                }
                okayToShutdown = true;
            }
        }
    }

    /**
     * Counts visited entries and stops the walk once the count passes the limit. Every pre-visited
     * directory, visited file and failed visit adds one; leaving a directory adds nothing.
     */
    private class CounterVisitor implements FileVisitor<Path> {

        private int limit;
        private int count = 0;

        public CounterVisitor(final int limit) {
            this.limit = limit;
        }

        /**
         * True when at least limit entries were counted. With a limit of 100, a tree of exactly
         * 100 entries (root included) counts 100 and returns true, 99 entries return false, and
         * larger trees stop counting at 101.
         */
        public boolean isLimitReached() {
            return count >= limit;
        }

        @Override
        public FileVisitResult preVisitDirectory(final Path path, final BasicFileAttributes bfa) throws IOException {
            count++;
            if (count > limit) {
                return FileVisitResult.TERMINATE;
            } else {
                return FileVisitResult.CONTINUE;
            }
        }

        @Override
        public FileVisitResult visitFile(final Path path, final BasicFileAttributes bfa) throws IOException {
            count++;
            if (count > limit) {
                return FileVisitResult.TERMINATE;
            } else {
                return FileVisitResult.CONTINUE;
            }
        }

        @Override
        public FileVisitResult visitFileFailed(final Path path, final IOException ioe) throws IOException {
            count++;
            if (count > limit) {
                return FileVisitResult.TERMINATE;
            } else {
                return FileVisitResult.CONTINUE;
            }
        }

        @Override
        public FileVisitResult postVisitDirectory(final Path path, final IOException ioe) throws IOException {
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * Deletes files as they are visited and each directory after its contents, leaving the root
     * directory itself in place. When there is a progress window, each step first checks its
     * cancel flag.
     */
    private class PurgeVisitor implements FileVisitor<Path> {

        private Path rootDir;
        private ProgressWindow progress;

        public PurgeVisitor(final Path rootDir, final ProgressWindow progress) {
            this.rootDir = rootDir;
            this.progress = progress;
        }

        @Override
        public FileVisitResult preVisitDirectory(final Path path, final BasicFileAttributes bfa) throws IOException {
            if (progress != null) {
                if (progress.isCancelled()) {
                    return FileVisitResult.TERMINATE;
                }

                // The detail is the path relative to the root's parent, so it starts with the
                // root's own name. For example, root /tmp/cache and directory /tmp/cache/a show
                // "cache/a", matching the window's initial detail.
                final Path parent = rootDir.getParent();
                progress.setDetail(parent.relativize(path).toString());
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(final Path path, final BasicFileAttributes bfa) throws IOException {
            if (progress != null && progress.isCancelled()) {
                return FileVisitResult.TERMINATE;
            }
            // A deletion failure is logged and the purge goes on with the other entries.
            tryDelete(path);
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(final Path path, final IOException ioe) throws IOException {
            // Logs the failure and prints the trace; the null check guards only the print.
            Logger.getSharedInstance().exception(ioe, "Error visiting: " + path);
            if (ioe != null) {
                ioe.printStackTrace();
            }

            if (progress != null && progress.isCancelled()) {
                return FileVisitResult.TERMINATE;
            }

            // Do not abort purge here
            Logger.getSharedInstance().println("Attempting to delete anyway...");
            // Deletion is tried even when the entry could not be visited.
            tryDelete(path);

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(final Path path, final IOException ioe) throws IOException {
            if (progress != null && progress.isCancelled()) {
                return FileVisitResult.TERMINATE;
            }
            // The root is compared with isSameFile and skipped, so only its contents are removed.
            // A directory that still holds entries because a delete failed makes Files.delete
            // throw, and tryDelete logs that.
            if (!Files.isSameFile(path, rootDir)) {
                tryDelete(path);
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * Failures are logged per entry and never propagate, so one undeletable entry does not
         * stop the walk.
         */
        private void tryDelete(final Path path) {
            try {
                Files.delete(path);
            } catch (final IOException ioe) {
                Logger.getSharedInstance().exception(ioe, "Error deleting: " + path);
            }
        }
    }
}

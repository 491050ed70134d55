/*
 * Builds a settings tab with three action rows (network settings, clearing the Java Web Start
 * cache, checking for updates) and a radio group for the Java console mode, which is read from and
 * saved to UtilityProperties. After constructing the panel, the caller must call createContent.
 * That call builds the widgets, selects the stored console mode, wires the listeners and lays
 * everything out. Clearing the cache hands the work to a PurgeThread, which walks the cache
 * directory with PurgeVisitor and deletes its contents; a CounterVisitor pass runs first and
 * decides whether a cancellable ProgressWindow is shown. The volatile okayToShutdown flag is false
 * while a purge runs, and isOkayToShutdown exposes it to the owning dialog.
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class AdvancedPanel extends JPanel
{
	/**
	 * These fixed strings label the widgets directly; unlike the progress window text, they are
	 * not looked up through i18n.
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

	public final String AUTOMATICALLY_DOWNLOAD_UPDATES_PREF = "automaticallyDownloadUpdates";
	public final String JAVA_CONSOLE_SELECTION_PREF = "javaConsoleSelection";
	public final int JAVA_CONSOLE_SHOW = 0;
	public final int JAVA_CONSOLE_HIDE = 1;
	public final int JAVA_CONSOLE_DO_NOT_START = 2;
	
	private final I18nLite i18n;

	private UtilityProperties properties;

    private Path jwsCachePath;

	/**
	 * True when no purge is running. It is cleared on the event thread in clearWebStartCache and
	 * set back on the purge thread in PurgeThread's finally block, so volatile makes each write
	 * visible to the other thread.
	 */
	private volatile boolean okayToShutdown = true;

	AdvancedPanel(UtilityProperties properties, Path jwsCachePath)
	{
		super();
		this.properties = properties;
        this.jwsCachePath = jwsCachePath;
		i18n = I18nLite.getInstance(this);
	}

	public boolean isOkayToShutdown()
	{
		return okayToShutdown;
	}
	
	private JLabel configureLabel;
	private JButton networkSettingsButton;
	private JLabel clearCacheLabel;
	private JButton clearCacheButton;
	private JLabel checkForLatestLabel;
	private JButton checkForUpdatesButton;

	private ButtonGroup consoleButtonGroup;
	private JRadioButton showConsoleButton;
	private JRadioButton hideConsoleButton;
	private JRadioButton doNotStartConsoleButton;

	/**
	 * Must run once after construction and before the panel is shown, because every widget field
	 * stays null until it does.
	 */
	protected void createContent()
	{
		configureLabel = new JLabel(configureNetworkSettingsString, SwingConstants.LEFT);
		networkSettingsButton = new JButton(networkSettingButtonString);
		clearCacheLabel = new JLabel(clearYourJavaCacheString, SwingConstants.LEFT);
		clearCacheButton = new JButton(clearCacheButtonString);
		checkForLatestLabel = new JLabel(checkForTheLatestCollaborateLauncherUpdatesString, SwingConstants.LEFT);
		checkForUpdatesButton = new JButton(checkForUpdatesButtonString);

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

		properties.getBooleanSetting(AUTOMATICALLY_DOWNLOAD_UPDATES_PREF, false);

		// A missing setting reads as do-not-start.
		int javaConsoleState = properties.getIntegerSetting(JAVA_CONSOLE_SELECTION_PREF, JAVA_CONSOLE_DO_NOT_START);

		// Any stored value other than 0 or 1, for example 5, falls to the default branch and
		// selects do-not-start, so exactly one radio button ends up selected.
		switch (javaConsoleState)
		{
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
		
		networkSettingsButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The panel is created and packed on the first click only and then kept, so later
				// clicks reshow the same instance without calling createContent again.
				if (networkSettingsPanel == null)
				{
					networkSettingsPanel = new NetworkSettingsPanel();
					networkSettingsPanel.createContent(properties);
					networkSettingsPanel.pack();
					networkSettingsPanel.setLocationRelativeTo(AdvancedPanel.this);
				}

				networkSettingsPanel.setVisible(true);
			}
		});

		clearCacheButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
                clearWebStartCache();
			}});

		checkForUpdatesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
                checkForUpdateNow();
			}});
		
		showConsoleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Each console listener writes its value and calls saveAppProperties at once, so
				// the choice is stored even before the dialog closes.
				if (showConsoleButton.isSelected())
                {
					properties.setSetting(JAVA_CONSOLE_SELECTION_PREF, JAVA_CONSOLE_SHOW);
					properties.saveAppProperties();
                }
			}
		});
		
		hideConsoleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (hideConsoleButton.isSelected())
                {
					properties.setSetting(JAVA_CONSOLE_SELECTION_PREF, JAVA_CONSOLE_HIDE);
					properties.saveAppProperties();
                }
			}
		});

		doNotStartConsoleButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (doNotStartConsoleButton.isSelected())
                {
					properties.setSetting(JAVA_CONSOLE_SELECTION_PREF, JAVA_CONSOLE_DO_NOT_START);
					properties.saveAppProperties();
                }
			}
		});
		
		// Layout must come after the widgets exist, since layOutContent adds these fields to the
		// panel.
		layOutContent();
	}

	/**
	 * The method that lays out the content of the panel.
	 */
	private void layOutContent()
	{
		// Column 0 holds the labels and column 1 the buttons, and weights of 0.5 split the extra
		// space evenly between them.
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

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

		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		add(configureLabel, gbc);

		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		add(networkSettingsButton, gbc);

		gbc.insets.top = 10;

		gbc.gridx = 0;
		gbc.gridy = ++row;
		gbc.gridwidth = 1;
		add(clearCacheLabel, gbc);

		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		add(clearCacheButton, gbc);

		gbc.gridx = 0;
		gbc.gridy = ++row;
		gbc.gridwidth = 1;
		gbc.insets.bottom = 0;
		add(checkForLatestLabel, gbc);

		gbc.gridx = 1;
		gbc.gridy = row;
		gbc.gridwidth = 1;
		add(checkForUpdatesButton, gbc);

		gbc.gridx = 0;
		gbc.gridy = ++row;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets.top = 0;
		gbc.insets.left += 15;
		gbc.insets.bottom = 10;
		// The three radio buttons sit side by side in equal GridLayout cells inside a titled
		// border, and setOpaque(false) lets the tab background show through.
		JPanel subPanel = new JPanel();
		subPanel.setOpaque(false);
		subPanel.setLayout(new GridLayout(1, 3));
		subPanel.add(showConsoleButton);
		subPanel.add(hideConsoleButton);
		subPanel.add(doNotStartConsoleButton);
		subPanel.setBorder(BorderFactory.createTitledBorder(javaConsoleSettingsTitle));

		gbc.gridx = 0;
		gbc.gridy = ++row;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets.top = 30;
		gbc.insets.left -= 15;
		gbc.insets.bottom = 25;
		add(subPanel, gbc);
	}

	private NetworkSettingsPanel networkSettingsPanel = null;

	private void clearWebStartCache()
    {
        // A path that is missing or is not a directory is only logged, and no purge starts.
        if (!Files.isDirectory(jwsCachePath))
            Logger.getSharedInstance().println("JWS cache directory does not exist: " + jwsCachePath);
        else if (okayToShutdown)	// no second purge while one runs
        {
			// The flag is cleared before the thread starts, so isOkayToShutdown already reports
			// false while the constructor is still counting; PurgeThread restores it.
			okayToShutdown = false;
			Logger.getSharedInstance().println("Clearing web start cache: " + jwsCachePath);
			// The PurgeThread constructor runs here on the event thread, so the counting walk and
			// any progress window setup finish before the purge thread starts.
			new PurgeThread(jwsCachePath).start();
        }
	}
	
	private void checkForUpdateNow()
	{
		// Only forwards an "update" message through Main.sendMessage; no update check runs in this
		// class.
		Main.sendMessage("update");
	}

	/**
	 * An undecorated window tied to the owner that shows a message, an indeterminate bar, the
	 * current item and a Cancel button. It is built on the event thread, while isCancelled,
	 * setDetail and close are called from the purge thread.
	 */
	private class ProgressWindow extends JWindow
	{
		private JLabel messageLabel;
		private JProgressBar progressBar;
		private JLabel detailLabel;
		private JButton cancelBtn;

		/**
		 * Written by the Cancel listener on the event thread and read by PurgeVisitor on the purge
		 * thread.
		 */
		private volatile boolean cancelled = false;

		public ProgressWindow(Window owner, String message, String detail)
		{
			super(owner);

			getContentPane().setBackground(Color.WHITE);
			getContentPane().setLayout(new BorderLayout());
			((JComponent)getContentPane()).setBorder(BorderFactory.createLineBorder(Color.BLACK, 2, true));

			messageLabel = new JLabel(message, SwingConstants.CENTER);
			progressBar = new JProgressBar();
			detailLabel = new JLabel(detail, SwingConstants.RIGHT);
			cancelBtn = new JButton(i18n.getString("AdvancedPanel.Progress.cancelButton"));

			cancelBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Only sets the flag, so the purge stops at its next visitor callback.
					// Disabling the button keeps a second click from logging the cancel again.
					cancelled = true;
					cancelBtn.setEnabled(false);
					Logger.getSharedInstance().println("Cancelling clearing of JWS cache");
				}});

			Font f = messageLabel.getFont();
			// The message becomes two points larger and bold, and the detail two points smaller; a
			// 12-point default gives 14 bold and 10.
			messageLabel.setFont(f.deriveFont(f.getSize() + 2.0f).deriveFont(Font.BOLD));
			f = detailLabel.getFont();
			detailLabel.setFont(f.deriveFont(f.getSize() - 2.0f));

			progressBar.setIndeterminate(true);
			// The bar is four fifths of the owner's width, so an owner 500 pixels wide gives a bar
			// of 400 pixels.
			int w = owner.getWidth() * 4 / 5;
			progressBar.setPreferredSize(new Dimension(w, 18));

			JPanel wrapper = new JPanel(new BorderLayout(12, 12));
			wrapper.setOpaque(false);
			wrapper.setBorder(BorderFactory.createEmptyBorder(12, 24, 12, 24));
			wrapper.add(messageLabel, BorderLayout.NORTH);
			wrapper.add(progressBar, BorderLayout.CENTER);
			wrapper.add(detailLabel, BorderLayout.SOUTH);
			
			JPanel btnPanel = new JPanel(new FlowLayout());
			btnPanel.setOpaque(false);
			btnPanel.add(cancelBtn);
			
			getContentPane().add(wrapper, BorderLayout.CENTER);
			getContentPane().add(btnPanel, BorderLayout.SOUTH);
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public void setDetail(final String detail)
		{
			// setDetail is called from the purge thread, so the label change is posted to the
			// event thread instead of being made directly.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					detailLabel.setText(detail);
				}});
		}

		public void close()
		{
			// Posted to the event thread like setDetail, since the purge thread calls close from
			// its finally block.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run()
				{
					setVisible(false);
					dispose();
				}});
		}
	}

	/**
	 * Deletes a directory's contents on its own thread. The constructor counts the entries and may
	 * show a progress window; run does the deleting.
	 */
	private class PurgeThread extends Thread
	{
		private Path rootDir = null;
		private ProgressWindow progress = null;

		public PurgeThread(Path dir)
		{
			super("Bb Purge Cache Thread");
			rootDir = dir;

			try
			{
				// The root and each subdirectory, file and failed entry count one each, and the
				// walk stops once the count would pass 100. A tree of 100 or more entries ends
				// with a count of 100 or 101 and shows the window. A tree of 40 entries leaves a
				// count of 40, so no window appears.
				CounterVisitor visitor = new CounterVisitor(100);
				Files.walkFileTree(dir, visitor);

				if (visitor.isLimitReached())
				{
					progress = new ProgressWindow(
						SwingUtilities.getWindowAncestor(AdvancedPanel.this),
						i18n.getString("AdvancedPanel.Progress.messageString"),
						dir.getFileName().toString());

					progress.pack();
					progress.setLocationRelativeTo(AdvancedPanel.this);
					progress.setVisible(true);
				}
			}
			catch (Throwable t)
			{
				// A failure while counting or setting up the window is only printed. The thread is
				// still built, and run purges without a window if none was created.
				t.printStackTrace();
			}

			// Runs one step below normal priority, so the purge is scheduled behind
			// normal-priority threads.
			setPriority(NORM_PRIORITY - 1);
		}

		@Override
		public void run()
		{
			try
			{
				PurgeVisitor visitor = new PurgeVisitor(rootDir, progress);
				Files.walkFileTree(rootDir, visitor);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Runs whether the walk finished, was cancelled or threw, so the window always
				// closes and a later click can start another purge.
				if (progress != null)
					progress.close();

				okayToShutdown = true;
			}
		}
	}

	private class CounterVisitor implements FileVisitor<Path>
	{
		private int limit;
		private int count = 0;

		public CounterVisitor(int limit)
		{
			super();
			this.limit = limit;
		}

		public boolean isLimitReached()
		{
			return (count >= limit);
		}

		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
		{
			// Each callback increments count before the test, so count is the number of entries
			// seen, plus one when the limit is exceeded.
			if (++count > limit)
				return FileVisitResult.TERMINATE;

			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
		{
			if (++count > limit)
				return FileVisitResult.TERMINATE;

			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException
		{
			if (++count > limit)
				return FileVisitResult.TERMINATE;

			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException exception) throws IOException
		{
			// Directories are counted once, when entered, so leaving one adds nothing.
			return FileVisitResult.CONTINUE;
		}
	}

	/**
	 * Deletes from the bottom up: each file as it is visited and each directory after its
	 * contents, keeping rootDir itself. With a progress window, each callback checks the cancel
	 * flag and ends the walk once it is set; without one, nothing can cancel the walk.
	 */
	private class PurgeVisitor implements FileVisitor<Path>
	{
		private Path rootDir;
		private ProgressWindow progress;
		
		public PurgeVisitor(Path dir, ProgressWindow w)
		{
			super();

			rootDir = dir;
			progress = w;
		}

		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
		{
			if (progress != null)
			{
				if (progress.isCancelled()) return FileVisitResult.TERMINATE;
				// Shows the path relative to the root's parent, so the root's own name stays
				// visible: a root of /x/cache and a dir of /x/cache/a/b display as cache/a/b.
				progress.setDetail(rootDir.getParent().relativize(dir).toString());
			}

			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
		{
			if (progress != null && progress.isCancelled()) return FileVisitResult.TERMINATE;
			tryDelete(file);
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException
		{
			Logger.getSharedInstance().exception(exception, "Error visiting: " + file);
			if (exception != null) exception.printStackTrace();
			// After logging, the entry still goes to tryDelete unless a cancel is pending.
			if (progress != null && progress.isCancelled()) return FileVisitResult.TERMINATE;
			Logger.getSharedInstance().println("Attempting to delete anyway...");
			tryDelete(file);
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException exception) throws IOException
		{
			if (progress != null && progress.isCancelled()) return FileVisitResult.TERMINATE;
			// Runs after the directory's contents were visited, so deleting it succeeds only if
			// they were all removed. The root is matched with isSameFile and never deleted, which
			// leaves an empty cache directory behind.
			if (!Files.isSameFile(dir, rootDir))
				tryDelete(dir);
			return FileVisitResult.CONTINUE;
		}

		// A failed delete is logged and the purge goes on with the other entries.
		private void tryDelete(Path path)
		{
			try
			{
				Files.delete(path);
			}
			catch (IOException e)
			{
				Logger.getSharedInstance().exception(e, "Error deleting: " + path);
			}
		}
	}
}

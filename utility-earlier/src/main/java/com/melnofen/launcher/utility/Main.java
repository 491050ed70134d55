/*
 * Runs a Swing utility process that a parent process starts and talks to. main parses three
 * required command-line values, checks the cache path, and creates one Main that builds the window
 * on the event thread. A daemon thread then reads newline-terminated commands from stdin and
 * answers on stdout. The shared Logger is initialized first and shut down by a JVM hook, and the
 * static i18n and mainInstance are set during startup.
 */
package com.melnofen.launcher.utility;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Main serves both as the event-thread task that builds the window and as the default handler that
 * ends the process on any uncaught exception.
 */
public class Main implements Runnable, Thread.UncaughtExceptionHandler {
	private static final String SETTINGS_FLAG = "-settings";
	private static final String JWS_CACHE_FLAG = "-cache";
	private static final String VERSION_FLAG = "-version";

	/**
	 * Each failure stage exits with its own negative code: bad arguments, startup failure, and
	 * uncaught runtime exception; the shutdown command exits with 0.
	 */
	private static final int ARG_ERROR     = -1;
	private static final int STARTUP_ERROR = -2;
	private static final int RUNTIME_ERROR = -3;
	
	private static I18nLite i18n;
	
	// main() method
	// __________________________________________________________________________________
	private static Main mainInstance = null;
	
	public static void main(String[] argv) {
		String settingsFile = null;
		String jwsCachePath = null;
		String version = null;
		Thread shutdownHook = null;
		
		boolean nextSettings = false;
		boolean nextCache    = false;
		boolean nextVersion  = false;

		// The hook runs on every JVM exit, including each System.exit below, so buffered log
		// output is flushed.
		shutdownHook = new Thread("Shutdown hook") {
			@Override
			public void run() {
				try {
					Logger.shutdown();
				}
				catch (Throwable t) {
					// At this point we have no place to report errors, so ignore.
				}
			}
		};
		
		try {
			// Every later Logger.getSharedInstance call, including the one in the catch block,
			// relies on this initialization.
			Logger.initialize("CollabLaunchUtility", 32768);
			Runtime.getRuntime().addShutdownHook(shutdownHook);
			i18n = I18nLite.getInstance(Main.class);
			
			// Parse command-line parameters
			//    -settings <file>    - The path to the settings xml file
			//    -cache <path>       - The JWS cache path
			//    -version <version>  - Current version of the launcher
			for (String arg: argv) {
				// A pending flag takes the next argument as its value even if it is itself a flag,
				// and a repeated flag keeps the last value. For example, "-settings -cache x" sets
				// settingsFile to "-cache", then logs "x" as unexpected. A trailing flag with no
				// value leaves its variable null.
				if (nextSettings) {
					nextSettings = false;
					settingsFile = arg;
					
				} else if (nextCache) {
					nextCache = false;
					jwsCachePath = arg;
					
				} else if (nextVersion) {
					nextVersion = false;
					version = arg;
					
				} else if (arg.equals(SETTINGS_FLAG)) {
					nextSettings = true;
					
				} else if (arg.equals(JWS_CACHE_FLAG)) {
					nextCache = true;
					
				} else if (arg.equals(VERSION_FLAG)) {
					nextVersion = true;
					
				} else {
					Logger.getSharedInstance().log("Warning: ignoring invalid/unexpected argument: '%s'", arg);
				}
			}
			
			// Each of the three values is required, and the first one missing ends the process
			// with ARG_ERROR.
			if (settingsFile == null) {
				Logger.getSharedInstance().println("No settings file specified with " + SETTINGS_FLAG);
				reportError(i18n.getString("Main.badArgumentMessage"), i18n.getString("Main.launchFailureTitle"));
				System.exit(ARG_ERROR);
			}
			
			if (jwsCachePath == null) {
				Logger.getSharedInstance().println("No JWS cache path specified with " + JWS_CACHE_FLAG);
				reportError(i18n.getString("Main.badArgumentMessage"), i18n.getString("Main.launchFailureTitle"));
				System.exit(ARG_ERROR);
			}
			
			if (version == null) {
				Logger.getSharedInstance().println("No Launcher Version specified with " + VERSION_FLAG);
				reportError(i18n.getString("Main.badArgumentMessage"), i18n.getString("Main.launchFailureTitle"));
				System.exit(ARG_ERROR);
			}
			
			// Note, it is okay if this doesn't exist.
			Path cachePath = Paths.get(jwsCachePath).toAbsolutePath();
			// Only one level of symbolic link is followed, a relative target from the link's own
			// folder. The result must be a directory, but a path that does not exist is accepted as
			// given.
			if (Files.exists(cachePath)) {
				if (Files.isSymbolicLink(cachePath)) {
					// resolveSibling resolves a relative target against the link's parent folder;
					// an absolute target replaces the path outright.
					cachePath = cachePath.resolveSibling(Files.readSymbolicLink(cachePath));
				}
				
				if (!Files.isDirectory(cachePath)) {
					Logger.getSharedInstance().println("JWS cache path is not a directory " + cachePath);
					reportError(i18n.getString("Main.badCacheDirMessage"), i18n.getString("Main.launchFailureTitle"));
					System.exit(ARG_ERROR);
				}
			}
			
			// Do final "global" initialization.
			mainInstance = new Main(settingsFile, cachePath, version);
			// Installed before the GUI is scheduled, so a failure on any thread without its own
			// handler, including the input thread, exits with RUNTIME_ERROR.
			Thread.setDefaultUncaughtExceptionHandler(mainInstance);
			
			// Launch the Swing GUI.
			SwingUtilities.invokeLater(mainInstance);
		}
		catch (Throwable t) {
			Logger.getSharedInstance().exception(t, "Starting up GUI");
			// i18n is null when I18nLite failed to load; the exit below must still be reached.
			if (i18n != null)
				reportError(i18n.getString("Main.launchExceptionMessage", t.toString()), i18n.getString("Main.launchFailureTitle"));
			System.exit(STARTUP_ERROR);
		}
	}
	
	/**
	 * Stdout is the reply channel to the parent, and the flush sends each message line at once
	 * instead of leaving it buffered.
	 */
	public static void sendMessage(String msg) {
		Logger.getSharedInstance().log("Sending message to parent: '%s'", msg);
		System.out.println(msg);
		System.out.flush();
	}
	
	private static void reportError(String text, String title) {
	}

	
	// Runnable implementation
	// __________________________________________________________________________________
	@Override
	public void run() {
		try {
			// A look-and-feel failure is only logged, and the window is still built with the
			// default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Throwable t) {
			Logger.getSharedInstance().exception(t, "Installing system PLAF");
		}
			
		try {
			backpanel = new BackPanel(configProperties, launcherVersion, jwsCachePath);

			// The thread starts only after backpanel is assigned, so a shutdown-query never finds
			// it null. As a daemon, it does not keep the JVM alive on its own.
			Thread inputThread = new Thread(new InputMonitor(), "Input Monitor");
			inputThread.setDaemon(true);
			inputThread.setPriority(Thread.NORM_PRIORITY);
			inputThread.start();
			
			backpanel.pack();
			backpanel.setLocation(100, 100);
			backpanel.setVisible(true);
		}
		catch (Throwable t) {
			Logger.getSharedInstance().exception(t, "Creating main window");
			reportError(i18n.getString("Main.launchExceptionMessage", t.toString()), i18n.getString("Main.launchFailureTitle"));
			System.exit(STARTUP_ERROR);
		}
	}
	
	// Thread.UncaughtExceptionHandler implementation
	// __________________________________________________________________________________
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Logger.getSharedInstance().exception(e, "Uncaught Exception in thread " + t);
		System.exit(RUNTIME_ERROR);
	}
	
	// Implementation
	
	private BackPanel backpanel = null;
	
	/**
	 * An IOException from loading the settings reaches main's catch and ends startup with
	 * STARTUP_ERROR.
	 */
	private Main(String settingsFilePath, Path jwsCachePath, String launcherVersion) throws IOException {
		this.settingsFilePath = settingsFilePath;
		this.jwsCachePath = jwsCachePath;
		this.launcherVersion = launcherVersion;
		this.configProperties = new UtilityProperties(settingsFilePath);
	}
	
	private String settingsFilePath = null;
	private Path jwsCachePath = null;
	private String launcherVersion = null;
	private UtilityProperties configProperties = null;
	
	private class InputMonitor implements Runnable {
		@Override
		public void run() {
			String command = null;
			// The loop ends only when readLine throws, including at end of input, or when a
			// shutdown command exits the process. Returning here leaves the window running.
			while (true) {
				try {
					command = readLine();
				}
				catch (IOException e) {
					Logger.getSharedInstance().exception(e, "Reading message from stdin");
					return;
				}
				
				// Commands are matched ignoring case, and the reply depends on whether backpanel
				// allows shutdown now.
				if (command.equalsIgnoreCase("shutdown-query")) {
					Logger.getSharedInstance().println("Received shutdown-query message");
					sendMessage(backpanel.isOkayToShutdown() ? "shutdown-go" : "shutdown-nogo");
				}
				else if (command.equalsIgnoreCase("shutdown")) {
					Logger.getSharedInstance().println("Received shutdown message");
					System.exit(0);
				}
				else {
					Logger.getSharedInstance().println("Received unrecognized message: " + command);
				}
			}
		}

		/**
		 * Reads one byte at a time, drops NUL and CR bytes, and ends the line at LF, so
		 * "shutdown\r\n" yields "shutdown". Each byte becomes one char, so a multi-byte character
		 * arrives as several chars. A last line without LF is discarded when end of input throws.
		 */
		private String readLine() throws IOException {
			StringBuilder sb = new StringBuilder();
			int code = -1;
			
			while (true) {
				code = System.in.read();
				if (code == -1) {
					// stdin was closed by the parent
					throw new EOFException("End of input on stdin");
				}
				else if (code == 0 || code == 13) {
					// burn them up.
				}
				else if (code == 10) {
					return sb.toString();
				}
				else {
					sb.append((char)code);
				}
			}
		}
	}
}

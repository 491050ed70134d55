/*
 * Starts the utility as a child process: main parses the command-line flags, checks the cache
 * folder and schedules run on the Swing event thread. run shows the BackPanel dialog and starts a
 * daemon thread that reads line commands from stdin, with replies going back to the parent on
 * stdout through sendMessage. Each startup failure that reaches an error path is logged, shown in
 * an error dialog, and ends the process with ARG_ERROR or STARTUP_ERROR. An uncaught exception in
 * any thread ends it with RUNTIME_ERROR, and once registered, a shutdown hook closes the log on
 * exit.
 */
package com.melnofen.launcher.utility;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * <p>This is the main entry point of the utility.</p>
 *
 */
public class Main implements Runnable, Thread.UncaughtExceptionHandler
{
    /**
     * This is the main entry point.
     *
     * @param args command line arguments
     */
    public static void main(String[] args)
    {
        // Each nextIs flag marks that the previous argument was a flag still waiting for its
        // value.
        String settingsFile = null, jwsCache = null, launcherVersion = null;
        boolean nextIsSettings = false, nextIsCache = false, nextIsVersion = false;

        // Add the ability to cleanly shutdown.
        Thread shutdown =
            new Thread( "Shutdown hook" )
            {
                @Override
                public void run()
                {
                    // Runs on JVM exit, including the System.exit calls below, so the log stream
                    // is closed then.
                    try { Logger.shutdown( ); } catch ( Throwable ex ) {}
                }
            };

        try
        {
            // The log is initialized first because the later error paths write through
            // Logger.getSharedInstance.
            Logger.initialize( "CollabLaunchUtility", 32 * 1024 );
            Runtime.getRuntime().addShutdownHook( shutdown );

            i18n = I18nLite.getInstance( Main.class );

            for ( String arg : args )
            {
                // A pending value is taken before any flag matching, so '-settings -cache' sets
                // the settings file to '-cache'; a value-taking flag given as the last argument
                // leaves its value null and fails the checks below.
                if ( nextIsSettings == true )           // Get settings file location
                {
                    nextIsSettings = false;
                    settingsFile = arg;
                }
                else if ( nextIsCache == true )         // Get JWS Cache folder location
                {
                    nextIsCache = false;
                    jwsCache = arg;

                } else if ( nextIsVersion == true ) {
                    nextIsVersion = false;
                    launcherVersion = arg;
                }
                else if ( arg.equals( SETTINGS_FLAG ) )
                {
                    nextIsSettings = true;
                }
                else if ( arg.equals( JWS_CACHE_FLAG ) )
                {
                    nextIsCache = true;
                }
                else if ( arg.equals( VERSION_FLAG ) )
                {
                    nextIsVersion = true;
                }
                else if ( arg.equals( ADMIN_FLAG ) )
                {
                    // Takes no value; it only sets the static admin field that is later passed to
                    // BackPanel.
                    admin = true;
                }
                else
                {
                    Logger.getSharedInstance().log( "Warning: ignoring invalid/unexpected argument: '%s'", arg );
                }
            }

            // The settings file, cache path and version are all required; only -admin is optional.
            if ( settingsFile == null )
            {
                Logger.getSharedInstance().println( "No settings file specified with " + SETTINGS_FLAG );
                reportError( i18n.getString("Main.badArgumentMessage"), i18n.getString("Main.launchFailureTitle") );
                System.exit( ARG_ERROR );
            }

            if ( jwsCache == null )
            {
                Logger.getSharedInstance().println( "No JWS cache path specified with " + JWS_CACHE_FLAG );
                reportError( i18n.getString("Main.badArgumentMessage"), i18n.getString("Main.launchFailureTitle") );
                System.exit( ARG_ERROR );
            }

            if ( launcherVersion == null )
            {
                Logger.getSharedInstance().println( "No Launcher Version specified with " + VERSION_FLAG );
                reportError( i18n.getString("Main.badArgumentMessage"), i18n.getString("Main.launchFailureTitle") );
                System.exit( ARG_ERROR );
            }

            // Made absolute, so the cache folder always has a parent for the purge's progress detail.
            Path jwsCachePath = Paths.get( jwsCache ).toAbsolutePath();

            // A cache path that does not exist is accepted as is; only an existing path that is
            // not a directory is rejected.
            if ( Files.exists( jwsCachePath ) )
            {
                // A relative link target is resolved against the link's own folder.
                if ( Files.isSymbolicLink( jwsCachePath ) )
                    jwsCachePath = jwsCachePath.resolveSibling( Files.readSymbolicLink( jwsCachePath ) );

                // For example, '-cache notes.txt' naming an existing regular file exits here with
                // ARG_ERROR.
                if ( !Files.isDirectory( jwsCachePath ) )
                {
                    Logger.getSharedInstance().println( "JWS cache path is not a directory " + jwsCachePath );
                    reportError( i18n.getString("Main.badCacheDirMessage"), i18n.getString("Main.launchFailureTitle") );
                    System.exit( ARG_ERROR );
                }
            }

            // The constructor loads the settings file, so a read failure throws IOException and
            // ends in the catch below with STARTUP_ERROR.
            mainInstance = new Main( settingsFile, jwsCachePath, launcherVersion );

            // Set before the GUI starts, so failures on the event thread or in the input monitor
            // also end the process.
            Thread.setDefaultUncaughtExceptionHandler( mainInstance );

            // run executes later on the event dispatch thread, and main returns right away.
            SwingUtilities.invokeLater( mainInstance );
        }
        catch ( Throwable ex )
        {
            Logger.getSharedInstance().exception( ex, "Starting up GUI" );
            // i18n is null if I18nLite itself failed to load: there is then no text to show, and
            // the process still exits with STARTUP_ERROR.
            if ( i18n != null )
                reportError( i18n.getString("Main.launchExceptionMessage", ex.toString()), i18n.getString("Main.launchFailureTitle") );
            System.exit( STARTUP_ERROR );
        }
    }


    /**
     * Send a message to the caller.
     *
     * @param msg message to send.
     */
    static public void sendMessage( String msg )
    {
        // stdout is the reply channel to the parent; it is flushed so a waiting reader gets the
        // line at once.
        Logger.getSharedInstance().log( "Sending message to parent: '%s'", msg );

        System.out.println( msg );
        System.out.flush();
    }


    static private void reportError( final String summary, final String title )
    {
        // With a null parent the dialog has no owner window, and the call returns only after the
        // user dismisses it, so any exit that follows happens after the message is seen.
        JOptionPane.showMessageDialog( null, summary, title, JOptionPane.ERROR_MESSAGE );
    }


    public void run()
    {
        try
        {
            // A failure here is only logged; the dialog still opens with the default look and
            // feel.
            UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
        }
        catch ( Throwable ex )
        {
            Logger.getSharedInstance().exception( ex, "Installing system PLAF" );
        }

        try
        {
            // backpanel is assigned before the monitor thread starts, so the monitor never reads
            // it as null.
            backpanel = new BackPanel( configProperties, launcherVersion, jwsCachePath, admin );

            // Launch the thread which listens for messages over stdin

            Thread t = new Thread( new InputMonitor(), "Input Monitor" );
            // As a daemon, this thread alone does not keep the JVM running.
            t.setDaemon( true );
            t.setPriority( Thread.NORM_PRIORITY );
            t.start();

            backpanel.pack();
            backpanel.setLocation( 100, 100 );
            backpanel.setVisible( true );
        }
        catch ( Throwable t )
        {
            Logger.getSharedInstance().exception( t, "Creating main window" );
            reportError( i18n.getString( "Main.launchExceptionMessage", t.toString() ), i18n.getString( "Main.launchFailureTitle" ) );
            System.exit( STARTUP_ERROR );
        }
    }


    @Override
    public void uncaughtException( Thread t, Throwable ex )
    {
        // Logs the thread and the full exception chain, then exits with RUNTIME_ERROR (-3).
        Logger.getSharedInstance().exception( ex, "Uncaught Exception in thread " + t );
        System.exit( RUNTIME_ERROR );
    }


    private Main( String settingsFile, Path jwsPath, String launcherVersion ) throws IOException
    {
        this.settingsFilePath = settingsFile;
        this.jwsCachePath = jwsPath;
        this.launcherVersion = launcherVersion;

        this.configProperties = new UtilityProperties( settingsFile );
    }




    /** This class monitors for input over stdin, which is the means
     * for the launcher to signal the utility.
     */
    private class InputMonitor implements Runnable
    {
        /**
         * Reads commands until stdin fails or ends: 'shutdown-query' is answered with
         * 'shutdown-go' or 'shutdown-nogo' as the Advanced panel decides, 'shutdown' exits with
         * status 0, and anything else is logged and ignored; matching ignores case.
         */
        public void run()
        {
            while ( true )
            {
                try
                {
                    String msg = readLine();

                    if ( msg.equalsIgnoreCase( "shutdown-query" ) )
                    {
                        Logger.getSharedInstance().println( "Received shutdown-query message" );
                        sendMessage( backpanel.isOkayToShutdown()? "shutdown-go" : "shutdown-nogo" );

                    }
                    else if ( msg.equalsIgnoreCase( "shutdown" ) )
                    {
                        Logger.getSharedInstance().println( "Received shutdown message" );
                        System.exit( 0 );
                    }
                    else
                    {
                        Logger.getSharedInstance().println( "Received unrecognized message: " + msg );
                    }
                }
                catch ( IOException ex )
                {
                    // End of input or a read error stops the loop; the dialog stays open but no
                    // longer reacts to the parent.
                    Logger.getSharedInstance().exception( ex, "Reading message from stdin" );
                    break;
                }
            }
        }


        private String readLine() throws IOException
        {
            int ch;
            StringBuilder builder = new StringBuilder();

            while ( true )
            {
                // Each byte becomes one char: for input 'shutdown\r\n' the CR is skipped and the
                // newline ends the line, returning 'shutdown'.
                ch = System.in.read();

                // End of stdin means the parent closed it: run() logs this and the monitor ends.
                if ( ch == -1 )
                    throw new EOFException( "End of input on stdin" );

                if ( ch == 0 || ch == '\r' )        // ignore <nul> and CR
                    continue;

                else if ( ch == '\n' )
                    break;

                else
                    builder.append( (char) ch );
            }

            return builder.toString();
        }
    }


    /* Static members */
    static private final String SETTINGS_FLAG = "-settings";
    static private final String JWS_CACHE_FLAG = "-cache";
    static private final String VERSION_FLAG = "-version";
    static private final String ADMIN_FLAG = "-admin";
    /**
     * The distinct negative exit codes let the parent tell bad arguments, startup failures and
     * later uncaught exceptions apart.
     */
    static private final int ARG_ERROR = -1;
    static private final int STARTUP_ERROR = -2;
    static private final int RUNTIME_ERROR = -3;

    static private I18nLite i18n;
    static private Main mainInstance = null;

    /* Private members */
    private BackPanel backpanel = null;
    private String settingsFilePath = null;
    private Path jwsCachePath = null;
    private String launcherVersion = null;
    private UtilityProperties configProperties = null;
    static private boolean admin = false;
}

package com.melnofen.launcher.utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class used for writing all errors out to a log file.
 */
public class Logger
{
    /**
     * Determine if the logging interface has been initialized.
     * @return true if initialized, otherwise false.
     */
    static public boolean isInitialized()
    {
        boolean result;

        synchronized ( lock )
        {
            result = (instance != null);
        }

        return result;
    }


    /**
     * Initialize the log file, default size is 96KB.
     *
     * @param prefix log file name prefix
     * @throws IllegalStateException if logging already initialized.
     */
    static public void initialize( String prefix )
    {
        initialize( prefix, 96 * 1024 );
    }


    /**
     * Initialize the named log file.
     *
     * @param prefix log file name prefix
     * @param maxSize maximum number of bytes before initiating
     * log file round-robin.
     * @throws IllegalStateException if logging already initialized.
     */
    static public void initialize( String prefix, int maxSize )
    {
        // Only one initialization is allowed per process, and a second call throws. Rotation and
        // opening both run under the lock.
        synchronized ( lock )
        {
            if ( instance != null )
                throw new IllegalStateException( "already initialized" );

            File logDir = getLogDirectory();

            File logFile = null;

            // The mkdirs result is ignored. If the directory cannot be made, opening the stream
            // fails later and output falls back to stderr.
            logDir.mkdirs();

            try
            {
                logFile = new File( logDir, prefix + LOG_SUFFIX );

                // Rotation happens only at startup, never while the program is running. A file at
                // or over maxSize becomes prefix.old.log, replacing any previous old log, so at
                // most two files exist. A missing file has length 0.
                if ( logFile.length() >= maxSize )
                {
                    File oldLog = new File( logDir, prefix + OLD_SUFFIX );

                    if ( oldLog.exists() )
                        oldLog.delete();

                    // renameTo can fail silently, so the delete below makes sure the next run
                    // starts with an empty log.
                    logFile.renameTo( oldLog );

                    logFile.delete();       // guarantee
                }
            }
            catch ( Throwable e )
            {
                e.printStackTrace();
            }

            // logFile stays null only if constructing the File itself threw. In that case all
            // output goes to stderr.
            instance = new Logger( logFile );

            instance.log( "Utility Window startup, Java %s (%s) %s",
                          System.getProperty( "java.version" ),
                          System.getProperty( "java.vendor" ),
                          System.getProperty( "java.home" ) );
        }
    }


    /**
     * Obtain an instance of this object.
     *
     * @return the shared log object.
     * @throws IllegalStateException if called before {@link #initialize} is invoked.
     */
    static public Logger getSharedInstance()
    {
        synchronized ( lock )
        {
            if ( instance == null )
                throw new IllegalStateException( "not initialized" );

            return instance;
        }
    }


    /**
     * Force the logging instance to be deinitialized.  After this is
     * complete, subsequent use of the logging object will result
     * in an exception being thrown.
     * <p>
     * This operation safely does nothing if already not initialized.
     */
    static public void shutdown()
    {
        synchronized ( lock )
        {
            if ( instance != null )
            {
                // Runs from the JVM shutdown hook, so the last message is written before the
                // stream closes. Any later getSharedInstance call throws.
                instance.log( "Shutdown\n" );
                instance.close();
                instance = null;
            }
        }
    }


    /**
     * Private constructor.
     */
    private Logger( File log )
    {
        logFile = log;

        if ( logFile != null )
        {
            FileOutputStream stream = null;

            try
            {
                // The log is opened in append mode, so entries from earlier runs are kept until
                // rotation.
                stream = new FileOutputStream( logFile, true );
                logStream = new PrintStream( stream );
            }
            catch ( IOException ex )
            {
                ex.printStackTrace( );

                if ( stream != null )
                {
                    try
                    {
                        stream.close( );
                    }
                    catch ( Throwable ex2 ) {}
                }
            }
        }
    }


    /**
     * Close the logger; this does nothing if already closed.
     */
    private void close()
    {
        synchronized ( lock )
        {
            if ( logStream != null )
            {
                try
                {
                    logStream.close();
                }
                catch ( Throwable ex )
                {
                    ex.printStackTrace( );
                }

                logStream = null;
            }
        }
    }


    /**
     * Print a newline to the log stream, or
     * stderr if no log.
     */
    public void println( )
    {
        println( "" );
    }


    /**
     * Print the text as a line to the log stream, or
     * stderr if no log.
     *
     * @param text text.
     */
    public void println( String text )
    {
        synchronized ( lock )
        {
            // PrintStream hides IOExceptions. If an error is detected, the stream is closed and
            // this and all later output goes to stderr.
            if ( logStream != null && logStream.checkError() )
                close();

            String line = timestampFormatter.format( new Date() ) + "  " + text;

            if ( logStream != null )
            {
                logStream.println( line );
                logStream.flush();
            }
            else
            {
                try
                {
                    // The stderr fallback writes the text without the timestamp.
                    System.err.println( text );
                }
                catch ( Throwable ex ) {}
            }
        }
    }


    /**
     * Print formatted text to the log stream, or
     * stderr if no log.
     *
     * @param format format string
     * @param args format arguments.
     */
    public void log( String format, Object ... args )
    {
        synchronized ( lock )
        {
            if ( logStream != null && logStream.checkError() )
                close();

            // The timestamp is added to the format string itself. Any '%' in the date pattern
            // would break printf, but this pattern has none.
            format = timestampFormatter.format( new Date() ) + "  " + format;

            if ( logStream != null )
            {
                logStream.printf( format, args );
                logStream.println();
                logStream.flush();
            }
            else
            {
                try
                {
                    // The stderr fallback ends each message with a line terminator, as the file does.
                    System.err.printf( format, args );
                    System.err.println();
                }
                catch ( Throwable ex ) {}
            }
        }
    }


    /**
     * Log a entity with an exception to the log.
     *
     * @param e exception thrown
     * @param entity entity producing the exception.
     */
    public void exception( Throwable e, String entity )
    {
        exception( e, entity, true );
    }


    /**
     * Log a entity with an exception to the log.
     *
     * @param e exception thrown
     * @param entity entity producing the exception.
     * @param stackTrace true to output the stack trace also.
     */
    public void exception( Throwable e, String entity,
                           boolean stackTrace )
    {
        if ( stackTrace )
        {
            String trace = generateTrace( e );

            log( "\nException: %s -- %s\n--------\n%s\n========",
                 entity, e.toString(), trace );
        }
        else
        {
            log( "\nException: %s -- %s", entity, e.toString() );
        }

        // Each cause in the chain is logged in turn until getCause returns null. A cyclic cause
        // chain would make this loop run forever.
        e = e.getCause();

        while ( e != null )
        {
            if ( stackTrace )
            {
                String trace = generateTrace( e );

                log( "Caused By: %s\n--------\n%s\n========",
                     e.toString(), trace );
            }
            else
            {
                log( "Caused By: %s", e.toString() );
            }

            e = e.getCause();
        }
    }


    /**
     * Convert a throwable object into a trace.
     *
     * @param e throwable.
     * @return stack trace.
     */
    private String generateTrace( Throwable e )
    {
        StringBuilder builder = new StringBuilder();

        for ( StackTraceElement stack : e.getStackTrace() )
        {
            if ( builder.length() > 0 )
                builder.append( "\n" );

            builder.append( "  - " + stack );
        }

        return builder.toString();
    }


    /**
     * Utility function to determine the directory where the log file
     * is to be created.
     */
    static private File getLogDirectory()
    {
        // The LocalAppData environment variable is preferred, with user.home, then user.dir, then
        // "." as fallbacks. The resulting path is <root>/Blackboard/Blackboard Collaborate
        // Launcher/logs.
        String root = System.getenv( "LocalAppData" );

        if ( root == null )
        {
            root = System.getProperty( "user.home" );

            if ( root == null )
            {
                root = System.getProperty( "user.dir" );
                if ( root == null )
                    root = ".";
            }
        }

        File logDir = new File( new File( new File( root, VENDOR_NAME ), APPLICATION_NAME ), LOG_DIR_NAME );

        return logDir.getAbsoluteFile();
    }


    /* Private class members */
    private static final Object lock = new Object();
    /**
     * SimpleDateFormat is not thread-safe. Every use is inside synchronized(lock).
     */
    final private static SimpleDateFormat timestampFormatter =
                        new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
    static private Logger instance = null;
    private File logFile = null;
    private PrintStream logStream = null;

    /* Static class members */
    public static final String VENDOR_NAME = "Blackboard";
    public static final String APPLICATION_NAME = "Blackboard Collaborate Launcher";
    public static final String LOG_DIR_NAME = "logs";
    public static final String LOG_SUFFIX = ".log";
    public static final String OLD_SUFFIX = ".old.log";
}

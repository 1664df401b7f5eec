/*
 * Sets up JDK logging for the whole application through static state. init attaches an in-memory
 * handler and, when a log directory can be used, a single-file handler to the root logger, raises
 * every root handler to FINEST, quiets FOP logging, writes a start record and registers a shutdown
 * hook that logs the exit. getTextLog returns what the in-memory handler has collected, and
 * getLogFile reads the file path back out of a FileHandler by reflection. init must run before
 * getTextLog, because the buffer and its handler are only created there.
 */
package galvovan.logg;

import galvovan.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.slf4j.LoggerFactory;

public class LoggZookeeper {

    /**
     * Collects every record that reaches the root logger during this run, formatted by
     * MtLogFormatter, so getTextLog can return the whole session log.
     */
    private static ByteArrayOutputStream outputStream;
    
    private static StreamHandler handler;
    /**
     * Stays null when the log directory cannot be created or the handler fails to open, and
     * getLogFile checks for that.
     */
    private static FileHandler fileHandler;

    public static void init() {
        
        try {
            outputStream = new ByteArrayOutputStream();
            handler = new StreamHandler(outputStream, new MtLogFormatter());
            Logger.getLogger("").addHandler(handler);
            addFileLogger();

        }
        catch (Exception ex)
        {
            // Any failure here is printed and startup goes on without a file log. A memory handler
            // that was already added stays attached to the root logger.
            ex.printStackTrace();
        }
        

        
        /* The JDK default handler level is 'INFO'; let the root handlers
         * pass every level instead. */
        
        for (Handler h : LogManager.getLogManager().getLogger("").getHandlers()) {
            h.setLevel(Level.FINEST);
        }
        
        // Drops every record below SEVERE from loggers under org.apache.fop at the logger itself,
        // even though the root handlers accept FINEST.
        Logger.getLogger("org.apache.fop").setLevel(Level.SEVERE);

        Logger.getLogger(LoggZookeeper.class.getName()).log(Level.INFO, "Starting 2c8 Modeling Tool " + Application.getVersionName());

        /***********************************************************************
         * Add shutdown hook that shows up in the log, so that a normal exit
         * can be told apart in the log.
         **********************************************************************/
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                Logger.getLogger("").info("Shutting down.");
            }
        });
        initializeOtherFrameworks();
    }

    private static void initializeOtherFrameworks() {
        initializeSLF4j();
    }

    private static void initializeSLF4j() {
        // Asking SLF4J for a logger and logging once makes it bind to its backend during startup
        // instead of on first use elsewhere.
        final org.slf4j.Logger logger = LoggerFactory.getLogger(LoggZookeeper.class);
        logger.info("Initialized SLF4J");
    }
    

    
    private static void addFileLogger() throws IOException {
        
        // When the system property is unset, getProperty returns null and this constructor throws
        // a NullPointerException, which init catches and prints.
        File dir = new File(System.getProperty("2c8.appdata.local"));

        if (!dir.exists()) {
            // mkdir creates only the last path element, so a missing parent directory makes it
            // fail and the method returns without a file handler.
            if (!dir.mkdir()) {
                return;
            }
        }
        fileHandler = null;
        
        // Limit 1048576 with count 1 keeps a single file of at most 1 MiB, and append true carries
        // records from earlier runs on until that cap is reached.
        fileHandler = new FileHandler(dir.getAbsolutePath()+"/2conciliate.log", 1048576, 1, true);

        fileHandler.setEncoding("UTF-8");
        fileHandler.setLevel(Level.FINEST);
        
        fileHandler.setFormatter(new galvovan.logg.MtLogFormatter());
        Logger.getLogger("").addHandler(fileHandler);
    }
    
    
    public static String getTextLog() {
        String log = "<<encoding not found when creating log>>";

        // StreamHandler buffers records in its writer. Flushing first puts the latest records into
        // outputStream before it is decoded.
        handler.flush();
        try {
            log = outputStream.toString("UTF-8");
        } catch (Exception e) {}
        return log;
    }
    
        public static Path getLogFile() {

                if (fileHandler == null) {
                        return null;
                }
                try {
                        // The private "files" array of FileHandler holds one path per generation.
                        // With count 1, index 0 is the only log file. Reading it while holding the
                        // handler's lock keeps the read from overlapping the handler's own
                        // synchronized methods.
                        Field f = FileHandler.class.getDeclaredField("files");
                        f.setAccessible(true);
                        synchronized (fileHandler) {
                                return ((File[])f.get(fileHandler))[0].toPath();
                        }
                } catch (ReflectiveOperationException roe) {
                        throw new RuntimeException(roe);
                }
        }
        
        /**
         * Gets the log file from a non-global fileHandler.
         * @param fileHandler	The fileHandler to extract the file location from.
         * @return				The path of the log file, as controlled by the passed fileHandler.
         */

        public static Path getLogFile(FileHandler fileHandler) {

                try {
                        Field f = FileHandler.class.getDeclaredField("files");
                        f.setAccessible(true);
                        // Unlike the no-argument overload, this version neither checks for null
                        // nor locks the handler.
                        return ((File[])f.get(fileHandler))[0].toPath();
                } catch (ReflectiveOperationException roe) {
                        throw new RuntimeException(roe);
                }
        }
    
}

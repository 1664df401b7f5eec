/*
 * Runs the application's command-line mode, taking either POSIX-style options or a JSON file that
 * holds one or more publish jobs. Both paths produce a list of RunConfiguration pairs, each a
 * parsed Apache Commons CLI CommandLine plus a string parameter map, and hand that list to run.
 * Inside the extension framework, run opens a local or remote repository connection for each job
 * and then runs a custom export, a script or a registered task. The static logHandler field is
 * shared state: startLoggerForRunConfiguration must be called before each job and
 * stopLoggerForRunConfiguration after it, so each job writes to its own file under LOG_ROOT_DIR.
 * Config-file parsing doubles backslashes in target values before Jackson reads them, and it
 * replaces the details of Jackson errors with fixed text. startCLI finishes by passing the
 * resulting status to System.exit.
 */
package galvovan.cli;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.logg.LoggZookeeper;
import galvovan.logg.MtLogFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.connection.MTConnectionFactory;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.MTServerConnection;
import se.pelrabex.extensions.store.connection.MTServerRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.uploadservice.UploadProfile;

public class CommandLineInterface {

    private static final Logger LOGGER = Logger.getLogger(CommandLineInterface.class.getName());

    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Per-job logs go into a subdirectory named after the repository, and base logs go directly
     * here. The trailing slash lets file names be appended directly, e.g. LOG_ROOT_DIR +
     * "baseLog-" + suffix.
     */
    private static final String LOG_ROOT_DIR = USER_HOME + "/.2conciliate/periodic-publication-logs/";

    /**
     * Handler of the job currently running, or null between jobs. Only the per-job handler is
     * stored here; the base log handler from setupBaseLogger is a local and stays attached to the
     * root logger.
     */
    private static FileHandler logHandler = null;

    /**
     * Simple pair class matching a {@link CommandLine} to its parameters.
     */
    private static class RunConfiguration {

        /**
         * Holds the -D pairs for a command-line job, or asParameterMap for a config-file job. It
         * is passed to CustomExportCLI, read for the notifications switch, and logged without its
         * password entry.
         */
        private final Map<String, String> parameters;
        private final CommandLine cmd;

        private RunConfiguration(CommandLine cmd, Map<String, String> parameters) {
            this.parameters = parameters;
            this.cmd = cmd;
        }
    }

    /**
     * Holder for the result of parsing a configuration file, which is
     * either an error or a list of:
     * {@link PeriodicPublishConfiguration}
     */
    static class ConfigParseResult {

        /**
         * Null when parsedOk is false. parseError is null when parsedOk is true.
         */
        public final List<PeriodicPublishConfiguration> configurations;
        public final boolean parsedOk;
        public final Exception parseError;

        public ConfigParseResult(List<PeriodicPublishConfiguration> configurations, boolean parsedOk, Exception parseError) {
            this.configurations = configurations;
            this.parsedOk = parsedOk;
            this.parseError = parseError;
        }
    }

    /**
     * Only exactly two arguments whose first is --publish-config or --pc select the config-file
     * path, e.g. "--pc jobs.json". "--pc jobs.json -l" has three arguments and goes to the option
     * parser instead.
     */
    private static boolean isConfiguredPeriodicPublish(String[] args) {
        return args.length == 2 && (Objects.equals(args[0], "--publish-config") || Objects.equals(args[0], "--pc"));
    }

    /**
     * Shared by both entry paths, so arguments produced from a JSON configuration must use these
     * same option names. The third constructor argument says whether the option takes a value;
     * local, remote and export are plain flags.
     */
    private static Options createCommandLineOptions() {
        Options options = new Options();

        options.addOption(new Option("n", "repository", true, "Repository name"));
        options.addOption(new Option("l", "local", false, "Connect to a local repository"));
        options.addOption(new Option("r", "remote", false, "Connect to a remote repository"));
        options.addOption(new Option("u", "username", true, "User name (remote repository)"));
        options.addOption(new Option("p", "password", true, "Password (remote repository)"));
        options.addOption(new Option("h", "host", true, "Server address (remote repository)"));
        options.addOption(new Option("t", "web-port", true, "Server port number for webservice (remote repository)"));
        options.addOption(new Option("ssl", "ssl", true, "SSL enabled for webservice (remote repository)"));
        options.addOption(new Option("w", "workspace", true, "Workspace (remote repository)"));
        options.addOption(new Option("pp", "publish-profile", true, "Export using the given publish profile"));
        options.addOption(new Option("ppf", "publish-profile-file", true, "Export using a custom export profile file"));
        options.addOption(new Option("up", "upload-profile", true, "Export using the given upload profile"));
        options.addOption(new Option("o", "output", true, "Output directory/file"));
        options.addOption(new Option("s", "script", true, "Run script"));
        options.addOption(new Option("e", "export", false, "Run custom export"));
        options.addOption(new Option("ex", "execute", true, "Execute a CLI task"));
        // -D may be repeated; startCLIFromArgs reads every occurrence through getOptionValues.
        options.addOption(new Option("D", "property", true, "Sets a java system property"));

        return options;
    }

    /**
     * Validates the options in a fixed order. Within each chain of checks only the first missing
     * piece is reported, but independent later checks still run, so several errors can be logged
     * before the help text is printed. Any failure returns 255 without starting the framework.
     * Success runs a single configuration and returns its status.
     */
    private static int startCLIFromArgs(String[] args) {
        boolean failedMisserably = false;
        CommandLineParser parser = new PosixParser();
        CommandLine cmd = null;
        Options options = createCommandLineOptions();
        Map<String, String> parameters = new HashMap<>();
        try {
            cmd = parser.parse(options, args);

            // Each -D value is split at its first '=', so "-D a=b=c" sets property a to "b=c", and
            // a value with no '=' is skipped. Each pair becomes both a JVM system property and an
            // entry in the parameter map.
            if (cmd.hasOption("property")) {
                String[] params = cmd.getOptionValues("property");
                for (String paramPair : params) {
                    int index = paramPair.indexOf("=");
                    if (index > -1) {
                        String[] kv = {paramPair.substring(0, index), paramPair.substring(index + 1)};
                        System.setProperty(kv[0], kv[1]);
                        parameters.put(kv[0], kv[1]);
                    }
                }
            }

            // These three checks are exclusive: only the first that fails is logged, and the
            // remaining validation runs only when all three pass.
            if (!cmd.hasOption("local") && !cmd.hasOption("remote")) {
                LOGGER.log(Level.SEVERE, "Local or remote repository not specified");
                failedMisserably = true;
            } else if (!cmd.hasOption("export") && !cmd.hasOption("script") && !cmd.hasOption("execute")) {
                LOGGER.log(Level.SEVERE, "No action specified. Run a script (-s), custom export (-e) or execute a task (-ex)");
                failedMisserably = true;
            } else if (!cmd.hasOption("repository")) {
                LOGGER.log(Level.SEVERE, "No repository is specified");
                failedMisserably = true;
            } else {
                if (cmd.hasOption("local")) {
                    String path = cmd.getOptionValue("repository");
                    String repositoriesPath = ApplicationProfileDudemeister.instance().getLocalRepositoryPath();
                    // A local repository is accepted either as an existing absolute path or as a
                    // name that exists under the configured repositories path, which may be null.
                    // For example, "Sales" passes when <repositoriesPath>/Sales exists.
                    if (!(Path.of(path).isAbsolute() && Files.exists(Path.of(path))) && (repositoriesPath == null || !Files.exists(Path.of(repositoriesPath, path)))) {
                        LOGGER.log(Level.SEVERE, "Repository not found: " + path);
                        failedMisserably = true;
                    }
                } else {
                    // Remote mode needs host, web-port, username, password and workspace. ssl is
                    // optional and is off unless given, as decided in createRemoteConnection.
                    if (!cmd.hasOption("host")) {
                        LOGGER.log(Level.SEVERE, "No host specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("web-port")) {
                        LOGGER.log(Level.SEVERE, "No port specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("username")) {
                        LOGGER.log(Level.SEVERE, "No user name specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("password")) {
                        LOGGER.log(Level.SEVERE, "No password specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("repository")) {
                        LOGGER.log(Level.SEVERE, "No repository specified");
                        failedMisserably = true;
                    } else if (!cmd.hasOption("workspace")) {
                        LOGGER.log(Level.SEVERE, "No workspace specified");
                        failedMisserably = true;
                    }
                }

                // Script is checked first here, so when several action options are given only the
                // script's requirements are validated.
                if (cmd.hasOption("script")) {
                    if (cmd.getOptionValue("script") == null) {
                        LOGGER.log(Level.SEVERE, "No script specified");
                        failedMisserably = true;
                    }
                    if (!new File(cmd.getOptionValue("script")).exists()) {
                        LOGGER.log(Level.SEVERE, "Script file not found");
                        failedMisserably = true;
                    }
                } else {
                    if (cmd.hasOption("export")) {
                        // An export needs a destination (an output directory or an upload profile)
                        // and a profile (a name or a file). Both checks run, so both messages can
                        // appear.
                        if (!cmd.hasOption("output") && !cmd.hasOption("upload-profile")) {
                            LOGGER.log(Level.SEVERE, "No output path or upload profile specified");
                            failedMisserably = true;
                        }

                        if (!cmd.hasOption("publish-profile") && !cmd.hasOption("publish-profile-file")) {
                            LOGGER.log(Level.SEVERE, "No profile specified");
                            failedMisserably = true;
                        }
                    } else {
                        if (cmd.hasOption("execute")) {
                            if (cmd.getOptionValue("execute") == null) {
                                LOGGER.log(Level.SEVERE, "No task id specified for execution");
                                failedMisserably = true;
                            }
                        }
                    }
                }
            }
        } catch (ParseException ex) {
            LOGGER.log(Level.SEVERE, "Failed to parse command line");
            failedMisserably = true;
        }

        // The help text lists every option from createCommandLineOptions.
        if (failedMisserably) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("ModelingToolCli.exe", options);
            return 255;
        } else {
            CommandLineInterface cli = new CommandLineInterface();
            // Here parameters holds only the -D pairs.
            return cli.run(List.of(new RunConfiguration(cmd, parameters)));
        }
    }
    
    /**
     * Sets up the base log before parsing so that parse errors are written to a file. Each JSON
     * entry is turned into argument strings and parsed with the same options as the command line,
     * without the checks that startCLIFromArgs performs. A single unparseable entry returns -1
     * before any job runs. Otherwise all jobs run in one framework session and run's status is
     * returned.
     */
    private static int startPublishFromConfigFile(String file) {
        int retval = 0;
        setupBaseLogger();
        ConfigParseResult parseResult = parseConfig(file);
        if (parseResult.parsedOk) {
            List<RunConfiguration> runConfigurations = new ArrayList<>();
            CommandLineInterface cli = new CommandLineInterface();
            for (PeriodicPublishConfiguration config : parseResult.configurations) {
                try {
                    Options options = createCommandLineOptions();
                    CommandLineParser parser = new PosixParser();
                    CommandLine cmd = parser.parse(options, config.asCLIArguments());
                    runConfigurations.add(new RunConfiguration(cmd, config.asParameterMap()));
                } catch (ParseException ex) {
                    LOGGER.log(Level.SEVERE, "Could not convert JSON configuration file to CLI arguments: " + ex.getMessage());
                    return -1;
                }
            }
            retval = cli.run(runConfigurations);
        } else {
            retval = -1;
            LOGGER.log(Level.SEVERE, "Failed to parse '" + file + "'", parseResult.parseError);
        }
        
        return retval;
    }
    
    /**
     * Formats the ISO local date-time with ':' and '.' replaced by '-', so a time part
     * HH:mm:ss.SSS becomes HH-mm-ss-SSS and contains no characters that would upset file names.
     * Two calls at the same instant give the same suffix.
     */
    private static String getUniqueFileNameSuffix() {
        return ZonedDateTime.now()
                .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                .replace(':', '-')
                .replace('.', '-');
    }

    /**
     * Closes and detaches the previous job's handler if stopLoggerForRunConfiguration was not
     * reached, then attaches a new file handler for this job to the root logger. Failing to create
     * the directory or the file ends the process with System.exit(-1).
     */
    private static void startLoggerForRunConfiguration(RunConfiguration config) {
        String filename = getUniqueFileNameSuffix();
        if (logHandler != null) {
            logHandler.close();
            Logger.getLogger("").removeHandler(logHandler);
        }
        //Make sure there is no passwords in the command line parameters before logging.
        Logger.getLogger(CommandLineInterface.class.getName()).log(Level.INFO, clearPasswordFromParameters(config.parameters).toString());
        // Only the last path segment of the repository value names the log directory, so
        // "/data/repos/Sales" and "C:\repos\Sales" both give "Sales". A separator at index 0 is
        // kept, so "/Sales" stays as is and is appended to LOG_ROOT_DIR.
        String repoName = config.cmd.getOptionValue("repository");
        int idx = repoName.lastIndexOf("/");
        if(idx > 0){
            repoName = repoName.substring(idx+1);
        }
        idx = repoName.lastIndexOf("\\");
        if(idx > 0){
            repoName = repoName.substring(idx+1);
        }
        String logDir = LOG_ROOT_DIR+repoName;
        try {
            Files.createDirectories(Paths.get(logDir));
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Failed to create directories for publish specific logging, exiting.", ex);
            System.exit(-1);
            return;
        }

        try {
            // Limit is 1024 * 10 * 1024 = 10,485,760 bytes with a count of 1 and append false.
            // Each job's log is therefore one file of up to that size, created fresh under a
            // timestamped name.
            logHandler = new FileHandler(logDir + File.separator + filename + ".log", 1024 * 10 * 1024, 1, false);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Failed to setup publish specific logging, exiting.", ex);
            System.exit(-1);
            return;
        }

        try {
            logHandler.setEncoding("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            //Should never happen
        }

        logHandler.setFormatter(new MtLogFormatter());

        logHandler.setLevel(Level.FINEST);

        Logger.getLogger("").addHandler(logHandler);

        // Sets every handler on the root logger to FINEST, including handlers that were attached
        // elsewhere.
        for (Handler h : LogManager.getLogManager().getLogger("").getHandlers()) {
            h.setLevel(Level.FINEST);
        }
    }
    
    /**
     * Releases the per-job file and clears logHandler so the next startLoggerForRunConfiguration
     * finds nothing to close. The config argument is not used.
     */
    private static void stopLoggerForRunConfiguration(RunConfiguration config){
        if(logHandler != null){
            logHandler.close();
            Logger.getLogger("").removeHandler(logHandler);
            logHandler = null;
        }
    }

    /**
     * Creates baseLog-<suffix>.log directly in LOG_ROOT_DIR and attaches it to the root logger for
     * the rest of the process. The handler is held in a local that shadows the logHandler field,
     * so per-job start and stop never close it, and job records also reach this base log. Failures
     * print to the console and exit with -1.
     */
    private static void setupBaseLogger() {
        String filename;
        String suffix = getUniqueFileNameSuffix();
        filename = "baseLog-" + suffix;

        try {
            Files.createDirectories(Paths.get(LOG_ROOT_DIR));
        } catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("Failed to create directories for logging, exiting.");
            System.exit(-1);
            return;
        }
        FileHandler logHandler;
        try {
            logHandler = new FileHandler(LOG_ROOT_DIR + filename + ".log", 1024 * 10 * 1024, 1, false);
        } catch (IOException ex) {
            ex.printStackTrace();
            LOGGER.log(Level.SEVERE, "Failed to setup logging, exiting.");
            System.exit(-1);
            return;
        }
        // Logged before the new handler is added to the root logger, so this record reaches only
        // handlers that are already there.
        LOGGER.log(Level.INFO, "Logging to " + LoggZookeeper.getLogFile(logHandler).toString());

        try {
            logHandler.setEncoding("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            //Should never happen
        }

        logHandler.setLevel(Level.FINEST);

        logHandler.setFormatter(new MtLogFormatter());

        Logger.getLogger("").addHandler(logHandler);

        for (Handler h : LogManager.getLogManager().getLogger("").getHandlers()) {
            h.setLevel(Level.FINEST);
        }
    }

    /**
     * Entry point for CLI mode; the process exits here with the status from whichever path ran.
     * That status is 255 or -1 for argument and config failures, or run's 0 or 1.
     */
    public static void startCLI(String[] args) {
        int exitCode;
        if (isConfiguredPeriodicPublish(args)) {
            exitCode = startPublishFromConfigFile(args[1]);
        } else {
            exitCode = startCLIFromArgs(args);
        }
        System.exit(exitCode);
    }

    /**
     * All configurations run inside one framework session. The shell and binder services are
     * registered once; then each job gets its own log file, connection and action; and the
     * framework is closed after the last job. A failing job logs its exception and sets status 1,
     * but the loop continues, so the result is 1 if any job failed and 0 otherwise.
     */
    private int run(List<RunConfiguration> configurations) {
        LOGGER.logp(Level.INFO, "", "", "\n///////////////////////////////////////////////////\n"
                + "// Command line interface\n"
                + "///////////////////////////////////////////////////");

        // A one-element array, because the lambda can only capture effectively final locals yet
        // must record failure.
        int[] status = {0};
        LOGGER.logp(Level.INFO, "", "", "\n///////////////////////////////////////////////////\n"
                + "// Starting extension framework\n"
                + "///////////////////////////////////////////////////");
        
        Application.run(false, () -> {
            try {
                MTStore store = ExtensionFramework.getStore();
                //Register services
                ExtensionFramework.registerService(Shell.class.getName(), new CLIShell(store), null);
                ExtensionFramework.registerService(Binder.class.getName(), new CLIBinder(), null);
                for (RunConfiguration configuration : configurations) {
                    // Must come before the job's first log line so that the line lands in the
                    // job's own file.
                    startLoggerForRunConfiguration(configuration);
                    Map<String, String> parameters = configuration.parameters;
                    CommandLine cmd = configuration.cmd;
                    LOGGER.logp(Level.INFO, "", "", "\n///////////////////////////////////////////////////\n"
                            + "// Running command line\n"
                            + "///////////////////////////////////////////////////");

                    MTRepositoryConnection conn = null;
                    try {
                        // Remote takes precedence when both -l and -r are given. Only local
                        // connections are checked with isCurrentVersion before opening.
                        if (cmd.hasOption("remote")) {
                            conn = createRemoteConnection(cmd);
                        } else {
                            conn = createLocalConnection(cmd);
                        if (!conn.isCurrentVersion()) {
                            throw new RuntimeException("The repository can not be opened with this version of the application.");
                            }
                        }
                        conn.open();

                        // Export is tried before script and execute, so when more than one action
                        // option is given only the first in this order runs.
                        if (cmd.hasOption("export")) {
                            CustomExportCLI cecli = new CustomExportCLI(parameters);

                            if (cmd.hasOption("publish-profile")) {
                                cecli.setProfileName(cmd.getOptionValue("publish-profile"));
                            } else if (cmd.hasOption("publish-profile-file")) {
                                File profileFile = new File(cmd.getOptionValue("publish-profile-file"));
                                cecli.setProfileFile(profileFile);
                            }

                            // Stays null when an upload profile name is set. With -o, the output
                            // directory is wrapped in CustomExportCLI.CliFileUpload instead.
                            UploadProfile uploadProfile = null;
                        
                            if (cmd.hasOption("upload-profile")) {
                                cecli.setUploadProfileName(cmd.getOptionValue("upload-profile"));
                            } else {
                                File output = new File(cmd.getOptionValue("output"));
                                // mkdirs returns false when the directory already exists, so
                                // exists() is checked as well before failing.
                                boolean success = output.mkdirs() || output.exists();
                                if (!success) {
                                    throw new RuntimeException("Failed creating necessary directories for path '" + output.toString() + "'");
                                }
                                uploadProfile = new CustomExportCLI.CliFileUpload(output);
                            }
                            LOGGER.logp(Level.INFO, "", "", "\n///////////////////////////////////////////////////\n"
                                    + "// Running custom export\n"
                                    + "///////////////////////////////////////////////////");

                            // Notifications are on only when the parameter map holds exactly
                            // "true", e.g. from -D notifications=true.
                            cecli.export(uploadProfile, "true".equals(parameters.get("notifications")));
                        
                        } else if (cmd.hasOption("script")) {
                            runScript(new File(cmd.getOptionValue("script")));
                        } else if (cmd.hasOption("execute")) {
                            executeTask(cmd);
                        }
                        LOGGER.log(Level.INFO, "Publication completed successfully!");
                    } catch (Exception ex) {
                        // Per-job failure: the exception is logged at INFO with its stack trace,
                        // the run is marked as failed, and the loop moves on to the next
                        // configuration.
                        LOGGER.log(Level.INFO, null, ex);
                        status[0] = 1;
                    } finally {
                        // Runs for every job, including a failed one. A server repository
                        // connection also closes the server connection opened in
                        // createRemoteConnection. The per-job handler is removed last so that
                        // messages logged while closing still reach the job's file.
                        if (conn != null) {
                            conn.close();
                            if (conn instanceof MTServerRepositoryConnection) {
                                ((MTServerRepositoryConnection) conn).getServerConnection().close();
                            }
                        }
                        stopLoggerForRunConfiguration(configuration);
                    }
                }
            } catch (Exception ex) {
                // Reached for failures outside a single job, such as fetching the store,
                // registering services, or an exception thrown while closing a connection, which
                // also skips any remaining jobs. The framework is closed either way.
                LOGGER.log(Level.INFO, null, ex);
                status[0] = 1;
            } finally {
                ExtensionFramework.close();
            }
        });
        return status[0];
    }

    /**
     * A relative repository value is resolved against the configured repositories path, so "Sales"
     * becomes <repositoriesPath>/Sales; an absolute value is used as is. A missing repositories
     * path throws IOException. An unreadable directory or a missing MTConnectionFactory service
     * throws RuntimeException, which fails this job.
     */
    private MTRepositoryConnection createLocalConnection(CommandLine cmd) throws IOException {
        String repository = cmd.getOptionValue("repository");
        File myRepository = new File(repository);
        if (!myRepository.isAbsolute()) {
            String repositoriesPath = ApplicationProfileDudemeister.instance().getLocalRepositoryPath();
            if (repositoriesPath == null) {
                throw new IOException("2conciliate.properties does not contain the 'repositoriesPath' key");
            }
            File dir = new File(repositoriesPath);
            myRepository = new File(dir, repository);
        }
        if (!myRepository.canRead()) {
            throw new RuntimeException("Can not read from directory: " + myRepository.getAbsolutePath());
        }

        MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        if (connectionFactory == null) {
            throw new RuntimeException("Could not find a service for MTConnectionFactory");
        }

        return connectionFactory.connectToLocalRepository(null, myRepository);
    }

    /**
     * Opens a server connection with the given credentials. It then looks up the repository and
     * the workspace by exact, case-sensitive title in the store's server, taking the first match
     * of each. It throws when either title is absent, and throws NumberFormatException for a
     * non-numeric web-port. The returned connection is bound to the workspace's ID and already
     * opened.
     */
    private MTRepositoryConnection createRemoteConnection(CommandLine cmd) throws Exception {
        String address = cmd.getOptionValue("host");
        int webPort = Integer.parseInt(cmd.getOptionValue("web-port"));
        // ssl is on only when the option is present and its value is "true" in any letter case;
        // values such as "yes" or "1" mean off.
        boolean ssl = cmd.hasOption("ssl") && Boolean.parseBoolean(cmd.getOptionValue("ssl"));
        String username = cmd.getOptionValue("username");
        String password = cmd.getOptionValue("password");
        String repository = cmd.getOptionValue("repository");
        String workspace = cmd.getOptionValue("workspace");

        MTStore store = ExtensionFramework.getStore();

        MTConnectionFactory connectionFactory = ExtensionFramework.getService(MTConnectionFactory.class);
        if (connectionFactory == null) {
            throw new RuntimeException("Could not find a service for MTConnectionFactory");
        }

        Server server = new Server();
        server.setHostname(address);
        server.setHttpPort(webPort);
        server.setSsl(ssl);
        MTServerConnection serverConnection = connectionFactory.connectToServer(server);
        serverConnection.setUsername(username);
        serverConnection.setPassword(password);
        serverConnection.open();

        MTServer mtServer = store.getServer();
        MTRepositoryHeader myRepository = null;
        for (MTRepositoryHeader header : mtServer.findRepositoryHeaders()) {
            if (header.getTitle().equals(repository)) {
                myRepository = header;
                break;
            }
        }

        if (myRepository == null) {
            throw new RuntimeException("No such repository: " + repository);
        }

        MTWorkspaceHeader myWorkspace = null;
        for (MTWorkspaceHeader header : myRepository.findWorkspaceHeaders()) {
            if (header.getTitle().equals(workspace)) {
                myWorkspace = header;
                break;
            }
        }

        if (myWorkspace == null) {
            throw new RuntimeException("No such workspace: " + workspace);
        }

        MTServerRepositoryConnection repConn = connectionFactory.connectToServerRepository(myRepository.expand());
        repConn.setWorkspaceID(myWorkspace.getID());
        repConn.open();

        return repConn;
    }

    /**
     * Hands the file to the Actions service. It throws when the file does not exist or the service
     * is not registered, and run records either as a failed job.
     */
    private void runScript(File file) {
        LOGGER.logp(Level.INFO, "", "", "\n///////////////////////////////////////////////////\n"
                + "// Running script\n"
                + "///////////////////////////////////////////////////");

        if (!file.exists()) {
            throw new IllegalArgumentException("File does not exist: " + file);
        } else {
            Actions actions = ExtensionFramework.getService(Actions.class);
            if (actions == null) {
                throw new IllegalStateException("Actions module not loaded, can not run script");
            } else {
                actions.execute(file);
            }
        }
    }
    
    /**
     * Reads the json configuration file at the given path, escaping
     * backslashes in "target" values, and parses it into one or more
     * {@link PeriodicPublishConfiguration}.
     *
     * @param configPath path to the configuration file
     * @return the parse result
     */
    static ConfigParseResult parseConfig(String configPath) {
        // Failures are returned as results rather than thrown: a missing file yields a
        // FileNotFoundException, and a read error yields its IOException.
        Path filePath = Paths.get(configPath);

        if (!filePath.toFile().exists()) {
            try {
                throw new FileNotFoundException("The file path: '" + configPath + "' could not be found. Does it exist?");
            } catch (FileNotFoundException ex) {
                return new ConfigParseResult(null, false, ex);
            }
        }
        
        String content;
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath.toFile()))) {
            // Lines are joined with no separator, so the JSON is parsed as one line and any line
            // break inside a string value disappears.
            content = reader.lines().collect(Collectors.joining());
        } catch (IOException ex) {
            return new ConfigParseResult(null, false, ex);
        }
        
        // Doubles every backslash inside each "target" string value so that Windows paths need no
        // JSON escaping; "C:\out" becomes "C:\\out", which Jackson reads back as C:\out. For each
        // occurrence, the text up to and including the value's opening quote is copied. Code
        // points are then copied, with backslashes doubled, until the next quote. copyFrom then
        // points at that closing quote, so the quote is copied with the following span.
        try {
            int target_start = content.indexOf("\"target\"");
            StringBuilder sb = new StringBuilder();
            int copyFrom = 0;
            boolean properValue = false;
            while (target_start != -1) {
                int  target_end = content.indexOf(":", target_start);
                int target_value_start = content.indexOf("\"", target_end);
                sb.append(content, copyFrom, target_value_start + 1);
                int i;
                int codepoint;
                for (i = target_value_start + 1; i < content.length(); i += Character.charCount(codepoint)) {
                    codepoint = content.codePointAt(i);
                    if (codepoint == '"') {
                        properValue = true;
                        break;
                    }
                    if (codepoint == '\\') {
                        sb.appendCodePoint('\\');
                    }
                    sb.appendCodePoint(codepoint);
                }
                // Searching resumes from the closing quote. If a value runs to the end without a
                // closing quote the loop stops. When no value was ever closed, the rewritten text
                // is discarded and the original content goes to Jackson.
                target_start = content.indexOf("\"target\"", i);
                copyFrom = i;
                if (!properValue) {
                    break;
                }
            }
            sb.append(content.substring(copyFrom));
            if (properValue) {
                content = sb.toString();
            }
        } catch (Exception ex) {
            // We tried our best - we will let the library handle the exception
        }
        
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(content);
            List<PeriodicPublishConfiguration> configs;
            // A top-level array gives one configuration per element, and an object gives a list of
            // one. The tree is read only to pick the shape; the content is then bound a second
            // time.
            if (root.isArray()) {
                configs = Arrays.asList(mapper.readValue(content, PeriodicPublishConfiguration[].class));
            } else {
                configs = List.of(mapper.readValue(content, PeriodicPublishConfiguration.class));
            }
            return new ConfigParseResult(configs, true, null);
        } catch (IOException ex) {
            return clearPasswordsFromLog(configPath, ex);
        }

    }

    /**
     * For Jackson processing errors, uses reflection to replace the exception's location, its
     * message and, for mapping errors, its property path. The logged error then carries a fixed
     * list of required properties instead of text from the file. Other IOExceptions are returned
     * unchanged. If a field cannot be found or set, a new RuntimeException with a generic message
     * is returned in place of the original.
     */
    private static ConfigParseResult clearPasswordsFromLog(String configPath, IOException ex) {
        if (ex instanceof JsonProcessingException) {
            try {
                Field _locationField = JsonProcessingException.class.getDeclaredField("_location");
                Field detailMessageField = Throwable.class.getDeclaredField("detailMessage");

                _locationField.setAccessible(true);
                _locationField.set(ex, null);
                _locationField.setAccessible(false);

                detailMessageField.setAccessible(true);
                detailMessageField.set(ex, "One or more properties are missing (or null) in '" + configPath + "'.\n"
                        + "\tThe following properties are required in the json-file: \n"
                        + "\t\trepository\n"
                        + "\t\tworkspace\n"
                        + "\t\thost\n"
                        + "\t\tport\n"
                        + "\t\tssl\n"
                        + "\t\tuser\n"
                        + "\t\tpassword\n"
                        + "\t\tprofile\n"
                        + "\t\ttarget");

                detailMessageField.setAccessible(false);

                if (ex instanceof JsonMappingException) {
                    Field _pathField = JsonMappingException.class.getDeclaredField("_path");
                    _pathField.setAccessible(true);
                    _pathField.set(ex, null);
                    _pathField.setAccessible(false);
                }
            } catch (NoSuchFieldException | IllegalAccessException ex2) {
                LOGGER.log(Level.WARNING, "", ex2);
                return new ConfigParseResult(null, false, new RuntimeException("Could not parse '" + configPath + "' and failed to keep log free from passwords."
                        + " To force log to be freefrom errors, logging this error instead. Sorry, no more detailed info than that to give."));
            }
        }

        return new ConfigParseResult(null, false, ex);
    }
    
    
    /**
     * Drops only the entry whose key is exactly "password", and turns null values into the text
     * "null" because Collectors.toMap throws on null values.
     */
    private static Map<String, String> clearPasswordFromParameters(Map<String, String> parameters){
        return parameters.entrySet().stream()
                .filter(e -> !e.getKey().equals("password"))
                .collect(Collectors.toMap(Map.Entry::getKey, e -> Objects.toString(e.getValue(), "null")));
    }

    /**
     * Picks the first registered CommandLineTask whose ID equals the -ex value. The task runs with
     * a view that exposes only hasOption and getOptionValue of the parsed command line, so it can
     * read other options given with it, such as -o or -D. An unknown ID throws
     * IllegalArgumentException, which run records as a failed job.
     */
    private void executeTask(CommandLine cmd) {
        LOGGER.logp(Level.INFO, "", "", "\n///////////////////////////////////////////////////\n"
                + "// Executing task\n"
                + "///////////////////////////////////////////////////");

        String id = cmd.getOptionValue("execute");
        CommandLineTask task = null;
        for (CommandLineTask t : ExtensionFramework.getServices(CommandLineTask.class)) {
            if (t.getId().equals(id)) {
                task = t;
                break;
            }
        }
        if (task == null) {
            throw new IllegalArgumentException("Could not find task with id: " + id);
        } else {
            task.run(new CommandLineTask.CommandLine() {
                @Override
                public boolean hasOption(String option) {
                    return cmd.hasOption(option);
                }

                @Override
                public String getOptionValue(String option) {
                    return cmd.getOptionValue(option);
                }
            });
        }
    }
}

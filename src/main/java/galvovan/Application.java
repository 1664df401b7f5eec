/*
 * Starts the program and holds its global state. main first fixes the data folders; any argument
 * hands control to the command line. Otherwise run starts logging and the extension framework
 * behind a progress window, then registers a ShellImpl and opens the RepositoryManager on the
 * event thread. Opening a repository later calls startupWorkspace, which builds the modelling
 * window once through createMainFrame and reuses it; closing that window closes the repository,
 * saves settings and reopens the RepositoryManager. shell and mainFrame are volatile so that a
 * write on one thread is seen by readers on others.
 */
package galvovan;

import galvovan.cli.CommandLineInterface;
import galvovan.gui.MainFrame;
import galvovan.gui.objectinfo.ObjectInfoManager;
import galvovan.logg.LoggZookeeper;
import galvovan.repository.manager.RepositoryManager;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import org.osgi.framework.Version;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.osgi.ShellImpl;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Program launcher and global state: with arguments the command line, without the Repository
 * Manager and the modelling window.
 */
public final class Application {

    private static final Logger LOGGER = Logger.getLogger(Application.class.getName());
    /**
     * This is the single version source: getVersionName turns it into "7.2", and the extension
     * framework is started with its full string, "7.2.0".
     */
    private static final Version VERSION = new Version(7, 2, 0);

    /**
     * Set when the class is initialized, before main runs. As a nanoTime reading, only differences
     * to later readings mean anything.
     */
    public static long start = System.nanoTime();
    /**
     * Both platform flags are tested against the lower-cased os.name; a missing property gives ""
     * and so false for both.
     */
    public static boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    public static boolean MAC_OS_X = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

    private static volatile Shell shell;
    private static volatile MainFrame mainFrame;

    private Application() {
    }

    public static void main(String[] args) {
        // The folders are set before the branch so the command line sees the same data-folder
        // properties as the GUI. run sets them again, which changes nothing because setDefault
        // keeps values already present.
        setAppDataFolders();
        // Any argument at all selects the command line, which then owns the rest of the run; the
        // GUI path below is not reached.
        if (args.length > 0) {
            CommandLineInterface.startCLI(args);
            return;
        }
        // The body runs only after the extension framework has started, so the shell can be
        // registered as a service. The RepositoryManager is then opened on the event thread, where
        // Swing must be used.
        run(true, () -> {
            ShellImpl impl = new ShellImpl();
            shell = impl;
            ExtensionFramework.registerService(Shell.class.getName(), impl, null);
            SwingUtilities.invokeLater(() -> RepositoryManager.instance().open());
        });
    }

    public static Version getVersion() {
        return VERSION;
    }

    public static String getVersionName() {
        return VERSION.getMajor() + "." + VERSION.getMinor();
    }

    /**
     * Parent for dialogs: the modelling window when it is showing, else the Repository Manager
     * (null in the command line).
     */
    public static Component getMainFrame() {
        // The volatile field is read once, so the null check and the return see the same frame.
        MainFrame frame = mainFrame;
        if (frame != null && frame.isVisible()) {
            return frame;
        }
        // shell is set only on the GUI path, so a null shell means the command line, where there
        // is no window to parent dialogs on.
        return shell != null ? RepositoryManager.instance() : null;
    }

    public static Optional<Shell> getShell() {
        Shell s = shell;
        // Prefers the shell set in main; otherwise it asks the extension framework for a
        // registered Shell, and the result is empty if there is none.
        return s != null ? Optional.of(s) : Optional.ofNullable(ExtensionFramework.getService(Shell.class));
    }

    /**
     * Shows the modelling window for the workspace of the repository that was just opened. The window, its binder
     * and its actions are made once; closing the window hides it and returns to the Repository Manager.
     *
     * @param restore         reserved, callers pass false
     * @param singleWorkspace the repository has exactly one active workspace
     * @return completes with true when the window is up
     */
    public static CompletableFuture<Boolean> startupWorkspace(boolean restore, boolean singleWorkspace) {
        // The future is completed on the event thread, so a caller can wait for the window without
        // blocking that thread. A RuntimeException while building or showing the window completes
        // it exceptionally instead of escaping.
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                // The frame is created on first use and kept, so later repositories reuse the same
                // window, binder and actions.
                MainFrame frame = mainFrame != null ? mainFrame : createMainFrame();
                // The title holds the version name and the current repository's title, and is
                // refreshed each time a workspace opens.
                frame.setTitle("2c8 Modeling Tool " + getVersionName() + " - " + ExtensionFramework.getStore().getCurrentRepository().getTitle());
                frame.initAppearance();
                frame.initializeSidebars();
                frame.installPropertiesTab();
                // The window is made visible before the RepositoryManager is closed, so one of the
                // two is on screen throughout the switch.
                frame.setVisible(true);
                RepositoryManager.instance().close();
                LOGGER.log(Level.INFO, "Workspace opened" + (singleWorkspace ? " (single workspace)" : ""));
                result.complete(true);
            } catch (RuntimeException ex) {
                LOGGER.log(Level.SEVERE, "Could not open the modelling window", ex);
                result.completeExceptionally(ex);
            }
        });
        return result;
    }

    /**
     * Only called from startupWorkspace on the event thread. The binder is registered as the
     * Binder service and followed by ObjectInfoManager. Storing the frame in mainFrame is what
     * keeps this from running again.
     */
    private static MainFrame createMainFrame() {
        ShellActions actions = new ShellActions();
        MainFrame frame = new MainFrame(actions);
        frame.setJMenuBar(actions.createMenuBar());
        BinderImpl binder = new BinderImpl();
        frame.setBinder(binder);
        ExtensionFramework.registerService(Binder.class.getName(), binder, null);
        ObjectInfoManager.instance().follow(binder);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Order matters here. Pages are closed before the repository connection; the
                // window size and properties are saved next. Only then is the RepositoryManager
                // opened again, with this frame passed to it.
                binder.closeAll();
                closeRepository();
                frame.storeWindowSize();
                frame.clearNavigationBar();
                ApplicationProperties.storeProperties();
                RepositoryManager.instance().open(frame);
            }
        });
        mainFrame = frame;
        return frame;
    }

    /** Closes the repository the modelling window showed, once its saves have reached the database. */
    private static void closeRepository() {
        try {
            // Only an MTRepositoryConnection is closed; other connection types are left as they
            // are. Any exception is logged so that window closing still finishes.
            if (ExtensionFramework.getStore().getConnection() instanceof MTRepositoryConnection repository) {
                repository.close();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not close the repository", ex);
        }
    }

    /**
     * Sets the data folders, starts logging and the extension framework, then runs the body on
     * this thread to its end.
     *
     * @param gui whether to show a start-up window (false from the command line)
     */
    public static void run(boolean gui, Runnable body) {
        // Repeated from main so that callers entering here directly also get the data folders;
        // setDefault leaves existing values alone.
        setAppDataFolders();
        HiDpiIcon.registerIconProtocol();
        LoggZookeeper.init();
        // The progress window exists only when gui is true; progress is logged either way.
        StartProgress progress = new StartProgress(gui);
        try {
            ExtensionFramework.start(VERSION.toString(), false, progress);
        } finally {
            progress.close();
        }
        body.run();
    }

    private static void setAppDataFolders() {
        // The defaults sit under a hidden folder in the user's home. A system property already
        // set, for example with -D, takes precedence.
        File home = new File(System.getProperty("user.home"), ".2conciliate");
        setDefault("2c8.appdata.local", new File(home, "local"));
        setDefault("2c8.appdata.roaming", new File(home, "roaming"));
        setDefault("2c8.appdata.settings", new File(home, "settings"));
    }

    private static void setDefault(String key, File dir) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, dir.getAbsolutePath());
        }
        // mkdirs also runs for preset paths. Its result is ignored, so an existing folder, or one
        // that cannot be created, does not stop start-up.
        new File(System.getProperty(key)).mkdirs();
    }

    /**
     * Start-up progress: logged, and shown in a small window for the GUI.
     */
    private static final class StartProgress implements ExtensionFramework.StartProgress {

        /**
         * These stay null for the command line, which is how show and close tell whether there is
         * a window.
         */
        private JWindow window;
        private JProgressBar bar;
        private JLabel label;

        StartProgress(boolean gui) {
            if (gui) {
                onEdt(() -> {
                    // A null owner gives an ownerless window, which can appear before any frame
                    // exists.
                    window = new JWindow((Frame) null);
                    bar = new JProgressBar(0, 100);
                    label = new JLabel("2c8 Modeling Tool " + getVersionName());
                    JPanel panel = new JPanel(new BorderLayout(0, 8));
                    panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
                    panel.add(new JLabel("2c8 Modeling Tool " + getVersionName()), BorderLayout.NORTH);
                    panel.add(bar, BorderLayout.CENTER);
                    panel.add(label, BorderLayout.SOUTH);
                    window.setContentPane(panel);
                    window.setSize(new Dimension(420, 110));
                    window.setLocationRelativeTo(null);
                    window.setVisible(true);
                });
            }
        }

        /**
         * Runs r on the event thread and waits for it. invokeAndWait throws when called from the
         * event thread itself, hence the direct call there.
         */
        private static void onEdt(Runnable r) {
            try {
                if (SwingUtilities.isEventDispatchThread()) {
                    r.run();
                } else {
                    SwingUtilities.invokeAndWait(r);
                }
            } catch (InterruptedException | InvocationTargetException ex) {
                LOGGER.log(Level.WARNING, null, ex);
            }
        }

        private void show(int percent, String text) {
            // A negative percent means progress is unknown: the text is logged and shown, but the
            // bar is left unchanged.
            LOGGER.log(Level.INFO, text + (percent >= 0 ? " (" + percent + "%)" : ""));
            if (window != null) {
                // Updates are queued rather than waited for, so the framework's start thread is
                // not held up by painting.
                SwingUtilities.invokeLater(() -> {
                    if (percent >= 0) {
                        bar.setValue(percent);
                    }
                    label.setText(text);
                });
            }
        }

        @Override
        public void framework(int progress, String message) {
            show(progress, message);
        }

        @Override
        public void installing(int progress, String module) {
            show(progress, "Installing " + module);
        }

        @Override
        public void starting(int progress, String module) {
            show(progress, "Starting " + module);
        }

        @Override
        public void expectedServiceStarted(int progress, String className) {
            show(progress, className + " started");
        }

        @Override
        public void waitingForExpectedService(String name) {
            // -1 marks a wait with no known percentage, so the bar keeps its last value.
            show(-1, "Waiting for " + name);
        }

        @Override
        public void startupFullyCompleted() {
            show(100, "All expected services started");
        }

        void close() {
            if (window != null) {
                // Disposal is queued behind any show updates already queued, so those run before
                // the window goes away.
                SwingUtilities.invokeLater(() -> window.dispose());
            }
        }
    }
}

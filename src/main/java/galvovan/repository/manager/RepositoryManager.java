/*
 * A single Swing window that shows a start page tab followed by one tab per repository source: an
 * optional local repository and each configured server. rebuildViews creates the models and views,
 * registers this frame as their listener and replaces the whole tabbed pane. A change listener on
 * the tabs passivates the previous view, activates the selected one and fires a "currentView"
 * change. Listeners on the server settings and the application profile schedule rebuilds on the
 * event thread; the server one rebuilds only after a background comparison finds the server list
 * changed. open restores the saved window size, and exit saves it and ends the process.
 */
package galvovan.repository.manager;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.releasenotes.ReleaseNotesDialog;
import se.pelrabex.mt.settings.ServerSettingsManager;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UIBlurFrame;
import se.pelrabex.mt.ui.UIProgressBar;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.laf.rootpane.PelrabexRootPaneUI;
import se.pelrabex.mt.ui.tabs.nicetabs.DefaultTabComponent;

/**
 * Acts as the listener for every repository source model it creates, passing renames and removals
 * on to the start page.
 */
public class RepositoryManager extends UIBlurFrame implements RepositorySourceModelListener {

    /**
     * Used when no valid "WIDTHxHEIGHT" value was saved under "repoWindowSize".
     */
    private static final Dimension MANAGER_SIZE;
    private static final ResourceBundle langBundle;

    static {
        MANAGER_SIZE = new Dimension(1100, 785);
        langBundle = Babel.getInstance().getLanguageBundle();
    }

    /**
     * Source of the "currentView" and "views" property change events.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Held in fields so dispose can unregister the same instances the constructor registered.
     */
    private final PropertyChangeListener serverListener;
    private final PropertyChangeListener localListener;
    private final RepositoryActions sharedActions;
    private final UIProgressBar progress;
    private final Shell shell;
    private final JPanel mainPanel;
    private final RepositoryMenu menu;
    /**
     * Replaced on every rebuildViews, so code must read the field after a rebuild rather than keep
     * an older reference.
     */
    private JTabbedPane tp;
    private RepositorySourceView currentView;
    private StartPage startPage;
    /**
     * Ordered like the tabs after the start page, so tab index i shows views.get(i - 1).
     */
    private List<RepositorySourceView> views;
    /**
     * Servers behind the current server tabs, in tab order, which ServerListener compares with
     * freshly loaded settings.
     */
    private List<Server> servers = new ArrayList<Server>();

    /**
     * Created eagerly when the class initializes; the static block above runs first because it
     * comes earlier in the source, so langBundle is already set when the constructor reads it.
     */
    private static RepositoryManager instance = new RepositoryManager();

    public static RepositoryManager instance() {
        return instance;
    }

    /**
     * Builds the frame, menu and listeners but no tabs: views stays empty and startPage null until
     * open calls rebuildViews.
     */
    private RepositoryManager() {
        sharedActions = new RepositoryActions(this);
        progress = new UIProgressBar(this);
        views = new ArrayList<RepositorySourceView>();
        currentView = null;
        shell = ExtensionFramework.getService(Shell.class);

        getContentPane().setLayout(new BorderLayout());

        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder());
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // closing the window is handled by exit()
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) { // called from the EDT
                exit();
            }
        });

        // The title gains " (i18n)" when the profile uses the international font.
        String title = langBundle.getString("galvovan.repository.viewer.viewerTitle");
        if (ApplicationProfileDudemeister.instance().isInternationalFont()) {
            title += " (i18n)";
        }
        setTitle(title);
        setIconImages(getApplicationImages());

        menu = new RepositoryMenu(this, sharedActions);
        setJMenuBar(menu.createMenu());

        // The assignment inside the call keeps the listener so dispose can remove it later.
        ServerSettingsManager.getInstance().addPropertyChangeListener(serverListener = new ServerListener());
        ApplicationProfileDudemeister.instance().addPropertyChangeListener(localListener = new LocalListener());

        ((PelrabexRootPaneUI) getRootPane().getUI()).setIconAction(menu.getAboutAction());
    }

    @Override
    public void dispose() {
        ServerSettingsManager.getInstance().removePropertyChangeListener(serverListener);
        ApplicationProfileDudemeister.instance().removePropertyChangeListener(localListener);
        menu.dispose();
        super.dispose();
    }

    public void open() {
        // The saved value is either a size such as "1280x800", which gives setSize(1280, 800), or
        // "maximized"; anything else, including null, falls back to MANAGER_SIZE.
        String ws = ApplicationProperties.getProperty("repoWindowSize", null);
        if (ws != null && ws.matches("\\d+x\\d+")) {
            String[] kv = ws.split("x");
            int width = Integer.parseInt(kv[0]);
            int height = Integer.parseInt(kv[1]);
            setSize(width, height);
        } else {
            setSize(MANAGER_SIZE);
        }

        // Maximizing waits until centring completes, so the frame first gets its normal size and
        // position; whenComplete runs even if centring failed.
        UISwingUtils.centerOnScreen(this, UISwingUtils.defaultScreen()).whenComplete((nil, ex) -> {
            if (ws != null && ws.equals("maximized")) {
                UISwingUtils.setMaximized(this, true);
            }
        });

        // Tabs must exist before the frame is shown. After a rebuild the start page is selected
        // and currentView is null, so a view is activated only when a later tab change selects it.
        rebuildViews();
        setVisible(true);
        if (currentView != null) {
            currentView.activate();
        }

        ReleaseNotesDialog.showIfNeeded(this);
    }

    /**
     * Reshows the window on the screen of the given frame without reading the saved size or
     * rebuilding the views, then reactivates the current view.
     */
    public void open(final JFrame relative) {
        UISwingUtils.centerOnScreen(this, UISwingUtils.getScreen(relative));

        setVisible(true);
        if (currentView != null) {
            currentView.activate();
        }
    }

    /**
     * Only hides the frame; views, listeners and the process stay alive, unlike exit.
     */
    public void close() {
        setVisible(false);
    }

    /**
     * Needs open to have run first, since startPage is null until rebuildViews creates it. The
     * size is saved while the frame still reports its dimensions; then properties are stored, the
     * extension framework is closed, the frame is disposed and the JVM ends with status 0.
     */
    public void exit() {
        startPage.dispose();

        for (RepositorySourceView view : views) {
            view.dispose();
        }

        if (UISwingUtils.isMaximized(this)) {
            ApplicationProperties.setProperty("repoWindowSize", "maximized");
        } else {
            ApplicationProperties.setProperty("repoWindowSize", getWidth() + "x" + getHeight());
        }

        ApplicationProperties.storeProperties();

        ExtensionFramework.close();

        dispose();
        System.exit(0);
    }

    /**
     * setViews swaps in a new list on each rebuild, so a list obtained earlier keeps showing the
     * old, disposed views.
     */
    public List<RepositorySourceView> getViews() {
        return Collections.unmodifiableList(views);
    }

    public RepositorySourceView getCurrentView() {
        return currentView;
    }

    /**
     * Reactivates the current view without passivating it first; with the start page selected it
     * does nothing.
     */
    public void connectionLost() {
        if (getCurrentView() != null) {
            getCurrentView().activate();
        }
    }

    /**
     * "[local]" picks the local view, and any other source is matched against server names. The
     * loop does not stop at a match, so the last matching view wins. The title is stored on the
     * view, and selecting its tab lets the change listener activate it. An unknown source, or a
     * view not found in the tabs, is ignored.
     */
    public void openRepository(final String source, final String title) {
        RepositorySourceView view = null;
        for (RepositorySourceView v : views) {
            if ("[local]".equals(source) && v instanceof LocalRepositorySourceView) {
                view = v;
            } else if (source != null && v instanceof ServerRepositorySourceView
                    && source.equals(((ServerRepositorySourceView) v).getModel().getServer().getName())) {
                view = v;
            }
        }
        if (view != null) {
            final int index = tp.indexOfComponent(view);
            if (index != -1) {
                view.setOpenOnActivate(title);
                tp.setSelectedIndex(index);
            }
        }
    }

    /**
     * server stays null for any model that is not a ServerRepositorySourceModel and is passed to
     * the start page as it is.
     */
    @Override
    public void repositoryRenamed(final RepositorySourceModelEvent evt) {
        Server server = null;
        RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
        if (model instanceof ServerRepositorySourceModel) {
            server = ((ServerRepositorySourceModel) model).getServer();
        }
        startPage.repositoryRenamed(server, evt.getOldName(), evt.getNewName());
    }

    @Override
    public void repositoryRemoved(final RepositorySourceModelEvent evt) {
        Server server = null;
        RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
        if (model instanceof ServerRepositorySourceModel) {
            server = ((ServerRepositorySourceModel) model).getServer();
        }
        startPage.repositoryRemoved(server, evt.getRepository().getName());
    }

    @Override
    public void repositoryConverted(final RepositorySourceModelEvent evt) {
        Server server = null;
        RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
        if (model instanceof ServerRepositorySourceModel) {
            server = ((ServerRepositorySourceModel) model).getServer();
        }
    }

    @Override
    public void repositoryStatusChanged(final RepositorySourceModelEvent evt) {
        Server server = null;
        RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
        if (model instanceof ServerRepositorySourceModel) {
            server = ((ServerRepositorySourceModel) model).getServer();
        }
    }

    @Override
    public void repositoryProgressChanged(final RepositorySourceModelEvent evt) {
        Server server = null;
        RepositorySourceModel model = (RepositorySourceModel) evt.getSource();
        if (model instanceof ServerRepositorySourceModel) {
            server = ((ServerRepositorySourceModel) model).getServer();
        }
    }

    /**
     * Uses the same tab selection as openRepository, but flags the view to start creating a
     * repository when it is activated; null or a view not in the tabs is ignored.
     */
    public void createRepository(final RepositorySourceView view) {
        if (view != null) {
            final int index = tp.indexOfComponent(view);
            if (index != -1) {
                view.setCreateOnActivate(true);
                tp.setSelectedIndex(index);
            }
        }
    }

    /**
     * Loads the ten images logo_0.png to logo_9.png for setIconImages.
     */
    private List<Image> getApplicationImages() {
        List<Image> icons = new ArrayList<>();
        for (int i = 0; i <= 9; i++) {
            icons.add(GraphicsUtil.getLoadedImage(getClass().getResource("/images/logo_" + i + ".png")));
        }
        return icons;
    }

    /**
     * Runs on the event thread; both listeners reach it through invokeLater or SwingWorker.done.
     * Steps: drop the current view, unregister and dispose the old views, build the new models and
     * views, replace the tab pane and start page, then publish the views and servers.
     */
    private void rebuildViews() {
        if (currentView != null) {
            currentView.passivate();
            currentView = null;
        }

        for (RepositorySourceView view : views) {
            // The listener is removed before dispose so events from an old model no longer reach
            // this frame.
            view.getModel().removeRepositorySourceModelListener(this);
            view.dispose();
        }

        List<RepositorySourceView> newViews = new ArrayList<>();

        if (ApplicationProfileDudemeister.instance().isLocalRepositoryEnabled()) {
            LocalRepositorySourceModel model;
            model = new LocalRepositorySourceModel(ExtensionFramework.getStore(), progress, shell);
            model.addRepositorySourceModelListener(this);
            newViews.add(new LocalRepositorySourceView(model, sharedActions));
        }

        // A failure while loading servers is logged, and the window keeps the views built before
        // the failure, for example only the local one.
        try {
            for (Server server : ServerSettingsManager.getInstance().loadServers()) {
                ServerRepositorySourceModel model;
                model = new ServerRepositorySourceModel(ExtensionFramework.getStore(),
                        progress, shell,
                        server);
                model.addRepositorySourceModelListener(this);
                newViews.add(new ServerRepositorySourceView(model, sharedActions));
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }

        // The old tab pane is removed along with its change listener; a fresh pane follows.
        mainPanel.removeAll();

        // the repositories view (the tabs)
        tp = new JTabbedPane();

        tp.putClientProperty("__draw_first_tab_left__", false);
        tp.putClientProperty("__tab_container_bg_color__", UIColorScheme.PELRABEX_TAB_BACKGROUND);
        tp.setBorder(BorderFactory.createEmptyBorder());
        mainPanel.add(tp, BorderLayout.CENTER);

        // startPage is null on the first rebuild.
        if (startPage != null) {
            startPage.dispose();
        }
        startPage = new StartPage(this);
        tp.addTab(startPage.getTitle(), startPage.getIcon(), startPage);
        // The tab just added is at getTabCount() - 1; the true flag marks the start tab's header.
        tp.setTabComponentAt(tp.getTabCount() - 1, new TabHeader(startPage.getTitle(), startPage.getIcon(), true));

        List<Server> newServers = new ArrayList<>();
        for (RepositorySourceView view : newViews) {
            // Local tabs get the laptop icon and server tabs the cloud icon; servers are collected
            // in tab order to match the order loadServers returns.
            Icon icon = new HiDpiIcon(URLS.createURL("icon:t24/laptop.png"));
            if (view instanceof ServerRepositorySourceView) {
                newServers.add(((ServerRepositorySourceView) view).getModel().getServer());
                icon = new HiDpiIcon(URLS.createURL("icon:t24/server_cloud.png"));
            }
            tp.addTab(view.getTitle(), icon, view);
            tp.setTabComponentAt(tp.getTabCount() - 1, new TabHeader(view.getTitle(), icon, false));
        }
        // The change listener is attached only after all tabs are added, so adding them triggers
        // no activation.
        setCurrentView(null);
        tp.addChangeListener((final ChangeEvent e) -> {
            final JTabbedPane source = (JTabbedPane) e.getSource();
            setCurrentView(getViewAtIndex(source.getSelectedIndex()));
        });

        mainPanel.revalidate();

        // setViews runs after the listener is attached but before any selection change can happen
        // on this path, so getViewAtIndex sees the new list.
        setViews(newViews);

        // Stores new Server objects built from each server as the baseline for ServerListener.
        servers = copyServers(newServers);
    }

    // tab 0 is the start page, which has no view
    private RepositorySourceView getViewAtIndex(final int index) {
        // Tab 0 is the start page and yields null; for example tab 2 maps to views.get(1).
        return index == 0 ? null : views.get(index - 1);
    }

    private void setCurrentView(final RepositorySourceView view) {
        // The old view is passivated before the new one is activated, so at most one of them is
        // active at a time.
        if (currentView != null) {
            currentView.passivate();
        }

        RepositorySourceView old = currentView;
        currentView = view;

        if (view != null) {
            view.activate();
        }

        pcs.firePropertyChange("currentView", old, view);
    }

    /**
     * Replaces the list reference rather than changing the old list, then fires "views".
     */
    private void setViews(final List<RepositorySourceView> views) {
        List old = this.views;
        this.views = views;

        pcs.firePropertyChange("views", old, views);
    }

    private List<Server> copyServers(final List<Server> servers) {
        List<Server> result = new ArrayList<>();
        for (Server server : servers) {
            result.add(new Server(server));
        }
        return result;
    }

    private class LocalListener implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // Reacts only to the LocalRepository preference; invokeLater makes the rebuild run on
            // the event thread whichever thread fired the change.
            if (evt.getPropertyName().equals(ApplicationPreference.LocalRepository.toString())) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        rebuildViews();
                    }
                });
            }
        }
    }

    private class ServerListener implements PropertyChangeListener {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("serversSaved")) {
                // Servers are loaded in doInBackground, off the event thread; done runs on the
                // event thread and decides whether to rebuild.
                new SwingWorker<Boolean, Void>() {

                    @Override
                    protected Boolean doInBackground() throws Exception {
                        boolean rebuild = false;
                        List<Server> newServers = ServerSettingsManager.getInstance().loadServers();
                        // rebuild when the number of servers or any server differs
                        if (servers.size() != newServers.size()) {
                            rebuild = true;
                        } else {
                            for (int i = 0; i < newServers.size(); i++) {
                                Server currentServer = servers.get(i);
                                Server newServer = newServers.get(i);
                                if (!isSameServer(currentServer, newServer)) {
                                    rebuild = true;
                                    break;
                                }
                            }
                        }
                        return rebuild;
                    }

                    @Override
                    protected void done() {
                        try {
                            // get() rethrows any failure from doInBackground; in that case the
                            // error is logged and the views are rebuilt anyway.
                            if (get()) {
                                rebuildViews();
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                            rebuildViews();
                        }
                    }
                }.execute();
            }
        }

        /**
         * Servers match when name, hostname and HTTP port are equal; other settings are not
         * compared, so changing only those causes no rebuild.
         */
        private boolean isSameServer(Server a, Server b) {
            return a.getName().equals(b.getName()) && a.getHostname().equals(b.getHostname())
                    && a.getHttpPort() == b.getHttpPort();
        }
    }

    /**
     * Header used for every tab; the same text goes to the first two constructor arguments, and
     * the selected tab uses the medium main colour.
     */
    private class TabHeader extends DefaultTabComponent {

        public TabHeader(final String text, final Icon icon, final boolean isStart) {
            super(text, text, icon, false, isStart);
            setBorder(BorderFactory.createEmptyBorder());
            setSelectedForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        }
    }
}

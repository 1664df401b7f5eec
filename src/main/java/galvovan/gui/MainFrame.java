/*
 * Builds the application's main window: a navigation bar of sidebars on the west, a swappable view
 * component in the centre container and a status bar at the bottom. The window size comes from the
 * "windowSize" property, and storeWindowSize writes it back. The navigation bar width is read from
 * "treeWidth" in initAppearance and rewritten whenever a drag of the splitter ends. The splitter
 * is a capture panel on the layered pane whose callbacks share a few mutable points. Sidebars come
 * from the layer setting, from registered OSGi Sidebar services, and, on a SwingWorker, from
 * DocumentService hierarchies. setBinder must be called at most once.
 */
package galvovan.gui;

import galvovan.ApplicationProperties;
import galvovan.gui.objectinfo.ObjectInfoManager;
import galvovan.sidebars.PelrabexNaviComponentFactory;
import galvovan.sidebars.DocumentExtensionSidebar;
import galvovan.sidebars.NaviWrapper;
import galvovan.sidebars.NavigationBarListener;
import galvovan.sidebars.layersidebar.LayerSidebar;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.mt.osgi.ModelingFrame;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.shell.ShellActions;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.graphics.GraphicsUtil;
import se.pelrabex.mt.ui.UIBlurFrame;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.laf.rootpane.PelrabexRootPaneUI;
import se.pelrabex.mt.ui.navibar.UINaviBar;
import se.pelrabex.mt.ui.navibar.UINaviPanel;

public class MainFrame extends UIBlurFrame implements MTLanguageListener, ModelingFrame {

    private static final java.util.ResourceBundle LANG_BUNDLE = galvovan.language.Babel.getInstance().getLanguageBundle();
    /**
     * Smallest x, in pixels, that the splitter's left edge can be dragged to.
     */
    private static final int MIN_SIDEBAR_THRESHOLD = 50;
    private JPanel mRightContainer = new JPanel();
    private java.awt.Component viewComponent;
    /**
     * Splitter position shared by initAppearance, the capture panel's bounds callback and the drag
     * handlers. During a session it holds the splitter's left x; at startup it is loaded from
     * treeWidth.
     */
    private int mPreviousDividerLocation;
    private StatusBar status = new StatusBar();
    JPanel mainPanel = new JPanel();
    /**
     * Maps each installed sidebar's ID to its panel. installSidebar uses it to replace an existing
     * panel with the same ID, and uninstallSidebar uses it to find the panel to remove.
     */
    private Map<String, UINaviPanel> installedSidebarMap = new HashMap<String, UINaviPanel>();
    private UINaviBar naviBar;
    private galvovan.sidebars.NavigationBarListener naviBarListener;
    private Binder binder;
    private boolean hasEntered = false;
    private boolean hasDragged = false;
    private boolean hasPressed = false;

    public MainFrame(final ShellActions actions) {
        super();
        mainPanel.setLayout(new BorderLayout());
        this.setIconImages(getApplicationImages());
        // A value such as "1280x800" sets the size directly. Anything else, including "maximized"
        // or no value, takes the default path below.
        final String ws = galvovan.ApplicationProperties.getProperty("windowSize", null);

        if(ws != null && ws.matches("\\d+x\\d+")){
            final String[] kv = ws.split("x");
            final int width = Integer.parseInt(kv[0]);
            final int height = Integer.parseInt(kv[1]);
            this.setSize(width, height);
        }else {
            // The 1700x1000 default is shrunk to leave a margin on the screen. On a 1600x900
            // display it becomes 1400x800, from 1600-200 and 900-100. The shrink is skipped when
            // either screen dimension is 500 or less.
            Dimension windowSize = new Dimension(1700, 1000);
            GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().
                    getDefaultScreenDevice();

            if (gd != null && gd.getDisplayMode().getWidth() > 500 && gd.
                    getDisplayMode().getHeight() > 500) {
                windowSize.width = Math.min(windowSize.width,
                        gd.getDisplayMode().getWidth() - 200);
                windowSize.height = Math.min(windowSize.height,
                        gd.getDisplayMode().getHeight() - 100);
            }
            this.setSize(windowSize);
            // Centering completes asynchronously, and a stored "maximized" value is applied only
            // once it has finished.
            UISwingUtils.centerOnScreen(this, UISwingUtils.defaultScreen())
                    .whenComplete((nil, ex) -> {
                        if(ws != null && ws.equals("maximized")) {
                            UISwingUtils.setMaximized(this, true);
                        }
                    });
        }

        PelrabexNaviComponentFactory factory = new PelrabexNaviComponentFactory();
        // Top size of the navigation bar, defaulting to 2; clearNavigationBar saves the current
        // value under this key.
        int size = ApplicationProperties.getInt("navigation.bar.preferredsize", 2);
        naviBar = new UINaviBar(factory, size);
        naviBarListener = new NavigationBarListener(naviBar, actions);
        factory.initializeDividerPainter(naviBar);
        naviBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        mRightContainer.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // State shared by the capture-panel lambdas and handler, held in mutable Points because
        // captured locals must be effectively final. dragOffset.x of -1 means no drag is in
        // progress. xPos.x of -1 means the splitter position has not been initialised yet. pressX
        // keeps xPos at press time. lastBounds holds the latest capture bounds, which the
        // right-hand clamp uses.
        final Point pressPoint = new Point(-1, -1);
        final Point dragOffset = new Point(-1, -1);
        final Point xPos = new Point(-1, 0);
        final Point pressX = new Point();
        final int splitterWidth = 10;
        final Rectangle lastBounds = new Rectangle();
        final float strokeWidth = 4.0f;
        // Dashed pattern: 10 pixels drawn, 6 skipped.
        final BasicStroke dividerStroke = new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 1, new float[]{10, 6}, 0);

        // The painter draws the dashed guide line only while a drag is in progress. The line is
        // vertical, at the centre of the capture strip, shifted left by half the stroke width.
        getRootPane().getLayeredPane().add(new PelrabexRootPaneUI.MouseCapturePanel(this, (clip, g2) -> {
            if(dragOffset.x != -1) {
                final Rectangle r = clip.getBounds();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(UIColorScheme.PELRABEX_MAIN_COLOR);
                g2.setStroke(dividerStroke);
                g2.drawLine(r.x + r.width / 2 - (int)(strokeWidth / 2.0f), r.y, r.x + r.width / 2 - (int)(strokeWidth / 2.0f), r.y + r.height);
            }
        }, (bounds) -> {
            lastBounds.setBounds(bounds);
            if(xPos.x == -1) {
                xPos.x = mPreviousDividerLocation - splitterWidth;
            }
            final int y = getContentPane().getY();
            final int height = getContentPane().getHeight() - status.getHeight();
            return new Rectangle(xPos.x, y, splitterWidth * 2, height);
        }, new PelrabexRootPaneUI.CaptureHandler() {
            @Override
            public boolean isActive(final int width, final int height) {
                return MainFrame.this.naviBar.isVisible();
            }

            @Override
            public boolean mousePressed(final MouseEvent e) {
                pressPoint.x = e.getX();
                pressPoint.y = e.getY();
                dragOffset.x = 0;
                dragOffset.y = 0;
                pressX.x = xPos.x;
                final Cursor cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                MainFrame.this.setCursor(cursor);
                return false;
            }

            @Override
            public boolean mouseReleased(final MouseEvent e) {
                // The splitter moves by the mouse delta. With pressX 290, a press at x 10 and a
                // release at x 60, dragOffset is -50 and xPos becomes 340. The result is clamped
                // to at least 50 and at most the capture bounds' right edge minus 21: 1179 when
                // the bounds are 0 wide 1200.
                dragOffset.x = pressPoint.x - e.getX();
                dragOffset.y = pressPoint.y - e.getY();
                xPos.x = pressX.x - dragOffset.x;
                xPos.x = (xPos.x < MIN_SIDEBAR_THRESHOLD) ? MIN_SIDEBAR_THRESHOLD : xPos.x;
                xPos.x = (xPos.x > lastBounds.x + lastBounds.width - splitterWidth * 2 - 1) ? lastBounds.x + lastBounds.width - splitterWidth * 2 - 1 : xPos.x;
                mPreviousDividerLocation = xPos.x;
                // Resetting the points to -1 ends the drag, so the guide line disappears on the
                // next repaint.
                pressPoint.x = -1;
                pressPoint.y = -1;
                dragOffset.x = -1;
                dragOffset.y = -1;
                // Stores the navigation bar width, xPos plus splitterWidth. initAppearance later
                // loads it as the divider location, and the bounds callback subtracts
                // splitterWidth again, so the splitter reopens at the same x.
                galvovan.ApplicationProperties.setProperty("treeWidth", "" + (mPreviousDividerLocation + splitterWidth));

                final Rectangle bounds = naviBar.getBounds();
                naviBar.setPreferredSize(new Dimension(xPos.x + splitterWidth, bounds.height));
                naviBar.revalidate();
                naviBar.repaint();
                mainPanel.revalidate();
                MainFrame.this.repaint();

                MainFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                return true;
            }

            @Override
            public boolean mouseMoved(final MouseEvent e) {
                final Cursor cursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                MainFrame.this.setCursor(cursor);
                return false;
            }

            @Override
            public boolean mouseDragged(final MouseEvent e) {
                dragOffset.x = pressPoint.x - e.getX();
                dragOffset.y = pressPoint.y - e.getY();
                xPos.x = pressX.x - dragOffset.x;
                xPos.x = (xPos.x < MIN_SIDEBAR_THRESHOLD) ? MIN_SIDEBAR_THRESHOLD : xPos.x;
                xPos.x = (xPos.x > lastBounds.x + lastBounds.width - splitterWidth * 2 - 1) ? lastBounds.x + lastBounds.width - splitterWidth * 2 - 1 : xPos.x;
                mPreviousDividerLocation = xPos.x;
                naviBar.revalidate();
                mainPanel.revalidate();
                MainFrame.this.repaint();
                return true;
            }

            @Override
            public boolean mouseExited(final MouseEvent e) {
                if(dragOffset.x == -1) {
                    MainFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                return false;
            }
        }), new Integer(160));

        mainPanel.add(naviBar, BorderLayout.WEST);
        mainPanel.add(mRightContainer, BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);
    }

    private static int initCounter = 0;
    private Sidebar layerSidebar;


    /**
     * The counter is static, so a second call on any MainFrame instance throws, not only on the
     * same one. The method registers this frame as a language listener, applies the store's
     * current language to the binder, and places the binder in the right container with a
     * one-pixel left border.
     */
    @Override
    public void setBinder(BinderImpl binder) {
        initCounter++;
        if(initCounter > 1) {
            throw new IllegalStateException(
                    "Think real hard before setting the binder more than once");
        }
        MTStore store = ExtensionFramework.getStore();
        store.addLanguageListener(this);
        this.binder = binder;

        if(binder instanceof se.pelrabex.mt.shell.binder.BinderImpl) {
            binder.setLanguage(store.getCurrentLanguage());

        }

        viewComponent = binder;

        mRightContainer.removeAll();
        binder.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0,
                UIColorScheme.PELRABEX_BORDER_COLOR));
        mRightContainer.setLayout(new BorderLayout());
        binder.setMinimumSize(new Dimension(0, 0));
        mRightContainer.add(binder, BorderLayout.CENTER);
    }

    public Binder getBinder() {
        return binder;
    }

    /**
     * Stores the size of this panel for restoration at next startup.
     */
    public void storeWindowSize() {

        // Writes the same two formats that the constructor parses when it restores the size.
        if(UISwingUtils.isMaximized(this)){
            galvovan.ApplicationProperties.setProperty("windowSize", "maximized");
        }else{
            galvovan.ApplicationProperties.setProperty("windowSize",
                    getWidth() + "x" + getHeight());
        }
    }

    @Override
    public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
        // Language changes are forwarded to the binder; the other listener callbacks ignore their
        // events.
        if(binder instanceof se.pelrabex.mt.shell.binder.BinderImpl) {
            ((se.pelrabex.mt.shell.binder.BinderImpl)binder).setLanguage(newLanguage);
        }
    }


    @Override
    public void languageAdded(MTLanguage language) {}

    @Override
    public void languageEdited(MTLanguage language) {}

    @Override
    public void languageRemoved(MTLanguage language) {}

    public StatusBar getStatusBar() {
        return status;
    }

    /**
     * Loads the divider location from treeWidth, defaulting to 300, and uses it as the bar's
     * preferred width. A non-numeric stored value makes parseInt throw NumberFormatException. The
     * "showTree" property decides whether the bar is visible.
     */
    public void initAppearance() {
        final boolean showTree = ApplicationProperties.getBoolean("showTree", true);
        final String previousLocation = galvovan.ApplicationProperties.getProperty("treeWidth");
        if(previousLocation == null) {
            mPreviousDividerLocation = 300;
        }
        else {
            mPreviousDividerLocation = Integer.parseInt(previousLocation);
        }
        final Dimension dim = naviBar.getPreferredSize();
        naviBar.setPreferredSize(new Dimension(mPreviousDividerLocation, dim.height));

        if(showTree) {
            mainPanel.revalidate();
            this.repaint();
        }

        naviBar.setVisible(showTree);
    }

    public void setGlassPaneVisible(boolean aVisible) {
        if(getGlassPane() != null) {
            getGlassPane().setVisible(aVisible);
        }
    }

    /**
     * Refreshes the look and feel only for the right container and the status bar subtrees; the
     * navigation bar is not walked.
     */
    public void updateUI() {

        updateUI(mRightContainer);
        updateUI(status);
    }

    /**
     * Depth-first walk; a child that is not a JComponent is skipped together with its descendants.
     */
    private void updateUI(JComponent aComponent) {
        aComponent.updateUI();
        for(Component component : aComponent.getComponents()) {
            if(component instanceof JComponent) {
                updateUI((JComponent)component);
            }
        }
    }

    public void setNavigationBarVisible(boolean visible) {
        naviBar.setVisible(visible);
    }

    public boolean isNavigationBarVisible() {
        return naviBar.isVisible();
    }

    /**
     * The top size is saved before clearing, so installPropertiesTab and the next constructor
     * restore it. Emptying the map makes later uninstallSidebar calls return false.
     */
    public void clearNavigationBar(){
        ApplicationProperties.setInt("navigation.bar.preferredsize", naviBar.getPreferredTopSize());

        naviBar.clear();
        installedSidebarMap.clear();
    }

    public Component getViewComponent() {
        return viewComponent;
    }

    @Override
    public void dispose() {
        naviBar.clear();
        super.dispose();
    }

    /**
     * Replaces the right-hand content and removes the component's border, unlike setBinder. The
     * binder field is left unchanged, so getBinder still returns the earlier binder.
     */
    public void setViewComponent(JComponent aComponent) {
        viewComponent = aComponent;
        mRightContainer.removeAll();
        aComponent.setBorder(null);
        mRightContainer.setLayout(new BorderLayout());
        aComponent.setMinimumSize(new Dimension(0, 0));
        mRightContainer.add(aComponent, BorderLayout.CENTER);
    }

    /**
     * Loads the ten images logo_0.png to logo_9.png from the classpath as the window icons.
     */
    private java.util.List<Image> getApplicationImages() {
        java.util.List<Image> icons = new java.util.ArrayList<Image>();
        for(int i = 0; i <= 9; i++) {

            icons.add(GraphicsUtil.getLoadedImage(
                    this.getClass().getResource("/images/logo_" + i + ".png")));
        }
        return icons;
    }

    /**
     * Returns false when there is no navigation bar, when the ID is unknown, or when removal
     * throws IllegalArgumentException. The map entry is removed only after the panel has been
     * removed.
     */
    public boolean uninstallSidebar(String id) {
        if(naviBar != null) {
            try {
                UINaviPanel panel = installedSidebarMap.get(id);
                if(panel == null) {
                    return false;
                }
                naviBar.removeNaviPanel(panel);
                installedSidebarMap.remove(id);
                return true;
            } catch(IllegalArgumentException ex) {
                return false;
            }
        }


        return false;

    }

    /**
     * Restores the saved top size, then adds a fixed properties sidebar. Its content and settings
     * come from the ObjectInfoManager singleton. It is not put in installedSidebarMap, so
     * uninstallSidebar cannot remove it.
     */
    public void installPropertiesTab() {
        int size = ApplicationProperties.getInt("navigation.bar.preferredsize", 2);
        naviBar.setPreferredTopSize(size);
        Sidebar s = new Sidebar() {
            public String getID() {
                return "se.pelrabex.properties.sidebar";
            }

            public String getTitle() {
                return LANG_BUNDLE.getString("Properties");
            }

            public Icon getIcon() {
                return new HiDpiIcon(URLS.createURL("icon:t32/information.png"));
            }

            @Override
            public Icon getMediumIcon() {
                return new HiDpiIcon(URLS.createURL("icon:t24/information.png"));
            }

            @Override
            public Icon getSmallIcon() {
                return new HiDpiIcon(URLS.createURL("icon:t16/information.png"));
            }


            public JComponent getContent() {
                return ObjectInfoManager.instance().getPanel();
            }

            public SidebarSettings getSettings() {
                return ObjectInfoManager.instance().getSettings();
            }

            @Override
            public void dispose() {

            }

        };
        naviBar.addNaviPanel(new NaviWrapper(s));
    }

    /**
     * Returns false for a missing or empty title. A panel already registered under the same ID is
     * removed and replaced, and the tree sidebar becomes the active panel.
     * IllegalArgumentException is logged and returns false. Any other Throwable is logged but
     * still returns true, and so does a null navigation bar, where nothing is installed.
     */
    public boolean installSidebar(Sidebar sidebar) {
        if(sidebar.getTitle() == null || sidebar.getTitle().isEmpty()) {
            return false;
        }

        try {
            if(naviBar != null) {

                NaviWrapper wrapper = new NaviWrapper(sidebar);
                UINaviPanel p = installedSidebarMap.get(wrapper.getID());
                if(p != null) {
                    naviBar.removeNaviPanel(p);

                }
                installedSidebarMap.put(wrapper.getID(), wrapper);

                naviBar.addNaviPanel(wrapper);
                if(sidebar.getID().equals("se.pelrabex.tree.sidebar")) {
                    naviBar.setActive(wrapper);
                }
            }
        } catch(IllegalArgumentException ex) {
            if(sidebar != null) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARNING,
                        String.format(
                                "Could not install sidebar %s%s",
                                sidebar.getTitle(), "."));
            } else {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARNING,
                        "Cannot install null sidebars.");

            }
            return false;
        } catch(Throwable ex) {

            Logger.getLogger(this.getClass().getName()).log(
                    Level.WARNING, "One of the plugins are misbehaving. ", ex);
        }
        return true;
    }

    /**
     * When no panel is active after installation, the first showing panel titled with the
     * localised "Models" string is activated. Document sidebars arrive later from a worker and are
     * not part of this check.
     */
    public void initializeSidebars() {
        addSidebars();

        //And also select models tab if possible.
        if(naviBar.getActiveNaviPanel() == null) {
            for(int i = 0; i < naviBar.getNaviPanelCount(); i++) {
                UINaviPanel p = naviBar.getNaviPanel(i);
                if(p.getTitle().equals(LANG_BUNDLE.getString("Models")) && naviBar.
                        isShowing(p)) {
                    naviBar.setActive(p);
                    return;
                }
            }
        }

    }

    /**
     * The layer sidebar is created once and reused, so repeated calls replace it by ID rather than
     * adding a copy. Sidebar services are taken as a snapshot while the tracker is open, and
     * document services are added afterwards off the event thread.
     */
    private void addSidebars() {
        if(galvovan.RepositoryConfigurationDudemeister.instance().isLayers()) {
            if(layerSidebar == null) {
                layerSidebar = new LayerSidebar();
            }
            installSidebar(layerSidebar);
        }
        ServiceTracker st = ExtensionFramework.createServiceTracker(Sidebar.class.getName());
        st.open();
        if(st.getServiceReferences() != null) {
            for(ServiceReference sr : st.getServiceReferences()) {
                final Sidebar sidebar = (Sidebar)st.getService(sr);
                installSidebar(sidebar);
            }
        }
        st.close();
        new DocumentServiceAdder().execute();
    }

    /**
     * doInBackground creates each service's hierarchy off the event thread and publishes it.
     * process runs on the event thread and installs each pair as a DocumentExtensionSidebar. If
     * one createHierarchy call throws, the remaining services are skipped, the tracker is still
     * closed in finally, and done logs the failure that get() rethrows.
     */
    private class DocumentServiceAdder extends SwingWorker<Void, Pair<DocumentService, DocumentHierarchy>> {
        @Override
        protected java.lang.Void doInBackground() throws Exception {
            ServiceTracker st = ExtensionFramework.createServiceTracker(DocumentService.class.getName());
            st.open();
            try {
                if(st.getServiceReferences() != null) {
                    for(final ServiceReference sr : st.getServiceReferences()) {
                        DocumentService service = (DocumentService)st.getService(sr);
                        final DocumentHierarchy dh = service.createHierarchy();
                        publish(new Pair<DocumentService, DocumentHierarchy>(service,
                                dh));
                    }
                }
            } finally {
                st.close();
            }
            return null;
        }

        @Override
        protected void done() {
            try {
                get();
            } catch(InterruptedException | ExecutionException ex) {
                Logger.getLogger(this.getClass().getName()).log(
                        Level.WARNING, "One of the plugins are misbehaving. ", ex);
            }
        }

        @Override
        protected void process(List<Pair<DocumentService, DocumentHierarchy>> chunks) {
            chunks.stream().map(pair -> {
                final DocumentHierarchy dh = pair.getSecond();
                return new DocumentExtensionSidebar(pair.
                                getFirst(),
                        dh);
            }).forEach(sidebar -> MainFrame.this.installSidebar(sidebar));
        }
    }

}

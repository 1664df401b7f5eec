/*
 * Rebuilds its link list from the stored recent entries whenever it becomes visible and after each
 * change to that list. It records openings by listening for the manager window being hidden, then
 * moves every open repository of the current view to the top of the list and cuts the list to ten.
 * Rename and remove notifications edit matching entries in place. Recent links reopen through the
 * manager by source and name, and one create link is added for each manager view.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProperties;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.store.connection.Server;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * First tab of the repository manager: the recently opened repositories and
 * shortcuts for creating a repository in each tab. The list is kept in the
 * application property "recentRepositories", one "source\tname" per line,
 * where source is "[local]" or a server name.
 */
class StartPage extends JPanel {

    private static final String KEY = "recentRepositories";
    private static final String LOCAL = "[local]";
    /**
     * The number of most recent entries kept; older ones are dropped when a new entry pushes the
     * list past this size.
     */
    private static final int MAX = 10;

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final RepositoryManager manager;
    /**
     * Kept so dispose can remove it from the manager.
     */
    private final ComponentListener openListener;

    public StartPage(RepositoryManager manager) {
        this.manager = manager;
        setLayout(new MigLayout("insets 30, wrap 1", "[grow]"));
        setBackground(Color.WHITE);
        addHierarchyListener(e -> {
            // Rebuilds only when the page changes to showing, so entries saved while it was hidden
            // appear the next time the tab is shown.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                rebuild();
            }
        });
        // the manager hides when the modelling window shows the repository
        // opened from the current tab
        manager.addComponentListener(openListener = new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                recordOpened();
            }
        });
    }

    /**
     * Must be called when the page is discarded, or the manager keeps notifying it.
     */
    void dispose() {
        manager.removeComponentListener(openListener);
    }

    String getTitle() {
        return langBundle.getString("StartPage.title");
    }

    Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/home.png"));
    }

    void repositoryRenamed(Server server, String oldName, String newName) {
        String source = source(server);
        List<String[]> recent = load();
        // Every entry with this source and old name is renamed, then the list is saved and the
        // page is rebuilt if shown.
        recent.stream().filter(r -> r[0].equals(source) && r[1].equals(oldName)).forEach(r -> r[1] = newName);
        save(recent);
    }

    void repositoryRemoved(Server server, String name) {
        String source = source(server);
        List<String[]> recent = load();
        recent.removeIf(r -> r[0].equals(source) && r[1].equals(name));
        save(recent);
    }

    private void recordOpened() {
        // A page that is no longer in a displayable hierarchy detaches its listener on the next
        // hide event and records nothing.
        if (!isDisplayable()) {
            // replaced by a new start page
            dispose();
            return;
        }
        RepositorySourceView view = manager.getCurrentView();
        if (view == null) {
            return;
        }
        // Server views are keyed by server name, all others by [local].
        String source = view instanceof ServerRepositorySourceView
                ? ((ServerRepositorySourceView) view).getModel().getServer().getName() : LOCAL;
        for (MTRepositoryConnection repository : view.getModel().getAllRepositories()) {
            if (repository.isOpen()) {
                // Loads and saves once per open repository, so with several open ones the last in
                // getAllRepositories ends up first.
                List<String[]> recent = load();
                // Removing the old entry first keeps each source and name pair at most once in the
                // list.
                recent.removeIf(r -> r[0].equals(source) && r[1].equals(repository.getName()));
                recent.add(0, new String[]{source, repository.getName()});
                // Newest entries sit at the front, so keeping indexes 0 to 9 drops the oldest; an
                // eleventh entry is cut off.
                save(recent.size() > MAX ? recent.subList(0, MAX) : recent);
            }
        }
    }

    private static String source(Server server) {
        // A null server denotes the local source.
        return server == null ? LOCAL : server.getName();
    }

    private static List<String[]> load() {
        List<String[]> result = new ArrayList<>();
        String value = ApplicationProperties.getProperty(KEY, "");
        // An empty property gives one empty line, which the length check below skips, so the
        // result is an empty list.
        for (String line : value.split("\n")) {
            // Splits at the first tab only, so a name may itself contain tabs while a source may
            // not; a line without a tab is dropped.
            String[] entry = line.split("\t", 2);
            if (entry.length == 2) {
                result.add(entry);
            }
        }
        return result;
    }

    private void save(List<String[]> recent) {
        StringBuilder sb = new StringBuilder();
        // Each entry ends with a newline; String.split drops the resulting trailing empty string
        // when the list is loaded.
        recent.forEach(r -> sb.append(r[0]).append('\t').append(r[1]).append('\n'));
        ApplicationProperties.setProperty(KEY, sb.toString());
        // A hidden page is not rebuilt now; the hierarchy listener rebuilds it when it is shown.
        if (isShowing()) {
            rebuild();
        }
    }

    private void rebuild() {
        // Rebuilding from scratch makes removed or reordered entries disappear.
        removeAll();
        add(heading("StartPage.recent"));
        List<String[]> recent = load();
        if (recent.isEmpty()) {
            add(new JLabel(langBundle.getString("StartPage.noRecent")), "gapleft 10");
        }
        for (String[] r : recent) {
            // Local entries show only the name; server entries add the server name in parentheses.
            String text = LOCAL.equals(r[0]) ? r[1] : r[1] + "  (" + r[0] + ")";
            add(link(text, "icon:t24/object_cube.png", () -> manager.openRepository(r[0], r[1])), "gapleft 10");
        }
        add(heading("RepositoryActions.NEW_REPOSITORY"), "gaptop 25");
        for (RepositorySourceView view : manager.getViews()) {
            String text = String.format(langBundle.getString("StartPage.newRepository"), view.getTitle());
            add(link(text, "icon:t24/object_cube_add.png", () -> manager.createRepository(view)), "gapleft 10");
        }
        // revalidate and repaint are needed because components changed after layout.
        revalidate();
        repaint();
    }

    private JLabel heading(String key) {
        JLabel label = new JLabel(langBundle.getString(key));
        label.setFont(label.getFont().deriveFont(18f));
        label.setForeground(UIColorScheme.MAIN_COLOR_MEDIUM);
        return label;
    }

    private JButton link(String text, String icon, Runnable action) {
        JButton button = new JButton(text, new HiDpiIcon(URLS.createURL(icon)));
        button.setBorder(BorderFactory.createEmptyBorder(3, 0, 3, 0));
        // No filled area and no focus ring, so the button looks like a link.
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setFont(button.getFont().deriveFont(14f));
        button.addActionListener(e -> action.run());
        return button;
    }
}

package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRole;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;

/**
 * 'Users' card of a server tab: the repositories the current user manages
 * users of, with their users, groups and roles and the members of each.
 */
public class ServerUsersEditor extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    private final JList<MTRepository> repositories = new JList<>();
    private final JList<MTUser> users = new JList<>();
    private final JTree groups = new JTree(new DefaultMutableTreeNode());
    private final JTree roles = new JTree(new DefaultMutableTreeNode());
    private ServerUserStore userStore;

    public ServerUsersEditor(MTStore store) {
        this.store = store;
        setLayout(new MigLayout("insets 10, fill", "[grow,fill]", "[][grow,fill]"));
        setBackground(Color.WHITE);
        JLabel title = new JLabel(langBundle.getString("galvovan.repository.viewer.menu.globalUsers"));
        title.setFont(title.getFont().deriveFont(18f));
        add(title, "wrap");

        repositories.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        repositories.setCellRenderer(renderer());
        users.setCellRenderer(renderer());
        groups.setRootVisible(false);
        roles.setRootVisible(false);
        repositories.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showRepository(repositories.getSelectedValue());
            }
        });

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(langBundle.getString("ServerUsersEditor.users"), new JScrollPane(users));
        tabs.addTab(langBundle.getString("ServerUsersEditor.groups"), new JScrollPane(groups));
        tabs.addTab(langBundle.getString("ServerUsersEditor.roles"), new JScrollPane(roles));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(repositories), tabs);
        split.setDividerLocation(250);
        add(split);
    }

    /**
     * Reloads the data from the server in the background.
     */
    public void load() {
        userStore = new ServerUserStore(store);
        ServerUserStore current = userStore;
        new SwingWorker<List<MTRepository>, Void>() {
            @Override
            protected List<MTRepository> doInBackground() {
                current.getUsers();
                return current.getRepositories();
            }

            @Override
            protected void done() {
                try {
                    repositories.setListData(get().toArray(new MTRepository[0]));
                    showRepository(null);
                    if (repositories.getModel().getSize() > 0) {
                        repositories.setSelectedIndex(0);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ServerUsersEditor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    private void showRepository(MTRepository repository) {
        ServerUserStore current = userStore;
        users.setListData(new MTUser[0]);
        groups.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        roles.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        if (repository == null) {
            return;
        }
        new SwingWorker<Object[], Void>() {
            @Override
            protected Object[] doInBackground() {
                List<MTUser> repoUsers = current.getUsers(repository);
                DefaultMutableTreeNode groupRoot = new DefaultMutableTreeNode();
                for (MTGroup group : current.getGroups(repository)) {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(group.getTitle());
                    current.getUsers(group).forEach(u -> node.add(new DefaultMutableTreeNode(name(u))));
                    groupRoot.add(node);
                }
                DefaultMutableTreeNode roleRoot = new DefaultMutableTreeNode();
                for (MTRole role : current.getRoles(repository)) {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(role.getTitle());
                    current.getUsers(role).forEach(u -> node.add(new DefaultMutableTreeNode(name(u))));
                    roleRoot.add(node);
                }
                return new Object[]{repoUsers, groupRoot, roleRoot};
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void done() {
                try {
                    Object[] data = get();
                    if (repository == repositories.getSelectedValue()) {
                        users.setListData(((List<MTUser>) data[0]).toArray(new MTUser[0]));
                        groups.setModel(new DefaultTreeModel((DefaultMutableTreeNode) data[1]));
                        roles.setModel(new DefaultTreeModel((DefaultMutableTreeNode) data[2]));
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ServerUsersEditor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    private static String name(MTUser user) {
        return user == null ? "?" : user.getFullName() + " (" + user.getUserName() + ")";
    }

    private static DefaultListCellRenderer renderer() {
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                if (value instanceof MTRepository) {
                    setText(((MTRepository) value).getTitle());
                } else if (value instanceof MTUser) {
                    setText(name((MTUser) value));
                }
                return this;
            }
        };
    }
}

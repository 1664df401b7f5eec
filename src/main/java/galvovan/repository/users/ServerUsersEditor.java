/*
 * Fetches the server's users and repositories on a background thread, then lists the repositories.
 * Selecting a repository loads its users, groups and roles, and shows each group or role as a tree
 * node with its members as children. Every data access goes through a ServerUserStore that load
 * replaces wholesale, and each worker keeps its own reference to the store it started with. Edits
 * go to the UserService through change, which reloads everything afterwards whether the call
 * succeeded or not. The tab listing all server users is inserted only once the current user is
 * known to be an admin.
 */
package galvovan.repository.users;

import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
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
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.store.session.Remote;

/**
 * 'Users' card of a server tab: the server's users (for admins), and for each repository whose users the current
 * user manages its users, groups and roles with their members.
 */
public class ServerUsersEditor extends JPanel {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final MTStore store;
    /**
     * Single selection; its selection drives showRepository.
     */
    private final JList<MTRepository> repositories = new JList<>();
    private final JList<MTUser> allUsers = new JList<>();
    private final JList<MTUser> users = new JList<>();
    private final JTree groups = new JTree(new DefaultMutableTreeNode());
    private final JTree roles = new JTree(new DefaultMutableTreeNode());
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * Built in the constructor but added to tabs only by load, and only for admins.
     */
    private final JPanel allUsersTab;
    /**
     * Replaced by every load; workers read it once into a local, so a later load does not switch
     * stores under them.
     */
    private ServerUserStore userStore;

    public ServerUsersEditor(MTStore store) {
        this.store = store;
        // One column filling the width; the second row, which holds the split pane, takes the
        // remaining height.
        setLayout(new MigLayout("insets 10, fill", "[grow,fill]", "[][grow,fill]"));
        setBackground(Color.WHITE);
        JLabel title = new JLabel(langBundle.getString("galvovan.repository.viewer.menu.globalUsers"));
        title.setFont(title.getFont().deriveFont(18f));
        add(title, "wrap");

        repositories.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        repositories.setCellRenderer(renderer());
        users.setCellRenderer(renderer());
        allUsers.setCellRenderer(renderer());
        allUsers.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        groups.setRootVisible(false);
        roles.setRootVisible(false);
        // Reacts only to final selection events, so each selection change loads its repository
        // once.
        repositories.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showRepository(repositories.getSelectedValue());
            }
        });

        // The new-user button passes null, which editUser treats as creating a user.
        allUsersTab = tab(allUsers, button("ServerUsersEditor.newUser", () -> editUser(null)),
                button("ServerUsersEditor.editUser", () -> editUser(allUsers.getSelectedValue())));
        tabs.addTab(langBundle.getString("ServerUsersEditor.users"), new JScrollPane(users));
        // Groups and roles share the same dialogs, told apart by the kind code G or R.
        tabs.addTab(langBundle.getString("ServerUsersEditor.groups"), tab(groups,
                button("ServerUsersEditor.newGroup", () -> newTeam("G")), button("ServerUsersEditor.addMember", () -> addMembers(groups)),
                button("Remove", () -> remove(groups))));
        tabs.addTab(langBundle.getString("ServerUsersEditor.roles"), tab(roles,
                button("ServerUsersEditor.newRole", () -> newTeam("R")), button("ServerUsersEditor.addMember", () -> addMembers(roles)),
                button("Remove", () -> remove(roles))));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(repositories), tabs);
        split.setDividerLocation(250);
        add(split);
    }

    /**
     * Puts the content in a scroll pane that takes all spare space, with the buttons left-aligned
     * in a row beneath it.
     */
    private JPanel tab(JComponent content, JButton... buttons) {
        JPanel panel = new JPanel(new MigLayout("insets 0, fill", "[grow,fill]", "[grow,fill][]"));
        panel.add(new JScrollPane(content), "wrap");
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JButton b : buttons) {
            bar.add(b);
        }
        panel.add(bar);
        return panel;
    }

    private JButton button(String key, Runnable action) {
        JButton b = new JButton(langBundle.getString(key));
        b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * Reloads the data from the server in the background.
     */
    public void load() {
        // A fresh store for each load; the local copy pins this load's store for both worker
        // steps.
        userStore = new ServerUserStore(store);
        ServerUserStore current = userStore;
        // Remembered before the reload so the same repository can be selected again afterwards.
        MTRepository selected = repositories.getSelectedValue();
        new SwingWorker<List<MTRepository>, Void>() {
            private boolean admin;

            @Override
            protected List<MTRepository> doInBackground() {
                // The admin flag and the user and repository lists are all fetched off the event
                // thread.
                admin = store.getCurrentUser().isAdmin();
                current.getUsers();
                return current.getRepositories();
            }

            @Override
            protected void done() {
                try {
                    allUsers.setListData(current.getUsers().toArray(new MTUser[0]));
                    // The index check keeps the all-users tab from being inserted twice over
                    // repeated loads.
                    if (admin && tabs.indexOfComponent(allUsersTab) < 0) {
                        tabs.insertTab(langBundle.getString("ServerUsersEditor.allUsers"), null, allUsersTab, null, 0);
                    }
                    repositories.setListData(get().toArray(new MTRepository[0]));
                    // Clears the detail panes first; selecting again below fires the selection
                    // listener, which loads the repository anew.
                    showRepository(null);
                    // setSelectedValue matches by equals; if the previous repository is absent,
                    // the first one is selected instead.
                    repositories.setSelectedValue(selected, true);
                    if (repositories.isSelectionEmpty() && repositories.getModel().getSize() > 0) {
                        repositories.setSelectedIndex(0);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ServerUsersEditor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    private void showRepository(MTRepository repository) {
        // Captures the current store before the worker starts, as load does.
        ServerUserStore current = userStore;
        // Empties the lists and trees at once so a previous repository's data is not shown while
        // the new one loads.
        users.setListData(new MTUser[0]);
        groups.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        roles.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        if (repository == null) {
            return;
        }
        new SwingWorker<Object[], Void>() {
            @Override
            protected Object[] doInBackground() {
                // Every member list is fetched in the background; the trees are built here and
                // handed to Swing only in done.
                List<MTUser> repoUsers = current.getUsers(repository);
                DefaultMutableTreeNode groupRoot = new DefaultMutableTreeNode();
                for (MTGroup group : current.getGroups(repository)) {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(group);
                    current.getUsers(group).forEach(u -> node.add(new DefaultMutableTreeNode(u)));
                    groupRoot.add(node);
                }
                DefaultMutableTreeNode roleRoot = new DefaultMutableTreeNode();
                for (MTRole role : current.getRoles(repository)) {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(role);
                    current.getUsers(role).forEach(u -> node.add(new DefaultMutableTreeNode(u)));
                    roleRoot.add(node);
                }
                // Returns users, the group tree root and the role tree root, which done casts back
                // by index.
                return new Object[]{repoUsers, groupRoot, roleRoot};
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void done() {
                try {
                    Object[] data = get();
                    // Results are dropped if another repository was selected while this one
                    // loaded, so a slow response cannot overwrite newer data.
                    if (repository == repositories.getSelectedValue()) {
                        users.setListData(((List<MTUser>) data[0]).toArray(new MTUser[0]));
                        groups.setModel(new DefaultTreeModel((DefaultMutableTreeNode) data[1]));
                        roles.setModel(new DefaultTreeModel((DefaultMutableTreeNode) data[2]));
                        for (JTree tree : new JTree[]{groups, roles}) {
                            // Expands from the last row upward: expanding a row inserts its
                            // children below it, so the rows above, still to be visited, keep
                            // their indexes.
                            for (int i = tree.getRowCount() - 1; i >= 0; i--) {
                                tree.expandRow(i);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.getLogger(ServerUsersEditor.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }.execute();
    }

    /** Runs a change on the server, then reloads. */
    private void change(Runnable call) {
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                call.run();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(ServerUsersEditor.this, ex.getCause().getMessage(),
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
                load();
            }
        }.execute();
    }

    private UserService service() {
        return store.service(UserService.class);
    }

    private void editUser(MTUser user) {
        // A null user means a new one; otherwise the list item is used as a Remote.User to read
        // its details.
        Remote.User u = (Remote.User) user;
        JTextField tfName = new JTextField(u == null ? "" : u.getUserName(), 20);
        // The user name can be typed only for a new user.
        tfName.setEditable(u == null);
        JTextField tfFullName = new JTextField(u == null ? "" : u.getFullName());
        JPasswordField pfPassword = new JPasswordField();
        JCheckBox cbAdmin = new JCheckBox(langBundle.getString("ServerUsersEditor.admin"), u != null && u.isAdmin());
        JCheckBox cbDisabled = new JCheckBox(langBundle.getString("ServerUsersEditor.disabled"), u != null && u.isDisabled());
        List<JCheckBox> privileges = new ArrayList<>();
        JPanel panel = new JPanel(new MigLayout("wrap 2", "[right][grow,fill]"));
        panel.add(new JLabel(langBundle.getString("LoginPanel.username")));
        panel.add(tfName);
        panel.add(new JLabel(langBundle.getString("ServerUsersEditor.fullName")));
        panel.add(tfFullName);
        panel.add(new JLabel(langBundle.getString("LoginPanel.password")));
        panel.add(pfPassword);
        panel.add(cbAdmin, "skip");
        panel.add(cbDisabled, "skip");
        // One checkbox per server privilege, labelled with the enum constant name, which is also
        // the value sent to the server.
        for (MTUserHeader.ServerPrivilege p : MTUserHeader.ServerPrivilege.values()) {
            JCheckBox cb = new JCheckBox(p.name(), u != null && u.getServerPrivileges().contains(p.name()));
            privileges.add(cb);
            panel.add(cb, "skip");
        }
        // Read before the dialog, so an existing user is saved under its original name.
        String name = tfName.getText();
        if (JOptionPane.showConfirmDialog(this, panel, langBundle.getString(u == null ? "ServerUsersEditor.newUser" : "ServerUsersEditor.editUser"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && !tfName.getText().isBlank()) {
            // An empty password field is sent as null.
            String password = pfPassword.getPassword().length > 0 ? new String(pfPassword.getPassword()) : null;
            List<String> chosen = privileges.stream().filter(JCheckBox::isSelected).map(JCheckBox::getText).toList();
            change(() -> service().saveUser(u == null ? tfName.getText().trim() : name, tfFullName.getText(), password,
                    cbAdmin.isSelected(), cbDisabled.isSelected(), chosen));
        }
    }

    private void newTeam(String kind) {
        MTRepository repository = repositories.getSelectedValue();
        JTextField tfTitle = new JTextField(20);
        List<JCheckBox> privileges = new ArrayList<>();
        JPanel panel = new JPanel(new MigLayout("wrap 1", "[grow,fill]"));
        panel.add(tfTitle);
        // Only roles get privilege checkboxes; a group gets an empty privilege list.
        for (MTUserHeader.RepositoryPrivilege p : kind.equals("R") ? MTUserHeader.RepositoryPrivilege.values() : new MTUserHeader.RepositoryPrivilege[0]) {
            JCheckBox cb = new JCheckBox(p.name());
            privileges.add(cb);
            panel.add(cb);
        }
        // Without a selected repository no dialog appears.
        if (repository != null && JOptionPane.showConfirmDialog(this, panel, langBundle.getString(kind.equals("R") ? "ServerUsersEditor.newRole" : "ServerUsersEditor.newGroup"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && !tfTitle.getText().isBlank()) {
            List<String> chosen = privileges.stream().filter(JCheckBox::isSelected).map(JCheckBox::getText).toList();
            change(() -> service().createTeam(kind, repository.getID(), tfTitle.getText().trim(), chosen));
        }
    }

    private Object selected(JTree tree) {
        // The user object of the selected tree node: a team, a member user, or null when nothing
        // is selected.
        return tree.getSelectionPath() == null ? null : ((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent()).getUserObject();
    }

    private void addMembers(JTree tree) {
        // Only a selected group or role node can receive members; a member node or no selection
        // does nothing.
        if (!(selected(tree) instanceof Remote.Team team)) {
            return;
        }
        // Offers every server user from the current store, not only this repository's users.
        JList<MTUser> choice = new JList<>(userStore.getUsers().toArray(new MTUser[0]));
        choice.setCellRenderer(renderer());
        if (JOptionPane.showConfirmDialog(this, new JScrollPane(choice), langBundle.getString("ServerUsersEditor.addMember"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION && !choice.isSelectionEmpty()) {
            List<String> names = choice.getSelectedValuesList().stream().map(MTUser::getUserName).toList();
            // The true flag adds the chosen names as members.
            change(() -> service().setMembers(team.getID(), names, true));
        }
    }

    private void remove(JTree tree) {
        Object value = selected(tree);
        // A team node removes the whole team; a member node removes only that user from its parent
        // team, passing false.
        if (value instanceof Remote.Team team) {
            change(() -> service().removeTeam(team.getID()));
        } else if (value instanceof MTUser user) {
            // A member's parent node is its team, because showRepository builds the trees with
            // teams directly under the root.
            Remote.Team team = (Remote.Team) ((DefaultMutableTreeNode) tree.getSelectionPath().getParentPath().getLastPathComponent()).getUserObject();
            change(() -> service().setMembers(team.getID(), List.of(user.getUserName()), false));
        }
    }

    private DefaultListCellRenderer renderer() {
        return new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(list, value, index, selected, focus);
                // Repositories show their title, disabled users get a marker after their name, and
                // anything else keeps its default text.
                if (value instanceof MTRepository) {
                    setText(((MTRepository) value).getTitle());
                } else if (value instanceof Remote.User u && u.isDisabled()) {
                    setText(u + " - " + langBundle.getString("ServerUsersEditor.disabled"));
                }
                return this;
            }
        };
    }
}

package galvovan.gui.objectinfo;

import galvovan.language.Babel;

import java.awt.event.HierarchyEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXTable;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.SidebarSettings;

/**
 * Content of the 'Properties' sidebar: a name/value table of the current object's properties.
 */
public class ObjectInfoManager {

    private static final ObjectInfoManager INSTANCE = new ObjectInfoManager();
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final DefaultTableModel table = new DefaultTableModel(
            new Object[]{BUNDLE.getString("Name"), BUNDLE.getString("Properties")}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JScrollPane panel = new JScrollPane(new JXTable(table));

    private ObjectInfoManager() {
        panel.setBorder(null);
        panel.addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && panel.isShowing()) {
                refresh();
            }
        });
    }

    public static ObjectInfoManager instance() {
        return INSTANCE;
    }

    public JComponent getPanel() {
        return panel;
    }

    /** The Properties sidebar has no options. */
    public SidebarSettings getSettings() {
        return null;
    }

    /** Shows the properties of the open repository, its workspace and the user. */
    private void refresh() {
        table.setRowCount(0);
        MTStore store = ExtensionFramework.getStore();
        MTRepository repository = store.getCurrentRepository();
        if (repository != null) {
            row("ObjectInfoManager.repository", repository.getTitle());
        }
        MTWorkspace workspace = store.getCurrentWorkspace();
        if (workspace != null) {
            row("ObjectInfoManager.workspace", workspace.getTitle());
        }
        MTUser user = store.getCurrentUser();
        if (user != null) {
            row("ObjectInfoManager.user", user.getFullName());
        }
    }

    private void row(String key, String value) {
        table.addRow(new Object[]{BUNDLE.getString(key), value});
    }
}

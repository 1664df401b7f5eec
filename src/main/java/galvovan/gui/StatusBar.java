package galvovan.gui;

import java.awt.event.HierarchyEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Status line of the modelling window: the current repository, workspace and user.
 */
public class StatusBar extends JPanel {

    private final JLabel context = new JLabel(" ");

    public StatusBar() {
        super(new MigLayout("insets 2 8 2 8, fillx", "[grow,right]"));
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, getBackground().darker()));
        add(context);
        addHierarchyListener(e -> {
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing()) {
                refresh();
            }
        });
    }

    private void refresh() {
        MTStore store = ExtensionFramework.getStore();
        StringBuilder text = new StringBuilder();
        MTRepository repository = store.getCurrentRepository();
        if (repository != null) {
            text.append(repository.getTitle());
        }
        MTWorkspace workspace = store.getCurrentWorkspace();
        if (workspace != null) {
            text.append(" / ").append(workspace.getTitle());
        }
        MTUser user = store.getCurrentUser();
        if (user != null) {
            text.append("   ").append(user.getUserName());
        }
        context.setText(text.length() == 0 ? " " : text.toString());
    }
}

/*
 * Sidebar listing the current workspace's model headers, sorted by title ignoring case. The list
 * reloads each time the content panel becomes showing and whenever the model store reports a new
 * revision, a removed model or a title change; the first reload registers the store listener and
 * dispose removes it. Loading and creating run in SwingWorkers, so the store is queried off the
 * event thread and the list model is changed only in done(). Double-click or Enter opens each
 * selected model in the application shell when one is present; the "New model" button asks for a
 * type and a title, creates the model and opens it.
 */
package se.pelrabex.tree.sidebar;

import galvovan.Application;
import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTModelStoreAdapter;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.IconSidebar;

/** The "Models" sidebar: the models of the current workspace; double-click opens one, "New model" creates one. */
public class ModelTreeSidebar extends IconSidebar {

    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final DefaultListModel<MTModelHeader> models = new DefaultListModel<>();
    private final JList<MTModelHeader> list = new JList<>(models);
    private final JPanel content = new JPanel(new BorderLayout());
    /**
     * Tracks whether storeListener is registered, so the listener is added at most once until
     * dispose removes it.
     */
    private boolean listening;
    /**
     * Every handled event funnels into a full reload; model changes other than title changes are
     * ignored.
     */
    private final MTModelStoreAdapter storeListener = new MTModelStoreAdapter() {
        @Override
        public void revisionCreated(MTModel model, MTWorkspace workspace, MTRepository repository) {
            reload();
        }

        @Override
        public void modelRemoved(String uuid, ModelType type, MTWorkspace workspace, MTRepository repository) {
            reload();
        }

        @Override
        public void modelChanged(MTModelHeader model, ModelChangeEvent event) {
            if (event.getEventType() == ModelChangeEvent.TITLE) {
                reload();
            }
        }
    };

    public ModelTreeSidebar() {
        super("se.pelrabex.tree.sidebar", BUNDLE.getString("Models"), "object_cube.png");
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                // The cell shows the title; the tooltip shows the type's name, or the raw type id
                // when getType returns null.
                MTModelHeader model = (MTModelHeader) value;
                ModelType type = model.getType();
                super.getListCellRendererComponent(l, model.getTitle(), index, selected, focus);
                setToolTipText(type != null ? type.getName() : model.getTypeID());
                return this;
            }
        });
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    openSelected();
                }
            }
        });
        // Binds Enter to the same open action as a double-click.
        list.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "open");
        list.getActionMap().put("open", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                openSelected();
            }
        });
        JButton create = new JButton(BUNDLE.getString("ModelTreeSidebar.newModel"));
        create.addActionListener(e -> createModel());
        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(null);
        content.add(create, BorderLayout.NORTH);
        content.add(scroll, BorderLayout.CENTER);
        content.addHierarchyListener(e -> {
            // Hierarchy events fire for many changes; reloading only when the showing state
            // changed and the panel is now showing skips reloads on hide.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && content.isShowing()) {
                reload();
            }
        });
    }

    private static void open(MTModelHeader model) {
        Application.getShell().ifPresent(shell -> shell.open(model));
    }

    private void openSelected() {
        // Opens every selected model, not only the first.
        list.getSelectedValuesList().forEach(ModelTreeSidebar::open);
    }

    /** Lists the models of the current workspace again (also when the store reports added, removed or renamed models). */
    private void reload() {
        // The listener is registered lazily on the first reload rather than in the constructor.
        if (!listening) {
            listening = true;
            ExtensionFramework.getStore().getModelStore().addMTModelStoreListener(storeListener);
        }
        new SwingWorker<List<MTModelHeader>, Void>() {
            @Override
            protected List<MTModelHeader> doInBackground() {
                MTWorkspace workspace = ExtensionFramework.getStore().getCurrentWorkspace();
                // No current workspace yields an empty list; the copy into an ArrayList gives sort
                // a mutable list.
                List<MTModelHeader> result = new ArrayList<>(workspace == null ? List.of() : workspace.findModelHeaders());
                // Case-insensitive, so "beta", "Alpha", "gamma" are listed as Alpha, beta, gamma.
                result.sort(Comparator.comparing(MTModelHeader::getTitle, String.CASE_INSENSITIVE_ORDER));
                return result;
            }

            @Override
            protected void done() {
                try {
                    // clear runs before get, so a failed load leaves the list empty and shows the
                    // error.
                    models.clear();
                    models.addAll(get());
                } catch (InterruptedException | ExecutionException ex) {
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    /** Asks for a model type and a title, creates the model in the current workspace and opens it. */
    private void createModel() {
        List<ModelType> types = new ArrayList<>();
        // Types are collected from every ModelExtension in iteration order, and the combo box
        // entries follow that same order.
        ExtensionFramework.getServices(ModelExtension.class).forEach(extension -> types.addAll(extension.getModelTypes()));
        JComboBox<String> typeBox = new JComboBox<>(types.stream().map(ModelType::getName).toArray(String[]::new));
        JTextField title = new JTextField(20);
        JPanel panel = new JPanel(new MigLayout("insets 0", "[][grow,fill]"));
        panel.add(new JLabel(BUNDLE.getString("ModelTreeSidebar.type")));
        panel.add(typeBox, "wrap");
        panel.add(new JLabel(BUNDLE.getString("Name")));
        panel.add(title);
        // Short-circuits: with no types the dialog is never shown, and cancelling or a blank title
        // creates nothing.
        if (types.isEmpty() || JOptionPane.showConfirmDialog(content, panel, BUNDLE.getString("ModelTreeSidebar.newModel"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION || title.getText().isBlank()) {
            return;
        }
        // The combo box holds only names, so its selected index maps back into types.
        ModelType type = types.get(typeBox.getSelectedIndex());
        new SwingWorker<MTModelHeader, Void>() {
            @Override
            protected MTModelHeader doInBackground() {
                // Reads the current workspace when the worker runs, not when the dialog opened;
                // the title is trimmed.
                return ExtensionFramework.getStore().getCurrentWorkspace().createModel(type, title.getText().trim());
            }

            @Override
            protected void done() {
                try {
                    // Opens the created model; a failure in creation is shown through
                    // ExceptionHandler instead.
                    open(get());
                } catch (InterruptedException | ExecutionException ex) {
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    @Override
    public JComponent getContent() {
        return content;
    }

    @Override
    public void dispose() {
        // Removes the listener only when registered; a later reload registers it again.
        if (listening) {
            ExtensionFramework.getStore().getModelStore().removeMTModelStoreListener(storeListener);
            listening = false;
        }
    }
}

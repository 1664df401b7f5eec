/*
 * Fills a read-only two-column table with name/value rows about whatever the followed binder has
 * selected. It rebuilds the table on every selection change and whenever the panel becomes
 * visible. One shared instance serves the sidebar. follow must have set the binder before refresh
 * runs, since refresh reads the binder's selection. Row labels come from the language bundle;
 * values come from the store and the selected vertex, edge or model.
 */
package galvovan.gui.objectinfo;

import galvovan.language.Babel;

import java.awt.Rectangle;
import java.awt.event.HierarchyEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.swingx.JXTable;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;

/**
 * Content of the 'Properties' sidebar: a name/value table of the selected object's properties (vertex, edge, else
 * the open model, else the repository).
 */
public class ObjectInfoManager {

    /**
     * Must stay above INSTANCE: static fields initialise in order, and the table headers built by
     * the instance read BUNDLE, which would still be null otherwise.
     */
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();
    private static final ObjectInfoManager INSTANCE = new ObjectInfoManager();

    /**
     * Overriding isCellEditable keeps every cell read-only; refresh replaces the content
     * wholesale.
     */
    private final DefaultTableModel rows = new DefaultTableModel(
            new Object[]{BUNDLE.getString("Name"), BUNDLE.getString("Properties")}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JScrollPane panel = new JScrollPane(new JXTable(rows));
    private BinderImpl binder;

    private ObjectInfoManager() {
        panel.setBorder(null);
        // Refreshes when the panel turns showing, so changes made while the sidebar was hidden
        // appear on display; other hierarchy events are ignored.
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

    /** Shows the properties of what is selected in the binder, from now on. */
    public void follow(BinderImpl binder) {
        this.binder = binder;
        // Each later selection change in this binder rebuilds the table; the direct call fills it
        // for the current selection.
        binder.addPropertyChangeListener("selection", e -> refresh());
        refresh();
    }

    private void refresh() {
        // Clears all rows first, so each branch below rebuilds the whole table.
        rows.setRowCount(0);
        MTStore store = ExtensionFramework.getStore();
        MTLanguage language = store.getCurrentLanguage();
        DefaultSelection selection = binder.getSelection();
        // With no selection, shows the open repository, workspace and user, with an empty value
        // for any that is not open.
        if (selection == null) {
            MTRepository repository = store.getCurrentRepository();
            MTWorkspace workspace = store.getCurrentWorkspace();
            MTUser user = store.getCurrentUser();
            row("ObjectInfoManager.repository", repository != null ? repository.getTitle() : "");
            row("ObjectInfoManager.workspace", workspace != null ? workspace.getTitle() : "");
            row("ObjectInfoManager.user", user != null ? user.getFullName() : "");
        } else if (!selection.getVertices().isEmpty()) {
            // Shows the lead vertex if there is one, otherwise the first vertex the set's iterator
            // returns; other selected vertices are not listed.
            MTCompleteVertex v = selection.getLeadSelection() != null ? selection.getLeadSelection()
                    : selection.getVertices().iterator().next();
            Rectangle b = v.getBounds();
            // With a current language, the raw title in that language is shown; otherwise the
            // symbol's default title.
            row("ObjectInfoManager.title", language != null ? v.getSymbol().getRawTitle(language) : v.getSymbol().getTitle());
            row("ObjectInfoManager.type", v.getType().getName());
            row("ObjectInfoManager.layer", v.getLayer().getLayerType().getTitle());
            // Position, then size: a box at 10,20 sized 100 by 40 gives "10, 20  100 x 40".
            row("ObjectInfoManager.bounds", b.x + ", " + b.y + "  " + b.width + " x " + b.height);
        } else if (!selection.getEdges().isEmpty()) {
            // Edges are used only when no vertex is selected, and only the first one is shown.
            MTCompleteEdge e = selection.getEdges().iterator().next();
            row("ObjectInfoManager.title", language != null ? e.getTitle(language) : e.getTitle());
            row("ObjectInfoManager.type", e.getType().getName());
            row("ObjectInfoManager.from", e.getFrom().getSymbol().getTitle());
            row("ObjectInfoManager.to", e.getTo().getSymbol().getTitle());
        } else {
            MTCompleteModel model = selection.getModel();
            row("ObjectInfoManager.title", model.getTitle());
            // Falls back to the stored type ID when no type object is available.
            row("ObjectInfoManager.type", model.getType() != null ? model.getType().getName() : model.getTypeID());
            row("ObjectInfoManager.vertices", String.valueOf(model.getVertices().size()));
            row("ObjectInfoManager.edges", String.valueOf(model.getEdges().size()));
        }
    }

    private void row(String key, String value) {
        // The key must exist in the bundle; ResourceBundle.getString throws
        // MissingResourceException otherwise.
        rows.addRow(new Object[]{BUNDLE.getString(key), value});
    }
}

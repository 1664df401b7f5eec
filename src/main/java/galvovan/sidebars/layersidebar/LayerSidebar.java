/*
 * Shows one row per layer of the active model, with a visibility checkbox and an opacity slider.
 * All rows are rebuilt on every selection change, each time the panel becomes showing, and once at
 * construction. Edits go straight to the model, so the rows keep no state between rebuilds.
 * Without an active model, a single centred message replaces the rows.
 */
package galvovan.sidebars.layersidebar;

import galvovan.language.Babel;

import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.IconSidebar;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;

/**
 * 'Layers' sidebar for repositories whose configuration uses layers: the layers of the model on the selected page,
 * each with its visibility and opacity; the layers of the selected symbols are shown in bold. Layers are added on
 * the modelling page.
 */
public class LayerSidebar extends IconSidebar {

    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    /**
     * The checkbox column grows with the width, the slider column is fixed at 100 pixels, and a
     * new row starts after every second component.
     */
    private final JPanel content = new JPanel(new MigLayout("wrap 2, fillx", "[grow][100!]"));
    private final BinderImpl binder = (BinderImpl) ExtensionFramework.getService(Binder.class);

    public LayerSidebar() {
        super("se.pelrabex.layers.sidebar", BUNDLE.getString("LayerSidebar.title"), "layers.png");
        binder.addPropertyChangeListener("selection", e -> refresh());
        content.addHierarchyListener(e -> {
            // Refreshing when the panel starts showing picks up changes made while it was hidden.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && content.isShowing()) {
                refresh();
            }
        });
        refresh();
    }

    private void refresh() {
        // Every call re-adds all components, so the old rows are removed first.
        content.removeAll();
        DefaultModelingModel model = binder.getActiveModel();
        if (model == null) {
            content.add(new JLabel(BUNDLE.getString("LayerSidebar.noModel")), "span 2, center");
        } else {
            // Layer types of the selected vertices; rows of these types get a bold title, so two
            // selected vertices on one layer make only that row bold.
            Set<MTLayerType> selected = new HashSet<>();
            DefaultSelection selection = binder.getSelection();
            for (MTCompleteVertex v : selection.getVertices()) {
                selected.add(v.getLayer().getLayerType());
            }
            Collection<MTCompleteLayer> visible = model.getVisibleLayers();
            for (MTCompleteLayer layer : model.getModelData().getLayers()) {
                MTLayerType type = layer.getLayerType();
                JCheckBox shown = new JCheckBox(type.getTitle(), visible.contains(layer));
                shown.setFont(shown.getFont().deriveFont(selected.contains(type) ? Font.BOLD : Font.PLAIN));
                shown.addActionListener(e -> {
                    Set<MTLayerType> types = new HashSet<>();
                    // Read from the model at click time, not at refresh, so layer visibility
                    // changed since the last rebuild is kept.
                    model.getVisibleLayers().forEach(l -> types.add(l.getLayerType()));
                    if (shown.isSelected()) {
                        types.add(type);
                    } else {
                        types.remove(type);
                    }
                    model.setVisibleLayerTypes(types);
                });
                // Opacity is a fraction shown as a percentage: 0.75 becomes 75, and 75 / 100f
                // writes back 0.75.
                JSlider opacity = new JSlider(0, 100, Math.round(layer.getOpacity() * 100));
                opacity.setToolTipText(BUNDLE.getString("LayerSidebar.opacity"));
                opacity.addChangeListener(e -> {
                    // Only the settled value is written, so a drag updates the model once, on
                    // release.
                    if (!opacity.getValueIsAdjusting()) {
                        model.setLayerTypeOpacity(type, opacity.getValue() / 100f);
                    }
                });
                content.add(shown, "growx");
                content.add(opacity);
            }
        }
        content.revalidate();
        content.repaint();
    }

    @Override
    public JComponent getContent() {
        return content;
    }

    @Override
    public void dispose() {
    }
}

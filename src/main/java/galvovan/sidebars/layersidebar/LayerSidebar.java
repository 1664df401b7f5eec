package galvovan.sidebars.layersidebar;

import galvovan.language.Babel;

import java.awt.Font;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.mt.shell.binder.BinderImpl;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * 'Layers' sidebar for repositories whose configuration uses layers: the layers of the model on the selected page,
 * each with its visibility and opacity; the layers of the selected symbols are shown in bold.
 */
public class LayerSidebar implements Sidebar {

    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final JPanel content = new JPanel(new MigLayout("wrap 2, fillx", "[grow][100!]"));
    private final BinderImpl binder = (BinderImpl) ExtensionFramework.getService(Binder.class);

    public LayerSidebar() {
        binder.addPropertyChangeListener("selection", e -> refresh());
        refresh();
    }

    private void refresh() {
        content.removeAll();
        DefaultModelingModel model = binder.getActiveModel();
        if (model == null) {
            content.add(new JLabel(BUNDLE.getString("LayerSidebar.noModel")), "span 2, center");
        } else {
            JButton add = new JButton(BUNDLE.getString("LayerSidebar.newLayer"));
            add.addActionListener(e -> addLayer(model));
            content.add(add, "span 2");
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
                    Set<MTLayerType> types = visibleTypes(model);
                    if (shown.isSelected()) {
                        types.add(type);
                    } else {
                        types.remove(type);
                    }
                    model.setVisibleLayerTypes(types);
                });
                JSlider opacity = new JSlider(0, 100, Math.round(layer.getOpacity() * 100));
                opacity.setToolTipText(BUNDLE.getString("LayerSidebar.opacity"));
                opacity.addChangeListener(e -> {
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

    /** Asks for a title and adds a layer on top of the model's layers. */
    private void addLayer(DefaultModelingModel model) {
        String title = JOptionPane.showInputDialog(content, BUNDLE.getString("LayerSidebar.newLayer"));
        if (title == null || title.isBlank()) {
            return;
        }
        int top = model.getLayerTypes().stream().mapToInt(MTLayerType::getZOrder).max().orElse(0) + 1;
        model.addLayerType(new MTLayerType() {
            private int zOrder = top;

            @Override
            public long getID() {
                return 0;
            }

            @Override
            public String getTitle() {
                return title.trim();
            }

            @Override
            public int getZOrder() {
                return zOrder;
            }

            @Override
            public void setZOrder(int zOrder) {
                this.zOrder = zOrder;
            }

            @Override
            public Collection<SymbolType> getSymbolTypes() {
                return List.of();
            }
        });
        Set<MTLayerType> types = visibleTypes(model);
        model.getModelData().getLayerTypes().stream().filter(t -> t.getTitle().equals(title.trim())).forEach(types::add);
        model.setVisibleLayerTypes(types);
        refresh();
    }

    private static Set<MTLayerType> visibleTypes(DefaultModelingModel model) {
        Set<MTLayerType> types = new HashSet<>();
        model.getVisibleLayers().forEach(l -> types.add(l.getLayerType()));
        return types;
    }

    @Override
    public String getID() {
        return "se.pelrabex.layers.sidebar";
    }

    @Override
    public String getTitle() {
        return BUNDLE.getString("LayerSidebar.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t32/layers.png"));
    }

    @Override
    public Icon getMediumIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/layers.png"));
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/layers.png"));
    }

    @Override
    public JComponent getContent() {
        return content;
    }

    @Override
    public SidebarSettings getSettings() {
        return null;
    }

    @Override
    public void dispose() {
    }
}

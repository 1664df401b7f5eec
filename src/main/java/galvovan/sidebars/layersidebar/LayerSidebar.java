package galvovan.sidebars.layersidebar;

import galvovan.language.Babel;

import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * 'Layers' sidebar for repositories whose configuration uses layers.
 */
public class LayerSidebar implements Sidebar {

    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final JLabel content = new JLabel(BUNDLE.getString("LayerSidebar.noModel"), SwingConstants.CENTER);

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

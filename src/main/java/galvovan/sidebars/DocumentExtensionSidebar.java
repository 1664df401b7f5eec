package galvovan.sidebars;

import galvovan.language.Babel;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.ui.Sidebar;
import se.pelrabex.extensions.ui.SidebarSettings;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Sidebar showing the document hierarchy a document-service plug-in provides.
 */
public class DocumentExtensionSidebar implements Sidebar {

    private final DocumentService service;
    private final DocumentHierarchy hierarchy;
    private JScrollPane content;

    public DocumentExtensionSidebar(DocumentService service, DocumentHierarchy hierarchy) {
        this.service = service;
        this.hierarchy = hierarchy;
    }

    @Override
    public String getID() {
        return service.getClass().getName();
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getLanguageBundle().getString("DocumentExtensionSidebar.title");
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t32/documents.png"));
    }

    @Override
    public Icon getMediumIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/documents.png"));
    }

    @Override
    public Icon getSmallIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/documents.png"));
    }

    @Override
    public JComponent getContent() {
        if (content == null) {
            content = new JScrollPane(new JTree(new DefaultMutableTreeNode(hierarchy)));
            content.setBorder(null);
        }
        return content;
    }

    @Override
    public SidebarSettings getSettings() {
        return null;
    }

    @Override
    public void dispose() {
        content = null;
    }
}

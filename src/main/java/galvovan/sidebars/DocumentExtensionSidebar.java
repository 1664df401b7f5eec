/*
 * Builds a sidebar, identified by the document service's class name, that shows the given
 * hierarchy in a tree.
 */
package galvovan.sidebars;

import galvovan.language.Babel;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;

import se.pelrabex.extensions.documentservice.DocumentHierarchy;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.ui.IconSidebar;

/**
 * Sidebar showing the document hierarchy a document-service plug-in provides.
 */
public class DocumentExtensionSidebar extends IconSidebar {

    private final DocumentHierarchy hierarchy;
    private JScrollPane content;

    public DocumentExtensionSidebar(DocumentService service, DocumentHierarchy hierarchy) {
        super(service.getClass().getName(),
                Babel.getInstance().getLanguageBundle().getString("DocumentExtensionSidebar.title"), "documents.png");
        this.hierarchy = hierarchy;
    }

    @Override
    public JComponent getContent() {
        // The tree is built on first request and reused until dispose drops it; the next request
        // then builds a fresh one.
        if (content == null) {
            content = new JScrollPane(new JTree(hierarchy));
            content.setBorder(null);
        }
        return content;
    }

    @Override
    public void dispose() {
        content = null;
    }
}

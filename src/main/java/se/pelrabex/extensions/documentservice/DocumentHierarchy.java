package se.pelrabex.extensions.documentservice;

import javax.swing.tree.TreeNode;

/** Root of the documents a {@link DocumentService} provides; its children are the documents. */
public interface DocumentHierarchy extends TreeNode {
}

/*
 * Empty marker type for binder pages; BinderImpl casts each to ModelingPage.
 */
package se.pelrabex.extensions.ui;

public interface Page {
}

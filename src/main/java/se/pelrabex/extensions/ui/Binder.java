package se.pelrabex.extensions.ui;

/**
 * Finds open pages by the content they show and closes them.
 */
public interface Binder {

    /** The open page showing the content, or null. */
    Page findPageByContent(Object content);

    /** Closes the page, asking to save first if askToSave, then runs afterClose (may be null). */
    void closePage(Page page, boolean askToSave, Runnable afterClose);
}

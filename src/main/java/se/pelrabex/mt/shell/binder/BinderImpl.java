package se.pelrabex.mt.shell.binder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.mt.shell.modeling.impl.DefaultModelingModel;
import se.pelrabex.mt.shell.modeling.impl.ModelingPage;
import se.pelrabex.mt.shell.modeling.selection.impl.DefaultSelection;

/**
 * Hosts the open models as pages (tabs), each a {@link ModelingPage}.
 */
public class BinderImpl extends JComponent implements Binder {

    private final JTabbedPane tabs = new JTabbedPane();
    private final List<ModelingPage> pages = new ArrayList<>();
    private MTLanguage language;

    public BinderImpl() {
        setLayout(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
        tabs.addChangeListener(e -> fireSelectionChanged());
    }

    /** Tells the "selection" property listeners (the sidebars) that the page or its selection changed. */
    private void fireSelectionChanged() {
        firePropertyChange("selection", null, getSelection());
    }

    private ModelingPage selectedPage() {
        return (ModelingPage) tabs.getSelectedComponent();
    }

    /** The modelling model of the selected page, or null when no model is open. */
    public DefaultModelingModel getActiveModel() {
        ModelingPage page = selectedPage();
        return page == null ? null : page.getModelingModel();
    }

    /** The selection on the selected page, or null when no model is open. */
    public DefaultSelection getSelection() {
        ModelingPage page = selectedPage();
        return page == null ? null : page.getSelectionModel().getSelection();
    }

    /** Closes the selected page, if any. */
    public void closeSelectedPage() {
        if (selectedPage() != null) {
            closePage(selectedPage(), true, null);
        }
    }

    /** Closes every page (the window is closing). */
    public void closeAll() {
        new ArrayList<>(pages).forEach(page -> closePage(page, false, null));
    }

    /** The content language the pages are shown in. */
    public void setLanguage(MTLanguage language) {
        this.language = language;
        pages.forEach(page -> page.setLanguage(language));
    }

    /** Shows the modelling model in a new page. */
    public void open(DefaultModelingModel modelingModel) {
        ModelingPage page = new ModelingPage(modelingModel);
        page.setLanguage(language);
        page.getSelectionModel().addChangeListener(e -> fireSelectionChanged());
        pages.add(page);
        tabs.addTab(modelingModel.getModelData().getTitle(), page);
        tabs.setSelectedComponent(page);
    }

    public void showPage(Page page) {
        tabs.setSelectedComponent((Component) page);
    }

    @Override
    public Page findPageByContent(Object content) {
        for (ModelingPage page : pages) {
            if (page.getModelingModel().getModelData().equals(content)) {
                return page;
            }
        }
        return null;
    }

    @Override
    public void closePage(Page page, boolean askToSave, Runnable afterClose) {
        ModelingPage p = (ModelingPage) page;
        // every edit is saved when it is made: there is nothing left to save
        pages.remove(p);
        tabs.remove(p);
        p.close();
        if (afterClose != null) {
            afterClose.run();
        }
    }
}

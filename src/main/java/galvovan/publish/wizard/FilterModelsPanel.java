/*
 * Second step of the Excel path. It scans every model of the workspace on a worker thread and
 * shows two columns of check boxes, one for model types and one for symbol types, each keyed and
 * ordered by type id. The boxes survive repeated init calls, so earlier unticks stay, while boxes
 * for types no longer found are removed. calculateFilters turns the boxes into the filtered model
 * list and the set of excluded symbol type ids, which the getters hand back to the wizard.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;

/**
 * Excel path, step 2: untick model types and object (description) types to leave out of the export.
 */
public class FilterModelsPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(FilterModelsPanel.class.getName());
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final PublishWizard wizard;
    private final JPanel modelTypeBoxes = new JPanel(new VerticalLayout(2));
    private final JPanel typeBoxes = new JPanel(new VerticalLayout(2));
    /**
     * TreeMap keeps the boxes ordered by type id, and that order is also the display order.
     */
    private final Map<String, JCheckBox> modelTypeChecks = new TreeMap<>();
    private final Map<String, JCheckBox> typeChecks = new TreeMap<>();
    private List<MTModelHeader> selectedModels = new ArrayList<>();
    /**
     * Ids of unticked symbol types, rebuilt on each calculateFilters.
     */
    private Set<String> excludedTypes = new TreeSet<>();

    public FilterModelsPanel(PublishWizard wizard) {
        this.wizard = wizard;
        setLayout(new MigLayout("wrap 2, fill", "[grow,fill][grow,fill]", "[][grow,fill]"));
        add(new JLabel(BUNDLE.getString("Models")));
        add(new JLabel(BUNDLE.getString("FilterModelsPanel.types")));
        add(new JScrollPane(modelTypeBoxes));
        add(new JScrollPane(typeBoxes));
    }

    /** Lists the model types and object types of the current workspace; new ones start ticked. */
    void init() {
        wizard.setPreviousEnabled(true);
        // Next is enabled at once, so filters can be applied before the scan finishes, using
        // whatever boxes already exist.
        wizard.setNextEnabled(true);
        new SwingWorker<List<Map<String, String>>, Void>() {
            @Override
            protected List<Map<String, String>> doInBackground() throws Exception {
                Map<String, String> modelTypes = new TreeMap<>();
                Map<String, String> types = new TreeMap<>();
                MTIterator<MTModelHeader> it = ExtensionFramework.getStore().getCurrentWorkspace()
                        .createQuery().models().execute().getHeaderIterator(MTModelHeader.class);
                while (it.hasNext()) {
                    MTModelHeader model = it.next();
                    // The model type name falls back to the type id when the header has no type.
                    modelTypes.put(model.getTypeID(), model.getType() != null ? model.getType().getName() : model.getTypeID());
                    // Every model is loaded in full just to collect its symbol types; when an id
                    // repeats, the last name seen is kept.
                    for (MTCompleteSymbol symbol : model.load().getSymbols()) {
                        types.put(symbol.getType().getID(), symbol.getType().getName());
                    }
                }
                return List.of(modelTypes, types);
            }

            @Override
            protected void done() {
                try {
                    List<Map<String, String>> found = get();
                    // done() runs on the EDT, so the boxes are changed there.
                    fill(modelTypeBoxes, modelTypeChecks, found.get(0));
                    fill(typeBoxes, typeChecks, found.get(1));
                } catch (InterruptedException | ExecutionException ex) {
                    // On failure the boxes keep their previous state.
                    LOG.log(Level.SEVERE, "Could not read the model and object types", ex);
                }
            }
        }.execute();
    }

    /** Applies the filters to the chosen models; the start model, if any, comes first. */
    void calculateFilters(List<MTModelHeader> models, String startModelID) {
        selectedModels = new ArrayList<>();
        for (MTModelHeader model : models) {
            // A model whose type has no box, for example before the first scan finishes, is kept.
            JCheckBox box = modelTypeChecks.get(model.getTypeID());
            if (box == null || box.isSelected()) {
                // Moves the start model to the front: [A, B, C] with start B gives [B, A, C]. A
                // start model whose type is unticked is left out.
                if (model.getUUID().equals(startModelID)) {
                    selectedModels.add(0, model);
                } else {
                    selectedModels.add(model);
                }
            }
        }
        excludedTypes = new TreeSet<>();
        // Only unticked boxes are recorded, so symbol types that have no box are never excluded.
        typeChecks.forEach((type, box) -> {
            if (!box.isSelected()) {
                excludedTypes.add(type);
            }
        });
    }

    List<MTModelHeader> getSelectedModels() {
        return selectedModels;
    }

    Set<String> getExcludedDescriptionTypes() {
        return excludedTypes;
    }

    /** One box a type, kept by its id and showing its name. */
    private static void fill(JPanel panel, Map<String, JCheckBox> checks, Map<String, String> names) {
        // Drops boxes for ids no longer found and keeps existing ones with their tick state and
        // label; only new ids get a fresh, ticked box.
        checks.keySet().retainAll(names.keySet());
        names.forEach((id, name) -> checks.computeIfAbsent(id, n -> new JCheckBox(name, true)));
        panel.removeAll();
        // Re-adds every box in id order after clearing the panel.
        checks.values().forEach(panel::add);
        panel.revalidate();
        panel.repaint();
    }
}

/*
 * First step of the Excel path. It loads every model header of the current workspace on a worker
 * thread, sorted by title, into a multi-select list. init can run again when the user comes back
 * to this page, and it restores the earlier selection on the new data. calculateModels then
 * expands the choice through symbol breakdowns on another worker and stores the result.
 * getSelectedModels and getPreliminaryStartModelID hand that result to the next step once onDone
 * has run.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;

/**
 * Excel path, step 1: choose the models to export (optionally with their submodels).
 */
public class ChooseModelsPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(ChooseModelsPanel.class.getName());
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final PublishWizard wizard;
    private final JList<MTModelHeader> list = new JList<>();
    private final JCheckBox submodels = new JCheckBox(BUNDLE.getString("ChooseModelsPanel.includeSubmodels"), true);
    /**
     * Replaced on each init; calculateModels resolves breakdown UUIDs only against this list, so
     * submodels can only come from models loaded here.
     */
    private List<MTModelHeader> allModels = new ArrayList<>();
    /**
     * Holds the result of the last calculateModels; it is set just before onDone runs, so read it
     * from onDone or later.
     */
    private List<MTModelHeader> selectedModels = new ArrayList<>();
    /**
     * UUID of the first selected model in list order, or null when nothing is chosen.
     */
    private String startModelID;

    ChooseModelsPanel(PublishWizard wizard) {
        this.wizard = wizard;
        // The middle row, holding the list, takes all spare height.
        setLayout(new MigLayout("wrap 1, fill", "[grow,fill]", "[][grow,fill][]"));
        add(new JLabel(BUNDLE.getString("Models")));
        add(new JScrollPane(list));
        add(submodels);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(JList l, Object value, int index, boolean sel, boolean focus) {
                // Passes the title instead of the header object, so the list shows titles rather
                // than toString().
                return super.getListCellRendererComponent(l, ((MTModelHeader) value).getTitle(), index, sel, focus);
            }
        });
        list.addListSelectionListener(e -> {
            // Next follows the selection, so it can only be pressed with at least one model
            // chosen.
            wizard.setNextEnabled(!list.isSelectionEmpty());
            list.requestFocusInWindow(); // enabling Next takes the focus
        });
    }

    void init() {
        wizard.setPreviousEnabled(true);
        // Next stays disabled until the models are loaded and a selection exists.
        wizard.setNextEnabled(false);
        new SwingWorker<List<MTModelHeader>, Void>() {
            @Override
            protected List<MTModelHeader> doInBackground() throws Exception {
                List<MTModelHeader> models = new ArrayList<>();
                // Runs on the worker thread, so a slow workspace query does not freeze the EDT.
                MTIterator<MTModelHeader> it = ExtensionFramework.getStore().getCurrentWorkspace()
                        .createQuery().models().execute().getHeaderIterator(MTModelHeader.class);
                while (it.hasNext()) {
                    models.add(it.next());
                }
                // Case-insensitive title order: "alpha", "Beta", "gamma".
                models.sort(Comparator.comparing(MTModelHeader::getTitle, String.CASE_INSENSITIVE_ORDER));
                return models;
            }

            @Override
            protected void done() {
                try {
                    // Read before setListData, which clears the selection.
                    List<MTModelHeader> previous = list.getSelectedValuesList();
                    allModels = get();
                    list.setListData(allModels.toArray(new MTModelHeader[0]));
                    for (MTModelHeader model : previous) {
                        // indexOf uses the headers' equals; a previously selected header missing
                        // from the new data is dropped from the selection.
                        int i = allModels.indexOf(model);
                        if (i >= 0) {
                            list.addSelectionInterval(i, i);
                        }
                    }
                    wizard.setNextEnabled(!list.isSelectionEmpty());
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Could not list the models", ex);
                }
            }
        }.execute();
    }

    /** Works out the chosen models (with their submodels when asked for) and calls back on the EDT. */
    void calculateModels(Runnable onDone) {
        // The widget state is read here on the EDT before the worker starts, because Swing
        // components must not be read from the background thread.
        List<MTModelHeader> chosen = list.getSelectedValuesList();
        boolean withSubmodels = submodels.isSelected();
        startModelID = chosen.isEmpty() ? null : chosen.get(0).getUUID();
        new SwingWorker<List<MTModelHeader>, Void>() {
            @Override
            protected List<MTModelHeader> doInBackground() {
                // Starts with the chosen models in selection order; submodels that are found are
                // appended after them, each only once.
                Set<MTModelHeader> result = new LinkedHashSet<>(chosen);
                if (withSubmodels) {
                    Map<String, MTModelHeader> byUUID = allModels.stream()
                            .collect(Collectors.toMap(MTModelHeader::getUUID, Function.identity(), (a, b) -> a));
                    List<MTModelHeader> queue = new ArrayList<>(chosen);
                    Set<MTModelHeader> visited = new HashSet<>();
                    while (!queue.isEmpty()) {
                        // Taken from the end, so the walk is depth-first, like a stack.
                        MTModelHeader model = queue.remove(queue.size() - 1);
                        // Skips a model that has already been expanded, which stops breakdown
                        // cycles.
                        if (!visited.add(model)) {
                            continue;
                        }
                        // Each model is loaded in full to read its symbols. If A breaks down into
                        // B and B into C, choosing A with submodels yields [A, B, C].
                        for (MTCompleteSymbol symbol : model.load().getSymbols()) {
                            for (String uuid : symbol.getBreakdownUUIDs()) {
                                MTModelHeader sub = byUUID.get(uuid);
                                if (sub != null && result.add(sub)) {
                                    queue.add(sub);
                                }
                            }
                        }
                    }
                }
                return new ArrayList<>(result);
            }

            @Override
            protected void done() {
                try {
                    selectedModels = get();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Could not collect the submodels", ex);
                    // Falls back to the chosen models without their submodels; onDone still runs
                    // in both cases.
                    selectedModels = chosen;
                }
                onDone.run();
            }
        }.execute();
    }

    List<MTModelHeader> getSelectedModels() {
        return selectedModels;
    }

    String getPreliminaryStartModelID() {
        return startModelID;
    }
}

/*
 * Lists the upload targets gathered from every registered UploadService, sorted by title, in a
 * single-selection list, and keeps the wizard's Next button in step with whether one is selected.
 * setup rebuilds the list and tries to keep the previous choice. addFolder registers a chosen
 * directory through FolderUploadService and reselects it. getSelectedService maps the chosen
 * profile back to the first service that accepts it, and testConnection runs that service's
 * validation on a worker thread, reporting the outcome through a callback.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;
import galvovan.publish.upload.FolderUploadService;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;

/**
 * Wizard page 2: the upload targets of every upload service; the user picks one or adds a folder.
 */
public class UploadProfilesPanel extends JPanel {

    /**
     * Logs failures raised inside a connection test.
     */
    private static final Logger LOG = Logger.getLogger(UploadProfilesPanel.class.getName());

    private final PublishWizard wizard;
    private final JList<UploadProfile> list = new JList<>();
    /**
     * Refilled by setup and searched by getSelectedService, so it stays empty until setup has run
     * once.
     */
    private final List<UploadService> services = new ArrayList<>();

    public UploadProfilesPanel(PublishWizard wizard) {
        this.wizard = wizard;
        // One column; the first row grows with the list, and the button row keeps its natural
        // height.
        setLayout(new MigLayout("wrap 1, fill", "[grow,fill]", "[grow,fill][]"));
        add(new JScrollPane(list));
        JButton addFolder = new JButton(Babel.getInstance().getLanguageBundle().getString("UploadProfilesPanel.addFolder"));
        addFolder.addActionListener(e -> addFolder());
        add(addFolder, "growx 0");
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean sel, boolean focus) {
                // Shows the profile title instead of toString. Every list value is assumed to be
                // an UploadProfile.
                return super.getListCellRendererComponent(l, ((UploadProfile) value).getTitle(), index, sel, focus);
            }
        });
        list.addListSelectionListener(e -> {
            // Ignores intermediate events, such as those during a mouse drag, and updates Next
            // only for the final selection.
            if (!e.getValueIsAdjusting()) {
                wizard.setNextEnabled(!list.isSelectionEmpty());
            }
        });
    }

    /** (Re)loads the upload profiles, keeping the selection when it still exists. */
    void setup() {
        // Captured before setListData replaces the model and clears the selection.
        UploadProfile previous = list.getSelectedValue();
        services.clear();
        services.addAll(ExtensionFramework.getServices(UploadService.class));
        List<UploadProfile> profiles = new ArrayList<>();
        for (UploadService service : services) {
            profiles.addAll(service.loadProfiles());
        }
        // Sorts case-insensitively. Titles that compare equal keep their service order, because
        // List.sort is stable.
        profiles.sort((a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
        list.setListData(profiles.toArray(new UploadProfile[0]));
        // The lookup relies on UploadProfile.equals. When the previous profile is gone or was
        // null, indexOf gives -1 and the first entry is chosen. On an empty list,
        // setSelectedIndex(0) selects nothing, so Next ends up disabled.
        int index = profiles.indexOf(previous);
        list.setSelectedIndex(index >= 0 ? index : 0);
        // Set directly so that Next matches the final state even when no selection event fires.
        wizard.setNextEnabled(!list.isSelectionEmpty());
    }

    private void addFolder() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            UploadProfile folder = FolderUploadService.addFolder(chooser.getSelectedFile());
            // Reloads so the new folder appears in the list before it is selected.
            setup();
            // Selects by equals and scrolls it into view. If no equal entry exists, the selection
            // made by setup stays.
            list.setSelectedValue(folder, true);
        }
    }

    UploadProfile getSelectedProfile() {
        return list.getSelectedValue();
    }

    UploadService getSelectedService() {
        UploadProfile profile = getSelectedProfile();
        // Picks the first service, in registration order, whose isCompatible accepts the profile;
        // it is null when none does.
        return profile == null ? null
                : services.stream().filter(s -> s.isCompatible(profile)).findFirst().orElse(null);
    }

    /**
     * Checks in the background that a service takes the selected target and can validate it;
     * the answer is given on the EDT.
     */
    void testConnection(Consumer<Boolean> result) {
        // Both values are read on the calling thread before the worker starts, so the background
        // thread never touches the Swing list.
        UploadProfile profile = getSelectedProfile();
        UploadService service = getSelectedService();
        new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // A missing target or service counts as a failed test rather than an error.
                if (profile == null || service == null) {
                    return false;
                }
                // The test passes whenever this call returns without throwing.
                service.getValidationMessage(false, profile);
                return true;
            }

            @Override
            protected void done() {
                boolean ok;
                try {
                    // An exception from doInBackground arrives here wrapped in ExecutionException;
                    // it is logged and reported as false. Either way the callback runs once, on
                    // the EDT.
                    ok = get();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.WARNING, "Connection test failed", ex);
                    ok = false;
                }
                result.accept(ok);
            }
        }.execute();
    }
}

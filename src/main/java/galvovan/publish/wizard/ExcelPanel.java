/*
 * Last step of the Excel path. A text field, typed in or filled by a save dialog, names the
 * workbook, and Next is enabled only while the field is not blank. doNext adds the .xlsx suffix
 * when it is missing and asks before replacing an existing file. It then runs the export on a
 * worker while the wizard shows its loading state, and reports success or failure in a dialog.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.io.File;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTModelHeader;

/**
 * Excel path, last step: choose the workbook file; Next writes it.
 */
public class ExcelPanel extends JPanel {

    private static final Logger LOG = Logger.getLogger(ExcelPanel.class.getName());
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();

    private final PublishWizard wizard;
    private final JTextField file = new JTextField();

    public ExcelPanel(PublishWizard wizard) {
        this.wizard = wizard;
        setLayout(new MigLayout("wrap 2, fillx", "[grow,fill][]"));
        add(new JLabel(BUNDLE.getString("Export")), "span 2");
        add(file);
        JButton browse = new JButton("...");
        browse.addActionListener(e -> browse());
        add(browse);
        // Every document event re-evaluates Next, so the button follows each keystroke and every
        // setText.
        file.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateNext();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateNext();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateNext();
            }
        });
    }

    void init() {
        wizard.setPreviousEnabled(true);
        updateNext();
    }

    /**
     * models and excludedTypes come from the earlier steps; the method opens dialogs, so it must
     * be called on the EDT.
     */
    void doNext(List<MTModelHeader> models, Set<String> excludedTypes) {
        String name = file.getText().trim();
        // The suffix check is case-sensitive: "report" gives "report.xlsx", "a.xlsx" stays as it
        // is, and "a.XLSX" gives "a.XLSX.xlsx". A relative name resolves against the working
        // directory.
        File target = new File(name.endsWith(".xlsx") ? name : name + ".xlsx");
        // Declining returns before anything is written or any wizard state changes.
        if (target.exists() && JOptionPane.showConfirmDialog(wizard, BUNDLE.getString("Overwrite_existing_file?"),
                BUNDLE.getString("File_already_exists"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        // The loading state is set before the worker starts and cleared in done(), which runs on
        // the EDT whether the export succeeded or threw.
        wizard.setLoadingState(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                PublishExcelService.export(models, excludedTypes, target);
                return null;
            }

            @Override
            protected void done() {
                wizard.setLoadingState(false);
                wizard.setPreviousEnabled(true);
                updateNext();
                try {
                    get();
                    JOptionPane.showMessageDialog(wizard, BUNDLE.getString("Export_completed_successfully."),
                            BUNDLE.getString("Done"), JOptionPane.INFORMATION_MESSAGE);
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.SEVERE, "Excel export failed", ex);
                    JOptionPane.showMessageDialog(wizard, String.valueOf(ex.getCause()),
                            BUNDLE.getString("Export"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void browse() {
        JFileChooser chooser = new JFileChooser();
        // The chooser opens on the path in the field, or on a default file name when the field is
        // blank.
        chooser.setSelectedFile(new File(file.getText().isBlank() ? "models.xlsx" : file.getText()));
        if (chooser.showSaveDialog(wizard) == JFileChooser.APPROVE_OPTION) {
            file.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }

    /** Enabling Next takes the focus: give it back to the field while the user types. */
    private void updateNext() {
        // Focus is read before setNextEnabled, because enabling Next can move the focus away.
        boolean typing = file.isFocusOwner();
        wizard.setNextEnabled(!file.getText().isBlank());
        if (typing) {
            file.requestFocusInWindow();
        }
    }
}

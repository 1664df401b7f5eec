/*
 * Edits the local repository folder and the server list in one dialog and writes them only when OK
 * is pressed. The constructor copies the saved servers into a working list, which ServerTableModel
 * shows and edits in place; Add and Remove change that list and notify the table. OK ends any open
 * cell edit, then save creates the folder if it changed and writes the list through
 * ServerSettingsManager. The dialog closes only if both steps succeed, and Cancel discards the
 * copy.
 */
package se.pelrabex.mt.settings;

import galvovan.ApplicationPreference;
import galvovan.ApplicationProfileDudemeister;
import galvovan.language.Babel;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import net.miginfocom.swing.MigLayout;
import se.pelrabex.extensions.store.connection.Server;

/**
 * Application settings: the local repository folder and the list of servers.
 */
public class ApplicationSettingsDialog extends JDialog {

    private static final Logger LOGGER = Logger.getLogger(ApplicationSettingsDialog.class.getName());
    private final ResourceBundle lang = Babel.getInstance().getLanguageBundle();
    private final JTextField folder = new JTextField(36);
    /**
     * Working copy of the server entries; table rows are its indexes, and nothing reaches storage
     * until save.
     */
    private final List<Server> servers = new ArrayList<>();
    private final ServerTableModel serverModel = new ServerTableModel();

    public ApplicationSettingsDialog(Frame owner, boolean modal) {
        super(owner, modal);
        setTitle(lang.getString("Settings"));
        ApplicationProfileDudemeister profile = ApplicationProfileDudemeister.instance();
        // The starting path is kept and passed to save, which compares against it to tell whether
        // the user changed the folder.
        String path = profile.getLocalRepositoryPath();
        folder.setText(path);
        // When the profile marks the path as not editable, both the field and Browse are disabled
        // and save leaves the path alone.
        boolean editable = profile.getEditability(ApplicationPreference.LocalRepositoryPath);
        folder.setEnabled(editable);
        JButton browse = new JButton(lang.getString("ApplicationSettingsDialog.browse"));
        browse.setEnabled(editable);
        browse.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser(folder.getText());
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                folder.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        try {
            // A list that cannot be read is logged, and the dialog starts with no servers.
            servers.addAll(ServerSettingsManager.getInstance().loadServers());
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Could not read the server list", ex);
        }
        JTable table = new JTable(serverModel);
        JButton add = new JButton(lang.getString("ApplicationSettingsDialog.addServer"));
        add.addActionListener(e -> {
            Server s = new Server();
            // A new row starts with an empty hostname; save drops rows whose hostname is still
            // blank, so an added row left empty is not stored.
            s.setHostname("");
            servers.add(s);
            serverModel.fireTableRowsInserted(servers.size() - 1, servers.size() - 1);
        });
        JButton remove = new JButton(lang.getString("Remove"));
        remove.addActionListener(e -> {
            int row = table.getSelectedRow();
            if (row >= 0) {
                // The view row is mapped to the model index so the matching entry is removed even
                // if the table is sorted.
                servers.remove(table.convertRowIndexToModel(row));
                serverModel.fireTableDataChanged();
            }
        });
        JButton ok = new JButton(lang.getString("Ok"));
        ok.addActionListener(e -> {
            // Without stopping the editor, a value still being typed in a cell would not reach its
            // Server before saving.
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            if (save(path, editable)) {
                dispose();
            }
        });
        JButton cancel = new JButton(lang.getString("ExistingBreakdownsDialog.cancelButton"));
        cancel.addActionListener(e -> dispose());

        getContentPane().setLayout(new MigLayout("insets 16, fill", "[][grow,fill][]", "[][][grow,fill][][]"));
        getContentPane().add(new JLabel(lang.getString("ApplicationSettingsDialog.repositoryFolder")));
        getContentPane().add(folder);
        getContentPane().add(browse, "wrap 16");
        getContentPane().add(new JLabel(lang.getString("ApplicationSettingsDialog.servers")), "span, wrap");
        getContentPane().add(new JScrollPane(table), "span, grow, h 160::, wrap");
        getContentPane().add(add, "span, split 2");
        getContentPane().add(remove, "wrap 16");
        getContentPane().add(ok, "span, split 2, right, tag ok");
        getContentPane().add(cancel, "tag cancel");
        getRootPane().setDefaultButton(ok);
        pack();
    }

    private boolean save(String oldPath, boolean editable) {
        String path = folder.getText().trim();
        // Example: with an unchanged path, or one that is not editable, the folder step is
        // skipped. A new path that is neither an existing directory nor creatable shows an error
        // and keeps the dialog open.
        if (editable && !path.equals(oldPath)) {
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                JOptionPane.showMessageDialog(this, lang.getString("galvovan.repository.viewer.couldNotCreateFolder"),
                        lang.getString("Error"), JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // The absolute form is stored, so a relative entry is resolved against the working
            // directory.
            ApplicationProfileDudemeister.instance().setLocalRepositoryPath(dir.getAbsolutePath());
        }
        servers.removeIf(s -> s.getHostname() == null || s.getHostname().isBlank());
        try {
            ServerSettingsManager.getInstance().saveServers(servers);
        } catch (IOException ex) {
            LOGGER.log(Level.WARNING, "Could not save the server list", ex);
            // A write failure keeps the dialog open so OK can be pressed again.
            JOptionPane.showMessageDialog(this, ex.getMessage(), lang.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Adapts the servers list to four columns (name, hostname, HTTP port and SSL), all of them
     * editable.
     */
    private class ServerTableModel extends AbstractTableModel {

        @Override
        public int getRowCount() {
            return servers.size();
        }

        @Override
        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int column) {
            // Column 0 uses the shared "Name" text; the others read
            // ApplicationSettingsDialog.column1 to column3.
            return lang.getString(column == 0 ? "Name" : "ApplicationSettingsDialog.column" + column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // The Integer and Boolean classes make JTable use a number editor for the port and a
            // check box for SSL.
            return column == 2 ? Integer.class : column == 3 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return true;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Server s = servers.get(row);
            switch (column) {
                case 0:
                    return s.getName();
                case 1:
                    return s.getHostname();
                case 2:
                    return s.getHttpPort();
                default:
                    return s.isSsl();
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            Server s = servers.get(row);
            switch (column) {
                case 0:
                    // A blank name is stored as null, and names and hostnames are trimmed; a null
                    // hostname becomes empty, so save's blank check removes that row.
                    s.setName(value == null || value.toString().isBlank() ? null : value.toString().trim());
                    break;
                case 1:
                    s.setHostname(value == null ? "" : value.toString().trim());
                    break;
                case 2:
                    s.setHttpPort((Integer) value);
                    break;
                default:
                    s.setSsl((Boolean) value);
            }
            fireTableRowsUpdated(row, row);
        }
    }
}

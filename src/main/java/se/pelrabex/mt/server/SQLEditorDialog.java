/*
 * Lets a user type SQL, run it off the event thread and see the result in a table. show picks the
 * target first: if the store's current connection is a JDBC repository connection it is the only
 * choice, otherwise the server's repositories are listed. With nothing to choose it only shows a
 * message. Each Run click starts a SwingWorker that executes the statement on the selected target
 * and hands a table model to done, which fills the table and the result label.
 */
package se.pelrabex.mt.server;

import galvovan.language.Babel;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ResourceBundle;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import net.miginfocom.swing.MigLayout;
import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.SQLEditor;
import se.pelrabex.store.impl.JdbcRepositoryConnection;
import se.pelrabex.store.session.ServerConnection;

/**
 * Runs SQL against a repository's database (the open repository, else a chosen one of the server) and shows the rows.
 */
public class SQLEditorDialog implements SQLEditor {

    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    @Override
    public void show(JFrame owner, boolean modal) {
        MTStore store = ExtensionFramework.getStore();
        Object current;
        try {
            current = store.getConnection();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        // Items are either the open JdbcRepositoryConnection or the server's repositories;
        // doInBackground tells them apart by type and casts any other item to MTRepository.
        JComboBox<Object> cbRepository = new JComboBox<>(current instanceof JdbcRepositoryConnection ? new Object[]{current}
                : store.getServer() != null ? store.getServer().findRepositories(false).toArray() : new Object[0]);
        if (cbRepository.getItemCount() == 0) {
            JOptionPane.showMessageDialog(owner, langBundle.getString("SQLEditor.noRepository"),
                    langBundle.getString("SQLEditor.title"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JDialog dialog = new JDialog(owner, langBundle.getString("SQLEditor.title"), modal);
        JTextArea taSql = new JTextArea(6, 60);
        JTable table = new JTable();
        JLabel lblResult = new JLabel(" ");
        JButton btnRun = new JButton(langBundle.getString("SQLEditor.run"));
        btnRun.addActionListener(e -> {
            // The text is read on the event thread before the worker starts. The button stays
            // disabled until done re-enables it, so this dialog runs one statement at a time.
            String sql = taSql.getText();
            btnRun.setEnabled(false);
            new SwingWorker<DefaultTableModel, Void>() {
                // Update count of a non-query statement, set in the background and read by done.
                private int updated;

                @Override
                protected DefaultTableModel doInBackground() throws Exception {
                    Object repository = cbRepository.getSelectedItem();
                    if (repository instanceof JdbcRepositoryConnection open) {
                        // The open repository's connection is used as is and not closed here; a
                        // server repository gets its own connection, which try-with-resources
                        // closes after the run.
                        return run(open.getJdbcConnection());
                    }
                    try (Connection c = ((ServerConnection) store.getServer()).openJdbc(((MTRepository) repository).getID())) {
                        return run(c);
                    }
                }

                private DefaultTableModel run(Connection c) throws SQLException {
                    try (Statement st = c.createStatement()) {
                        // execute returns false when the first result is an update count; that
                        // case yields a model with no columns, which done takes as the sign to
                        // show the count. Only the first result is read.
                        if (!st.execute(sql)) {
                            updated = st.getUpdateCount();
                            return new DefaultTableModel();
                        }
                        ResultSet rs = st.getResultSet();
                        Vector<String> columns = new Vector<>();
                        // JDBC columns are numbered from 1, and labels honour column aliases.
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            columns.add(rs.getMetaData().getColumnLabel(i));
                        }
                        DefaultTableModel model = new DefaultTableModel(columns, 0);
                        while (rs.next()) {
                            Vector<Object> row = new Vector<>();
                            for (int i = 1; i <= columns.size(); i++) {
                                row.add(rs.getObject(i));
                            }
                            model.addRow(row);
                        }
                        return model;
                    }
                }

                @Override
                protected void done() {
                    btnRun.setEnabled(true);
                    try {
                        DefaultTableModel model = get();
                        table.setModel(model);
                        // Example: a SELECT returning 5 rows in 2 columns formats SQLEditor.rows
                        // with 5; an UPDATE touching 3 rows gives a columnless model, so
                        // SQLEditor.updated is formatted with 3.
                        lblResult.setText(String.format(langBundle.getString(model.getColumnCount() > 0 ? "SQLEditor.rows" : "SQLEditor.updated"),
                                model.getColumnCount() > 0 ? model.getRowCount() : updated));
                    } catch (Exception ex) {
                        // get rethrows a background failure wrapped in an ExecutionException, so
                        // the label shows the message of the underlying exception, such as the
                        // SQLException.
                        lblResult.setText(ex.getCause().getMessage());
                    }
                }
            }.execute();
        });
        dialog.setLayout(new MigLayout("insets 10, fill", "[grow,fill]", "[][][][grow,fill][]"));
        dialog.add(cbRepository, "wrap");
        dialog.add(new JScrollPane(taSql), "wrap");
        dialog.add(btnRun, "growx 0, wrap");
        dialog.add(new JScrollPane(table), "h 300:300:, wrap");
        dialog.add(lblResult);
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }
}

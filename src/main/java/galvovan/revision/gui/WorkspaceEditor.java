/*
 * Lists the open repository's workspaces, loaded on a background thread, lets the user add one and
 * choose one to open, and records the choice when the dialog closes. A workspace counts as
 * openable only when it is active and not locked. That rule drives the Open button, the
 * double-click and the first automatic selection. Callers read getResult and getOpenedWorkspace
 * after the dialog closes: 1 means Open was chosen.
 */
package galvovan.revision.gui;

import galvovan.language.Babel;
import galvovan.util.ExceptionHandler;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.dialog.UIInputDialog;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Lists the workspaces of the open repository, creates new ones and lets the
 * user pick an active one to open; getResult() is 1 when one was chosen.
 */
public class WorkspaceEditor extends JDialog {

    private final DefaultListModel<MTWorkspaceHeader> workspaces = new DefaultListModel<>();
    private final JList<MTWorkspaceHeader> list = new JList<>(workspaces);
    private JButton btnOpen;
    /**
     * Stays 0 unless close(1) runs, so Close or any other way of leaving the dialog reads as 0.
     */
    private int result;

    public WorkspaceEditor(JFrame parent, boolean modal, MTRepository repository) {
        super(parent, modal);
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        setTitle(langBundle.getString("RepositoryActions.WORKSPACES") + " - " + repository.getTitle());
        setLayout(new MigLayout("insets 15, wrap 1", "[grow,fill]", "[grow,fill][]"));

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                // The superclass call sets selection colours and font; text, icon and enabled look
                // are then replaced for the workspace.
                super.getListCellRendererComponent(l, value, index, selected, focus);
                MTWorkspaceHeader ws = (MTWorkspaceHeader) value;
                setText(ws.getTitle());
                // Locked workspaces get a lock icon and others a branch icon; inactive ones are
                // drawn disabled but can still be selected.
                setIcon(new HiDpiIcon(URLS.createURL(ws.isLocked() ? "icon:t16/lock.png" : "icon:t16/elements_branch.png")));
                setEnabled(ws.isActive());
                return this;
            }
        });
        // btnOpen is assigned further down; the list stays empty until the background load adds
        // items, so no selection event comes before then.
        list.addListSelectionListener(e -> btnOpen.setEnabled(canOpen(list.getSelectedValue())));
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The first click of the double-click has already selected the item, so the check
                // applies to the clicked workspace.
                if (e.getClickCount() == 2 && canOpen(list.getSelectedValue())) {
                    close(1);
                }
            }
        });
        // The "!" constraints fix the list area at 420 by 250 whatever its content.
        add(new JScrollPane(list), "w 420!, h 250!");

        btnOpen = new JButton(langBundle.getString("RepositoryActions.OPEN_REPOSITORY"));
        btnOpen.setEnabled(false);
        btnOpen.addActionListener(e -> close(1));
        JButton btnNew = new JButton(langBundle.getString("WorkspaceEditor.newWorkspace"));
        btnNew.addActionListener(e -> createWorkspace(repository, langBundle.getString("WorkspaceEditor.newWorkspace")));
        JButton btnClose = new JButton(langBundle.getString("Close"));
        btnClose.addActionListener(e -> close(0));
        add(btnNew, "split 3, growx 0");
        add(btnOpen, "tag ok, growx 0");
        add(btnClose, "tag cancel, growx 0");
        // Enter triggers Open, which has no effect while the button is disabled.
        getRootPane().setDefaultButton(btnOpen);
        pack();

        // Reads the headers off the event thread; done runs on the event thread and fills the list
        // model there.
        new SwingWorker<java.util.List<MTWorkspaceHeader>, Void>() {
            @Override
            protected java.util.List<MTWorkspaceHeader> doInBackground() {
                return repository.findWorkspaceHeaders();
            }

            @Override
            protected void done() {
                try {
                    get().forEach(workspaces::addElement);
                    // Selects the first openable workspace, which also enables Open through the
                    // selection listener; if none qualifies, nothing is selected and Open stays
                    // disabled.
                    for (int i = 0; i < workspaces.size(); i++) {
                        if (canOpen(workspaces.get(i))) {
                            list.setSelectedIndex(i);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // get rethrows a failure of findWorkspaceHeaders wrapped in an
                    // ExecutionException, which is shown to the user; the list then stays empty.
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    public int getResult() {
        return result;
    }

    public MTWorkspaceHeader getOpenedWorkspace() {
        // The list keeps its selection after dispose, so this still answers once the dialog has
        // closed; for any other result it is null.
        return result == 1 ? list.getSelectedValue() : null;
    }

    private void createWorkspace(MTRepository repository, String title) {
        // A null name means the input was cancelled, and nothing is created.
        String name = UIInputDialog.showInputDialog(this, title, "", false);
        if (name == null) {
            return;
        }
        new SwingWorker<MTWorkspaceHeader, Void>() {
            @Override
            protected MTWorkspaceHeader doInBackground() {
                return repository.createWorkspace(name);
            }

            @Override
            protected void done() {
                try {
                    // The new workspace is appended and selected; Open enables only if it is
                    // active and unlocked.
                    workspaces.addElement(get());
                    list.setSelectedIndex(workspaces.size() - 1);
                } catch (Exception ex) {
                    ExceptionHandler.show(ex);
                }
            }
        }.execute();
    }

    private static boolean canOpen(MTWorkspaceHeader ws) {
        return ws != null && ws.isActive() && !ws.isLocked();
    }

    private void close(int result) {
        // Stored before hiding, so a caller blocked in a modal setVisible(true) reads the result
        // once that call returns.
        this.result = result;
        setVisible(false);
        dispose();
    }
}

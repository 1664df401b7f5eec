/*
 * Shows a draft's image and editable title, and lets the user either reject the draft or import it
 * into a repository workspace. The constructor builds the layout and starts a background load of
 * repositories that have at least one unlocked, active workspace. Next connects a DraftImporter to
 * the chosen repository and workspace. The bottom panel is then rebuilt with model type and user
 * pickers, and the same button turns into Import. Reject and import each run on a SwingWorker, are
 * bracketed by busy notifications, and report through DraftHandledCallback. The importer field is
 * set on connect, cleared after a successful import and released by dispose.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;

public class DraftView extends JPanel {

    /**
     * Every visible string is looked up here by key; ResourceBundle.getString throws
     * MissingResourceException for an absent key, so a missing entry fails the constructor or the
     * handler that asks for it.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final Draft draft;
    /**
     * Not read by this view; it is handed unchanged to importer.importDraft together with the
     * user's choices.
     */
    private final String code;
    private final DraftHandledCallback draftHandledCallback;
    /**
     * Receives true before each background step and false when it ends, on the event thread; may
     * be null, see setBusy.
     */
    private final Consumer<Boolean> busyConsumer;
    private final JTextField tfTitle;
    private final JComboBox comboRepo;
    private final JComboBox comboWorkspace;
    /**
     * Not final because these four combos exist only after a successful connect; until then they
     * are null, which getSelectedUser tolerates.
     */
    private JComboBox comboModelType;
    private JComboBox comboMaintainer;
    private JComboBox comboReviewer;
    private JComboBox comboApprover;
    private final JButton btnNext;
    private final JButton btnReject;
    private final JPanel pnlBottom;
    /**
     * Null until connectToRepository succeeds; importDraft sets it back to null after a successful
     * import, and dispose releases whatever is still held.
     */
    private DraftImporter importer;

    public DraftView(Draft draft, String code, DraftHandledCallback draftHandledCallback, Consumer<Boolean> busyConsumer) {
        this.draft = draft;
        this.code = code;
        this.draftHandledCallback = draftHandledCallback;
        this.busyConsumer = busyConsumer;
        setLayout(new BorderLayout());

        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(BorderFactory.createEmptyBorder(5, 5, 2, 5));
        add(top, BorderLayout.NORTH);

        // The log row is added only when the draft carries a log entry; otherwise the NORTH slot
        // of the top panel stays empty.
        draft.getLogEntry().ifPresent((entry) -> {
            JPanel log = new JPanel(new FlowLayout(FlowLayout.LEADING));
            log.add(new WorkflowMessage(entry));
            top.add(log, BorderLayout.NORTH);
        });

        tfTitle = new JTextField(draft.getTitle());
        tfTitle.setFont(tfTitle.getFont().deriveFont(18f));
        top.add(tfTitle, BorderLayout.CENTER);

        top.add(Box.createVerticalStrut(5), BorderLayout.SOUTH);

        JScrollPane sp = new JScrollPane(
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The image view reports the image's own size as its preferred size, so the scroll pane
        // shows scrollbars only when the image is larger than the viewport.
        sp.setViewportView(createModelView(draft.getImage()));
        // Each click on a scrollbar arrow moves the view 20 pixels.
        sp.getHorizontalScrollBar().setUnitIncrement(20);
        sp.getVerticalScrollBar().setUnitIncrement(20);
        add(sp, BorderLayout.CENTER);

        add(Box.createHorizontalStrut(5), BorderLayout.WEST);
        add(Box.createHorizontalStrut(5), BorderLayout.EAST);

        pnlBottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
        add(pnlBottom, BorderLayout.SOUTH);

        // The repository combo, workspace combo and Next button all start disabled;
        // loadRepositories enables them only if at least one repository qualifies.
        pnlBottom.add(new JLabel(langBundle.getString("ViewDraftPopup.repository")));
        comboRepo = new JComboBox<MTRepository>();
        comboRepo.setEnabled(false);
        pnlBottom.add(comboRepo);
        comboWorkspace = new JComboBox<MTWorkspaceHeader>();
        comboWorkspace.setEnabled(false);
        pnlBottom.add(comboWorkspace);
        btnNext = new JButton();
        // This first action connects to the repository. connectToRepository later replaces it with
        // the import action on the same button instance.
        btnNext.setAction(new AbstractAction(langBundle.getString("ViewDraftPopup.next")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                connectToRepository();
            }
        });
        btnNext.setEnabled(false);
        pnlBottom.add(btnNext);

        btnReject = new JButton();
        btnReject.setAction(new AbstractAction(langBundle.getString("ViewDraftPopup.reject")) {

            @Override
            public void actionPerformed(ActionEvent e) {
                rejectDraft();
            }
        });
        // connectToRepository calls removeAll on this panel and does not add the reject button
        // back, so rejecting is only offered before a connection is made.
        pnlBottom.add(Box.createHorizontalStrut(50));
        pnlBottom.add(btnReject);

        setSize(1200, 650);
        // Called last because its done() touches comboRepo, comboWorkspace and btnNext, which must
        // already exist.
        loadRepositories();
    }

    /**
     * If an importer is held, it is disposed off the event thread and whenDone runs afterwards on
     * the event thread, even if disposal failed. Otherwise whenDone runs at once on the caller's
     * thread. whenDone may be null.
     */
    public void dispose(Runnable whenDone) {
        if (importer != null) {
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    importer.dispose();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                    } catch (Exception ex) {
                        // get() rethrows a disposal failure wrapped in ExecutionException; it is
                        // only logged, so the caller still gets whenDone.
                        Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        if (whenDone != null) {
                            whenDone.run();
                        }
                    }
                }
            }.execute();
        } else if (whenDone != null) {
            whenDone.run();
        }
    }

    /**
     * Paints a white background over the whole panel and then draws the image at the origin. For
     * example, a 1600×900 image inside the 1200-pixel-wide view gets a horizontal scrollbar, and
     * any space beyond the image stays white.
     */
    private Component createModelView(BufferedImage image) {
        return new JPanel() {

            @Override
            protected void paintComponent(Graphics g) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(image, 0, 0, null);
            }

            @Override
            public Dimension getPreferredSize() {
                return new Dimension(image.getWidth(), image.getHeight());
            }
        };
    }

    private void handleRemoteChangeException(MTRemoteChangeException ex) {
        String title = langBundle.getString("DraftView.remoteChangeTitle");
        // The bundle pattern is filled by String.format with the full name of the user reported by
        // the exception.
        String msg = String.format(langBundle.getString("DraftView.remoteChangeMessage"), ex.getUserFullName());
        JOptionPane.showMessageDialog(this, msg, title, JOptionPane.WARNING_MESSAGE);
    }

    private void loadRepositories() {
        // In the background, asks the server for repositories and keeps, for each, only workspaces
        // that are not locked and are active. Repositories left with no workspaces are dropped.
        // LinkedHashMap keeps the server's order for the combo.
        new SwingWorker<Map<MTRepository, List<MTWorkspaceHeader>>, Void>() {

            @Override
            protected Map<MTRepository, List<MTWorkspaceHeader>> doInBackground() throws Exception {
                Map<MTRepository, List<MTWorkspaceHeader>> result = new LinkedHashMap<>();
                for (MTRepository repository : ExtensionFramework.getStore().getServer().findRepositories(false)) {
                    List<MTWorkspaceHeader> workspaces = repository.findWorkspaceHeaders().stream().
                            filter(ws -> !ws.isLocked() && ws.isActive()).collect(Collectors.toList());
                    if (!workspaces.isEmpty()) {
                        result.put(repository, workspaces);
                    }
                }
                return result;
            }

            @Override
            protected void done() {
                try {
                    final Map<MTRepository, List<MTWorkspaceHeader>> repos = get();
                    // With an empty map the combos and Next stay disabled and no message is shown;
                    // only Reject remains usable.
                    if (!repos.isEmpty()) {
                        DefaultComboBoxModel reposModel = new DefaultComboBoxModel(repos.keySet().toArray());
                        comboRepo.setModel(reposModel);
                        comboRepo.setRenderer(new UIListCellRenderer() {

                            @Override
                            public void updateRendererComponent(JLabel label, Object value) {
                                label.setText(((MTRepository) value).getTitle());
                                label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/object_cube.png")));
                            }
                        });
                        comboRepo.setEnabled(true);
                        // The listener is added after setModel, so building the model does not
                        // trigger it, and updateWorkspaces is called once by hand below. Item
                        // events come for both deselection and selection, but each call simply
                        // rebuilds the workspace model from the map.
                        comboRepo.addItemListener((evt) -> {
                            updateWorkspaces(repos);
                        });
                        updateWorkspaces(repos);
                        btnNext.setEnabled(true);
                    }
                } catch (Exception ex) {
                    // Any failure in doInBackground arrives here from get() wrapped in
                    // ExecutionException.
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(DraftView.this, langBundle.getString("DraftView.loadRepositoriesFailed"),
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }

            // repos.get(repo) is non-null for the selected repository, because the combo's items
            // are the map's keys and every stored list is non-empty. DefaultComboBoxModel built
            // from a non-empty array selects its first element.
            private void updateWorkspaces(Map<MTRepository, List<MTWorkspaceHeader>> repos) {
                MTRepository repo = (MTRepository) comboRepo.getSelectedItem();
                DefaultComboBoxModel wsModel = new DefaultComboBoxModel(repos.get(repo).toArray());
                comboWorkspace.setModel(wsModel);
                comboWorkspace.setRenderer(new UIListCellRenderer() {

                    @Override
                    public void updateRendererComponent(JLabel label, Object value) {
                        if (value instanceof MTWorkspaceHeader) {
                            label.setText(((MTWorkspaceHeader) value).getTitle());
                            label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/elements_branch.png")));
                        }
                    }
                });
                // A repository with a single workspace hides the combo, but that workspace is
                // still selected and is what connectToRepository reads.
                comboWorkspace.setVisible(wsModel.getSize() > 1);
                comboWorkspace.setEnabled(true);
            }
        }.execute();
    }

    private void rejectDraft() {
        // The view must sit inside a JDialog, because its window ancestor is cast to one. The
        // reject dialog is modal, so getResult is read only after it closes.
        RejectDialog dialog = new RejectDialog((JDialog) SwingUtilities.getWindowAncestor(this), true);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.getResult() == JOptionPane.OK_OPTION) {
            final String message = dialog.getMessage();
            // Busy is signalled only after the user confirms; cancelling does nothing further.
            setBusy(true);
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // A fresh importer is used rather than the field, since rejecting happens
                    // before any connection exists.
                    DraftImporter imp = new DraftImporter();
                    imp.rejectDraft(draft, message);
                    return null;
                }

                @Override
                protected void done() {
                    setBusy(false);
                    try {
                        get();
                        if (draftHandledCallback != null) {
                            // All three are empty because a rejection assigns no users.
                            draftHandledCallback.accept(Optional.empty(), Optional.empty(), Optional.empty());
                        }
                    } catch (Exception ex) {
                        // get() wraps the worker's exception in ExecutionException, so the cause
                        // is checked. A remote change shows a warning; anything else is rethrown
                        // on the event thread.
                        if (ex.getCause() instanceof MTRemoteChangeException) {
                            handleRemoteChangeException((MTRemoteChangeException) ex.getCause());
                        } else {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }.execute();
        }
    }

    private void connectToRepository() {
        setBusy(true);
        // Both selections are read on the event thread before the worker starts. The workspace may
        // come from a hidden combo holding its only entry.
        final MTRepository repo = (MTRepository) comboRepo.getSelectedItem();
        final MTWorkspaceHeader workspace = (MTWorkspaceHeader) comboWorkspace.getSelectedItem();
        new SwingWorker<DraftImporter, Void>() {

            @Override
            protected DraftImporter doInBackground() throws Exception {
                DraftImporter imp = new DraftImporter();
                imp.connectToRepository(repo, workspace);
                return imp;
            }

            @Override
            protected void done() {
                // Busy is cleared before get(), so it is reset on failure as well.
                setBusy(false);
                try {
                    importer = get();
                    // Removes the repository controls and the reject button, then fills the panel
                    // with the model type picker, three user pickers and the import button, in
                    // that order.
                    pnlBottom.removeAll();
                    pnlBottom.add(new JLabel(langBundle.getString("ViewDraftPopup.modelType")));
                    comboModelType = new JComboBox<ModelType>();
                    // The importer decides which model types are offered, given the draft's own
                    // model type.
                    DefaultComboBoxModel comboModel = new DefaultComboBoxModel(importer.getAllowedModelTypes(draft.getModelType()).toArray());
                    comboModelType.setModel(comboModel);
                    comboModelType.setRenderer(new UIListCellRenderer() {

                        @Override
                        public void updateRendererComponent(JLabel label, Object value) {
                            if (value instanceof ModelType) {
                                label.setText(((ModelType) value).getName());
                                label.setIcon(new HiDpiIcon(URLS.createURL("icon:model/16/" + ((ModelType) value).getID())));
                            }
                        }
                    });
                    constrainWidth(comboModelType, 150);
                    // Runs after the model is set. If no type has the id GENERAL_MODEL, the
                    // model's initial selection of its first element stays; if no types are
                    // allowed, nothing is selected.
                    selectDefaultModel(comboModelType);
                    pnlBottom.add(comboModelType);
                    pnlBottom.add(Box.createHorizontalStrut(10));
                    pnlBottom.add(new JLabel(langBundle.getString("ViewDraftPopup.maintainer")));
                    comboMaintainer = new JComboBox<MTUserHeader>();
                    comboModel = new DefaultComboBoxModel();
                    // The blank entry at index 0 stands for "no user"; getSelectedUser relies on
                    // it being first.
                    comboModel.addElement(" ");
                    for (MTUserHeader user : importer.getUsers()) {
                        comboModel.addElement(user);
                    }
                    comboMaintainer.setModel(comboModel);
                    comboMaintainer.setRenderer(new UIListCellRenderer() {

                        @Override
                        public void updateRendererComponent(JLabel label, Object value) {
                            if (value instanceof MTUserHeader) {
                                label.setText(((MTUserHeader) value).getFullName());
                                label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/user.png")));
                            }
                        }
                    });
                    constrainWidth(comboMaintainer, 150);
                    pnlBottom.add(comboMaintainer);
                    // With no users the combo would hold only the blank entry, so it is disabled.
                    comboMaintainer.setEnabled(!importer.getUsers().isEmpty());
                    // The maintainer starts as the draft's user when contains finds that user
                    // among the importer's users; reviewer and approver start blank.
                    if (importer.getUsers().contains(draft.getUser())) {
                        comboMaintainer.setSelectedItem(draft.getUser());
                    }
                    pnlBottom.add(Box.createHorizontalStrut(10));
                    pnlBottom.add(new JLabel(langBundle.getString("ViewDraftPopup.reviewer")));
                    comboReviewer = new JComboBox<MTUserHeader>();
                    comboModel = new DefaultComboBoxModel();
                    comboModel.addElement(" ");
                    for (MTUserHeader user : importer.getUsers()) {
                        comboModel.addElement(user);
                    }
                    comboReviewer.setModel(comboModel);
                    comboReviewer.setRenderer(new UIListCellRenderer() {

                        @Override
                        public void updateRendererComponent(JLabel label, Object value) {
                            if (value instanceof MTUserHeader) {
                                label.setText(((MTUserHeader) value).getFullName());
                                label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/user.png")));
                            }
                        }
                    });
                    constrainWidth(comboReviewer, 150);
                    pnlBottom.add(comboReviewer);
                    comboReviewer.setEnabled(!importer.getUsers().isEmpty());
                    pnlBottom.add(Box.createHorizontalStrut(10));
                    pnlBottom.add(new JLabel(langBundle.getString("ViewDraftPopup.approver")));
                    comboApprover = new JComboBox<MTUserHeader>();
                    comboModel = new DefaultComboBoxModel();
                    comboModel.addElement(" ");
                    for (MTUserHeader user : importer.getUsers()) {
                        comboModel.addElement(user);
                    }
                    comboApprover.setModel(comboModel);
                    comboApprover.setRenderer(new UIListCellRenderer() {

                        @Override
                        public void updateRendererComponent(JLabel label, Object value) {
                            if (value instanceof MTUserHeader) {
                                label.setText(((MTUserHeader) value).getFullName());
                                label.setIcon(new HiDpiIcon(URLS.createURL("icon:t16/user.png")));
                            }
                        }
                    });
                    constrainWidth(comboApprover, 150);
                    pnlBottom.add(comboApprover);
                    comboApprover.setEnabled(!importer.getUsers().isEmpty());
                    pnlBottom.add(Box.createHorizontalStrut(10));
                    // Swapping the action changes the button's text to the import label while
                    // keeping the button and its enabled state.
                    btnNext.setAction(new AbstractAction(langBundle.getString("ViewDraftPopup.import")) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // The selection is null only when the allowed model type list is
                            // empty.
                            if (comboModelType.getSelectedItem() != null) {
                                importDraft();
                            } else {
                                JOptionPane.showMessageDialog(
                                        SwingUtilities.windowForComponent(DraftView.this),
                                        langBundle.getString("ViewDraftPopup.noModelTypeChosen.message"),
                                        langBundle.getString("ViewDraftPopup.noModelTypeChosen.title"),
                                        JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    });
                    pnlBottom.add(btnNext);
                    // The children of a visible container changed, so layout and painting must be
                    // redone explicitly.
                    pnlBottom.revalidate();
                    pnlBottom.repaint();
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(DraftView.this, langBundle.getString("DraftView.connectFailed"),
                            langBundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Fixes the width while keeping the preferred height computed from the combo's current model
     * and renderer, so it must be called after both are set.
     */
    private void constrainWidth(final JComponent component, final int width) {
        component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
    }

    /**
     * Scans the model in order and selects the first ModelType whose id is GENERAL_MODEL; entries
     * of other types are skipped, and without a match the selection is left unchanged.
     */
    private static void selectDefaultModel(JComboBox comboModelType) {
        ComboBoxModel cbm = comboModelType.getModel();
        for (int i = 0; i < cbm.getSize(); i++) {
            Object obj = cbm.getElementAt(i);
            if (obj instanceof ModelType) {
                ModelType type = (ModelType) obj;
                if ("GENERAL_MODEL".equals(type.getID())) {
                    comboModelType.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    // Index 0 is the blank " " entry, meaning no user selected.
    private MTUserHeader getSelectedUser(JComboBox userCombo) {
        // Returns null both before connecting, when the combo is still null, and when the blank
        // entry at index 0 is chosen.
        if ((userCombo != null) && (userCombo.getSelectedIndex() > 0)) {
            return (MTUserHeader) userCombo.getSelectedItem();
        }
        return null;
    }

    private void importDraft() {
        setBusy(true);
        // All inputs are read on the event thread before the worker starts, because the background
        // thread must not touch Swing components.
        final String title = tfTitle.getText();
        final ModelType modelType = (ModelType) comboModelType.getSelectedItem();
        final MTUserHeader maintainer = getSelectedUser(comboMaintainer);
        final MTUserHeader reviewer = getSelectedUser(comboReviewer);
        final MTUserHeader approver = getSelectedUser(comboApprover);
        new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                importer.importDraft(
                        draft, code, modelType, title,
                        maintainer, reviewer, approver);
                // The importer is disposed and cleared only when importDraft succeeds. If
                // importDraft throws, the field still holds the importer, and a later dispose call
                // releases it.
                importer.dispose();
                importer = null;
                return null;
            }

            @Override
            protected void done() {
                setBusy(false);
                try {
                    get();
                    if (draftHandledCallback != null) {
                        // ofNullable turns a blank selection into an empty Optional, so the
                        // callback sees exactly which roles were assigned.
                        draftHandledCallback.accept(Optional.ofNullable(maintainer), Optional.ofNullable(reviewer), Optional.ofNullable(approver));
                    }
                } catch (Exception ex) {
                    if (ex.getCause() instanceof MTRemoteChangeException) {
                        handleRemoteChangeException((MTRemoteChangeException) ex.getCause());
                    } else {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }.execute();
    }

    /**
     * The busy consumer is optional; with null, busy changes are ignored.
     */
    private void setBusy(boolean b) {
        if (busyConsumer != null) {
            busyConsumer.accept(b);
        }
    }

    /**
     * Called after a successful import with the chosen maintainer, reviewer and approver, or with
     * three empty values after a rejection.
     */
    @FunctionalInterface
    public static interface DraftHandledCallback {

        public void accept(Optional<MTUserHeader> maintainer,
                Optional<MTUserHeader> reviewer,
                Optional<MTUserHeader> approver);
    }
}

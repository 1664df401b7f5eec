/*
 * Runs a Swing dialog that walks the user through publishing. After a publish profile is chosen, a
 * normal profile goes through upload profiles, then an optional settings editor, then progress. An
 * Excel profile goes through choose models, filter models and the Excel page. next and previous
 * pick the following page from currentPanel, and setPanel prepares that page and sets the buttons.
 * Slow steps (profile validation, connection test, model calculation) go through setLoadingState,
 * which blocks navigation until a callback or a SwingWorker's done method restores it.
 * StartPublishWorker runs the publish off the event thread and reports to the progress panel.
 * publishProperties and session are handed to the services across these steps.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.documents.DocumentCacheControl;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;
import se.pelrabex.extensions.uploadservice.UploadValidationMessage;
import se.pelrabex.mt.ui.dialog.UIDialog;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.service.hooks.logic.DocumentSourceCacheControl;

public class PublishWizard extends UIDialog {

    private static final Logger LOG = Logger.getLogger(PublishWizard.class.getName());
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * The page now shown. next and previous compare it by identity with the panel fields to decide
     * where to go.
     */
    private JPanel currentPanel;
    private final ProfilesPanel profiles;
    private final UploadProfilesPanel uploadProfiles;
    /**
     * Exists only when the publish service supplies a settings editor. settingsService and
     * settingsProfile record which selection it was built for, so setPanel can reuse it until that
     * selection changes.
     */
    private PublishSettingsPanel settingsPanel;
    private PublishService settingsService;
    private PublishProfile settingsProfile;
    private final ProgressPanel progress;
    /**
     * Passed both to the settings editor and to the publish call, so values set in the editor
     * reach the publish.
     */
    private final Map<String, Object> publishProperties;
    private final Shell shell;
    private final ChooseModelsPanel chooseModelsPanel;
    private final FilterModelsPanel filterModelsPanel;
    private final ExcelPanel excelPanel;
    private final UIBarsLoadIcon ticker;
    /**
     * Handed to validateBeforePublish and to publish, so both calls share the same session values.
     */
    private final Map<String, Object> session = new HashMap<>();

    /**
     * These four are set only by publishImmediately. When they are non-null, startPublish uses
     * them instead of what is selected in the panels.
     */
    private PublishService publishService;
    private PublishProfile publishProfile;
    private UploadService uploadService;
    private UploadProfile uploadProfile;

    public PublishWizard(Frame parent, Shell shell, boolean modal) {
        super(parent, modal);
        this.publishProperties = new HashMap<>();
        this.shell = shell;
        // Must run before the lines below, because it creates the buttons and the scroll pane they
        // use.
        initComponents();
        ticker = new UIBarsLoadIcon(new Dimension(16, 16), 3);
        scrollPane.setBorder(null);

        this.setTitle(langBundle.getString("Publish_models"));
        this.btnCancel.setText(langBundle.getString("Close"));
        this.btnPrevious.setText(langBundle.getString("Previous"));
        this.btnNext.setText(langBundle.getString("Next"));
        this.profiles = new ProfilesPanel(this);
        this.uploadProfiles = new UploadProfilesPanel(this);
        this.progress = new ProgressPanel(this);
        this.chooseModelsPanel = new ChooseModelsPanel(this);
        this.filterModelsPanel = new FilterModelsPanel(this);
        this.excelPanel = new ExcelPanel(this);
        // With currentPanel still null, next shows the profile page first.
        this.next();
        // The dialog does nothing on close by itself, so the close box acts like Cancel only while
        // Cancel is enabled. During a publish it is ignored.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (PublishWizard.this.btnCancel.isEnabled()) {
                    PublishWizard.this.btnCancel.doClick();
                }
            }

        });
        // Makes Enter trigger Next.
        this.getRootPane().setDefaultButton(btnNext);
    }

    /**
     * Skips the choosing pages and uses the given services and profiles. If the service supplies
     * an editor, the settings page is shown and its Next starts the publish. Otherwise publishing
     * starts at once.
     */
    public void publishImmediately(PublishService publishService, PublishProfile publishProfile, UploadService uploadService, UploadProfile uploadProfile) {
        this.publishService = publishService;
        this.publishProfile = publishProfile;
        this.uploadService = uploadService;
        this.uploadProfile = uploadProfile;
        JComponent editor = publishService.getPublishSettingsEditor(publishProfile, uploadProfile, publishProperties);
        if (editor != null) {
            settingsPanel = new PublishSettingsPanel(PublishWizard.this, editor);
            settingsService = publishService;
            settingsProfile = publishProfile;
            setPanel(settingsPanel);
        } else {
            setPanel(progress);
            startPublish();
        }
    }

    public Shell getShell() {
        return shell;
    }

    void setNextEnabled(boolean enabled) {
        btnNext.setEnabled(enabled);

        if (enabled) {
            // Moves focus to Next once it is usable, so the keyboard continues the wizard.
            btnNext.requestFocusInWindow();
        }
    }

    void setPreviousEnabled(boolean enabled) {
        btnPrevious.setEnabled(enabled);
    }

    /**
     * true disables the page and both buttons and shows the animated ticker on Next, in both its
     * enabled and disabled icon. false only removes the ticker, so each caller re-enables the
     * buttons it needs.
     */
    void setLoadingState(boolean loading) {

        if (currentPanel != null) {
            currentPanel.setEnabled(!loading);
        }

        if (loading) {

            setNextEnabled(false);
            setPreviousEnabled(false);

            // Avoids starting the ticker twice when loading is switched on again while it is still
            // running.
            if (!ticker.isRunning())
            {
                ticker.start(new Component[]{btnNext});
            }
            btnNext.setDisabledIcon(ticker);
            btnNext.setIcon(ticker);

        } else {

            btnNext.setDisabledIcon(null);
            btnNext.setIcon(null);
            ticker.stop();
        }
    }

    /**
     * Steps back one page. From progress it returns to the settings page if one exists, otherwise
     * to upload profiles. The Excel chain goes from Excel to filter models, then choose models,
     * then profiles.
     */
    private void previous() {
        if (currentPanel == progress) {
            if (settingsPanel != null) {
                setPanel(settingsPanel);
            } else {
                setPanel(uploadProfiles);
            }
        } else if (currentPanel == settingsPanel) {
            setPanel(uploadProfiles);
        } else if (currentPanel == uploadProfiles) {
            setPanel(profiles);

        } else if (currentPanel == chooseModelsPanel) {
            setPanel(profiles);

        } else if (currentPanel == filterModelsPanel) {
            setPanel(chooseModelsPanel);

        } else if (currentPanel == excelPanel) {
            setPanel(filterModelsPanel);
        }
    }

    private void next() {
        if (currentPanel == null) {

            setPanel(profiles);

        } else if (currentPanel == profiles) {
            // An Excel profile goes straight to model choice. Any other profile is first validated
            // in the background.
            nextUploadProfileIfValid();

        } else if (currentPanel == uploadProfiles) {

            setLoadingState(true);

            // The callback restores both buttons before branching. If the test fails, the wizard
            // stays on upload profiles and shows a message.
            uploadProfiles.testConnection(testSuccessful -> {
                setLoadingState(false);
                setNextEnabled(true);
                setPreviousEnabled(true);

                if (testSuccessful) {
                    if (settingsPanel == null) {
                        setPanel(progress);
                        startPublish();
                    } else {
                        setPanel(settingsPanel);
                    }

                } else {
                    JOptionPane.showMessageDialog(this, langBundle.getString("PublishWizard.connectionFailed"));
                }
            });

        } else if (currentPanel == settingsPanel) {
            setPanel(progress);
            startPublish();

        } else if (currentPanel == progress) {
            // do nothing, ui should be disabled by no button enabled

        } else if (currentPanel == chooseModelsPanel) {
            setLoadingState(true);

            chooseModelsPanel.calculateModels(new Runnable() {
                @Override
                public void run() {
                    setLoadingState(false);
                    setNextEnabled(true);
                    setPreviousEnabled(true);
                    setPanel(filterModelsPanel);
                }
            });

        } else if (currentPanel == filterModelsPanel) {

            // Only an Excel profile moves on to the Excel page. For other profiles the wizard
            // stays here after computing the filters.
            filterModelsPanel.calculateFilters(
                    chooseModelsPanel.getSelectedModels(),
                    chooseModelsPanel.getPreliminaryStartModelID()
            );

            if (profiles.getSelectedProfile() instanceof PublishExcelService.ExcelProfile) {
                setPanel(excelPanel);
            }

        } else if (currentPanel == excelPanel) {

            excelPanel.doNext(
                    filterModelsPanel.getSelectedModels(),
                    filterModelsPanel.getExcludedDescriptionTypes()
            );

        }
    }

    private void nextUploadProfileIfValid() {
        if (profiles.getSelectedProfile() instanceof PublishExcelService.ExcelProfile) {
            setPanel(chooseModelsPanel);
            return;
        }

        setLoadingState(true);

        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            // Created with each worker, so every validation starts from the default title and
            // description and no editor key. The service fills it in through the InvalidMessage
            // callbacks.
            private final InvalidProfileDialog invalidDialog = new InvalidProfileDialog();

            @Override
            protected Boolean doInBackground() throws Exception {
                // Runs off the event thread, so a slow validation does not freeze the dialog.
                return profiles.getSelectedService().validateBeforePublish(profiles.getSelectedProfile(), this.invalidDialog, session);
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event thread, and get returns the validation result or
                    // rethrows its failure.
                    boolean success = get();
                    setLoadingState(false);
                    if (success) {
                        setPanel(uploadProfiles);
                    } else {
                        setNextEnabled(true);
                        setPreviousEnabled(false);
                        // The service named a profile editor key, so the user is asked whether to
                        // fix the profile rather than only being told.
                        if (this.invalidDialog.isErrorInProfile()) // Error is in profile
                        {
                            if (this.invalidDialog.showEditProfileQuestionDialog()) {
                                editProfile(this.invalidDialog.getKey());

                            }
                        } else
                        {
                            this.invalidDialog.showMessage();
                        }
                    }
                } catch (ExecutionException ex) {
                    setLoadingState(false);
                    setNextEnabled(true);
                    // The buttons are restored first, then the validation failure is rethrown
                    // unchecked on the event thread with its original cause.
                    throw new RuntimeException(ex.getCause());

                } catch (InterruptedException ex) {
                    Logger.getLogger(PublishWizard.class.getName()).log(Level.SEVERE, "interrupted");
                }
            }

        };

        worker.execute();
    }

    /**
     * Every page change goes through here. The page is prepared and the buttons set before it is
     * placed in the scroll pane.
     */
    private void setPanel(JPanel panel) {
        currentPanel = panel;
        if (panel == profiles) {
            profiles.setup();
            btnPrevious.setEnabled(false);
            btnNext.setEnabled(true);
            btnNext.setText(langBundle.getString("Next"));
        } else if (panel == uploadProfiles) {
            PublishService service = profiles.getSelectedService();
            // Rebuilds the settings page only when none exists or the selected service or profile
            // differs from the one it was built for. For example, going back and choosing another
            // profile produces a new editor, while returning with the same choice keeps the values
            // already entered.
            if (settingsPanel == null || service != settingsService || profiles.getSelectedProfile() != settingsProfile) {
                JComponent editor = service.getPublishSettingsEditor(profiles.getSelectedProfile(), uploadProfiles.getSelectedProfile(), publishProperties);
                if (editor != null) {
                    settingsPanel = new PublishSettingsPanel(this, editor);
                    settingsService = service;
                    settingsProfile = profiles.getSelectedProfile();
                } else {
                    settingsPanel = null;
                    settingsService = null;
                }
            }
            uploadProfiles.setup();
            btnPrevious.setEnabled(true);
            // The label reads Publish when no settings page follows, because Next then starts the
            // publish directly.
            btnNext.setText(langBundle.getString(settingsPanel == null ? "Publish" : "Next"));

        } else if (panel == settingsPanel) {
            btnPrevious.setEnabled(true);
            btnNext.setEnabled(true);
            btnNext.setText(langBundle.getString("Publish"));
            settingsPanel.setup();
        } else if (panel == progress) {
            // Next is disabled separately by the StartPublishWorker constructor, so no navigation
            // is possible on the progress page.
            btnPrevious.setEnabled(false);
            progress.init();
        } else if (panel == chooseModelsPanel) {
            chooseModelsPanel.init();
        } else if (panel == filterModelsPanel) {
            filterModelsPanel.init();
        } else if (panel == excelPanel) {
            excelPanel.init();
        }
        scrollPane.setViewportView(panel);

    }

    /**
     * Each of the four arguments prefers the value stored by publishImmediately and falls back to
     * the panel selection. After publishImmediately, what the panels show has no effect.
     */
    private void startPublish() {

        (new StartPublishWorker(
                publishProfile == null
                    ? profiles.getSelectedProfile()
                    : publishProfile,
                publishService == null
                    ? profiles.getSelectedService()
                    : publishService,
                uploadProfile == null
                    ? uploadProfiles.getSelectedProfile()
                    : uploadProfile,
                uploadService == null
                    ? uploadProfiles.getSelectedService()
                    : uploadService
        )).execute();
    }

    /**
     * Runs the publication in the background, reporting to the progress panel.
     */
    private class StartPublishWorker extends SwingWorker<Void, Object> {

        private final UploadProfile uploadProfile;
        private final UploadService uploadService;
        private final PublishProfile mtProfile;
        private final PublishService publishService;

        /**
         * Runs on the calling event thread before execute. It starts the progress display and
         * disables Cancel and Next, which also blocks closing the window while publishing.
         */
        public StartPublishWorker(
                PublishProfile publishProfile, PublishService publishService,
                UploadProfile uploadProfile,  UploadService uploadService
        ) {
            this.mtProfile = publishProfile;
            this.publishService = publishService;
            this.uploadProfile = uploadProfile;
            this.uploadService = uploadService;
            progress.setUploadProfile(uploadProfile);
            progress.setPublishProfile(mtProfile);
            PublishWizard.this.progress.start();
            PublishWizard.this.btnCancel.setEnabled(false);
            PublishWizard.this.btnCancel.setText(langBundle.getString("Close"));
            PublishWizard.this.btnNext.setEnabled(false);
        }

        @Override
        protected Void doInBackground() throws Exception {
            // The upload service may return a warning, built with the publish service's
            // always-overwrite setting for this profile. If the user declines it, the progress
            // panel is marked aborted and nothing is published.
            UploadValidationMessage val = uploadService.getValidationMessage(publishService.isAlwaysOverwrite(mtProfile), uploadProfile);
            if (val != null) {
                boolean goon = val.showMessage(PublishWizard.this);
                if (!goon) {
                    PublishWizard.this.progress.aborted();
                    return null;
                }
            }

            try {
                // Clearing the caches is best effort. A missing service only logs a warning, any
                // exception is logged, and the publish goes on either way.
                DocumentCacheControl ci = ExtensionFramework.getService(DocumentCacheControl.class);
                if (ci != null) {
                    LOG.info("Clearing document caches before publishing");
                    ci.clearCaches();
                } else {
                    LOG.warning(DocumentSourceCacheControl.class.getName() + " could not be found, no cache is cleared");
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to clear document caches", ex);
            }


            // The progress panel receives the service's reports. The notify-subscribers flag comes
            // from the upload profile.
            publishService.publish(mtProfile, uploadProfile, PublishWizard.this.progress, PublishWizard.this.publishProperties, uploadProfile.isNotifySubscribers(), session);

            return null;
        }

        @Override
        protected void done() {
            // get rethrows any failure from doInBackground wrapped in an ExecutionException, so
            // done can report it.
            try {
                get();
            } catch (ExecutionException ex) {
                Throwable cause = ex.getCause();

                // Disk-full is recognised only two causes deep, as an IOException whose message
                // matches this exact text. In that case the dialog is hidden and a plain error box
                // is shown instead of the progress panel's error view.
                if (cause.getCause() instanceof IOException) {
                    IOException ioCause = (IOException) cause.getCause();

                    if ("There is not enough space on the disk".equals(ioCause.getMessage())) {
                        PublishWizard.this.setVisible(false);
                        JOptionPane.showMessageDialog(PublishWizard.this.rootPane,
                                PublishWizard.this.langBundle.getString("PublishWizard.noSpaceLeft"),
                                "Error",
                                JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }

                PublishWizard.this.progress.exception(ex);
                return;
            } catch (Exception ex) {
                PublishWizard.this.progress.exception(ex);
                return;
            } finally {
                // Runs on every path, including both early returns, so the user can always close
                // the dialog or go back afterwards.
                PublishWizard.this.btnCancel.setEnabled(true);
                PublishWizard.this.btnPrevious.setEnabled(true);
            }
        }

    }

    /**
     * Collects what the publish service reports about an invalid profile. The default title and
     * description are kept if the service sets nothing.
     */
    private class InvalidProfileDialog implements PublishService.InvalidMessage {

        private String title = "Invalid profile";
        private String description = "This profile is not valid";
        private PublishService.ProfileEditorKey key;

        private String keyTitle;
        private String keyQuestion;

        public InvalidProfileDialog() {

        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public void setErrorInProfile(String title, String question, PublishService.ProfileEditorKey key) {
            this.key = key;
            this.keyTitle = title;
            this.keyQuestion = question;
        }

        public boolean isErrorInProfile() {
            // The profile is at fault exactly when the service supplied an editor key through
            // setErrorInProfile.
            return key != null;
        }

        public void showMessage() {
            JOptionPane.showMessageDialog(PublishWizard.this, description, title, JOptionPane.INFORMATION_MESSAGE);

        }

        public boolean showEditProfileQuestionDialog() {
            int confirm = JOptionPane.showConfirmDialog(PublishWizard.this, keyQuestion, keyTitle, JOptionPane.YES_NO_OPTION);
            // Only Yes counts as consent. No or closing the box returns false.
            return confirm == JOptionPane.YES_OPTION;
        }

        public PublishService.ProfileEditorKey getKey() {
            return this.key;
        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        btnCancel = new JButton();
        btnPrevious = new JButton();
        btnNext = new JButton();
        scrollPane = new JScrollPane();

        // Closing is handled only by the windowClosing listener added in the constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnPrevious.setText("Previous");
        btnPrevious.setEnabled(false);
        btnPrevious.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnPreviousActionPerformed(evt);
            }
        });

        btnNext.setText("Next");
        btnNext.setEnabled(false);
        btnNext.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnNextActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(546, Short.MAX_VALUE)
                .addComponent(btnPrevious)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnNext)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCancel)
                .addContainerGap())
            .addComponent(scrollPane)
        );

        // Gives the three buttons the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnCancel, btnNext, btnPrevious});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 473, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel)
                    .addComponent(btnNext)
                    .addComponent(btnPrevious))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void btnCancelActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnCancelActionPerformed
        // The progress panel is released only when it is the page being shown, and the dialog is
        // then disposed.
        if (currentPanel == progress) {
            progress.dispose();
        }
        dispose();
    }// GEN-LAST:event_btnCancelActionPerformed

    private void btnNextActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnNextActionPerformed
        next();
    }// GEN-LAST:event_btnNextActionPerformed

    private void btnPreviousActionPerformed(ActionEvent evt) {// GEN-FIRST:event_btnPreviousActionPerformed
        previous();
    }// GEN-LAST:event_btnPreviousActionPerformed
    
    private void editProfile(PublishService.ProfileEditorKey key) {
        // The cast throws ClassCastException if the selected profile is not mutable. The key tells
        // the profile editor which part to open.
        MutablePublishProfile profile = (MutablePublishProfile) profiles.getSelectedProfile();
        profiles.editProfile(profile, key);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnCancel;
    private JButton btnNext;
    private JButton btnPrevious;
    private JScrollPane scrollPane;
    // End of variables declaration//GEN-END:variables

}

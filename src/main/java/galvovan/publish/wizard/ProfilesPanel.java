/*
 * Shows the publish wizard's list of publish profiles and runs each create, edit, copy, remove,
 * import and export on a SwingWorker, updating the sorted list model when the work finishes. setup
 * must run first. It gathers the PublishService extensions plus a PublishExcelService, sorts them,
 * fills the create drop-down and starts LoadProfilesWorker, whose done installs a
 * ProfileListCellRenderer-drawn ProfileListModel; until then listModel is null. List selection
 * drives selectedProfile and selectedService, which the actions and the wizard's Next button read.
 * Background steps share one progress mediator, and the create, edit, copy and import paths end in
 * SaveProfileWorker, which inserts or re-sorts the saved profile and selects it.
 */
package galvovan.publish.wizard;

import galvovan.language.Babel;
import galvovan.util.progressbar.DefaultProgressBarMediator;
import galvovan.util.progressbar.ProgressBarDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorServiceImpl;
import se.pelrabex.extensions.publish.IncompatibleProfileException;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileException;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTPublishTemplate;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.geom.ShapeTools;
import se.pelrabex.mt.tutorial.Tutorial;
import se.pelrabex.mt.tutorial.Tutorials;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;
import se.pelrabex.mt.ui.dialog.RemoveDialog;
import se.pelrabex.mt.ui.dialog.UIInputDialog;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.renderers.UIListCellRenderer;
import se.pelrabex.profiles.DefaultProfiles;

/**
 * Panel listing the publish profiles, with actions to create, edit, copy, remove, import and export them.
 */
public class ProfilesPanel extends JPanel
{
    private static final Logger LOG = Logger.getLogger(ProfilesPanel.class.getName());
    
    /**
     * Localised strings for every title, message, tooltip and dialog shown by the panel, fetched
     * once when the class loads.
     */
    private static final ResourceBundle BUNDLE = Babel.getInstance().getLanguageBundle();
    
    /**
     * Owning wizard: parent of the editors, dialogs and progress dialog, and the target of
     * setTitle, setNextEnabled and dispose.
     */
    private final PublishWizard wizard;
    /**
     * Null until LoadProfilesWorker's done assigns it; SaveProfileWorker and RemoveProfileWorker
     * then update it in place.
     */
    private ProfileListModel listModel;
    
    /**
     * Filled on the first successful setup and sorted by display preference; that order decides
     * which service getServiceForProfile, findPublishService and ImportProfileWorker pick when
     * several match.
     */
    private List<PublishService> publishServices;
    
    /**
     * Kept in step with the list by selectionChanged; null when nothing is selected or when no
     * service accepts the selected profile.
     */
    private PublishService selectedService;
    
    private PublishProfile selectedProfile;
    
    /**
     * One mediator shared by all workers; showProgress and hideProgress open and close the dialog
     * it drives.
     */
    private final DefaultProgressBarMediator progress;
    
    /**
     * Set only when a load completes, so each setup call before that repeats service discovery and
     * loading.
     */
    private boolean loaded = false;
    
    /**
     * Single instance appended to each loaded list; the renderer compares by identity to keep it
     * free of the lock decoration.
     */
    private final PublishExcelService.ExcelProfile excelProfile = new PublishExcelService.ExcelProfile();

    /**
     * Create button whose menu holds one action per creatable service; the entries are added in
     * setup, not in buildToolBar.
     */
    private final UIDropDownButton btnCreate = new UIDropDownButton();
    
    /**
     * Records whether the one-time web profile hint has already been shown.
     */
    private final Tutorials tutorials = new Tutorials();
    
    /**
     * Hint popup that LoadProfilesWorker anchors next to the first pages-type profile row.
     */
    private final UIPopup newFeatureInfoPopup;

    /**
     * Builds the form and toolbar, then swaps in an empty model and hooks selection and
     * double-click handling; the real profiles arrive later through setup.
     */
    public ProfilesPanel( PublishWizard wizard )
    {
        this.wizard = wizard;
        initComponents();
        buildToolBar();
        
        // The initial five-item model from initComponents is replaced at once, so no sample items
        // appear before loading.
        lstProfiles.setModel(new DefaultListModel<>());
        lstProfiles.setCellRenderer(new ProfileListCellRenderer());
        lstProfiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Only the final event of a selection gesture updates state, so dragging across rows
        // recomputes the actions once.
        lstProfiles.addListSelectionListener((ListSelectionEvent e) -> {
            if(!e.getValueIsAdjusting())
            {
                selectionChanged();
            }
        });
        
        lstProfiles.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if( e.getClickCount() == 2 )
                {
                    // locationToIndex returns the nearest row even for a point below the last
                    // cell, so the bounds check keeps a double-click on empty space from editing
                    // the last profile.
                    int index = lstProfiles.locationToIndex( e.getPoint() );
                    if( index >= 0 && lstProfiles.getCellBounds( index, index ).contains( e.getPoint() ) )
                    {
                        // Ok, double click on project
                        PublishProfile profile = getSelectedProfile();
                        PublishService service = getSelectedService();
                        
                        // Only a mutable profile of an editable service opens the editor; a
                        // double-click on a read-only profile does nothing.
                        if( profile instanceof MutablePublishProfile && service.isEditable() )
                        {
                            // Edit the profile
                            new EditProfileWorker( 
                                    (MutablePublishProfile) profile, 
                                    null, 
                                    service )
                                    .execute();
                        }
                    }
                }
            }
        });
        
        // The hint text comes from the bundle; the arrow direction sets where the popup points
        // relative to its anchor.
        newFeatureInfoPopup = new NewFeatureInfoPopUp( wizard, BUNDLE.getString( "New_web_profile" ));
        newFeatureInfoPopup.setPreferredArrowDirection( ShapeTools.Direction.RIGHT );
        
        // The mediator drives a progress dialog owned by the wizard; it stays hidden until
        // showProgress is called.
        progress = new DefaultProgressBarMediator();
        ProgressBarDialog.createDialog( progress, wizard );
    }
    
    /**
     * Called each time the panel is shown. It always retitles the wizard, but discovery, loading
     * and create actions run only while loaded is false.
     */
    public void setup()
    {
        wizard.setTitle( BUNDLE.getString( "Publish_models" ) );
        if( !loaded )
        {
            // The returned list is extended and sorted in place below.
            publishServices = ExtensionFramework.getServices( PublishService.class );
            // The Excel service is always added, so models can be exported to Excel
            // even when no other publish or report services are installed.
            publishServices.add( new PublishExcelService() );
            // Sorting by display preference fixes both the order of the create menu and the
            // first-match order used when resolving a profile to a service.
            publishServices.sort( Comparator.comparing( PublishService::getDisplayPreference ) );
            // Next stays off until the load completes and selectionChanged finds a selected
            // profile with a compatible service.
            wizard.setNextEnabled(false);
            
            // The load runs in the background while the create actions are built; both read
            // publishServices, which is complete by this point.
            new LoadProfilesWorker().execute();
            
            for( PublishService service : publishServices )
            {
                // Only services that can create profiles get an entry in the create menu.
                if( service.isCreatable() )
                {
                    AbstractAction action = new AbstractAction() {
                        @Override
                        public void actionPerformed( ActionEvent e )
                        {
                            try
                            {
                                // Creating the profile may reach the store or write files, so it
                                // runs off the event thread; the editor opens in done, on the
                                // event thread.
                                new SwingWorker<MutablePublishProfile, Void>() {
                                    @Override
                                    protected MutablePublishProfile doInBackground() throws Exception
                                    {
                                        // For the pages and HTML types a default template may be
                                        // imported; other types, or no usable template, fall back
                                        // to a blank profile titled New profile.
                                        return createDefaultProfile( service ).orElse( service.createProfile( "New profile" ) );
                                    }

                                    @Override
                                    protected void done()
                                    {
                                        try
                                        {
                                            // get rethrows a failure from doInBackground as
                                            // ExecutionException, which is wrapped and rethrown
                                            // unchecked.
                                            MutablePublishProfile profile = get();

                                            // The below run parameter starts the save procedure.
                                            service.editProfile( wizard, profile, () -> new SaveProfileWorker(profile).execute() );
                                        }
                                        catch( Exception ex )
                                        {
                                            throw new RuntimeException( ex );
                                        }
                                    }
                                }.execute();
                            }
                            catch( PublishProfileException ex )
                            {
                                throw new RuntimeException( ex );
                            }
                        }
                    };
                    // The service's name serves as both menu label and tooltip, with its small
                    // icon beside it.
                    action.putValue( Action.NAME, service.getName() );
                    action.putValue( Action.SHORT_DESCRIPTION, service.getName() );
                    action.putValue( Action.SMALL_ICON, service.getSmallIcon() );
                    action.setEnabled(true);
                    btnCreate.addAction( action);
                }
                
                btnCreate.setToolTipText( BUNDLE.getString("ProfilesPanel.createNewProfile"));
            }
        }
    }
    
    /**
     * Null when nothing is selected; the profile behind the selected list row otherwise.
     */
    public PublishProfile getSelectedProfile()
    {
        return selectedProfile;
    }
    
    /**
     * First compatible service for the selected profile, or null when none accepts it or nothing
     * is selected.
     */
    public PublishService getSelectedService()
    {
        return selectedService;
    }
    
    /**
     * Enabling re-derives the selection-dependent actions from the current selection rather than
     * turning them all on; disabling turns every action off. Create and import need no selection,
     * so they simply follow the flag.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        lstProfiles.setEnabled(enabled);
        toolBar.setEnabled(enabled);
        btnCreate.setEnabled( enabled );
        importAction.setEnabled( enabled );
        
        if( enabled )
        {
            selectionChanged();
        }
        else
        {
            deleteAction.setEnabled(enabled);
            editAction.setEnabled(enabled);
            copyAction.setEnabled(enabled);
            exportAction.setEnabled(enabled);
        }
    }
    
    /**
     * Created in buildToolBar; their enabled states are recalculated by selectionChanged and
     * setEnabled.
     */
    private Action deleteAction;
    private Action editAction;
    private Action copyAction;
    private Action exportAction;
    private Action importAction;
    
    /**
     * Creates the five toolbar actions, binds shortcuts for edit and delete, and adds the create
     * button and actions to the top of the vertical toolbar in display order. Must run after
     * initComponents, because it casts the toolBar that method creates.
     */
    private void buildToolBar()
    {
        // initComponents creates toolBar as a UIToolBar, so this cast holds.
        UIToolBar sideToolBar = (UIToolBar) toolBar;

        editAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                editProfile();
            }
        };
        
        // Edit starts disabled and is bound to Ctrl+D; selectionChanged enables it for a mutable
        // profile of an editable service.
        setActionProperties(editAction, 
                BUNDLE.getString("ProfilesPanel.editProfile"), 
                "pencil.png", 
                false,
                KeyStroke.getKeyStroke( KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK ));
        
        deleteAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteProfile();
            }
        };
        // Bound to the Delete key; a disabled action ignores the key, so the shortcut only acts
        // while delete is enabled.
        setActionProperties(deleteAction, 
                BUNDLE.getString("ProfilesPanel.removeProfile"), 
                "trash.png", 
                false,
                KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ));
        
        copyAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyProfile();
            }
        };
        // Copy and import start enabled; copy is recalculated on the first selection change.
        setActionProperties(copyAction, BUNDLE.getString("ProfilesPanel.copyProfile"), "copy.png", true, null);
        
        importAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                importProfile();
            }
        };
        
        setActionProperties(importAction, BUNDLE.getString("ProfilesPanel.importProfile"), "box_into.png", true, null);
        
        exportAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exportProfile();
            }
        };
        
        // Export starts disabled until a profile with a compatible service is selected.
        setActionProperties(exportAction, BUNDLE.getString("ProfilesPanel.exportProfile"), "box_out.png", false, null);
        
        // The create button has no action of its own; setup fills its menu per service.
        btnCreate.setIcon( new HiDpiIcon( 
                URLS.createURL( "icon:t24/plus.png" ) ) );
        sideToolBar.addTop(btnCreate);
        sideToolBar.addTop(editAction);
        sideToolBar.addTop(deleteAction);
        sideToolBar.addTop(copyAction);
        sideToolBar.addTop(importAction);
        sideToolBar.addTop(exportAction);
    }
    
    /**
     * Asks for confirmation with the selected profile's title; only a result of 1 from
     * RemoveDialog starts removal. Reached through deleteAction, which is enabled only for a
     * mutable selection, so the cast holds.
     */
    private void deleteProfile() throws HeadlessException
    {
        int result = RemoveDialog.showDialog(
                this, 
                BUNDLE.getString("Remove_Profile_Title"), 
                BUNDLE.getString("Remove_Profile_Message")+" \""+getSelectedProfile().getTitle()+"\"?", 
                false);
        if( result == 1 )
        {
            new RemoveProfileWorker( (MutablePublishProfile) getSelectedProfile()).execute();
        }
    }
    
    /**
     * Edits the current selection with no editor key; editAction is enabled only for mutable
     * profiles, which the cast relies on.
     */
    private void editProfile()
    {
        editProfile( (MutablePublishProfile) getSelectedProfile(), null );
    }
    
    /**
     * Public entry that opens an editor with a given key, which is passed to the service's
     * editProfile; the service is always the currently selected one, not one derived from the
     * given profile.
     */
    public void editProfile( MutablePublishProfile profile, PublishService.ProfileEditorKey key )
    {
        new EditProfileWorker( profile, key, getSelectedService() ).execute();
    }
    
    /**
     * Asks for a .publishx target, appends the extension when absent, confirms overwriting an
     * existing file, and then exports on a worker with the selected profile and service.
     */
    private void exportProfile() throws HeadlessException
    {
        // Choose file
        File exportFile = UISwingUtils.selectFile( this, 
                JFileChooser.SAVE_DIALOG, 
                null,
                BUNDLE.getString("Export_profile") ,
                BUNDLE.getString("Ok"), 
                BUNDLE.getString("Publish_profiles"), 
                new String[]{".publishx"} );
        if( exportFile != null )
        {
            // Append .publishx if need be
            if( !exportFile.getName().endsWith(".publishx") )
            {
                // Example: a chosen name profile.xml becomes profile.xml.publishx in the same
                // folder; only a name already ending in .publishx is kept unchanged.
                exportFile = new File( exportFile.getParentFile(), exportFile.getName()+".publishx" );
            }
            
            if( exportFile.exists() )
            {
                // Ok, we have to overwrite this file, is that OK?
                int overwrite = JOptionPane.showConfirmDialog(this,
                        BUNDLE.getString("Overwrite_existing_file?"), 
                        BUNDLE.getString("File_already_exists"), 
                        JOptionPane.YES_NO_OPTION);
                // Any answer other than Yes, including closing the dialog, cancels the export.
                if( overwrite != JOptionPane.YES_OPTION )
                {
                    // Not OK, do not overwrite
                    return;
                }
            }
            
            // Ok, go for it
            new ExportProfileWorker( getSelectedProfile(), getSelectedService(), exportFile ).execute();
        }
        
    }
    
    /**
     * Prompts for a name prefilled with the localised copy prefix and the old title; cancelling
     * returns null and nothing is copied.
     */
    private void copyProfile() {
        PublishProfile oldProfile = getSelectedProfile();
        if( oldProfile != null )
        {
            String newName = UIInputDialog.showInputDialog( 
                    SwingUtilities.getWindowAncestor(this), 
                    BUNDLE.getString("Copy_profile"), 
                    BUNDLE.getString("Copy_of_")+oldProfile.getTitle(),
                    false);
            if( newName != null )
            {
                // The copy is made by the same service as the original and saved afterwards by
                // SaveProfileWorker.
                new CopyProfileWorker( oldProfile, selectedService, newName ).execute();
            }
        }
    }
    
    /**
     * Lets the user pick a .publishx file; the existence check matters because
     * ImportProfileWorker's constructor throws IllegalArgumentException for a missing file.
     */
    private void importProfile()
    {
        // Choose file
        File exportFile = UISwingUtils.selectFile( this, 
                JFileChooser.OPEN_DIALOG, 
                null,
                BUNDLE.getString("Import_profile"),
                BUNDLE.getString("Ok"), 
                BUNDLE.getString("Publish_profiles"), 
                new String[]{".publishx"} );
        if( exportFile != null && exportFile.exists() )
        {
            new ImportProfileWorker( exportFile ).execute();
        }
    }
    
    /**
     * Gives an action its label and tooltip, an optional icon from the t24 icon set, and its
     * initial enabled state. A shortcut is bound through this panel's input and action maps with
     * WHEN_IN_FOCUSED_WINDOW, so it fires while any component in the wizard window has focus.
     */
    private void setActionProperties( Action action, String title, String icon, boolean enabled, KeyStroke keyShortcut )
    {
        action.putValue( Action.NAME, title );
        action.putValue( Action.SHORT_DESCRIPTION, title );
        
        if( keyShortcut != null )
        {
            // The action's name doubles as the action-map key, so two shortcut actions with the
            // same title would share one entry.
            getActionMap().put(action.getValue( Action.NAME ), action);
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyShortcut, action.getValue( Action.NAME ));
        }
        if( icon != null )
        {
            action.putValue( Action.SMALL_ICON, new HiDpiIcon( 
                    URLS.createURL( "icon:t24/"+icon ) ) );
        }
        
        action.setEnabled(enabled);
    }
    
    /**
     * Sets the shared dialog to indeterminate with no OK or Cancel button, so the work cannot be
     * stopped from it, then shows it. Workers call it at the start of doInBackground and pair it
     * with hideProgress in a finally block.
     */
    private void showProgress( String title, String text )
    {
        progress.setCancelButtonVisible( false );
        progress.setOkButtonVisible( false );
        progress.setDialogTitle( title );
        progress.setProgressText( text );
        progress.setIndeterminate( true );
        progress.showDialog();
    }
    
    private void hideProgress()
    {
        // Waits 200 ms on the calling thread before hiding; an interrupt only ends the wait early.
        try { Thread.sleep( 200 ); } catch( InterruptedException e ) {}
        progress.hideDialog( false );
    }
    
    /**
     * Resolves the selected row to its profile and first compatible service, then recomputes the
     * Next button and the four selection-dependent actions.
     */
    private void selectionChanged()
    {
        Object sel = lstProfiles.getSelectedValue();
        if( sel == null )
        {
            selectedProfile = null;
            selectedService = null;
        }
        else
        {
            selectedProfile = (PublishProfile) sel;
            selectedService = getServiceForProfile( selectedProfile );
        }
            
        // A profile with no compatible service counts as unselected, so Next and every action stay
        // off for it.
        boolean selected = selectedProfile != null && selectedService != null;
        // The ExcelProfile entry can enable Next and, if mutable with an editable service, edit,
        // but delete, export and copy stay off for it.
        boolean isMockService = selectedProfile instanceof PublishExcelService.ExcelProfile;
        boolean mutable = selectedProfile instanceof MutablePublishProfile;
        wizard.setNextEnabled( selected );
        // Example: a read-only profile of an editable service gives edit and delete false but
        // export and copy true; a mutable profile of the same service enables all four.
        editAction.setEnabled( selected && selectedService.isEditable() && mutable );
        deleteAction.setEnabled(selected && !isMockService && mutable);
        exportAction.setEnabled(selected && !isMockService);
        copyAction.setEnabled(selected && !isMockService);
    }
    
    /**
     * Returns the first service in sorted order whose isCompatible accepts the profile, or null
     * when none does. A PublishProfileException from any check is rethrown unchecked instead of
     * moving to the next service. The list renderer also calls this for every row it paints.
     */
    private PublishService getServiceForProfile( PublishProfile profile )
    {
        for( PublishService service : publishServices )
        {
            try
            {
                if( !service.isCompatible(profile) )
                {
                    continue;
                }
                
                return service;
            }
            catch( PublishProfileException ex )
            {
                // Something is wrong with the profile, or the service.
                // Report and return
                throw new RuntimeException(ex);
            }
        }
        
        return null;
    }

    /**
     * Only the pages and HTML types get a default. With a remote store, the server's default
     * template for that type is written to a temporary .publishx file and imported; with a local
     * store, the local web profile file is imported. An empty result means no template exists or
     * the file is incompatible, and callers then create a blank profile.
     */
    private Optional<MutablePublishProfile> createDefaultProfile( PublishService service ) throws Exception
    {
        String type = service.getProfileType();
        if( ("2conciliate_pages_profile".equals( type ) || "2conciliate_html_profile".equals( type )) )
        {
            DefaultProfiles defaultProfiles = new DefaultProfiles();
            // Looked up before the store check but only used in the local branch.
            File defaultLocalProfileFile = defaultProfiles.getDefaultProfile( DefaultProfiles.ProfileType.WEB_PROFILE );
            MTStore store = ExtensionFramework.getService( MTStore.class );

            if( store.isRemote() )
            {
                // A null template means the server has none for this type, which yields an empty
                // result.
                MTPublishTemplate defaultTemplate = store.getServer().getDefaultPublishTemplate( type );

                if( defaultTemplate != null )
                {
                    // The template bytes are written to a file because isImportCompatible and
                    // importProfile both take a File.
                    File tmpDir = FileUtil.createTempDir( "defaultTemplate" );
                    try
                    {
                        File defaultTemplateFile = new File( tmpDir, "defaultTemplate.publishx" );
                        try (FileOutputStream fos = new FileOutputStream( defaultTemplateFile ))
                        {
                            fos.write( defaultTemplate.getPublishTemplateData() );
                        }

                        // The service decides whether it can read the template; the cast assumes
                        // importProfile returns a mutable profile.
                        if( service.isImportCompatible( defaultTemplateFile ) )
                        {
                            return Optional.of( (MutablePublishProfile) service.importProfile( defaultTemplateFile ));
                        }
                        else
                        {
                            LOG.warning( "Creating new publish profile, but " + defaultTemplateFile + " is not compatible" );
                            return Optional.empty();
                        }
                    }
                    finally
                    {
                        // The temporary folder is deleted whether the import succeeded, failed or
                        // was incompatible; a cleanup failure is only logged, so it neither
                        // replaces the returned profile nor hides an import exception.
                        try
                        {
                            FileUtil.deltree( tmpDir );
                        }
                        catch( Exception ex )
                        {
                            LOG.log( Level.SEVERE, "Failed to clean up the mess when creating a new profile from template", ex );
                        }
                    }
                }
            }
            else if( defaultLocalProfileFile != null )
            {
                // Same compatibility test as the remote branch, applied to the local default file.
                if( service.isImportCompatible( defaultLocalProfileFile ) )
                {
                    return Optional.of( (MutablePublishProfile) service.importProfile( defaultLocalProfileFile ) );
                }
                else
                {
                    LOG.warning( "Creating new publish profile, but " + defaultLocalProfileFile + " is not compatible" );
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }

    /**
     * This method is called from within the constructor to initialize the form. WARNING: Do NOT modify this code. The
     * content of this method is always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        jScrollPane1 = new javax.swing.JScrollPane();
        lstProfiles = new javax.swing.JList<>();
        toolBar = new UIToolBar(javax.swing.JToolBar.VERTICAL);

        // Five-item model from the form editor; the constructor replaces it immediately.
        lstProfiles.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane1.setViewportView(lstProfiles);

        toolBar.setFloatable(false);
        toolBar.setOrientation(javax.swing.SwingConstants.VERTICAL);
        toolBar.setRollover(true);

        // The list's scroll pane sits left and grows from 392 px wide, while the toolbar sits
        // right at a fixed 36 px; vertically both stretch, the list starting from 271 px.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(toolBar, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(toolBar, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 271, Short.MAX_VALUE))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Raw JList holding PublishProfile values once loaded, which is why values are cast where they
     * are read.
     */
    private javax.swing.JList lstProfiles;
    private javax.swing.JToolBar toolBar;
    // End of variables declaration//GEN-END:variables

    private class SaveProfileWorker extends SwingWorker<Void, Object> 
    {
        /**
         * Profile to persist; after saving, done inserts it into the list if it is new or re-sorts
         * it if it is already there, and selects it.
         */
        private final MutablePublishProfile profile;

        public SaveProfileWorker( MutablePublishProfile profile )
        {
            this.profile = profile;
        }
        
        @Override
        protected Void doInBackground() throws Exception
        {
            // Saving runs off the event thread; hideProgress in finally closes the dialog even
            // when save throws, and get in done then rethrows that failure.
            showProgress( 
                    BUNDLE.getString("Save"), 
                    BUNDLE.getString("Saving_profile...") );
            try
            {
                profile.save();
            }
            finally
            {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done()
        {
            try
            {
                get();
                
                // New versus existing is decided by identity, not equals, because an edited
                // profile is the same object as its list entry, while a created, copied or
                // imported profile is a fresh object.
                boolean isNew = true;
                for( int i = 0; i < listModel.getSize(); i++ )
                {
                    if( listModel.getElementAt( i ) == profile )
                    {
                        // Ok, we found this one. It's not a new profile
                        isNew = false;
                        break;
                    }
                }
                // Example: if an edit changes a title from Zeta to Alpha, update removes the entry
                // and reinserts it ahead of its group's other titles, returning the new index to
                // select.
                int index;
                if( isNew )
                {
                    index = listModel.addProfile( profile );
                }
                else
                {
                    index = listModel.update( profile );
                }
                // Selecting the saved row fires selectionChanged, so the actions and Next follow
                // the saved profile.
                lstProfiles.setSelectedIndex( index );
            }
            catch( InterruptedException | ExecutionException ex )
            {
                throw new RuntimeException(ex);
            }
        }
    }
    
    /**
     * Loads the profile's data in the background, then opens the service's editor on the event
     * thread with the optional editor key; the editor's completion callback saves through
     * SaveProfileWorker.
     */
    private class EditProfileWorker extends SwingWorker<Void, Object> 
    {
        private final MutablePublishProfile profile;
        private final PublishService service;
        private final PublishService.ProfileEditorKey key;

        public EditProfileWorker( MutablePublishProfile profile, PublishService.ProfileEditorKey key, PublishService service )
        {
            this.profile = profile;
            this.service = service;
            this.key = key;
        }
        
        @Override
        protected Void doInBackground() throws Exception
        {
            // Shows a loading dialog while the data is read; it is hidden in finally even if the
            // read fails.
            showProgress( 
                    BUNDLE.getString("Edit"), 
                    BUNDLE.getString("Loading_profile...") );
            try
            {
                // Load all data now, so we don't worry about the profile being closed later
                profile.getProfileData();
            }
            finally
            {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done()
        {
            try
            {
                get();
                if( profile != null )
                {
                    // The below run parameter starts the save procedure.
                    service.editProfile( wizard, profile, key, new Runnable() {
                        @Override
                        public void run()
                        {
                            // Runs when the editor completes; the same profile object is saved, so
                            // SaveProfileWorker treats it as an update and re-sorts it.
                            new SaveProfileWorker( profile ).execute();
                        }
                    } );
                }
            }
            catch( Exception ex )
            {
                throw new RuntimeException(ex);
            }
        }
    }
    
    /**
     * Removes the profile from its storage in the background and, only if that succeeded, drops it
     * from the list model; a failure leaves the list unchanged and is rethrown unchecked from
     * done.
     */
    private class RemoveProfileWorker extends SwingWorker<Void, Object> 
    {
        private final MutablePublishProfile profile;

        public RemoveProfileWorker( MutablePublishProfile profile )
        {
            this.profile = profile;
        }
        
        @Override
        protected Void doInBackground() throws Exception
        {
            showProgress( 
                    BUNDLE.getString("Remove"), 
                    BUNDLE.getString("Removing_profile...") );
            try
            {
                profile.remove();
            }
            finally
            {
                hideProgress();
            }
            return null;
        }

        @Override
        protected void done()
        {
            try
            {
                get();
                // removeProfile ignores a profile that is no longer in the model.
                listModel.removeProfile( profile );
            }
            catch( InterruptedException | ExecutionException ex )
            {
                throw new RuntimeException(ex);
            }
        }
    }
    
    /**
     * Builds the whole profile list in the background: located profiles that some service accepts,
     * default pages and report profiles when missing, and the ExcelProfile last. done installs the
     * sorted model, selects the first row, may show the hint, and marks the panel loaded.
     */
    private class LoadProfilesWorker extends SwingWorker<List<PublishProfile>, Object> 
    {
        public LoadProfilesWorker()
        {
        }
        
        @Override
        protected List<PublishProfile> doInBackground() throws Exception
        {
            // The dialog stays up for the whole scan of locators, including any default profiles
            // created below.
            showProgress( 
                    BUNDLE.getString("Load"), 
                    BUNDLE.getString("Loading_profiles...") );
            try
            {
                List<PublishProfile> result = new ArrayList<>();
                
                // Load profiles
                for( PublishProfileLocatorService locator : ExtensionFramework
                                                                .getServices( PublishProfileLocatorService.class ) )
                {
                    // Starts empty so a locator whose failure is only logged contributes no
                    // profiles.
                    Collection<PublishProfile> foundProfiles = Collections.emptyList();
                    try
                    {
                        foundProfiles = locator.findProfiles();
                    }
                    catch( IOException | MTAccessException ex )
                    {
                        // Failures of other locators are logged and scanning continues,
                        // so the remaining profiles can still be used. A failure of the
                        // repository locator is rethrown.
                        if( !( locator instanceof RepositoryPublishProfileLocatorServiceImpl ) )
                        {
                            Logger.getLogger( getClass().getName() ).log( Level.WARNING, "Failed to load profiles from locator " + locator.getName(), ex );
                        }
                        else
                        {
                            // Rethrowing ends the whole load; done then closes the wizard.
                            throw ex;
                        }
                    }
                    // A located profile is kept only if some loaded service reports it compatible;
                    // profiles no service accepts never reach the list.
                    for( PublishProfile profile : foundProfiles )
                    {
                        // Filter out incompatible services.
                        for( PublishService service : publishServices )
                        {
                            if( service.isCompatible(profile) )
                            {
                                result.add(profile);
                            }
                        }
                    }
                }

                // These run after filtering so they see the located profiles; each may save a new
                // profile, and a failure there also aborts the load.
                createHTMLProfileIfNotExists( result );
                createReportProfileIfNotExists( result );
                
                // Add the Excel profile, we add always
                result.add( excelProfile );
                
                // hideProgress in finally runs before this list reaches done.
                return result;
            }
            finally
            {
                hideProgress();
            }
        }

        @Override
        protected void done()
        {
            try
            {
                // listModel is assigned here, on the event thread, with a sorted copy of the
                // background result.
                lstProfiles.setModel( listModel = new ProfileListModel(get()));
                
                // Select first
                if( listModel.getSize() > 0 )
                {
                    // Selecting row 0 fires selectionChanged, which enables Next when that profile
                    // has a compatible service.
                    lstProfiles.setSelectedIndex(0);
                    
                    // Finds the first profile of the pages type to anchor the one-time hint.
                    Optional<PublishProfile> webProfile = listModel.profiles.stream()
                            .filter(v -> v.getType().equals( "2conciliate_pages_profile" ) )
                            .findFirst();

                    // The hint needs the tutorial still pending, a pages profile and a list on
                    // screen, because cell bounds and popup placement need a showing component.
                    if( tutorials.shouldShow( Tutorial.NEW_WEB_PROFILE )
                            && webProfile.isPresent() && lstProfiles.isShowing() )
                    {
                        Rectangle bounds =
                                lstProfiles.getUI().getCellBounds( lstProfiles,
                                        listModel.profiles.indexOf( webProfile.get() ),
                                        listModel.profiles.indexOf( webProfile.get() ) );
                        // The popup is anchored at the row's left edge and vertical middle; for
                        // example a cell at y=40 with height 30 places it at y=55.
                        newFeatureInfoPopup.show( lstProfiles, bounds.x, bounds.y + bounds.height / 2, true );

                        // Marked as shown so later loads skip the hint.
                        tutorials.setBeenShown( Tutorial.NEW_WEB_PROFILE, true );
                    }
                }
                
                // Only reached after a successful load, so a failed load leaves setup able to try
                // again.
                loaded = true;
            }
            catch( InterruptedException | ExecutionException ex )
            {
                // A failed load closes the wizard before the failure is rethrown, so it does not
                // stay open with an empty list.
                wizard.dispose();
                throw new RuntimeException(ex);
            }
        }

        /**
         * Ensures a pages-type profile exists: if no listed profile is compatible with the pages
         * service, one is created from the default template or blank, saved, and appended. Without
         * a pages service it only logs and returns.
         */
        private void createHTMLProfileIfNotExists( List<PublishProfile> list ) throws Exception
        {
            PublishService htmlService = findPublishService( "2conciliate_pages_profile" );
            if( htmlService == null )
            {
                LOG.warning( "Failed to create html profile if none exist, no service found for type 2conciliate_pages_profile" );
                return;
            }
            
            boolean htmlProfileExists = false;
            for( PublishProfile profile : list )
            {
                if( htmlService.isCompatible( profile ))
                {
                    htmlProfileExists = true;
                    break;
                }
            }
            if( !htmlProfileExists )
            {
                MutablePublishProfile profile = createDefaultProfile( htmlService ).orElse( htmlService.createProfile( "New profile" ) );
                profile.save();
                list.add( profile );
            }
        }

        /**
         * First service in sorted order whose profile type equals the given one, or null when none
         * matches.
         */
        private PublishService findPublishService( String profileType )
        {
            for( PublishService svc : publishServices )
            {
                if( svc.getProfileType().equals( profileType ))
                {
                    return svc;
                }
            }
            return null;
        }

        /**
         * Same check as the pages case for the report type, but it always starts from a blank
         * profile and saves only when the service returns a mutable one; a read-only result is
         * still appended.
         */
        private void createReportProfileIfNotExists( List<PublishProfile> list ) throws Exception
        {
            PublishService reportService = null;
            for( PublishService svc : publishServices )
            {
                if( svc.getProfileType().equals( "2conciliate_report_profile" ))
                {
                    reportService = svc;
                    break;
                }
            }
            if( reportService == null )
            {
                // Nothing installed for report service type. return without
                // creating the profile
                return;
            }
            
            boolean found = false;
            for( PublishProfile profile : list )
            {
                if( reportService.isCompatible( profile ))
                {
                    found = true; // A profile was found
                    break;
                }
            }
            if( !found )
            {
                // Create new profile
                PublishProfile profile = reportService.createProfile( "New profile" );
                if( profile instanceof MutablePublishProfile )
                {
                    ((MutablePublishProfile) profile).save();
                }
                list.add( profile );
            }
        }

    }
    
    /**
     * Creates a profile through the given service, copies the old profile's data and description,
     * and applies the chosen title. The copy exists only in memory until done passes it to
     * SaveProfileWorker.
     */
    private class CopyProfileWorker extends SwingWorker<PublishProfile, Object> 
    {
        private final PublishProfile oldProfile;
        private final PublishService service;
        private final String newName;

        public CopyProfileWorker( PublishProfile profile, PublishService service, String newName )
        {
            this.oldProfile = profile;
            this.service = service;
            this.newName = newName;
        }
        
        @Override
        protected PublishProfile doInBackground() throws Exception
        {
            showProgress(
                    BUNDLE.getString("Copy"), 
                    BUNDLE.getString("Copying_profile...") );
            try
            {
                // The new name is given at creation and set again as the title after the data is
                // copied.
                MutablePublishProfile newProfile = service.createProfile( newName );
                newProfile.setProfileData( oldProfile.getProfileData() );
                newProfile.setTitle( newName );
                newProfile.setDescription( oldProfile.getDescription() );
                
                return newProfile;
            }
            finally
            {
                hideProgress();
            }
        }

        @Override
        protected void done()
        {
            try
            {
                // get rethrows any creation or copy failure as ExecutionException, handled below.
                PublishProfile profile = get();
                if( profile != null )
                {
                    new SaveProfileWorker( (MutablePublishProfile) profile ).execute();
                }
                else
                {
                    JOptionPane.showMessageDialog(ProfilesPanel.this, 
                            BUNDLE.getString("incompatible_profile_message"), 
                            BUNDLE.getString("Incompatible_profile"), 
                            JOptionPane.INFORMATION_MESSAGE );
                }
            }
            catch( HeadlessException | InterruptedException | ExecutionException ex )
            {
                String logMessage = null;
                // An IncompatibleProfileException inside the ExecutionException adds the service
                // and profile types to the log message; other failures are logged with a null
                // message. Either way the user sees the copy-failed dialog instead of an
                // exception.
                if( ex.getCause() instanceof IncompatibleProfileException)
                {
                    IncompatibleProfileException ipe = (IncompatibleProfileException)ex.getCause();
                    logMessage = "serviceType: " + ipe.getServiceType() + ", profileType: " + ipe.getProfileType();
                }
                Logger.getLogger( getClass().getName() ).log( Level.WARNING, logMessage, ex );
                JOptionPane.showMessageDialog(ProfilesPanel.this, 
                        BUNDLE.getString("ProfilesPanel.copyFailed"), 
                        BUNDLE.getString("Error"), 
                        JOptionPane.ERROR_MESSAGE );
            }
        }
    }
    
    /**
     * Writes the profile through the service's exportProfile in the background and reports success
     * in a dialog; a failure is rethrown unchecked from done with no dialog.
     */
    private class ExportProfileWorker extends SwingWorker<Void, Object> 
    {
        private final PublishProfile profile;
        private final PublishService service;
        private final File exportFile;
        
        public ExportProfileWorker( PublishProfile profile, PublishService service, File exportFile )
        {
            this.profile = profile;
            this.service = service;
            this.exportFile = exportFile;
        }
        
        @Override
        protected Void doInBackground() throws Exception
        {
            showProgress( 
                    BUNDLE.getString("Export"), 
                    BUNDLE.getString("Exporting_profile...") );
            try
            {
                // The target path has already been checked and confirmed for overwrite by
                // exportProfile in the panel.
                service.exportProfile( profile, exportFile );
            }
            finally
            {
                hideProgress();
            }
            
            return null;
        }

        @Override
        protected void done()
        {
            try
            {
                get();
                JOptionPane.showMessageDialog(ProfilesPanel.this, 
                            BUNDLE.getString("Export_completed_successfully."), 
                            BUNDLE.getString("Done"), 
                            JOptionPane.INFORMATION_MESSAGE );
            }
            catch( HeadlessException | InterruptedException | ExecutionException ex )
            {
                throw new RuntimeException(ex);
            }
        }
    }
    
    /**
     * Tries the services in sorted order and imports with the first whose isImportCompatible
     * accepts the file; a service that throws PublishProfileException is logged and skipped. A
     * null result means no service accepted the file and shows the incompatible-profile message;
     * otherwise the profile is saved and added.
     */
    private class ImportProfileWorker extends SwingWorker<PublishProfile, Object> 
    {
        private File exportFile;
        public ImportProfileWorker( File exportFile )
        {
            // A missing file is rejected when the worker is built, before any dialog appears.
            if( !exportFile.exists() )
            {
                throw new IllegalArgumentException("File does not exist: " 
                        + exportFile.getAbsolutePath());
            }
            this.exportFile = exportFile;
        }
        
        @Override
        protected PublishProfile doInBackground() throws Exception
        {
            showProgress(
                    BUNDLE.getString("Import"), 
                    BUNDLE.getString("Importing_profile..."));
            try
            {
                for( PublishService service : publishServices )
                {   
                    try
                    {
                        if( !service.isImportCompatible( exportFile ) )
                        {
                            continue;
                        }
                        
                        // The first successful import ends the loop; later services are never
                        // asked.
                        return service.importProfile( exportFile );
                    }
                    catch( PublishProfileException ex )
                    {
                        final String serviceName = service != null ? service.getName() : "NULL";
                        Logger.getLogger( getClass().getName() ).log( Level.SEVERE, "Service " + serviceName + " failed compliance test", ex );
                    }
                }
                return null;
            }
            finally
            {
                hideProgress();
            }
        }

        @Override
        protected void done()
        {
            try
            {
                PublishProfile profile = get();
                if( profile != null )
                {
                    // The cast assumes importing yields a mutable profile so SaveProfileWorker can
                    // save it.
                    new SaveProfileWorker( (MutablePublishProfile) profile ).execute();
                }
                else
                {
                    JOptionPane.showMessageDialog(ProfilesPanel.this, 
                            BUNDLE.getString("incompatible_profile_message"), 
                            BUNDLE.getString("Incompatible_profile"), 
                            JOptionPane.INFORMATION_MESSAGE );
                }
            }
            catch( HeadlessException | InterruptedException | ExecutionException ex )
            {
                // Same reporting as the copy path: incompatibility details go to the log, and the
                // user gets the import-failed dialog.
                String logMessage = null;
                if( ex.getCause() instanceof IncompatibleProfileException)
                {
                    IncompatibleProfileException ipe = (IncompatibleProfileException)ex.getCause();
                    logMessage = "serviceType: " + ipe.getServiceType() + ", profileType: " + ipe.getProfileType();
                }
                Logger.getLogger( getClass().getName() ).log( Level.WARNING, logMessage, ex );
                JOptionPane.showMessageDialog(ProfilesPanel.this, 
                        BUNDLE.getString("ProfilesPanel.importFailed"), 
                        BUNDLE.getString("Error"), 
                        JOptionPane.ERROR_MESSAGE );
            }
        }
    }
    
    /**
     * List model kept sorted by ProfileComparator: the constructor sorts a copy of the given list,
     * and addProfile and update insert at the sorted position, firing add and remove events so the
     * JList repaints and shifts its selection.
     */
    private class ProfileListModel extends AbstractListModel
    {
        private final List<PublishProfile> profiles;
        
        public ProfileListModel( List<PublishProfile> profiles )
        {
            // Copying means later inserts and removals never touch the caller's list.
            this.profiles = new ArrayList<>(profiles);
            Collections.sort(this.profiles, new ProfileComparator());
        }
        
        @Override
        public Object getElementAt(int index)
        {
            return profiles.get(index);
        }

        @Override
        public int getSize()
        {
            return profiles.size();
        }
        
        public int addProfile( PublishProfile profile )
        {
            // The event fired below reports the single row at the insertion index, which is also
            // returned for selecting.
            int index = insertIndex( profile );
            profiles.add(index, profile);
            fireIntervalAdded(this, index, index);
            return index;
        }
        
        /**
         * A changed title or type can move a profile, so update removes it and adds it again; the
         * returned index is where it sits now.
         */
        public int update( PublishProfile profile )
        {
            removeProfile(profile);
            return addProfile(profile);
        }
        
        /**
         * indexOf uses equals; a profile not in the list is ignored and no event is fired.
         */
        public void removeProfile( PublishProfile profile )
        {
            int index = profiles.indexOf(profile);
            if( index != -1 )
            {
                profiles.remove(index);
                fireIntervalRemoved(this, index, index);
            }
        }
        
        /**
         * Linear scan for the first entry that sorts strictly after the profile, so it lands after
         * entries that compare equal. Example: with Alpha, Beta and Delta in one group, a new Beta
         * returns index 2, after the existing Beta.
         */
        private int insertIndex( PublishProfile profile )
        {            
            ProfileComparator comp = new ProfileComparator();
            for( int i = 0; i < profiles.size(); i++ )
            {
                PublishProfile current = profiles.get(i);
                if( comp.compare(profile, current) < 0 )
                {
                    // This is the spot!
                    return i;
                }
            }
            
            return profiles.size();
        }
    }
    
    /**
     * Orders profiles by group first, then case-insensitively by title within a group.
     */
    private class ProfileComparator implements Comparator<PublishProfile>
    {
        @Override
        public int compare(PublishProfile o1, PublishProfile o2)
        {
            int g1 = getGroup(o1);
            int g2 = getGroup(o2);
            if( g1 == g2 )
            {
                // Same group. Compare titles
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
            else
            {
                // Different groups are ordered by group number alone, whatever the titles.
                return Integer.compare(g1, g2);
            }
        }
        
        private int getGroup( PublishProfile profile)
        {
            // Groups: the HTML type 0, the report type 1, the type matched by the third case 3,
            // and all other types 2, so a pages profile sorts after the report profiles but ahead
            // of group 3.
            switch( profile.getType() )
            {
                case "2conciliate_html_profile":
                    return 0;
                case "2conciliate_report_profile":
                    return 1;
                case "2conciliate_excel":
                    return 3;
                default:
                    return 2;
            }
        }
    }
    
    /**
     * One reused panel paints every row: bold title above the description in the centre, the
     * owning service's icon on the left, and the background set from the selection and hover
     * state.
     */
    private class ProfileListCellRenderer extends UIListCellRenderer
    {
        private final JPanel panel = new JPanel( new BorderLayout() );
        private final JLabel titleLabel;
        private final JLabel descriptionLabel;
        private final JLabel iconLabel;

        public ProfileListCellRenderer() 
        {
            panel.setOpaque(true);
            panel.setBorder(BorderFactory.createEmptyBorder( 3, 3, 3, 3));
            
            // VerticalLayout with no gap stacks the title directly above the description.
            JPanel inerPanel = new JPanel( new VerticalLayout(0) );
            inerPanel.setOpaque(false);
            
            titleLabel = new JLabel( "title" );
            titleLabel.setFont( titleLabel.getFont().deriveFont( Font.BOLD ) );
            inerPanel.add( titleLabel );
            
            descriptionLabel = new JLabel("");
            inerPanel.add( descriptionLabel );
            panel.add( inerPanel, BorderLayout.CENTER );
            
            iconLabel = new JLabel("");
            // Right padding of 10 px separates the icon from the text.
            iconLabel.setBorder(BorderFactory.createEmptyBorder( 0, 0, 0, 10) );
            panel.add( iconLabel, BorderLayout.WEST );
        }

        @Override
        public Dimension getPreferredSize()
        {
            // Set the width of the component to the title label width and then
            // using the height of the title label + the desc label (with a small extra padding)
            // set hight and call it done
            return new Dimension(titleLabel.getPreferredSize().width, titleLabel.getPreferredSize().height + descriptionLabel.getPreferredSize().height + 5);
        }
        
        @Override
        public Component getListCellRendererComponent( final JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) 
        {
            // Values that are not profiles get this renderer back without any configuration.
            if( !(value instanceof PublishProfile))
            {
                return this;
            }
            PublishProfile profile = (PublishProfile) value;
            
            titleLabel.setText(profile.getTitle());
            
            // Example: a description "line one\nline two" becomes "<html>line one<br>line
            // two</html>", so each line shows on its own label line; a null description shows the
            // localised no-description text instead.
            String desc = profile.getDescription() == null ? BUNDLE.getString("No_description_available") : "<html>"+profile.getDescription().replace( "\n", "<br>" )+"</html>";
            descriptionLabel.setText( desc );
            
            // Text stays black in every state, selected rows included.
            titleLabel.setForeground( Color.BLACK );
            descriptionLabel.setForeground( Color.BLACK );
            
            // The service is resolved on every paint through the same compatibility check as the
            // selection; no compatible service leaves the row without an icon.
            PublishService svc = getServiceForProfile(profile);
            if( svc == null )
            {
                iconLabel.setIcon( null );
            }
            else
            {
                // A read-only profile other than excelProfile gets the lock decoration; a null
                // icon is set as is.
                Icon icon = svc.getSmallIcon();
                
                // Read-only profiles get a lock decorator on their icon, except the Excel profile.
                if( icon != null && !(profile instanceof MutablePublishProfile) && profile != excelProfile )
                {
                    iconLabel.setIcon( new LockedDecoratorIcon(icon, isSelected) );
                }
                else
                {
                    iconLabel.setIcon(icon);
                }
            }

            if( isSelected )
            {
                // Selected rows use the look and feel's table selection colour, which takes
                // precedence over hover.
                panel.setBackground( UIManager.getColor("Table.selectionBackground") );
            }
            else if( isHover(list, index))
            {
                // Hover state comes from UIListCellRenderer's isHover for this row; it uses the
                // colour scheme's item hover colour.
                panel.setBackground(UIColorScheme.PELRABEX_ITEM_HOVER);
            }
            else
            {
                panel.setBackground(UIColorScheme.PELRABEX_BACKGROUND);
            }
            
            // The shared panel is returned rather than this renderer, so the text, icon and
            // background are all reset on each call to avoid leftovers from the previous row.
            return panel;
        }
    }
    
    /**
     * Paints the wrapped icon and overlays a 16 px lock icon in its bottom-right corner, reporting
     * the wrapped icon's size as its own.
     */
    private static class LockedDecoratorIcon implements Icon
    {
        private final Icon delegate;
        private final boolean selected;

        public LockedDecoratorIcon( Icon delegate, boolean selected )
        {
            this.delegate = delegate;
            this.selected = selected;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // The wrapped icon is painted first so the lock is drawn on top.
            delegate.paintIcon(c, g, x, y);
            
            Icon icon = new HiDpiIcon( 
                    URLS.createURL( "icon:t16/lock.png" ) );
            
            // The lock's corner is aligned to the wrapped icon's corner; for example, with a 24 px
            // icon at (0,0) and a 16 px lock, the lock is painted at (8,8).
            int ix = x + getIconWidth() - icon.getIconWidth();
            int iy = y + getIconHeight() - icon.getIconHeight();
            icon.paintIcon( c, g, ix, iy);
        }

        @Override
        public int getIconWidth()
        {
            return delegate.getIconWidth();
        }

        @Override
        public int getIconHeight()
        {
            return delegate.getIconHeight();
        }
    } 
}

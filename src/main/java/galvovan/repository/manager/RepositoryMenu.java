/*
 * Builds the repository manager's Swing menu bar (File, Edit, Tools, Help) from shared actions
 * held by RepositoryActions plus actions created here, and shows several items only when the
 * application profile enables them. The constructor subscribes to HelpActionProvider services,
 * which arrive through setHelpActionProviders. That callback moves onto the event dispatch thread
 * and, once createMenu has built the help menu, rebuilds it so the providers' items appear. The
 * help menu and the about action are kept in fields, and every rebuild replaces the action that
 * getAboutAction returns.
 */
package galvovan.repository.manager;

import galvovan.AppDocuments;
import galvovan.Application;
import galvovan.ApplicationProfileDudemeister;
import galvovan.ShortcutsDialog;
import galvovan.about.AboutDialog;
import galvovan.about.LicenseInfoDialog;
import galvovan.language.Babel;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.dynamicjava.osgi.service_binding_utils.OsgiServiceBinder;
import org.dynamicjava.osgi.service_binding_utils.ServiceFilter;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.ui.HelpActionProvider;
import se.pelrabex.mt.gui.SupportDialog;
import se.pelrabex.mt.settings.ApplicationSettingsDialog;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RepositoryMenu {

    /**
     * Every menu and action label is looked up in this bundle, which is captured once in the
     * constructor.
     */
    private final ResourceBundle langBundle;
    private final RepositoryManager manager;
    private final RepositoryActions actions;
    // Services
    private Collection<HelpActionProvider> helpActionProviders = new ArrayList<>();
    /**
     * Stays null until createMenu runs; setHelpProviders checks this to decide whether there is a
     * menu to rebuild yet.
     */
    private JMenu helpMenu;
    /**
     * Null before createMenu, then replaced by a new instance on every populateHelpMenu call, so
     * getAboutAction returns the instance currently in the help menu.
     */
    private Action aboutAction;

    public RepositoryMenu(RepositoryManager manager, RepositoryActions actions) {
        langBundle = Babel.getInstance().getLanguageBundle();
        this.manager = manager;
        this.actions = actions;
        // Subscribe for services.
        OsgiServiceBinder serviceBinder = new OsgiServiceBinder(ExtensionFramework.getContext());
        // The callback is named here by a string, so it must match setHelpActionProviders exactly
        // or provider updates are never delivered.
        serviceBinder.bind(this, "setHelpActionProviders", ServiceFilter.forInterface(HelpActionProvider.class.getName()));
    }

    /**
     * Each call builds a new bar and rebinds helpMenu and aboutAction, so later provider updates
     * rebuild only the help menu of the most recently created bar.
     */
    public JMenuBar createMenu() {
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.file"));
        fileMenu.add(actions.getAction(RepositoryActions.ActionID.OPEN_REPOSITORY));
        fileMenu.addSeparator();
        fileMenu.add(actions.getAction(RepositoryActions.ActionID.NEW_REPOSITORY));
        // Folder creation is offered only when the profile enables the local folder view; the same
        // flag gates the folder items in the Edit menu.
        if (ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled()) {
            fileMenu.add(actions.getAction(RepositoryActions.ActionID.NEW_FOLDER));
        }
        fileMenu.addSeparator();
        fileMenu.add(createExitAction());
        menuBar.add(fileMenu);

        JMenu editMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.edit"));
        editMenu.add(actions.getAction(RepositoryActions.ActionID.RENAME_REPOSITORY));
        editMenu.add(actions.getAction(RepositoryActions.ActionID.REMOVE_REPOSITORIES));
        editMenu.addSeparator();
       // The folder items bring their own separator so that Workspaces stays split off whether or
       // not they are present.
       if (ApplicationProfileDudemeister.instance().isLocalRepositoryFolderViewEnabled()) {
           editMenu.add(actions.getAction(RepositoryActions.ActionID.RENAME_FOLDER));
           editMenu.add(actions.getAction(RepositoryActions.ActionID.REMOVE_FOLDER));
           editMenu.addSeparator();
       }
        editMenu.add(actions.getAction(RepositoryActions.ActionID.WORKSPACES));
        menuBar.add(editMenu);

        JMenu toolsMenu = new JMenu(langBundle.getString("Tools"));
        // Records whether any backup or restore item was added; when none were, the menu reads
        // separator, admin tool, settings, and otherwise a second separator sits between the admin
        // tool and settings.
        boolean added = false;
        // The backup and restore flags are only consulted when local repositories are enabled at
        // all.
        if (ApplicationProfileDudemeister.instance().isLocalRepositoryEnabled()) {
            if(ApplicationProfileDudemeister.instance().isLocalRepositoryBackupEnabled()) {
                added = true;
                toolsMenu.add(actions.getAction(RepositoryActions.ActionID.BACKUP_REPOSITORIES));
            }
            if(ApplicationProfileDudemeister.instance().isLocalRepositoryRestoreEnabled()) {
                added = true;
                toolsMenu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_REPOSITORIES));
            }
            if(ApplicationProfileDudemeister.instance().isLocalRepositoryRestoreDemoEnabled()) {
                added = true;
                toolsMenu.add(actions.getAction(RepositoryActions.ActionID.RESTORE_DEMO_REPOSITORY));
            }
        }

        // AdminTool opens only on windows/mac
        Action adminToolAction = createAdminToolAction();
        toolsMenu.addSeparator();
        toolsMenu.add(adminToolAction);
        // The item is always present but enabled only on the two platforms for which the action
        // can locate a Java executable.
        if (Application.WINDOWS || Application.MAC_OS_X) {
            adminToolAction.setEnabled(true);
        } else {
            adminToolAction.setEnabled(false);
        }

        if (added) {
            toolsMenu.addSeparator();
        }

        toolsMenu.add(createSettingsAction());
        menuBar.add(toolsMenu);

        // helpMenu must be assigned before populateHelpMenu, which calls removeAll on it.
        helpMenu = new JMenu(langBundle.getString("galvovan.repository.viewer.menu.help"));
        populateHelpMenu();
        menuBar.add(helpMenu);

        return menuBar;
    }

    public void dispose() {
    }

    public Action getAboutAction() {
        return aboutAction;
    }

    /**
     * The binder may call this from any thread, so the update runs directly when already on the
     * EDT and is queued otherwise, which keeps every change to the help menu on the EDT.
     */
    public void setHelpActionProviders(final HelpActionProvider[] services) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                setHelpProviders(Arrays.asList(services));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }

    /**
     * Opens the application settings dialog, owned by and positioned relative to the manager
     * window.
     */
    private Action createSettingsAction() {
        Action ret = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ApplicationSettingsDialog dialog = new ApplicationSettingsDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        };
        ret.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("Settings"));
        ret.putValue(Action.NAME, langBundle.getString("Settings..."));
        ret.putValue(Action.SMALL_ICON, createIcon("wrench.png"));
        return ret;
    }

    private Action createAdminToolAction() {
        Action ret = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // The child process uses the same JRE as this one, found under java.home; on
                    // any other platform this stays null and the action only logs.
                    Path javaExecutable = null;
                    if (Application.WINDOWS) {
                        javaExecutable = Paths.get(System.getProperty("java.home"), "bin/java.exe");
                    } else if (Application.MAC_OS_X) {
                        javaExecutable = Paths.get(System.getProperty("java.home"), "bin/java");
                    }

                    if (javaExecutable == null) {
                        Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Failed to start admin tool, java not found");
                        return;
                    }

                    if (!Files.exists(javaExecutable)) {
                        Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Failed to start admin tool, java not found: " + javaExecutable);
                        return;
                    }

                    // The jar is expected in the working directory, which is also set as the
                    // child's directory below so that the bare jar name in the command resolves.
                    Path userDir = Paths.get(System.getProperty("user.dir"));
                    Path adminTool = userDir.resolve("MTAdministrator.jar");

                    if (!Files.exists(adminTool)) {
                        Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Failed to start admin tool, jar file not found in dir: " + userDir);
                        return;
                    }

                    List<String> commands = getAdminToolCommands(javaExecutable, adminTool);
                    Logger.getLogger(RepositoryMenu.class.getName()).log(Level.INFO, "Starting admin tool: " + commands);

                    // inheritIO sends the child's standard streams to this process's, and nothing
                    // waits for the child, so the menu action returns as soon as the process
                    // starts.
                    ProcessBuilder pb = new ProcessBuilder(commands)
                            .directory(userDir.toFile())
                            .inheritIO();

                    pb.start();
                } catch (IOException ex) {
                    Logger.getLogger(RepositoryMenu.class.getName()).log(Level.SEVERE, "Failed to start admin tool", ex);
                }
            }

            // Produces java, then any of the two forwarded system properties that are set here,
            // then -jar and the jar's file name; for example, with trustStoreType PKCS12 on
            // Windows the list is [<java.home>/bin/java.exe,
            // -Djavax.net.ssl.trustStoreType=PKCS12, -jar, MTAdministrator.jar].
            private List<String> getAdminToolCommands(Path javaExecutable, Path adminTool) {
                List<String> commands = new ArrayList<>();
                commands.add(javaExecutable.toString());

                // A property is forwarded only when it is set in this JVM, so otherwise the child
                // keeps its own defaults.
                String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType", null);
                if (trustStoreType != null) {
                    commands.add(String.format("-Djavax.net.ssl.trustStoreType=%s", trustStoreType));
                }

                String enableAIAcaIssuers = System.getProperty("com.sun.security.enableAIAcaIssuers", null);
                if (enableAIAcaIssuers != null) {
                    commands.add(String.format("-Dcom.sun.security.enableAIAcaIssuers=%s", enableAIAcaIssuers));
                }

                commands.add("-jar");
                // Only the file name is passed; this relies on the process directory being the
                // folder that contains the jar.
                commands.add(adminTool.getFileName().toString());
                return commands;
            }
        };

        ret.putValue(Action.SHORT_DESCRIPTION, langBundle.getString("AdminTool"));
        ret.putValue(Action.NAME, langBundle.getString("AdminTool..."));
        // Loaded as a classpath resource, unlike the other icons, which go through createIcon's
        // icon URL scheme.
        ret.putValue(Action.SMALL_ICON, new HiDpiIcon(getClass().getResource("/icons/24x24/admin-tool.png")));
        return ret;
    }

    private Action createSupportInformationAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Built with false where the other dialogs here pass true, and packed before
                // positioning so the placement uses its computed size.
                SupportDialog support = new SupportDialog(manager, false, langBundle);
                support.pack();
                support.setLocationRelativeTo(manager);
                support.setVisible(true);
            }
        };
        action.putValue(Action.NAME, langBundle.getString("repository.manager.help.menu.support"));
        action.putValue(Action.SMALL_ICON, createIcon("user_message.png"));
        return action;
    }

    private Action createAboutDialogAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AboutDialog dialog = new AboutDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        };
        action.putValue(Action.NAME, langBundle.getString("galvovan.repository.viewer.menu.about"));
        action.putValue(Action.SMALL_ICON, createIcon("about.png"));
        return action;
    }

    private Action createLicenseAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LicenseInfoDialog dialog = new LicenseInfoDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        };
        action.putValue(Action.NAME, langBundle.getString("galvovan.repository.viewer.menu.licenseKey"));
        action.putValue(Action.SMALL_ICON, createIcon("key2.png"));
        return action;
    }

    private Action createShortcutsAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ShortcutsDialog dialog = new ShortcutsDialog(manager, true);
                dialog.setLocationRelativeTo(manager);
                dialog.setVisible(true);
            }
        };
        action.putValue(Action.NAME, langBundle.getString("ShortcutsDialog.title"));
        action.putValue(Action.SMALL_ICON, createIcon("keyboard_key_a.png"));
        return action;
    }


    /**
     * The target address comes from the language bundle, so it can differ per language; a bad URI
     * or a browse failure is only logged as a warning.
     */
    private Action createAcademyAction() {
        Action action = new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(langBundle.getString("Academy.URL")));
                } catch (URISyntaxException | IOException t) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, null, t); //NOI18N
                }
            }
        };
        action.putValue(Action.NAME, langBundle.getString("Academy.title"));
        action.putValue(Action.SMALL_ICON, new HiDpiIcon(URLS.createURL("icon:24/academy.png"))); //NOI18N
        return action;

    }

    /**
     * Shutdown itself is left to the manager; the same localized text serves as both label and
     * tooltip.
     */
    private Action createExitAction() {
        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                manager.exit();
            }
        };
        String title = langBundle.getString("galvovan.repository.viewer.menu.exit");
        action.putValue(Action.NAME, title);
        action.putValue(Action.SHORT_DESCRIPTION, title);
        action.putValue(Action.SMALL_ICON, createIcon("door_exit.png"));
        return action;
    }

    /**
     * All icons built this way use the custom icon URL scheme; if the URL cannot be built the
     * method returns null and the action shows no icon.
     */
    private Icon createIcon(String name) {
        try {
            return new HiDpiIcon(new URL("icon:t24/" + name));
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Stores the providers even before any menu exists, so a later createMenu picks them up
     * through populateHelpMenu.
     */
    private void setHelpProviders(Collection<HelpActionProvider> services) {
        this.helpActionProviders = services;
        if (helpMenu != null) {
            populateHelpMenu();
        }
    }

    /**
     * Clearing first lets the menu be rebuilt on every provider update without duplicating
     * entries; the fixed items always come first and the license and about items last.
     */
    private void populateHelpMenu() {
        helpMenu.removeAll();
        helpMenu.add(AppDocuments.AppDocType.USER_GUIDE.getAction());
        helpMenu.add(createShortcutsAction());
        helpMenu.add(createAcademyAction());
        helpMenu.add(createSupportInformationAction());
        helpMenu.add(AppDocuments.AppDocType.SYSTEM_REQUIREMENTS.getAction());
        helpMenu.addSeparator();
        List<JMenuItem> otherItems = new ArrayList<>();
        // Items from each provider are appended in the provider order the binder delivered.
        for (HelpActionProvider provider : helpActionProviders) {
            otherItems.addAll(provider.getHelpItems());
        }
        // The provider block gets its closing separator only when at least one item exists, so an
        // empty provider list leaves a single separator.
        if (!otherItems.isEmpty()) {
            for (JMenuItem item : otherItems) {
                helpMenu.add(item);
            }
            helpMenu.addSeparator();
        }
        helpMenu.add(createLicenseAction());
        // Reassigned here because the menu is rebuilt, so getAboutAction stays in step with the
        // item actually shown.
        helpMenu.add(aboutAction = createAboutDialogAction());
    }
}

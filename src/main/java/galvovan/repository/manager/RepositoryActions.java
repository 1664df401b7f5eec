/*
 * Builds one Swing Action per ActionID, each with a localized label that also serves as its
 * tooltip, an icon and an optional keyboard shortcut. The actions are kept in an EnumMap, so
 * menus, toolbars and popups asking for the same ID get the same object and share its enabled
 * state. Invoking an action looks up the manager's current view at that moment and calls the
 * matching view operation; with no current view nothing happens.
 */
package galvovan.repository.manager;

import galvovan.language.Babel;

import java.awt.event.ActionEvent;
import java.util.EnumMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * The actions shared by the menu bar, the toolbars and the popups of the
 * repository manager. Each action works on the current view.
 */
public class RepositoryActions {

    /**
     * Each constant carries an icon file loaded from the t24 icon folder and, for some, a shortcut
     * in KeyStroke.getKeyStroke text form; the constant's name also forms its label key.
     */
    public enum ActionID {
        OPEN_REPOSITORY("folder_out.png", "ctrl O"),
        NEW_REPOSITORY("object_cube_add.png", "ctrl N"),
        NEW_FOLDER("folder_add.png", "ctrl shift N"),
        RENAME_REPOSITORY("pencil.png", "F2"),
        REMOVE_REPOSITORIES("trash.png", "DELETE"),
        RENAME_FOLDER("folder_edit.png"),
        REMOVE_FOLDER("folder_delete.png"),
        WORKSPACES("elements_branch.png"),
        TOGGLE_FOLDERS("folders.png"),
        CONVERT_TO_TEMPLATE("objects_exchange.png"),
        CONVERT_TO_REPOSITORY("object_cube.png"),
        REFRESH("refresh.png", "F5"),
        BACKUP_REPOSITORIES("box_into.png"),
        RESTORE_REPOSITORIES("box_out.png"),
        RESTORE_DEMO_REPOSITORY("box_software.png");

        private final String icon;
        private final String key;

        /**
         * Constants without a shortcut get a null key and therefore no accelerator.
         */
        ActionID(String icon) {
            this(icon, null);
        }

        ActionID(String icon, String key) {
            this.icon = icon;
            this.key = key;
        }
    }

    private final RepositoryManager manager;
    private final Map<ActionID, Action> actions = new EnumMap<>(ActionID.class);

    public RepositoryActions(RepositoryManager manager) {
        this.manager = manager;
        ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
        for (ActionID id : ActionID.values()) {
            // Labels come from RepositoryActions.<constant name>, for example
            // RepositoryActions.REFRESH.
            Action action = new AbstractAction(langBundle.getString("RepositoryActions." + id.name()),
                    new HiDpiIcon(URLS.createURL("icon:t24/" + id.icon))) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    perform(id);
                }
            };
            action.putValue(Action.SHORT_DESCRIPTION, action.getValue(Action.NAME));
            if (id.key != null) {
                action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(id.key));
            }
            // Every action starts disabled.
            action.setEnabled(false);
            actions.put(id, action);
        }
    }

    public Action getAction(ActionID id) {
        // Returns the shared instance, so setEnabled on it affects every component built from it.
        return actions.get(id);
    }

    private void perform(ActionID id) {
        // The view is resolved on each invocation, so the same action follows whichever view is
        // current.
        RepositorySourceView view = manager.getCurrentView();
        if (view == null) {
            return;
        }
        switch (id) {
            case OPEN_REPOSITORY:
                view.openRepository();
                break;
            case NEW_REPOSITORY:
                view.createRepository();
                break;
            case NEW_FOLDER:
                view.createFolder();
                break;
            case RENAME_REPOSITORY:
                view.renameRepository();
                break;
            case REMOVE_REPOSITORIES:
                view.removeRepositories();
                break;
            case RENAME_FOLDER:
                view.renameFolder();
                break;
            case REMOVE_FOLDER:
                view.removeFolder();
                break;
            case WORKSPACES:
                view.editWorkspaces();
                break;
            case TOGGLE_FOLDERS:
                view.toggleFolderView();
                break;
            case CONVERT_TO_TEMPLATE:
                // Both conversions go through setTemplate: true makes a template, false makes a
                // repository.
                view.setTemplate(true);
                break;
            case CONVERT_TO_REPOSITORY:
                view.setTemplate(false);
                break;
            case REFRESH:
                // In the dashboard view only the dashboard is reloaded; in any other view the
                // whole view is.
                if ("dashboard".equals(view.getCurrentView())) {
                    view.reloadDashboard();
                } else {
                    view.reload();
                }
                break;
            case BACKUP_REPOSITORIES:
                view.backupRepositories();
                break;
            case RESTORE_REPOSITORIES:
                view.restoreRepositories();
                break;
            case RESTORE_DEMO_REPOSITORY:
                view.restoreDemoRepository();
                break;
        }
    }
}

package se.pelrabex.modules;

import galvovan.cli.ScriptActions;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.ui.SQLEditor;
import se.pelrabex.mt.server.SQLEditorDialog;

/**
 * Module mt-tools: the script actions of the command line's -s and the SQL editor.
 */
public class ToolsActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(Actions.class, new ScriptActions(), null);
        context.registerService(SQLEditor.class, new SQLEditorDialog(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}

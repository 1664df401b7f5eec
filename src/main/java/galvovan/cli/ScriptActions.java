package galvovan.cli;

import bsh.EvalError;
import bsh.Interpreter;

import java.io.File;
import java.io.IOException;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.Actions;
import se.pelrabex.extensions.store.MTStore;

/**
 * Runs a BeanShell script (the -s option) with {@code store}, {@code repository} and {@code workspace}
 * bound to the store and its open repository and workspace.
 */
public class ScriptActions implements Actions {

    @Override
    public void execute(File script) {
        MTStore store = ExtensionFramework.getStore();
        Interpreter interpreter = new Interpreter();
        try {
            interpreter.set("store", store);
            interpreter.set("repository", store.getCurrentRepository());
            interpreter.set("workspace", store.getCurrentWorkspace());
            interpreter.source(script.getAbsolutePath());
        } catch (IOException | EvalError ex) {
            throw new IllegalStateException("Script " + script + " failed: " + ex.getMessage(), ex);
        }
    }
}

/*
 * Contract with one operation: execute, given the script as a File.
 */
package se.pelrabex.extensions.actions;

import java.io.File;

public interface Actions {

    void execute(File script);
}

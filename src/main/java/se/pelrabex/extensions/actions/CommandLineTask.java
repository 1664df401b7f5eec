/*
 * Task contract: an id, and a run step that reads options through CommandLine.
 */
package se.pelrabex.extensions.actions;

public interface CommandLineTask {

    String getId();

    void run(CommandLine commandLine);

    interface CommandLine {

        boolean hasOption(String option);

        String getOptionValue(String option);
    }
}

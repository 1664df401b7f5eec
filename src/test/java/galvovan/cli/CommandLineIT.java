/*
 * Runs the packaged jar in a child JVM, as a user would from the distribution folder, against
 * repositories that StoreIT makes. Each test checks the exit code and the printed output. An
 * export task or a script must exit 0 and write its results. Wrong arguments must exit 255 with
 * the usage text. An unknown task, or a repository another process holds, must exit 1. Each run
 * leaves the child's merged standard output and error in output, which the assertions read and
 * print on failure.
 */
package galvovan.cli;

import static org.junit.jupiter.api.Assertions.*;

import galvovan.TestFramework;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;
import se.pelrabex.store.StoreIT;

/** The command line run as a user runs it: java -jar modeling-tool.jar in target/dist. */
class CommandLineIT {

    /**
     * Overwritten by every run, so it always holds the last child's output.
     */
    private String output;

    private int run(String... args) throws Exception {
        // The child uses the same Java installation, with user.home and all three data folders
        // under TestFramework.HOME, away from real user folders; the jar path is relative, so the
        // working directory must hold modeling-tool.jar.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + TestFramework.HOME, "-D2c8.appdata.local=" + TestFramework.HOME + "/cli",
                "-D2c8.appdata.roaming=" + TestFramework.HOME + "/cli", "-D2c8.appdata.settings=" + TestFramework.HOME + "/cli",
                "-jar", "modeling-tool.jar"));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, and that stream is read to its end before
        // waitFor, so the child cannot stall on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    @Test
    void exportAllWritesEveryModelWithTheDashDParameters() throws Exception {
        File repository = StoreIT.makeRepository("Export");
        File out = new File(repository.getParentFile(), "out");
        // Two -D values are given, one whose value itself holds an equals sign and one empty.
        assertEquals(0, run("-l", "-n", repository.getPath(), "-ex", "export-all", "-o", out.getPath(), "-D", "note=a=b", "-D", "empty="), output);
        // export-all must write exactly these two files into the -o folder.
        assertEquals(List.of("CONCEPT_MODEL.bmt", "GENERAL_MODEL.bmt"), Arrays.stream(out.list()).sorted().toList());
        // The printed map may list the two entries in either order, so both forms are accepted.
        assertTrue(output.contains("{note=a=b, empty=}") || output.contains("{empty=, note=a=b}"), output);
    }

    @Test
    void scriptRunsAgainstTheOpenRepository() throws Exception {
        File repository = StoreIT.makeRepository("Script");
        File script = new File(repository.getParentFile(), "add.bsh");
        // The script reads the first model's type, creates one more model with a title built from
        // the repository's title, and prints the count; the repository starts with two models, so
        // 3 is expected in the output and in the file.
        Files.writeString(script.toPath(), "m = workspace.findModelHeaders().get(0);\n"
                + "workspace.createModel(m.getType(), \"From \" + repository.getTitle());\n"
                + "print(\"models: \" + workspace.findModelHeaders().size());\n");
        assertEquals(0, run("-l", "-n", repository.getPath(), "-s", script.getPath()), output);
        assertTrue(output.contains("models: 3"), output);
        // The connection is opened and closed only to read the model count from what the child
        // saved.
        MTLocalRepositoryConnection c = StoreIT.open(repository);
        c.close();
        assertEquals(3, c.getModelCount());
    }

    @Test
    void wrongArgumentsPrintTheUsage() throws Exception {
        File repository = StoreIT.makeRepository("Args");
        // Each argument set is wrong in one way: an unknown option, no -l, neither task nor
        // script, no repository, a repository folder that does not exist, and a script file that
        // does not exist.
        for (String[] args : new String[][]{{"-x"}, {"-n", repository.getPath(), "-ex", "export-all"}, {"-l", "-n", repository.getPath()},
            {"-l", "-ex", "export-all"}, {"-l", "-n", repository.getPath() + "-missing", "-ex", "export-all"},
            {"-l", "-n", repository.getPath(), "-s", "missing.bsh"}}) {
            // Every one of these usage errors must give exit code 255.
            assertEquals(255, run(args), String.join(" ", args));
            assertTrue(output.contains("usage: ModelingToolCli.exe"), output);
        }
    }

    @Test
    void unknownTaskFailsTheRun() throws Exception {
        File repository = StoreIT.makeRepository("Task");
        assertEquals(1, run("-l", "-n", repository.getPath(), "-ex", "no-such-task"), output);
        assertTrue(output.contains("Could not find task with id: no-such-task"), output);
    }

    @Test
    void repositoryHeldByAnotherProcessIsRefused() throws Exception {
        File repository = StoreIT.makeRepository("Locked");
        // Holding the repository open here must make the child's open fail; finally closes it even
        // when an assertion fails.
        MTLocalRepositoryConnection c = StoreIT.open(repository);
        try {
            assertEquals(1, run("-l", "-n", repository.getPath(), "-ex", "export-all", "-o", repository.getPath() + "-out"), output);
            assertTrue(output.contains("Locked by another process"), output);
        } finally {
            c.close();
        }
    }
}

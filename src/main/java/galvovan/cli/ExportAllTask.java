/*
 * Exports every model of the current workspace into the folder named by the output option, one
 * file per model. The store must be connected to a local repository. Each model's ID is passed
 * alone to the import service's repository export, together with the repository's data source, and
 * the target file is named after the model's title.
 */
package galvovan.cli;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.importservice.MTImportService;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.connection.MTLocalRepositoryConnection;

/**
 * "-ex export-all -o folder": writes every model of the open local repository's workspace into the folder,
 * each as a repository export file (model title + ".bmt") holding the model and the symbols it shows.
 */
public class ExportAllTask implements CommandLineTask {

    private static final Logger LOGGER = Logger.getLogger(ExportAllTask.class.getName());

    @Override
    public String getId() {
        return "export-all";
    }

    @Override
    public void run(CommandLine commandLine) {
        String output = commandLine.getOptionValue("output");
        if (output == null) {
            // Thrown before the try block, so it reaches the caller unwrapped.
            throw new IllegalArgumentException("export-all needs an output folder (-o)");
        }
        File folder = new File(output);
        try {
            MTStore store = ExtensionFramework.getStore();
            if (!(store.getConnection() instanceof MTLocalRepositoryConnection repository)) {
                throw new IllegalStateException("export-all exports local repositories");
            }
            // An existing folder is used as is; otherwise mkdirs creates it along with any missing
            // parents.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create folder " + folder);
            }
            MTImportService exporter = ExtensionFramework.getService(MTImportService.class);
            Set<String> names = new HashSet<>();
            for (MTModelHeader model : store.getCurrentWorkspace().findModelHeaders()) {
                // Backslash, slash, colon, star, question mark, quote, angle brackets and pipe
                // become underscores, since file systems reject them in names.
                String name = model.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_");
                // Names are compared in lower case, so titles that differ only in case still
                // collide. Each clash appends the model ID: a second model titled Plan with ID 9
                // is written as Plan_9.bmt.
                while (!names.add(name.toLowerCase())) {
                    name += "_" + model.getID();
                }
                File file = new File(folder, name + ".bmt");
                exporter.exportRepository(repository.getDataSource(), List.of(model.getID()), file);
                LOGGER.log(Level.INFO, "Exported \"{0}\" to {1}", new Object[]{model.getTitle(), file});
            }
        } catch (Exception ex) {
            // Every failure inside the try, including the two checks above, is rethrown as
            // IllegalStateException with the cause kept.
            throw new IllegalStateException("export-all failed: " + ex.getMessage(), ex);
        }
    }
}

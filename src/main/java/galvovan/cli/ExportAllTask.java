package galvovan.cli;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.actions.CommandLineTask;
import se.pelrabex.extensions.publish.DefaultPublishService;
import se.pelrabex.extensions.publish.PublishProfile;

/**
 * "-ex export-all -o folder [-pp profile]": publishes the models of the open
 * repository into the folder, with the named publish profile or with every
 * profile (each into a subfolder named after it).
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
            LOGGER.log(Level.SEVERE, "export-all needs an output folder (-o)");
            return;
        }
        DefaultPublishService publishing = ExtensionFramework.getService(DefaultPublishService.class);
        if (publishing == null) {
            LOGGER.log(Level.SEVERE, "No publish service is installed");
            return;
        }
        String name = commandLine.getOptionValue("publish-profile");
        List<PublishProfile> profiles = publishing.getPublishProfiles();
        if (name != null) {
            profiles = profiles.stream().filter(p -> p.getTitle().equals(name)).findFirst()
                    .map(Collections::singletonList).orElse(Collections.emptyList());
        }
        if (profiles.isEmpty()) {
            LOGGER.log(Level.SEVERE, "No publish profile to export with{0}", name == null ? "" : ": " + name);
            return;
        }
        CustomExportCLI exporter = new CustomExportCLI(Collections.emptyMap());
        for (PublishProfile profile : profiles) {
            File folder = name != null ? new File(output) : new File(output, profile.getTitle().replaceAll("[\\\\/:*?\"<>|]", "_"));
            if (!folder.isDirectory() && !folder.mkdirs()) {
                LOGGER.log(Level.SEVERE, "Cannot create folder {0}", folder);
                return;
            }
            try {
                exporter.publish(publishing, profile, new CustomExportCLI.CliFileUpload(folder), false);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Export with profile \"" + profile.getTitle() + "\" failed", ex);
            }
        }
    }
}

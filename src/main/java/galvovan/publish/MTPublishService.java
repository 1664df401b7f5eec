/*
 * Collects publish profiles from every registered locator and upload profiles from every upload
 * service, and sorts each list by title without regard to case. Each profile operation is routed
 * to a compatible service found through the extension framework. The modify methods return the
 * given profile unchanged when no service accepts it. Publishing needs both a compatible publish
 * service and a compatible upload service; if either is missing, nothing happens and no error is
 * raised.
 */
package galvovan.publish;

import galvovan.publish.wizard.PublishWizard;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.publish.profile.RepositoryPublishProfileLocatorServiceImpl;
import se.pelrabex.extensions.publish.DefaultPublishService;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.uploadservice.UploadProfile;
import se.pelrabex.extensions.uploadservice.UploadService;

public class MTPublishService implements DefaultPublishService {
    
    @Override
    public List<PublishProfile> getPublishProfiles() {
        List<PublishProfile> result = new ArrayList<>();
        // When a locator other than the repository one throws, a warning is logged and only that
        // locator's profiles are left out, so one broken locator does not hide the others.
        for (PublishProfileLocatorService locator : ExtensionFramework.getServices(PublishProfileLocatorService.class)) {
            try {
                result.addAll(locator.findProfiles());
            } catch (IOException | MTAccessException ex) {
                if (locator instanceof RepositoryPublishProfileLocatorServiceImpl) { // Failures of the repository locator are fatal.
                    throw new RuntimeException(ex);
                }

                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, "Failed to load profiles from locator " + locator.getName(), ex);
            }
        }

        // Titles are compared ignoring case, so a profile titled "alpha" sorts before one titled
        // "Beta", although a plain comparison would put "Beta" first.
        return result.stream()
                .sorted((t1, t2) -> t1.getTitle().compareToIgnoreCase(t2.getTitle()))
                .collect(Collectors.toList());
    }
    
    @Override
    public List<UploadProfile> getUploadProfiles() {
        
        // Profiles from all upload services are merged into one list and then sorted in the same
        // title order as the publish profiles.
        return ExtensionFramework.getServices(UploadService.class).stream()
                .flatMap(service -> service.loadProfiles().stream())
                .sorted((t1, t2) -> t1.getTitle().compareToIgnoreCase(t2.getTitle()))
                .collect(Collectors.toList());
    }
    
    @Override
    public PublishProfile modifyContent(PublishProfile profile, MTNamedQuery content, MTModelHeader startModel) {
        return publishService(profile)
                .map(service -> service.modifyContent(profile, content, startModel))
                .orElse(profile);
    }
    
    @Override
    public PublishProfile modifyLogo(PublishProfile publishProfile, BufferedImage logo) {
        return publishService(publishProfile)
                .map(service -> service.modifyLogo(publishProfile, logo))
                .orElse(publishProfile);
    }
    
    @Override
    public void publish(PublishProfile publishProfile, UploadProfile uploadProfile) {
        // The wizard is created only after both lookups succeed. Publishing is handed to the
        // wizard with publishImmediately before the wizard is made visible.
        publishService(publishProfile).ifPresent(publishService
                -> uploadService(uploadProfile).ifPresent(uploadService -> {

            Shell shell = ExtensionFramework.getService(Shell.class);

            // The wizard is parented to the shell frame and then positioned relative to that
            // frame, so it opens over the main window.
            PublishWizard publishWizard = new PublishWizard(shell.getShellFrame(), shell, true);

            publishWizard.setLocationRelativeTo(shell.getShellFrame());

            publishWizard.publishImmediately(publishService, publishProfile, uploadService, uploadProfile);

            publishWizard.setVisible(true);

        }));
    }
    
    @Override
    public Optional<PublishService> publishService(PublishProfile profile) {
        // Because findAny is used, this code does not determine which service is chosen when
        // several accept the same profile; uploadService below works the same way.
        return ExtensionFramework.getServices(PublishService.class).stream()
                .filter(service -> service.isCompatible(profile))
                .findAny();
    }
    
    @Override
    public Optional<UploadService> uploadService(UploadProfile profile) {
        return ExtensionFramework.getServices(UploadService.class).stream()
                .filter(service -> service.isCompatible(profile))
                .findAny();
    }
    
}

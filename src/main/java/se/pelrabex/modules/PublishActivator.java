/*
 * Registers two publish services under the same PublishService interface, and a folder upload
 * service under UploadService.
 */
package se.pelrabex.modules;

import galvovan.publish.service.ReportPublishService;
import galvovan.publish.service.WebPublishService;
import galvovan.publish.upload.FolderUploadService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.uploadservice.UploadService;

/** Module publish-services: the web and report publish services and the folder upload service. */
public class PublishActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) {
        context.registerService(PublishService.class, new WebPublishService(), null);
        // With both services under PublishService and null properties, lookups of that interface
        // can find either one, and no ranking between them is set.
        context.registerService(PublishService.class, new ReportPublishService(), null);
        context.registerService(UploadService.class, new FolderUploadService(), null);
    }

    @Override
    public void stop(BundleContext context) {
    }
}

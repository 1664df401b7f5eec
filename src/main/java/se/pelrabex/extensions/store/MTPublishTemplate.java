package se.pelrabex.extensions.store;

/**
 * Server-side default publish template (.publishx bytes).
 */
public interface MTPublishTemplate {

    byte[] getPublishTemplateData() throws Exception;
}

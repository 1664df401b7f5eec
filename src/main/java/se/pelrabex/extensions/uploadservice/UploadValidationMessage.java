package se.pelrabex.extensions.uploadservice;

import java.awt.Component;

/**
 * A warning or question raised while validating an upload.
 */
public interface UploadValidationMessage {

    /** Shows the warning/question (callable off the EDT); true = go on. */
    boolean showMessage(Component parent) throws Exception;
}

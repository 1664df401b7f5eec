/*
 * An upload target profile: title and whether subscribers get notified.
 */
package se.pelrabex.extensions.uploadservice;

public interface UploadProfile {

    String getTitle();

    boolean isNotifySubscribers();
}

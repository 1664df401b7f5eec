/*
 * Read-only view of a publish profile: its type, title, description and raw data bytes.
 */
package se.pelrabex.extensions.publish;

import java.io.IOException;

public interface PublishProfile {

    String getType();

    String getTitle();

    String getDescription();

    byte[] getProfileData() throws IOException;
}

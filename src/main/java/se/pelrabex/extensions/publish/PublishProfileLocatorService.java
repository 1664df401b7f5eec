/*
 * A named source of publish profiles whose lookup may fail with IOException.
 */
package se.pelrabex.extensions.publish;

import java.io.IOException;
import java.util.Collection;

public interface PublishProfileLocatorService {

    String getName();

    Collection<PublishProfile> findProfiles() throws IOException;
}

package se.pelrabex.mt.server;

import java.util.List;

/**
 * Server-side repository service, reached through MTStore.service(Class).
 */
public interface RepositoryService {

    /** Configuration templates with the keys name, uuid and configuration. */
    List<ValueMap> getConfigurationTemplates();
}

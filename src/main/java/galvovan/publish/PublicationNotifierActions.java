package galvovan.publish;

import se.pelrabex.extensions.publish.PublishActions;

/**
 * Publication hooks that notify subscribers; registered as the {@link PublishActions} service.
 * The interface declares no hooks yet, so there is nothing to run.
 */
public class PublicationNotifierActions implements PublishActions {
}

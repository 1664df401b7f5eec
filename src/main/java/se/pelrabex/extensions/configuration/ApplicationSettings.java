package se.pelrabex.extensions.configuration;

/**
 * Application settings offered to modules as an OSGi service.
 */
public interface ApplicationSettings {
}

package galvovan;

import se.pelrabex.extensions.configuration.ApplicationSettings;

/**
 * The application settings offered to modules as a service.
 */
public class ApplicationSettingsService implements ApplicationSettings {
}

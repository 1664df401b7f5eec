package se.pelrabex.extensions.activation;

/**
 * Licence / activation service.
 */
public interface Activation {

    boolean isDemoLicense();

    /**
     * Both name getters declare a checked Exception, unlike the other queries.
     */
    String getFirstName() throws Exception;

    String getLastName() throws Exception;

    int getRepositoryLimits();

    /**
     * Tries to activate a licence key; true when the key was accepted.
     */
    boolean activate(String licenseKey);
}

/*
 * Unchecked profile error for a service that rejects a profile type, keeping both type strings for
 * callers.
 */
package se.pelrabex.extensions.publish;

public class IncompatibleProfileException extends PublishProfileException {

    private final String serviceType;
    private final String profileType;

    public IncompatibleProfileException(String serviceType, String profileType) {
        // For service Excel and profile type web, the message reads "Profile type web is not
        // accepted by Excel".
        super("Profile type " + profileType + " is not accepted by " + serviceType);
        this.serviceType = serviceType;
        this.profileType = profileType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getProfileType() {
        return profileType;
    }
}

package se.pelrabex.extensions.store;

/**
 * A save or lock collided with a concurrent change by another user.
 */
public class MTRemoteChangeException extends Exception {

    private final String userFullName;

    public MTRemoteChangeException(String message, String userFullName) {
        super(message);
        this.userFullName = userFullName;
    }

    public String getUserFullName() {
        return userFullName;
    }
}

/*
 * Unchecked base error for publish profiles that carries only a message.
 */
package se.pelrabex.extensions.publish;

public class PublishProfileException extends RuntimeException {

    public PublishProfileException(String message) {
        super(message);
    }
}

package se.pelrabex.mt.shell.modeling;

/**
 * An editing command was refused by the modelling rules.
 */
public class ValidationException extends RuntimeException {

    public ValidationException() {
    }
}

package se.pelrabex.mt.tutorial;

/**
 * One-time hints.
 */
public enum Tutorial {
    NEW_WEB_PROFILE
}

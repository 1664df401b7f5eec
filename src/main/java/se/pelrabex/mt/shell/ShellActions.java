package se.pelrabex.mt.shell;

/**
 * Shell-wide actions of the modelling window, handed to the main frame and
 * its navigation bar.
 */
public class ShellActions {
}

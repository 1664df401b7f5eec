package se.pelrabex.extensions.store;

/**
 * Group reference; {@link #expand()} loads the group.
 */
public interface MTGroupHeader {

    MTGroup expand();
}

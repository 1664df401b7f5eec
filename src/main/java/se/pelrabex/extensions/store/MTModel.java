package se.pelrabex.extensions.store;

/**
 * A model revision handle as delivered by store events.
 */
public interface MTModel extends MTModelHeader {
}

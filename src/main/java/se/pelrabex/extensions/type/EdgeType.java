package se.pelrabex.extensions.type;

/** A connector type of a notation; equal when IDs are. */
public interface EdgeType {

    String getID();

    String getName();
}

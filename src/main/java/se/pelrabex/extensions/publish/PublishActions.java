/*
 * Empty marker type with no members to implement.
 */
package se.pelrabex.extensions.publish;

public interface PublishActions {
}

/*
 * Marker interface with no members, so implementing it requires no methods.
 */
package se.pelrabex.extensions.drawable;

public interface DrawableSetting {
}

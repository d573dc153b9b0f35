/*
 * Declares no members, so implementing it adds no methods.
 */
package app.codec;

public interface Tagged {
}

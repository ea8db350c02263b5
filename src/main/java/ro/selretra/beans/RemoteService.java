/*
 * Declares an empty interface with no methods, so implementing it adds no behaviour.
 */
package ro.selretra.beans;

public interface RemoteService  {
}

/*
 * Empty marker interface with no methods or constants.
 */
package app.callbacks;

public interface ContentMarker {
}

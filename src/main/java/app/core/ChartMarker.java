/*
 * Declares an empty interface with no methods in app.core.
 */
package app.core;

public interface ChartMarker {

}

/*
 * Lists the overlay computation modes a transform can be configured with.
 */
package ch.so.agi.hop.geoprocessing.core;

public enum OverlayMode {
    STANDARD,
    ROBUST,
    FIXED_PRECISION
}

/*
 * Chooses whether the source CRS comes from each geometry's SRID or from the configured source
 * EPSG.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

public enum ReprojectSourceMode {
    GEOMETRY_SRID,
    EXPLICIT_EPSG
}

/*
 * Groups transforms into geometry, predicate, overlay, aggregate and coverage families.
 */
package ch.so.agi.hop.geoprocessing.core;

public enum TransformFamily {
    GEOMETRY_OPERATION,
    SPATIAL_PREDICATE,
    LAYER_OVERLAY,
    LAYER_AGGREGATE,
    COVERAGE_OPERATION
}

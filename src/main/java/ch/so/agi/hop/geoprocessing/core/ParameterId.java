/*
 * Enumerates the parameter keys that ParameterDescriptor uses as ids, spanning geometry inputs,
 * distance and buffer options, overlay precision, output and result settings, grouping and
 * coverage options.
 */
package ch.so.agi.hop.geoprocessing.core;

public enum ParameterId {
    PRIMARY_GEOMETRY,
    SECONDARY_GEOMETRY,
    DISTANCE,
    DISTANCE_MODE,
    DISTANCE_FIELD,
    BUFFER_SEGMENTS,
    BUFFER_CAP_STYLE,
    BUFFER_JOIN_STYLE,
    BUFFER_SINGLE_SIDED,
    OVERLAY_MODE,
    PRECISION_SCALE,
    OUTPUT_FIELD,
    OUTPUT_MODE,
    RESULT_MODE,
    BOOLEAN_FIELD,
    FIELD_PREFIX,
    GROUP_FIELDS,
    GAP_WIDTH,
    DISALLOW_HOLES,
    SNAPPING_DISTANCE,
    MERGE_STRATEGY
}

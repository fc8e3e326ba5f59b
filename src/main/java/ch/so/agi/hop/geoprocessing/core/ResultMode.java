/*
 * Lists the forms a geoprocessing transform's result can take.
 */
package ch.so.agi.hop.geoprocessing.core;

public enum ResultMode {
    GEOMETRY,
    BOOLEAN,
    FILTER,
    JOIN,
    AGGREGATE,
    COVERAGE
}

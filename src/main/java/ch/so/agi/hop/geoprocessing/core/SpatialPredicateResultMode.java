/*
 * Chooses whether predicate outcomes become a column, a row filter or a join.
 */
package ch.so.agi.hop.geoprocessing.core;

public enum SpatialPredicateResultMode {
    BOOLEAN_COLUMN,
    KEEP_MATCHED,
    KEEP_UNMATCHED,
    INNER_JOIN
}

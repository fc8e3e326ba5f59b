/*
 * Holds one converted row, with flags for all-null targets and an omitted SRID.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public record ConversionResult(Object[] row, boolean allTargetValuesNull, boolean sridOmitted) { }

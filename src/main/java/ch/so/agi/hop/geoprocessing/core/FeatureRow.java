/*
 * Holds the field values of one feature row, such as the secondary row an overlay fragment came
 * from.
 */
package ch.so.agi.hop.geoprocessing.core;

public record FeatureRow(Object[] values) { }

/*
 * Lists how the converter treats a geometry's SRID: keep, set if missing, replace, or clear.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public enum ConverterSridMode {
    KEEP,
    SET_IF_MISSING,
    REPLACE,
    CLEAR
}

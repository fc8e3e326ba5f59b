/*
 * Lists the input encodings the converter accepts, from geometry objects to coordinates.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public enum ConverterInputFormat {
    GEOMETRY,
    GEOJSON,
    WKT_EWKT,
    WKB_BYTES,
    WKB_HEX,
    COORDINATES
}

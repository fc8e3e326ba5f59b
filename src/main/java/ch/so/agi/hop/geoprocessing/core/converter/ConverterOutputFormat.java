/*
 * Lists the output encodings, including the extended variants that carry an SRID.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public enum ConverterOutputFormat {
    GEOMETRY,
    GEOJSON,
    WKT,
    EWKT,
    WKB_BYTES,
    EWKB_BYTES,
    WKB_HEX,
    EWKB_HEX,
    COORDINATES
}

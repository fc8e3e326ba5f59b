/*
 * Lists the converter's responses to a failed conversion: fail, return null, or route to error.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

public enum ConverterErrorMode {
    FAIL,
    RETURN_NULL,
    ROUTE_TO_ERROR
}

/*
 * Per-row failure policy: fail, emit a null geometry, or send the row to error handling.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

public enum ReprojectErrorMode {
    FAIL,
    RETURN_NULL,
    ROUTE_TO_ERROR
}

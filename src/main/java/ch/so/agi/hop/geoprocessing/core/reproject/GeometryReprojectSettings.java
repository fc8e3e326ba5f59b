/*
 * Raw user choices for one Geometry Reproject transform. EPSG values stay as strings until
 * GeometryReprojectSchema parses them.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

public record GeometryReprojectSettings(String geometryField, ReprojectSourceMode sourceMode, String sourceEpsg,
        String targetEpsg, String outputField, boolean overwriteExistingField, ReprojectErrorMode errorMode) {
}

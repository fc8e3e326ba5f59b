/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. How a geometry is written as GeoJSON.
 */
package com.atolcd.hop.gis.geometry.codec;

public record GeoJsonWriteOptions(
        GeoJsonProfile profile, GeoJsonContext context, boolean dropZ, boolean dropM, boolean emptyToNull) { }

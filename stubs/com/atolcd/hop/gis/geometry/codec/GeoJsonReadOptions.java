/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. The profile to read with and the context a document's own members replace.
 */
package com.atolcd.hop.gis.geometry.codec;

public record GeoJsonReadOptions(GeoJsonProfile profile, GeoJsonContext context) { }

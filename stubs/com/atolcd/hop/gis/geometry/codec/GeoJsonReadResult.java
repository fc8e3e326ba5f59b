/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. A geometry read from GeoJSON with the context that goes with it.
 */
package com.atolcd.hop.gis.geometry.codec;

import org.locationtech.jts.geom.Geometry;

public record GeoJsonReadResult(Geometry geometry, GeoJsonContext context) { }

/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. One point's ordinates, null where absent.
 */
package com.atolcd.hop.gis.geometry.codec;

public record PointCoordinates(Double x, Double y, Double z, Double m, CoordinateLayout layout) { }

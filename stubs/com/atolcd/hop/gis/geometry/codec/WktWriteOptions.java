/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. Plain WKT, or EWKT with an "SRID=n;" prefix.
 */
package com.atolcd.hop.gis.geometry.codec;

public record WktWriteOptions(boolean extended) {
    public static WktWriteOptions wkt() {
        return new WktWriteOptions(false);
    }

    public static WktWriteOptions ewkt() {
        return new WktWriteOptions(true);
    }
}

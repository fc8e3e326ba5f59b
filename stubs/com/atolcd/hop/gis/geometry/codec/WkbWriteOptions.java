/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. ISO WKB, or EWKB with PostGIS flags and the SRID, in a byte order.
 */
package com.atolcd.hop.gis.geometry.codec;

public record WkbWriteOptions(boolean extended, GeometryByteOrder byteOrder) {
    public static WkbWriteOptions iso(GeometryByteOrder byteOrder) {
        return new WkbWriteOptions(false, byteOrder);
    }

    public static WkbWriteOptions ewkb(GeometryByteOrder byteOrder) {
        return new WkbWriteOptions(true, byteOrder);
    }
}

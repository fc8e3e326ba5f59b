/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. Byte orders of written WKB.
 */
package com.atolcd.hop.gis.geometry.codec;

public enum GeometryByteOrder {
    BIG_ENDIAN,
    LITTLE_ENDIAN
}

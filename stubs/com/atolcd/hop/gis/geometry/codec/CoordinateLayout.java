/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. The ordinates a point carries beside X and Y.
 */
package com.atolcd.hop.gis.geometry.codec;

public enum CoordinateLayout {
    XY,
    XYZ,
    XYM,
    XYZM;

    public static CoordinateLayout of(boolean hasZ, boolean hasM) {
        return hasZ ? (hasM ? XYZM : XYZ) : (hasM ? XYM : XY);
    }

    boolean hasZ() {
        return this == XYZ || this == XYZM;
    }

    boolean hasM() {
        return this == XYM || this == XYZM;
    }
}

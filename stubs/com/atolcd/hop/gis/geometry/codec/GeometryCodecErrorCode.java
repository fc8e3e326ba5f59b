/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. Stable codes of the geometry codec's failures.
 */
package com.atolcd.hop.gis.geometry.codec;

public enum GeometryCodecErrorCode {
    /** Text, bytes, hex or JSON that can't be read as a geometry. */
    GC_PARSE_ERROR,
    /** A value of another type or shape than the one asked for. */
    GC_TYPE_MISMATCH,
    /** A negative SRID, or components that disagree on their SRID. */
    GC_INVALID_SRID
}

/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. GeoJSON profiles; AUTO resolves to RFC7946 on reading.
 */
package com.atolcd.hop.gis.geometry.codec;

public enum GeoJsonProfile {
    AUTO,
    RFC7946
}

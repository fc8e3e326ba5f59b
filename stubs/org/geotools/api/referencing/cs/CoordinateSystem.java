/*
 * Stand-in for the GeoTools referencing API, which no registry serves; the work is handed on to
 * proj4j (org.geotools.referencing.CRS).
 */
package org.geotools.api.referencing.cs;

public interface CoordinateSystem {
    int getDimension();
}

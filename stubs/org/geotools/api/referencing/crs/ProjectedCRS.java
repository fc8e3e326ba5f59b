/*
 * Stand-in for the GeoTools referencing API, which no registry serves; the work is handed on to
 * proj4j (org.geotools.referencing.CRS). A map-projected CRS.
 */
package org.geotools.api.referencing.crs;

public interface ProjectedCRS extends CoordinateReferenceSystem { }

/*
 * Stand-in for the GeoTools referencing API, which no registry serves; the work is handed on to
 * proj4j (org.geotools.referencing.CRS). A longitude/latitude CRS.
 */
package org.geotools.api.referencing.crs;

public interface GeographicCRS extends CoordinateReferenceSystem { }

/*
 * Stand-in for the GeoTools referencing API, which no registry serves; the work is handed on to
 * proj4j (org.geotools.referencing.CRS).
 */
package org.geotools.api.referencing.operation;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;

public interface CoordinateOperationFactory {
    CoordinateOperation createOperation(CoordinateReferenceSystem source, CoordinateReferenceSystem target)
            throws FactoryException;
}

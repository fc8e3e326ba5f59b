/*
 * Stand-in for the GeoTools referencing API, which no registry serves; the work is handed on to
 * proj4j (org.geotools.referencing.CRS).
 */
package org.geotools.api.referencing.operation;

import java.util.Collection;
import java.util.Set;

public interface CoordinateOperation {
    MathTransform getMathTransform();

    String getName();

    Set<String> getIdentifiers();

    Collection<String> getCoordinateOperationAccuracy();
}

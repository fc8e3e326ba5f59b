/*
 * Stand-in for the GeoTools referencing API, which no registry serves; the work is handed on to
 * proj4j (org.geotools.referencing.CRS). No operation between the two CRSs is known.
 */
package org.geotools.api.referencing.operation;

import org.geotools.api.referencing.FactoryException;

public class OperationNotFoundException extends FactoryException {
    private static final long serialVersionUID = 1L;

    public OperationNotFoundException(String message) {
        super(message, null);
    }
}

/*
 * Stand-in for the GeoTools referencing API, which no registry serves; the work is handed on to
 * proj4j (org.geotools.referencing.CRS). A CRS or an operation could not be created.
 */
package org.geotools.api.referencing;

public class FactoryException extends Exception {
    private static final long serialVersionUID = 1L;

    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}

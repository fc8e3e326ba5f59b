/*
 * Stand-in for the GeoTools referencing API, which no registry serves; the work is handed on to
 * proj4j (org.geotools.referencing.CRS). A point could not be transformed.
 */
package org.geotools.api.referencing.operation;

public class TransformException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }
}

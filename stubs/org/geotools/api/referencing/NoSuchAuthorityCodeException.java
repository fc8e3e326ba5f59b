/*
 * Stand-in for the GeoTools referencing API, which no registry serves; the work is handed on to
 * proj4j (org.geotools.referencing.CRS). The authority does not know the code.
 */
package org.geotools.api.referencing;

public class NoSuchAuthorityCodeException extends FactoryException {
    private static final long serialVersionUID = 1L;

    public NoSuchAuthorityCodeException(String message, Throwable cause) {
        super(message, cause);
    }
}

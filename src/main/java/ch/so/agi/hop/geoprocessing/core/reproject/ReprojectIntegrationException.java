/*
 * Checked Hop exception for failures of the GeoTools runtime, the EPSG database, classloading or
 * row shape, as opposed to bad coordinates. It carries no code.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import org.apache.hop.core.exception.HopException;

/** Runtime, dependency, classloader or metadata failure outside dataset data quality. */
public class ReprojectIntegrationException extends HopException {
    private static final long serialVersionUID = 1L;

    public ReprojectIntegrationException(String message) {
        super(message);
    }

    public ReprojectIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked Hop transform exception raised when settings, the input schema or a fixed CRS or
 * operation is invalid. The fault lies in configuration, not in a row.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import org.apache.hop.core.exception.HopTransformException;

/** Permanent invalid fixed configuration. */
public class ReprojectConfigurationException extends HopTransformException {
    private static final long serialVersionUID = 1L;

    public ReprojectConfigurationException(String message) {
        super(message);
    }

    public ReprojectConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

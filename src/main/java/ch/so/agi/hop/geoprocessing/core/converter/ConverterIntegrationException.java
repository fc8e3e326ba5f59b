/*
 * Signals a converter failure as a general HopException, unlike ConverterConfigurationException,
 * which is a HopTransformException and carries issues.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import org.apache.hop.core.exception.HopException;

public class ConverterIntegrationException extends HopException {
    private static final long serialVersionUID = 1L;

    public ConverterIntegrationException(final String message) { super(message); }

    public ConverterIntegrationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

/*
 * Per-row failure that carries a stable code such as GR_MISSING_SOURCE_SRID. fieldName is null
 * when the service throws the exception and is filled in when GeometryReprojectRuntime rewraps it.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import org.apache.hop.core.exception.HopException;

/** One row failed and may be returned as null or routed to Hop's error handling. */
public class ReprojectDataException extends HopException {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final String fieldName;

    /**
     * Short form for errors that have no field name and no cause.
     */
    public ReprojectDataException(String code, String message) {
        this(code, null, message, null);
    }

    public ReprojectDataException(String code, String fieldName, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.fieldName = fieldName;
    }

    public String code() {
        return code;
    }

    public String fieldName() {
        return fieldName;
    }
}

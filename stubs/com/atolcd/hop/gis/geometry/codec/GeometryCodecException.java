/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. Checked failure of the codec with its stable code.
 */
package com.atolcd.hop.gis.geometry.codec;

public class GeometryCodecException extends Exception {
    private static final long serialVersionUID = 1L;
    private final GeometryCodecErrorCode code;

    public GeometryCodecException(GeometryCodecErrorCode code, String message) {
        this(code, message, -1, null);
    }

    /** A position of -1 means none; any other is named in the message. */
    public GeometryCodecException(GeometryCodecErrorCode code, String message, int position, Throwable cause) {
        super(code + ": " + message + (position < 0 ? "" : " (at position " + position + ")"), cause);
        this.code = code;
    }

    public GeometryCodecErrorCode code() {
        return code;
    }
}

/*
 * Stand-in for the GeoTools referencing API, which no registry serves; the work is handed on to
 * proj4j (org.geotools.referencing.CRS).
 */
package org.geotools.api.referencing.operation;

public interface MathTransform {
    int getSourceDimensions();

    int getTargetDimensions();

    /** Transforms numPts points stored one after another as packed ordinates. */
    void transform(double[] source, int sourceOffset, double[] target, int targetOffset, int numPts)
            throws TransformException;
}

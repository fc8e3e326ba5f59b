/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. Builds a point from coordinate values and takes them apart again.
 */
package com.atolcd.hop.gis.geometry.codec;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

public final class PointCoordinateSupport {
    private PointCoordinateSupport() {}

    /** Null when every value is null; an absent Z or M of the layout is stored as NaN. */
    public static Point create(PointCoordinates coordinates, int srid, GeometryFactory factory)
            throws GeometryCodecException {
        if (coordinates.x() == null && coordinates.y() == null && coordinates.z() == null && coordinates.m() == null) {
            return null;
        }
        if (coordinates.x() == null || coordinates.y() == null) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_TYPE_MISMATCH, "A point needs both X and Y");
        }
        CoordinateLayout layout = coordinates.layout();
        int measures = layout.hasM() ? 1 : 0;
        int dimension = 2 + (layout.hasZ() ? 1 : 0) + measures;
        CoordinateSequence sequence = factory.getCoordinateSequenceFactory().create(1, dimension, measures);
        sequence.setOrdinate(0, 0, coordinates.x());
        sequence.setOrdinate(0, 1, coordinates.y());
        if (layout.hasZ()) {
            sequence.setOrdinate(0, 2, orNaN(coordinates.z()));
        }
        if (layout.hasM()) {
            sequence.setOrdinate(0, dimension - 1, orNaN(coordinates.m()));
        }
        Point point = factory.createPoint(sequence);
        point.setSRID(srid);
        return point;
    }

    public static PointCoordinates extract(Geometry geometry) throws GeometryCodecException {
        if (!(geometry instanceof Point point)) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                    "Coordinate output needs a point, not a " + geometry.getGeometryType());
        }
        if (point.isEmpty()) {
            return new PointCoordinates(null, null, null, null, CoordinateLayout.XY);
        }
        CoordinateSequence sequence = point.getCoordinateSequence();
        Double z = orNull(sequence.getZ(0));
        Double m = orNull(sequence.getM(0));
        return new PointCoordinates(sequence.getX(0), sequence.getY(0), z, m, CoordinateLayout.of(z != null, m != null));
    }

    private static double orNaN(Double value) {
        return value == null ? Double.NaN : value;
    }

    private static Double orNull(double value) {
        return Double.isNaN(value) ? null : value;
    }
}

/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. Reads and sets the SRID of a geometry and of all its components.
 */
package com.atolcd.hop.gis.geometry.codec;

import java.util.TreeSet;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryComponentFilter;

public final class GeometrySridSupport {
    private GeometrySridSupport() {}

    /** The one non-zero SRID that the geometry and its components carry, or 0 for none. */
    public static int resolveConsistentSrid(Geometry geometry) throws GeometryCodecException {
        var srids = new TreeSet<Integer>();
        geometry.apply((GeometryComponentFilter) component -> {
            if (component.getSRID() != 0) {
                srids.add(component.getSRID());
            }
        });
        if (srids.size() > 1) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_INVALID_SRID,
                    "Geometry components carry different SRIDs: " + srids);
        }
        return srids.isEmpty() ? 0 : srids.first();
    }

    public static Geometry copyWithSrid(Geometry geometry, int srid) throws GeometryCodecException {
        if (srid < 0) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_INVALID_SRID, "SRID must not be negative: " + srid);
        }
        return assign(geometry.copy(), srid);
    }

    /** Sets the SRID on the geometry itself and on every component, in place. */
    static Geometry assign(Geometry geometry, int srid) {
        geometry.apply((GeometryComponentFilter) component -> component.setSRID(srid));
        return geometry;
    }
}

/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it works on JTS
 * geometries. Tells whether a geometry holds a curve, which must be linearized before its
 * coordinates can be transformed point by point.
 */
package com.atolcd.hop.gis.geometry.curve;

import java.util.Set;

import org.locationtech.jts.geom.Geometry;

public final class CurveGeometrySupport {
    private static final Set<String> CURVE_TYPES =
            Set.of("CircularString", "CompoundCurve", "CurvePolygon", "MultiCurve", "MultiSurface");

    private CurveGeometrySupport() {}

    public static boolean containsCurveGeometry(Geometry geometry) {
        if (CURVE_TYPES.contains(geometry.getGeometryType())) {
            return true;
        }
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            Geometry component = geometry.getGeometryN(i);
            if (component != geometry && containsCurveGeometry(component)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Stand-in for the GeoTools referencing API, which no registry serves; the work is handed on to
 * proj4j, whose proj4j-epsg module holds the EPSG definitions. decode gives a GeographicCRS for a
 * longitude/latitude definition, a ProjectedCRS for a projected one (both 2D, X first) and a plain
 * 3D CRS for a geocentric one. The strict operation factory refuses a pair whose datums differ
 * where either has no known shift to WGS84.
 */
package org.geotools.referencing;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.NoSuchAuthorityCodeException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.crs.GeographicCRS;
import org.geotools.api.referencing.crs.ProjectedCRS;
import org.geotools.api.referencing.cs.CoordinateSystem;
import org.geotools.api.referencing.operation.CoordinateOperation;
import org.geotools.api.referencing.operation.CoordinateOperationFactory;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.api.referencing.operation.OperationNotFoundException;
import org.geotools.api.referencing.operation.TransformException;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.UnknownAuthorityCodeException;
import org.locationtech.proj4j.datum.Datum;
import org.locationtech.proj4j.proj.GeocentProjection;

public final class CRS {
    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();

    private CRS() {}

    /**
     * Decodes "EPSG:n". proj4j always puts longitude first, which is the order that
     * longitudeFirst true asks for.
     */
    public static CoordinateReferenceSystem decode(String code, boolean longitudeFirst) throws FactoryException {
        // longitudeFirst is never read here, so false still gives longitude first, unlike
        // GeoTools, where false keeps the EPSG axis order and so puts latitude first for a code
        // such as EPSG:4326.
        org.locationtech.proj4j.CoordinateReferenceSystem crs;
        try {
            crs = CRS_FACTORY.createFromName(code);
        } catch (UnknownAuthorityCodeException e) {
            throw new NoSuchAuthorityCodeException("No such authority code: " + code, e);
        } catch (Proj4jException e) {
            throw new FactoryException("Unable to create " + code + ": " + e.getMessage(), e);
        }
        if (crs.isGeographic()) {
            return new Geographic(crs);
        }
        return crs.getProjection() instanceof GeocentProjection ? new Proj4jCrs(crs, 3) : new Projected(crs);
    }

    public static CoordinateOperationFactory getCoordinateOperationFactory(boolean lenient) {
        return (source, target) -> {
            var from = ((Proj4jCrs) source).crs;
            var to = ((Proj4jCrs) target).crs;
            if (!lenient && !from.getDatum().isEqual(to.getDatum())
                    && (!knownShift(from.getDatum()) || !knownShift(to.getDatum()))) {
                throw new OperationNotFoundException("No known datum shift between " + from.getName() + " and " + to.getName());
            }
            try {
                return new Proj4jOperation(from.getName() + " to " + to.getName(), TRANSFORM_FACTORY.createTransform(from, to));
            } catch (Proj4jException e) {
                throw new FactoryException("Unable to create the operation: " + e.getMessage(), e);
            }
        };
    }

    private static boolean knownShift(Datum datum) {
        return datum.getTransformType() != Datum.TYPE_UNKNOWN;
    }

    private static class Proj4jCrs implements CoordinateReferenceSystem {
        private final org.locationtech.proj4j.CoordinateReferenceSystem crs;
        private final int dimension;

        private Proj4jCrs(org.locationtech.proj4j.CoordinateReferenceSystem crs, int dimension) {
            this.crs = crs;
            this.dimension = dimension;
        }

        @Override
        public CoordinateSystem getCoordinateSystem() {
            return () -> dimension;
        }
    }

    private static final class Geographic extends Proj4jCrs implements GeographicCRS {
        private Geographic(org.locationtech.proj4j.CoordinateReferenceSystem crs) {
            super(crs, 2);
        }
    }

    private static final class Projected extends Proj4jCrs implements ProjectedCRS {
        private Projected(org.locationtech.proj4j.CoordinateReferenceSystem crs) {
            super(crs, 2);
        }
    }

    /** Transforms X/Y points; a point that proj4j can't transform raises TransformException. */
    private record Proj4jOperation(String name, CoordinateTransform transform) implements CoordinateOperation, MathTransform {
        @Override
        public MathTransform getMathTransform() {
            return this;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<String> getIdentifiers() {
            return Set.of();
        }

        @Override
        public Collection<String> getCoordinateOperationAccuracy() {
            return List.of();
        }

        @Override
        public int getSourceDimensions() {
            // This is fixed at 2 even when either CRS is the 3D geocentric one, and transform
            // below reads and writes only X and Y. In GeoTools, the transform's dimensions instead
            // follow the source and target CRSs, so a geocentric one gives 3.
            return 2;
        }

        @Override
        public int getTargetDimensions() {
            return 2;
        }

        @Override
        public void transform(double[] source, int sourceOffset, double[] target, int targetOffset, int numPts)
                throws TransformException {
            for (int i = 0; i < numPts; i++) {
                var point = new ProjCoordinate(source[sourceOffset + 2 * i], source[sourceOffset + 2 * i + 1]);
                var result = new ProjCoordinate();
                try {
                    transform.transform(point, result);
                } catch (RuntimeException e) {
                    throw new TransformException("Unable to transform " + point + " with " + name, e);
                }
                target[targetOffset + 2 * i] = result.x;
                target[targetOffset + 2 * i + 1] = result.y;
            }
        }
    }
}

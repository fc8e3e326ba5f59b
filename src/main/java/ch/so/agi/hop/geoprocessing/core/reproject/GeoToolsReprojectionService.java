/*
 * Reprojects JTS geometries between two-dimensional EPSG CRSs by transforming only X and Y.
 * reproject rejects curves and picks the source code from the override or the geometry SRID. It
 * then gets a MathTransform from operation, copies the geometry with the target SRID and rewrites
 * its coordinates through XYFilter. operation checks an access-ordered cache keyed by source and
 * target codes. On a miss it decodes both CRSs and builds a strict operation inside
 * GeoToolsReferencingRuntime.scoped. Bad data raises ReprojectDataException, and runtime failures
 * raise ReprojectIntegrationException.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;
import com.atolcd.hop.gis.geometry.codec.GeometrySridSupport;
import com.atolcd.hop.gis.geometry.curve.CurveGeometrySupport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.NoSuchAuthorityCodeException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.crs.GeographicCRS;
import org.geotools.api.referencing.crs.ProjectedCRS;
import org.geotools.api.referencing.operation.CoordinateOperation;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.api.referencing.operation.OperationNotFoundException;
import org.geotools.api.referencing.operation.TransformException;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;

/** Horizontal-only reprojection with a bounded LRU cache of GeoTools operations. */
public final class GeoToolsReprojectionService {
    /**
     * Upper bound on cached source/target pairs. When a 65th distinct pair is stored, the least
     * recently used one is dropped.
     */
    static final int MAX_OPERATIONS = 64;
    private final Consumer<String> operationLogger;
    private final Map<OperationKey, MathTransform> operations;

    public GeoToolsReprojectionService(Consumer<String> operationLogger) {
        // A null logger becomes a no-op, so operation can log without checking.
        this.operationLogger = operationLogger == null ? message -> {
        } : operationLogger;
        // The third argument true selects access order, so each get moves the key to the newest
        // position. removeEldestEntry then evicts the least recently used pair once a put pushes
        // the size past MAX_OPERATIONS.
        operations = new LinkedHashMap<>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<OperationKey, MathTransform> eldest) {
                return size() > MAX_OPERATIONS;
            }
        };
    }

    /**
     * Checks the fixed settings ahead of any rows: it parses the codes, resolves the target CRS
     * and, in EXPLICIT_EPSG mode, builds the operation, which also stores it in the cache.
     */
    public void validateConfiguration(GeometryReprojectSettings settings)
            throws ReprojectConfigurationException, ReprojectIntegrationException {
        GeometryReprojectSchema.validateSettings(settings);
        var target = GeometryReprojectSchema.parseEpsg(settings.targetEpsg(), "Target EPSG");
        try {
            // The decoded CRS is discarded. The call exists so that an unknown or non-2D target
            // code fails here instead of on the first row.
            GeoToolsReferencingRuntime.scoped(() -> decode(target));
            if (settings.sourceMode() == ReprojectSourceMode.EXPLICIT_EPSG) {
                var source = GeometryReprojectSchema.parseEpsg(settings.sourceEpsg(), "Source EPSG");
                operation(source, target);
            }
        } catch (ReprojectDataException e) {
            throw new ReprojectConfigurationException(
                    "Invalid fixed CRS configuration: " + e.getSuperMessage(), e);
        }
    }

    /**
     * A null geometry returns null without touching the cache. For example, with geometry SRID
     * 2056 and sourceOverride null, the source is 2056, while an override of 4326 wins regardless
     * of the SRID.
     */
    public Geometry reproject(Geometry geometry, Integer sourceOverride, int target)
            throws ReprojectDataException, ReprojectIntegrationException {
        if (geometry == null) {
            return null;
        }
        // Only linear coordinates are transformed, so any curve member is refused before SRID
        // resolution.
        if (CurveGeometrySupport.containsCurveGeometry(geometry)) {
            throw new ReprojectDataException("GR_CURVE_REQUIRES_LINEARIZATION",
                    "Curved geometry must be explicitly linearized before reprojection");
        }
        int effectiveSrid;
        try {
            effectiveSrid = GeometrySridSupport.resolveConsistentSrid(geometry);
        } catch (GeometryCodecException e) {
            throw new ReprojectDataException("GR_INVALID_SRID", null, e.getMessage(), e);
        }
        var source = sourceOverride == null ? effectiveSrid : sourceOverride;
        // Covers both a geometry with no SRID (0) and a negative SRID when no override is given.
        if (source <= 0) {
            throw new ReprojectDataException(
                    "GR_MISSING_SOURCE_SRID", "A positive source EPSG is required; geometry SRID is missing");
        }
        var transform = operation(source, target);
        Geometry output;
        try {
            // Sets the target SRID on the returned geometry, and the filter then rewrites that
            // geometry's coordinates.
            output = GeometrySridSupport.copyWithSrid(geometry, target);
        } catch (GeometryCodecException e) {
            throw new ReprojectDataException("GR_UNSUPPORTED_GEOMETRY", null, e.getMessage(), e);
        }
        var filter = new XYFilter(transform);
        try {
            // Unchecked or linkage failures from the transform surface as integration errors. Data
            // problems are recorded on the filter instead.
            output.apply(filter);
        } catch (LinkageError | RuntimeException e) {
            throw new ReprojectIntegrationException(
                    "The shared geometry/referencing runtime failed during coordinate transformation", e);
        }
        // CoordinateSequenceFilter cannot throw checked exceptions, so the first recorded failure
        // is rethrown once apply returns.
        if (filter.error != null) {
            throw filter.error;
        }
        // Invalidates cached derived state such as the envelope after the coordinates have
        // changed.
        output.geometryChanged();
        return output;
    }

    int cachedOperationCount() {
        return operations.size();
    }

    /**
     * The cache lookup happens outside scoped, so a hit skips the classloader swap and the
     * initialization check.
     */
    private MathTransform operation(int source, int target)
            throws ReprojectDataException, ReprojectIntegrationException {
        var key = new OperationKey(source, target);
        var cached = operations.get(key);
        if (cached != null) {
            return cached;
        }
        return GeoToolsReferencingRuntime.scoped(() -> {
            var sourceCrs = decode(source);
            var targetCrs = decode(target);
            CoordinateOperation selected;
            try {
                // A non-lenient factory is requested, so a missing datum shift raises
                // OperationNotFoundException instead of yielding an approximate operation.
                var factory = CRS.getCoordinateOperationFactory(false);
                selected = factory.createOperation(sourceCrs, targetCrs);
            } catch (OperationNotFoundException e) {
                throw new ReprojectDataException("GR_OPERATION_NOT_FOUND", null,
                        "No strict horizontal operation from EPSG:" + source + " to EPSG:" + target, e);
            } catch (FactoryException e) {
                throw new ReprojectIntegrationException("GeoTools could not construct the referencing operation", e);
            }
            var transform = selected.getMathTransform();
            // Checked again on the transform itself, because XYFilter always passes exactly one
            // two-value point.
            if (transform.getSourceDimensions() != 2 || transform.getTargetDimensions() != 2) {
                throw new ReprojectDataException("GR_UNSUPPORTED_CRS_DIMENSION",
                        "Coordinate operation must transform exactly two dimensions");
            }
            // Logged only on a cache miss, so each pair is logged once until it is evicted.
            operationLogger.accept("Geometry Reproject EPSG:" + source + " -> EPSG:" + target
                    + "; operation=" + selected.getName()
                    + "; identifiers=" + selected.getIdentifiers()
                    + "; accuracy=" + selected.getCoordinateOperationAccuracy());
            // Only successful operations are stored. A failing pair is rebuilt and fails again on
            // every call.
            operations.put(key, transform);
            return transform;
        });
    }

    private CoordinateReferenceSystem decode(int epsg)
            throws ReprojectDataException, ReprojectIntegrationException {
        try {
            // The true argument forces longitude-first axis order, so geographic codes take X as
            // longitude and Y as latitude.
            var crs = CRS.decode("EPSG:" + epsg, true);
            // Rejects, for example, geocentric or compound CRSs and any three-dimensional CRS.
            if ((!(crs instanceof GeographicCRS) && !(crs instanceof ProjectedCRS))
                    || crs.getCoordinateSystem().getDimension() != 2) {
                throw new ReprojectDataException("GR_UNSUPPORTED_CRS_DIMENSION",
                        "EPSG:" + epsg + " must be a two-dimensional geographic or projected CRS");
            }
            return crs;
        } catch (NoSuchAuthorityCodeException e) {
            throw new ReprojectDataException("GR_UNKNOWN_EPSG", null, "Unable to resolve EPSG:" + epsg, e);
        } catch (FactoryException e) {
            throw new ReprojectIntegrationException("GeoTools could not access its EPSG authority database", e);
        }
    }

    private record OperationKey(int source, int target) {}

    /**
     * Transforms each coordinate's XY in place and stops at the first failure. One instance serves
     * one apply call, because it holds a buffer and an error.
     */
    private static final class XYFilter implements CoordinateSequenceFilter {
        private final MathTransform transform;
        /**
         * A reused scratch point avoids allocating an array per coordinate.
         */
        private final double[] xy = new double[2];
        private ReprojectDataException error;

        private XYFilter(MathTransform transform) {
            this.transform = transform;
        }

        @Override
        public void filter(CoordinateSequence sequence, int index) {
            // Skips any remaining coordinates once a failure has been recorded.
            if (error != null) {
                return;
            }
            xy[0] = sequence.getX(index);
            xy[1] = sequence.getY(index);
            // For example, a NaN or infinite input X is rejected before the transform is called.
            if (!Double.isFinite(xy[0]) || !Double.isFinite(xy[1])) {
                error = new ReprojectDataException("GR_NON_FINITE_COORDINATE",
                        "Source XY coordinates must be finite");
                return;
            }
            try {
                // Transforms one point in place, using the same array and offset 0 as both source
                // and destination.
                transform.transform(xy, 0, xy, 0, 1);
            } catch (TransformException e) {
                error = new ReprojectDataException("GR_TRANSFORM_FAILED", null,
                        "Coordinate is outside the operation domain or cannot be transformed", e);
                return;
            }
            // Guards against transforms that return NaN or infinity instead of throwing.
            if (!Double.isFinite(xy[0]) || !Double.isFinite(xy[1])) {
                error = new ReprojectDataException("GR_NON_FINITE_COORDINATE",
                        "Transformed XY coordinates must be finite");
                return;
            }
            // Only ordinates 0 and 1 are written, so any Z or M values stay as they were on the
            // copy.
            sequence.setOrdinate(index, 0, xy[0]);
            sequence.setOrdinate(index, 1, xy[1]);
        }

        @Override
        public boolean isDone() {
            // Tells JTS to stop visiting sequences after the first error.
            return error != null;
        }

        @Override
        public boolean isGeometryChanged() {
            // Reports a change so JTS treats the geometry as modified after traversal.
            return true;
        }
    }
}

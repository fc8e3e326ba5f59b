/*
 * Tests Geometry Reproject: EPSG parsing and settings validation, plan compilation, the GeoTools
 * service's transformation with its operation cache, the row runtime, and the error codes a single
 * geometry can raise. The service writes one log line each time it builds a new operation, so the
 * size of log counts cache misses. JUnit creates a new instance per test by default, so each test
 * starts with an empty log and an empty cache.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atolcd.hop.core.row.value.ValueMetaGeometry;

import java.util.ArrayList;
import java.util.List;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaString;
import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;

class GeometryReprojectTest {
    private final List<String> log = new ArrayList<>();
    private final GeoToolsReprojectionService service = new GeoToolsReprojectionService(log::add);

    @Test
    void validatesSettingsAndTheFixedCrs() throws Exception {
        // Parsing trims the text and accepts an EPSG prefix in either case. A space after the
        // colon, zero, a negative, a value beyond int range and null are all rejected.
        assertEquals(2056, GeometryReprojectSchema.parseEpsg(" epsg:2056 ", "Target EPSG"));
        assertEquals(4326, GeometryReprojectSchema.parseEpsg("4326", "Target EPSG"));
        for (String bad : new String[] {"EPSG: 2056", "-1", "0", "99999999999", null}) {
            assertThrows(ReprojectConfigurationException.class, () -> GeometryReprojectSchema.parseEpsg(bad, "Target EPSG"), bad);
        }
        // Null settings, a blank geometry field and an unparsable explicit source are settings
        // faults.
        assertThrows(ReprojectConfigurationException.class, () -> GeometryReprojectSchema.validateSettings(null));
        assertThrows(ReprojectConfigurationException.class, () -> GeometryReprojectSchema.validateSettings(
                new GeometryReprojectSettings(" ", ReprojectSourceMode.GEOMETRY_SRID, null, "4326", "out", false, ReprojectErrorMode.FAIL)));
        assertThrows(ReprojectConfigurationException.class, () -> GeometryReprojectSchema.validateSettings(
                settings(ReprojectSourceMode.EXPLICIT_EPSG, "EPSG:x", "4326", "out", false)));

        // With both CRS fixed, the single operation is built during validation, so the cache holds
        // one entry and one log line exists.
        service.validateConfiguration(settings(ReprojectSourceMode.EXPLICIT_EPSG, "2056", "EPSG:4326", "out", false));
        assertEquals(1, service.cachedOperationCount());
        assertEquals(List.of("Geometry Reproject EPSG:2056 -> EPSG:4326; operation=EPSG:2056 to EPSG:4326; identifiers=[]; accuracy=[]"), log);
        // In GEOMETRY_SRID mode only the target is fixed, and getSuperMessage gives the resolution
        // failure of the unknown target without its causes.
        var unknown = assertThrows(ReprojectConfigurationException.class,
                () -> service.validateConfiguration(settings(ReprojectSourceMode.GEOMETRY_SRID, null, "99999", "out", false)));
        assertEquals("Invalid fixed CRS configuration: Unable to resolve EPSG:99999", unknown.getSuperMessage());
        // EPSG 4267 to 4326 has no strict horizontal operation, so validation fails. The same pair
        // fails per row with GR_OPERATION_NOT_FOUND.
        var noOperation = assertThrows(ReprojectConfigurationException.class,
                () -> service.validateConfiguration(settings(ReprojectSourceMode.EXPLICIT_EPSG, "4267", "4326", "out", false)));
        assertTrue(noOperation.getMessage().contains("No strict horizontal operation"), noOperation.getMessage());
    }

    @Test
    void compilesAPlan() throws Exception {
        IRowMeta input = input();
        // The geometry sits at index 1 and the output is appended at 2 as a geometry field.
        // GEOMETRY_SRID leaves sourceEpsg null, "EPSG:4326" parses to 4326, and the input metadata
        // keeps its size.
        var plan = GeometryReprojectSchema.compile(input, settings(ReprojectSourceMode.GEOMETRY_SRID, null, "EPSG:4326", "wgs84", false), "t");
        assertEquals(1, plan.geometryIndex());
        assertEquals(2, plan.outputIndex());
        assertNull(plan.sourceEpsg());
        assertEquals(4326, plan.targetEpsg());
        assertEquals(ValueMetaGeometry.TYPE_GEOMETRY, plan.outputRowMeta().getValueMeta(2).getType());
        assertEquals(2, input.size());

        // Overwriting writes into geom itself at index 1 without widening the row.
        var overwrite = GeometryReprojectSchema.compile(input, settings(ReprojectSourceMode.EXPLICIT_EPSG, "2056", "4326", "geom", true), "t");
        assertEquals(1, overwrite.outputIndex());
        assertEquals(2, overwrite.outputRowMeta().size());
        assertEquals(2056, overwrite.sourceEpsg());

        // Compile rejects an existing output without overwrite, an input field that is not a
        // geometry, and a missing field.
        assertThrows(ReprojectConfigurationException.class, () -> GeometryReprojectSchema.compile(input,
                settings(ReprojectSourceMode.GEOMETRY_SRID, null, "4326", "geom", false), "t"));
        assertThrows(ReprojectConfigurationException.class, () -> GeometryReprojectSchema.compile(input,
                new GeometryReprojectSettings("id", ReprojectSourceMode.GEOMETRY_SRID, null, "4326", "out", false, ReprojectErrorMode.FAIL), "t"));
        assertThrows(ReprojectConfigurationException.class, () -> GeometryReprojectSchema.compile(input,
                new GeometryReprojectSettings("missing", ReprojectSourceMode.GEOMETRY_SRID, null, "4326", "out", false, ReprojectErrorMode.FAIL), "t"));
    }

    @Test
    void reprojectsXyAndKeepsZ() throws Exception {
        // 2056 to 4326 moves x and y, keeps Z and sets the target SRID. The input geometry still
        // holds 2600000, so a new geometry is returned.
        Geometry swiss = geometry("POINT Z (2600000 1200000 500)", 2056);
        Point wgs84 = (Point) service.reproject(swiss, null, 4326);
        assertEquals(7.4386, wgs84.getX(), 1e-4);
        assertEquals(46.9511, wgs84.getY(), 1e-4);
        assertEquals(500, wgs84.getCoordinate().getZ());
        assertEquals(4326, wgs84.getSRID());
        assertEquals(2600000, swiss.getCoordinate().getX());

        // SRID 0 counts as missing, so the explicit source 4326 applies, and M is kept. A null
        // geometry returns null.
        Point back = (Point) service.reproject(geometry("POINT M (7.438632420871813 46.951082771871064 3)", 0), 4326, 2056);
        assertEquals(2600000, back.getX(), 0.01);
        assertEquals(1200000, back.getY(), 0.01);
        assertEquals(3, back.getCoordinateSequence().getM(0));
        assertNull(service.reproject(null, null, 4326));
        // Repeating 2056 to 4326 reuses the cached operation, so the log stays at the two
        // operations built above.
        service.reproject(swiss, null, 4326);
        assertEquals(2, log.size());
    }

    @Test
    void reprojectsARow() throws Exception {
        var plan = GeometryReprojectSchema.compile(input(), settings(ReprojectSourceMode.GEOMETRY_SRID, null, "4326", "wgs84", false), "t");
        var runtime = new GeometryReprojectRuntime(plan, service);
        // In a row longer than its metadata, the value at the output index, here "extra", is
        // replaced by the geometry. A null geometry widens the row with a null output, and
        // nullOutput keeps the input but nulls the output without reprojecting.
        Object[] row = runtime.reproject(new Object[] {"a", geometry("POINT (2600000 1200000)", 2056), "extra"});
        assertEquals("a", row[0]);
        assertEquals(7.4386, ((Geometry) row[2]).getCoordinate().getX(), 1e-4);
        assertArrayEquals(new Object[] {"b", null, null}, runtime.reproject(new Object[] {"b", null}));
        assertArrayEquals(new Object[] {"c", "x", null}, runtime.nullOutput(new Object[] {"c", "x"}));

        // SRID 0 with no explicit source is a data fault carrying its code, the geometry field
        // name and a message.
        var missing = assertThrows(ReprojectDataException.class,
                () -> runtime.reproject(new Object[] {"d", geometry("POINT (1 2)", 0)}));
        assertEquals("GR_MISSING_SOURCE_SRID", missing.code());
        assertEquals("geom", missing.fieldName());
        assertEquals("A positive source EPSG is required; geometry SRID is missing", missing.getSuperMessage());
        // A non-geometry value, or a row lacking the geometry field, is an integration fault.
        assertThrows(ReprojectIntegrationException.class, () -> runtime.reproject(new Object[] {"e", "POINT (1 2)"}));
        assertThrows(ReprojectIntegrationException.class, () -> runtime.reproject(new Object[] {"f"}));
    }

    @Test
    void reportsTheFaultsOfARow() throws Exception {
        // Each geometry raises one code: missing SRID, a NaN coordinate, an unknown EPSG, no
        // operation from 4267, a target reported as an unsupported CRS dimension, latitude 100
        // failing the transform, and a collection whose parts carry different SRIDs.
        assertCode("GR_MISSING_SOURCE_SRID", geometry("POINT (1 2)", 0), null, 4326);
        var factory = new GeometryFactory();
        assertCode("GR_NON_FINITE_COORDINATE", factory.createPoint(new Coordinate(Double.NaN, 1)), 4326, 2056);
        assertCode("GR_UNKNOWN_EPSG", geometry("POINT (1 2)", 99999), null, 4326);
        assertCode("GR_OPERATION_NOT_FOUND", geometry("POINT (-100 40)", 4267), null, 4326);
        assertCode("GR_UNSUPPORTED_CRS_DIMENSION", geometry("POINT (7 46)", 4326), null, 4978);
        assertCode("GR_TRANSFORM_FAILED", geometry("POINT (7 100)", 4326), null, 2056);
        Point first = geometry("POINT (7 46)", 4326);
        Point second = geometry("POINT (8 47)", 2056);
        assertCode("GR_INVALID_SRID", factory.createGeometryCollection(new Geometry[] {first, second}), null, 2056);
    }

    @Test
    void keepsAtMost64Operations() throws Exception {
        // WGS 84 to the UTM zones 1 to 60 north, then 1 to 5 south, each point on its zone's meridian.
        for (int zone = 1; zone <= 65; zone++) {
            // The longitude is -177 + 6 * ((zone - 1) % 60). Zone 1 is -177 to 32601, zone 60 is
            // 177 to 32660, zone 61 wraps to -177 to 32701, and zone 65 is -153 to 32705, giving
            // 65 distinct targets.
            Point point = geometry("POINT (" + (-177 + 6 * ((zone - 1) % 60)) + " 10)", 4326);
            service.reproject(point, null, zone <= 60 ? 32600 + zone : 32640 + zone);
        }
        Point point = geometry("POINT (-177 10)", 4326);
        // 65 operations were built and logged, but the cache holds no more than MAX_OPERATIONS.
        assertEquals(GeoToolsReprojectionService.MAX_OPERATIONS, service.cachedOperationCount());
        assertEquals(65, log.size());
        // The first operation, to 32601, is no longer cached, so reprojecting to it builds and
        // logs it again.
        service.reproject(point, null, 32601);
        assertEquals(66, log.size());
        // The most recent operation, to 32705, is still cached, so no line is added.
        service.reproject(point, null, 32705);
        assertEquals(66, log.size());
    }

    /**
     * Expects service.reproject to throw a data fault with the given code.
     */
    private void assertCode(String code, Geometry geometry, Integer source, int target) {
        var error = assertThrows(ReprojectDataException.class, () -> service.reproject(geometry, source, target));
        assertEquals(code, error.code());
    }

    /**
     * Fixes the geometry field to "geom" and the error mode to FAIL, so the tests vary only the
     * source, target and output.
     */
    private static GeometryReprojectSettings settings(
            ReprojectSourceMode mode, String source, String target, String output, boolean overwrite) {
        return new GeometryReprojectSettings("geom", mode, source, target, output, overwrite, ReprojectErrorMode.FAIL);
    }

    /**
     * Row metadata with a string "id" at index 0 and a geometry "geom" at index 1.
     */
    private static IRowMeta input() {
        IRowMeta input = new RowMeta();
        input.addValueMeta(new ValueMetaString("id"));
        input.addValueMeta(new ValueMetaGeometry("geom"));
        return input;
    }

    /**
     * Reads the WKT and stamps the SRID. The unchecked cast lets call sites take a Point directly.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Geometry> T geometry(String wkt, int srid) throws Exception {
        Geometry geometry = new WKTReader().read(wkt);
        geometry.setSRID(srid);
        return (T) geometry;
    }
}

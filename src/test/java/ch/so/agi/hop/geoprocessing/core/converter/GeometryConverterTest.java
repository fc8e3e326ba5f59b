/*
 * Tests the Geometry Converter from configuration to row conversion: settings and input-schema
 * validation, variable resolution of field names, plan compilation, and the runtime's conversions
 * between WKT/EWKT, WKB hex and bytes, GeoJSON with its context, coordinate fields and native JTS
 * geometries. Each test builds GeometryConverterSettings through the settings or geoJson helpers,
 * compiles them against a Hop row metadata with GeometryConverterSchema.compile, and wraps the
 * plan in a GeometryConverterRuntime with a GeometryCodec. Row faults surface as
 * GeometryCodecException with an error code, and configuration faults as
 * ConverterConfigurationException with a list of issues. Hop's client environment is initialised
 * once, before any test runs.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import static ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat.COORDINATES;
import static ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat.GEOJSON;
import static ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat.WKB_HEX;
import static ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat.WKT_EWKT;
import static ch.so.agi.hop.geoprocessing.core.converter.ConverterSridMode.KEEP;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atolcd.hop.core.row.value.ValueMetaGeometry;
import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.GeometryByteOrder;
import com.atolcd.hop.gis.geometry.codec.GeometryCodec;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;
import com.atolcd.hop.gis.geometry.codec.WkbWriteOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hop.core.HopClientEnvironment;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaBinary;
import org.apache.hop.core.row.value.ValueMetaInteger;
import org.apache.hop.core.row.value.ValueMetaNumber;
import org.apache.hop.core.row.value.ValueMetaString;
import org.apache.hop.core.variables.Variables;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.locationtech.jts.geom.Geometry;

class GeometryConverterTest {
    /**
     * EWKT reference point with SRID 2056 and a Z value. Round trips must reproduce this exact
     * text, so it also fixes the writer's spelling "POINT Z(" with no space before the
     * parenthesis.
     */
    private static final String SWISS = "SRID=2056;POINT Z(2600000 1200000 500)";

    @BeforeAll
    static void initHop() throws Exception {
        HopClientEnvironment.init();
    }

    @Test
    void validatesEveryIssueAtOnce() {
        // These settings hold several faults at once, among them configuration version 2, a
        // missing byte order, and x and X as two coordinate outputs. validateSettings reports all
        // five issues in a fixed order instead of stopping at the first.
        var settings = new GeometryConverterSettings(2, WKT_EWKT, "wkt", null, null, null, null,
                ConverterOutputFormat.COORDINATES, null, "x", "X", null, null, null,
                ConverterSridMode.SET_IF_MISSING, null, false, ConverterErrorMode.FAIL);
        assertEquals(List.of("GC_UNSUPPORTED_CONFIG_VERSION", "GC_CONFIG_INVALID", "GC_CONFIG_INVALID",
                "GC_CONFIG_INVALID", "GC_DUPLICATE_OUTPUT_FIELD"), codes(GeometryConverterValidator.validateSettings(settings)));

        // "wkt" is typed as an integer, which the WKT/EWKT input rejects, and the existing number
        // field "x" collides with the coordinate output.
        var input = rowMeta(new ValueMetaInteger("wkt"), new ValueMetaNumber("x"));
        // Hop finds field names regardless of case, so both "x" and "X" exist.
        assertEquals(List.of("GC_INPUT_FIELD_TYPE", "GC_OUTPUT_FIELD_EXISTS", "GC_OUTPUT_FIELD_EXISTS"),
                codes(GeometryConverterValidator.validateInputSchema(settings, input)));
        // requireValid throws one exception carrying both lists, 5 settings issues plus 3 schema
        // issues for 8 in total. Its message joins them as "CODE [setting]: text" separated by ";
        // ".
        var error = assertThrows(ConverterConfigurationException.class, () -> GeometryConverterValidator.requireValid(settings, input));
        assertEquals(8, error.issues().size());
        assertTrue(error.getMessage().contains("GC_UNSUPPORTED_CONFIG_VERSION [configuration_version]: Unsupported Geometry"
                + " Converter configuration version: 2; GC_CONFIG_INVALID [byte_order]: Byte order is required; "), error.getMessage());
        assertTrue(error.getMessage().contains("GC_OUTPUT_FIELD_EXISTS [output_x_field] field=x:"), error.getMessage());

        // This GeoJSON output configuration has exactly one settings issue. Against a row holding
        // only "id", the schema check adds the missing "wkt" input and the context output "id",
        // which already exists.
        var geoJsonOut = geoJson(WKT_EWKT, "wkt", ConverterOutputFormat.GEOJSON, "json", null, "id", GeoJsonProfile.AUTO);
        assertEquals(List.of("GC_CONFIG_INVALID"), codes(GeometryConverterValidator.validateSettings(geoJsonOut)));
        assertEquals(List.of("GC_MISSING_INPUT_FIELD", "GC_OUTPUT_FIELD_EXISTS"),
                codes(GeometryConverterValidator.validateInputSchema(geoJsonOut, rowMeta(new ValueMetaString("id")))));
        // A minimal version-1 configuration with a byte order and KEEP yields an empty issue list.
        assertEquals(List.of(), GeometryConverterValidator.validateSettings(settings(WKT_EWKT, "wkt", ConverterOutputFormat.WKT, "out", KEEP, null)));
    }

    @Test
    void resolvesFieldNamesThroughVariables() throws Exception {
        // ${TABLE} resolves to parcel, so "${TABLE}_geom" becomes "parcel_geom". BLANK holds a
        // single space for the blank-after-resolution case below.
        var variables = new Variables();
        variables.setVariable("TABLE", "parcel");
        variables.setVariable("BLANK", " ");
        assertEquals("parcel_geom", ConverterFieldNameResolver.resolveRequired("${TABLE}_geom", "input_field", variables));
        assertEquals("geom", ConverterFieldNameResolver.resolveOptional("geom", "input_z_field", variables));
        // A literal blank optional name means the field is unused, so it resolves to null.
        assertNull(ConverterFieldNameResolver.resolveOptional(" ", "input_z_field", variables));

        // A required name may not be empty, and an unknown variable is reported as unresolved.
        // With no variables at all, even a plain name counts as unresolved. A variable that
        // resolves to a blank is a configuration fault, unlike the literal blank above.
        assertIssue("GC_CONFIG_INVALID", () -> ConverterFieldNameResolver.resolveRequired("", "input_field", variables));
        assertIssue("GC_UNRESOLVED_VARIABLE", () -> ConverterFieldNameResolver.resolveRequired("${NONE}_geom", "input_field", variables));
        assertIssue("GC_UNRESOLVED_VARIABLE", () -> ConverterFieldNameResolver.resolveOptional("geom", "input_z_field", null));
        assertIssue("GC_CONFIG_INVALID", () -> ConverterFieldNameResolver.resolveOptional("${BLANK}", "input_z_field", variables));
    }

    @Test
    void compilesAPlan() throws Exception {
        var input = rowMeta(new ValueMetaString("id"), new ValueMetaString("wkt"));
        // The EWKB hex output lands after the two input fields, at index 2, as a string field. The
        // helper's little-endian byte order reaches the EWKB write options, and no WKT options are
        // compiled. input.size() staying 2 shows compile leaves the given row metadata as it was.
        var hex = GeometryConverterSchema.compile(input, settings(WKT_EWKT, "wkt", ConverterOutputFormat.EWKB_HEX, "hex", KEEP, null), "t");
        assertEquals(1, hex.singleInputIndex());
        assertEquals(List.of(new OutputBinding(OutputRole.ENCODED, "hex", 2, hex.outputRowMeta().getValueMeta(2))), hex.outputBindings());
        assertEquals(IValueMeta.TYPE_STRING, hex.outputRowMeta().getValueMeta(2).getType());
        assertEquals(WkbWriteOptions.ewkb(GeometryByteOrder.LITTLE_ENDIAN), hex.wkbWriteOptions());
        assertNull(hex.wktWriteOptions());
        assertEquals(2, input.size());

        // With overwrite set, the x output named "id" reuses index 0, while y and m are appended
        // at 2 and 3. The z output is null and gets no binding, and coordinate outputs are number
        // fields.
        var overwrite = new GeometryConverterSettings(1, WKT_EWKT, "wkt", null, null, null, null, ConverterOutputFormat.COORDINATES,
                null, "id", "y", null, "m", GeometryByteOrder.BIG_ENDIAN, KEEP, null, true, ConverterErrorMode.FAIL);
        var coordinates = GeometryConverterSchema.compile(input, overwrite, "t");
        assertEquals(List.of(OutputRole.X, OutputRole.Y, OutputRole.M), coordinates.outputBindings().stream().map(OutputBinding::role).toList());
        assertEquals(List.of(0, 2, 3), coordinates.outputBindings().stream().map(OutputBinding::index).toList());
        assertEquals(IValueMeta.TYPE_NUMBER, coordinates.outputRowMeta().getValueMeta(0).getType());

        // A native geometry output binds only the geometry even though an output context field is
        // named. GeoJSON input with a context output binds both the encoded value and the context.
        var geometry = GeometryConverterSchema.compile(input, geoJson(WKT_EWKT, "wkt", ConverterOutputFormat.GEOMETRY, "geom", null, "ctx", GeoJsonProfile.RFC7946), "t");
        assertEquals(List.of(OutputRole.GEOMETRY), geometry.outputBindings().stream().map(OutputBinding::role).toList());
        var context = GeometryConverterSchema.compile(rowMeta(new ValueMetaString("json")),
                geoJson(GEOJSON, "json", ConverterOutputFormat.WKT, "wkt", null, "ctx", GeoJsonProfile.RFC7946), "t");
        assertEquals(List.of(OutputRole.ENCODED, OutputRole.CONTEXT), context.outputBindings().stream().map(OutputBinding::role).toList());
        // An unknown input field fails when the plan is compiled rather than per row.
        assertThrows(ConverterConfigurationException.class, () -> GeometryConverterSchema.compile(input,
                settings(WKT_EWKT, "missing", ConverterOutputFormat.WKT, "out", KEEP, null), "t"));
    }

    @Test
    void convertsRowsBetweenEncodings() throws Exception {
        var text = rowMeta(new ValueMetaString("wkt"));
        var toHex = runtime(text, settings(WKT_EWKT, "wkt", ConverterOutputFormat.EWKB_HEX, "hex", KEEP, null));
        // The expected hex is the complete EWKB of SWISS, split into parts only for readability.
        String hex = (String) toHex.convert(new Object[] {SWISS}).row()[1];
        assertEquals("01010000A008080000" + "0000000020D64341" + "00000000804F3241" + "0000000000407F40", hex);
        // A null input yields null targets and sets allTargetValuesNull.
        var empty = toHex.convert(new Object[] {null});
        assertTrue(empty.allTargetValuesNull());
        assertArrayEquals(new Object[] {null, null}, empty.row());

        // Reading the hex back with KEEP gives SWISS exactly. The ZM case shows Z and M both
        // survive the hex round trip, with the writer dropping the space before the parenthesis.
        var back = runtime(rowMeta(new ValueMetaString("hex")), settings(WKB_HEX, "hex", ConverterOutputFormat.EWKT, "ewkt", KEEP, null));
        assertEquals(SWISS, back.convert(new Object[] {hex}).row()[1]);
        String zm = (String) toHex.convert(new Object[] {"SRID=4326;POINT ZM (1 2 3 4)"}).row()[1];
        assertEquals("SRID=4326;POINT ZM(1 2 3 4)", back.convert(new Object[] {zm}).row()[1]);

        // This writes ISO WKB in big-endian order. Only the leading five bytes are compared, and
        // reading the full bytes back yields the same POINT M.
        var iso = runtime(text, new GeometryConverterSettings(1, WKT_EWKT, "wkt", null, null, null, null, ConverterOutputFormat.WKB_BYTES,
                "wkb", null, null, null, null, GeometryByteOrder.BIG_ENDIAN, KEEP, null, false, ConverterErrorMode.FAIL));
        var bytes = iso.convert(new Object[] {"POINT M (1 2 4)"});
        assertArrayEquals(new byte[] {0, 0, 0, 0x07, (byte) 0xD1}, Arrays.copyOf((byte[]) bytes.row()[1], 5));
        var fromBytes = runtime(rowMeta(new ValueMetaBinary("wkb")), settings(ConverterInputFormat.WKB_BYTES, "wkb", ConverterOutputFormat.WKT, "wkt", KEEP, null));
        assertEquals("POINT M(1 2 4)", fromBytes.convert(new Object[] {bytes.row()[1]}).row()[1]);

        // The native geometry carries SRID 2056. Writing it as plain WKT drops that SRID and flags
        // sridOmitted, while a null geometry has nothing to omit and is not flagged.
        var toNative = runtime(text, settings(WKT_EWKT, "wkt", ConverterOutputFormat.GEOMETRY, "geom", KEEP, null));
        Geometry geometry = (Geometry) toNative.convert(new Object[] {SWISS}).row()[1];
        assertEquals(2056, geometry.getSRID());
        var toWkt = runtime(rowMeta(new ValueMetaGeometry("geom")), settings(ConverterInputFormat.GEOMETRY, "geom", ConverterOutputFormat.WKT, "wkt", KEEP, null));
        var wkt = toWkt.convert(new Object[] {geometry});
        assertEquals("POINT Z(2600000 1200000 500)", wkt.row()[1]);
        assertTrue(wkt.sridOmitted());
        assertFalse(toWkt.convert(new Object[] {null}).sridOmitted());
    }

    @Test
    void convertsGeoJsonWithItsContext() throws Exception {
        var toJson = runtime(rowMeta(new ValueMetaString("wkt")),
                geoJson(WKT_EWKT, "wkt", ConverterOutputFormat.GEOJSON, "json", null, "ctx", GeoJsonProfile.RFC7946));
        // From EWKT, the coordRefSys member appears both in the GeoJSON and in the context field
        // at index 2. A null input nulls both targets.
        Object[] row = toJson.convert(new Object[] {SWISS}).row();
        assertEquals("{\"type\":\"Point\",\"coordinates\":[2600000.0,1200000.0,500.0],\"coordRefSys\":\"EPSG:2056\"}", row[1]);
        assertEquals("{\"profile\":\"RFC7946\",\"coordRefSys\":\"EPSG:2056\"}", row[2]);
        assertArrayEquals(new Object[] {null, null, null}, toJson.convert(new Object[] {null}).row());

        var input = rowMeta(new ValueMetaString("json"), new ValueMetaString("ctx"));
        // "ctx" feeds the reader and "out" receives the context. With measures enabled, the third
        // ordinate is read as M, and the first entry of the compound coordRefSys list supplies
        // SRID 2056. The output context merges the profile, the full coordRefSys list and the
        // measures member.
        var fromJson = runtime(input, geoJson(GEOJSON, "json", ConverterOutputFormat.EWKT, "ewkt", "ctx", "out", GeoJsonProfile.RFC7946));
        String measured = "{\"type\":\"LineString\",\"coordinates\":[[1,2,3],[4,5,6]],\"measures\":{\"enabled\":true,\"unit\":\"m\"}}";
        row = fromJson.convert(new Object[] {measured, "{\"coordRefSys\":[\"EPSG:2056\",\"EPSG:5728\"]}"}).row();
        assertEquals("SRID=2056;LINESTRING M(1 2 3, 4 5 6)", row[2]);
        assertEquals("{\"profile\":\"RFC7946\",\"coordRefSys\":[\"EPSG:2056\",\"EPSG:5728\"],\"measures\":{\"enabled\":true,\"unit\":\"m\"}}", row[3]);

        // Z and M are dropped and empty geometries turn to null. The coordinates keep two
        // ordinates, the measures member loses "enabled" but keeps its unit, and an empty point
        // yields the JSON text "null" rather than a Java null.
        var dropping = runtime(input, geoJson(GEOJSON, "json", ConverterOutputFormat.GEOJSON, "out", "ctx", null,
                GeoJsonProfile.RFC7946, true, true, true));
        assertEquals("{\"type\":\"LineString\",\"coordinates\":[[1.0,2.0],[4.0,5.0]],\"measures\":{\"unit\":\"m\"}}",
                dropping.convert(new Object[] {measured, null}).row()[2]);
        assertEquals("null", dropping.convert(new Object[] {"{\"type\":\"Point\",\"coordinates\":[]}", null}).row()[2]);

        // A single coordRefSys entry is accepted for WKT output. A compound list, and a measures
        // context without a geometry, are both rejected as GC_TYPE_MISMATCH.
        var compound = runtime(input, geoJson(GEOJSON, "json", ConverterOutputFormat.WKT, "wkt", "ctx", null, GeoJsonProfile.RFC7946));
        String point = "{\"type\":\"Point\",\"coordinates\":[7.4,46.9]}";
        assertEquals("POINT (7.4 46.9)", compound.convert(new Object[] {point, "{\"coordRefSys\":\"EPSG:4326\"}"}).row()[2]);
        assertCode(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                () -> compound.convert(new Object[] {point, "{\"coordRefSys\":[\"EPSG:4326\",\"EPSG:5773\"]}"}));
        assertCode(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                () -> compound.convert(new Object[] {null, "{\"measures\":{\"unit\":\"m\"}}"}));
    }

    @Test
    void convertsCoordinatesToAndFromAPoint() throws Exception {
        var numbers = rowMeta(new ValueMetaNumber("e"), new ValueMetaNumber("n"), new ValueMetaNumber("h"));
        // COORDINATES input has no single input field: e, n and h supply x, y and z, and the
        // encoded output is appended at index 3. SET_IF_MISSING stamps 2056 because the coordinate
        // fields carry no SRID.
        var toPoint = runtime(numbers, new GeometryConverterSettings(1, COORDINATES, null, "e", "n", "h", null,
                ConverterOutputFormat.EWKT, "ewkt", null, null, null, null, GeometryByteOrder.BIG_ENDIAN,
                ConverterSridMode.SET_IF_MISSING, 2056, false, ConverterErrorMode.FAIL));
        assertEquals(SWISS, toPoint.convert(new Object[] {2600000.0, 1200000.0, 500.0}).row()[3]);
        // A null z gives a 2D point, and three nulls give a null target. A null x with y and z set
        // is a type mismatch.
        assertEquals("SRID=2056;POINT (1 2)", toPoint.convert(new Object[] {1.0, 2.0, null}).row()[3]);
        assertTrue(toPoint.convert(new Object[] {null, null, null}).allTargetValuesNull());
        assertCode(GeometryCodecErrorCode.GC_TYPE_MISMATCH, () -> toPoint.convert(new Object[] {null, 2.0, 3.0}));

        var fromPoint = runtime(rowMeta(new ValueMetaString("wkt")), new GeometryConverterSettings(1, WKT_EWKT, "wkt", null, null,
                null, null, ConverterOutputFormat.COORDINATES, null, "x", "y", "z", "m", GeometryByteOrder.BIG_ENDIAN, KEEP, null,
                false, ConverterErrorMode.FAIL));
        // The output order is input, x, y, z, m. POINT M yields z null and m 4.0, while SWISS
        // yields m null and, since its SRID cannot be written to plain numbers, sridOmitted. A
        // linestring is rejected as a type mismatch.
        assertArrayEquals(new Object[] {"POINT M (1 2 4)", 1.0, 2.0, null, 4.0}, fromPoint.convert(new Object[] {"POINT M (1 2 4)"}).row());
        var swiss = fromPoint.convert(new Object[] {SWISS});
        assertArrayEquals(new Object[] {SWISS, 2600000.0, 1200000.0, 500.0, null}, swiss.row());
        assertTrue(swiss.sridOmitted());
        assertCode(GeometryCodecErrorCode.GC_TYPE_MISMATCH, () -> fromPoint.convert(new Object[] {"LINESTRING (1 2, 3 4)"}));
    }

    @Test
    void appliesTheSridPolicy() throws Exception {
        var text = rowMeta(new ValueMetaString("wkt"));
        // One row without an SRID and one with SRID 4326 run through each mode. KEEP leaves both,
        // SET_IF_MISSING fills only the first, REPLACE forces 2056 on both and CLEAR removes both.
        Object[][] rows = {{"POINT (1 2)"}, {"SRID=4326;POINT (1 2)"}};
        assertEquals(List.of("POINT (1 2)", "SRID=4326;POINT (1 2)"), ewkt(text, KEEP, null, rows));
        assertEquals(List.of("SRID=2056;POINT (1 2)", "SRID=4326;POINT (1 2)"), ewkt(text, ConverterSridMode.SET_IF_MISSING, 2056, rows));
        assertEquals(List.of("SRID=2056;POINT (1 2)", "SRID=2056;POINT (1 2)"), ewkt(text, ConverterSridMode.REPLACE, 2056, rows));
        assertEquals(List.of("POINT (1 2)", "POINT (1 2)"), ewkt(text, ConverterSridMode.CLEAR, null, rows));

        // REPLACE takes effect before the GeoJSON context is written, so the row with SRID 4326
        // reports EPSG:2056 in the context at index 2.
        var json = runtime(text, new GeometryConverterSettings(1, WKT_EWKT, "wkt", null, null, null, null, ConverterOutputFormat.GEOJSON,
                "json", null, null, null, null, GeometryByteOrder.BIG_ENDIAN, ConverterSridMode.REPLACE, 2056, false,
                ConverterErrorMode.FAIL, GeoJsonProfile.AUTO, GeoJsonProfile.RFC7946, null, "ctx", false, false, false));
        assertEquals("{\"profile\":\"RFC7946\",\"coordRefSys\":\"EPSG:2056\"}", json.convert(rows[1]).row()[2]);
    }

    @Test
    void nullsTheTargetsOfAFailedRow() throws Exception {
        var input = rowMeta(new ValueMetaString("id"), new ValueMetaString("wkt"));
        // RETURN_NULL does not keep convert from throwing. nullOutputs builds the fallback row,
        // keeping the input values and setting the appended x and y to null.
        var coordinates = runtime(input, new GeometryConverterSettings(1, WKT_EWKT, "wkt", null, null, null, null,
                ConverterOutputFormat.COORDINATES, null, "x", "y", null, null, GeometryByteOrder.BIG_ENDIAN, KEEP, null, true,
                ConverterErrorMode.RETURN_NULL));
        assertCode(GeometryCodecErrorCode.GC_PARSE_ERROR, () -> coordinates.convert(new Object[] {"a", "POINT (1"}));
        assertArrayEquals(new Object[] {"a", "POINT (1", null, null}, coordinates.nullOutputs(new Object[] {"a", "POINT (1"}));
        // When the output overwrites the input field "wkt", nullOutputs nulls that input value
        // too, and the single-point LINESTRING does not make it throw.
        var overwrite = runtime(input, new GeometryConverterSettings(1, WKT_EWKT, "wkt", null, null, null, null,
                ConverterOutputFormat.WKB_HEX, "wkt", null, null, null, null, GeometryByteOrder.BIG_ENDIAN, KEEP, null, true,
                ConverterErrorMode.RETURN_NULL));
        assertArrayEquals(new Object[] {"b", null}, overwrite.nullOutputs(new Object[] {"b", "LINESTRING (1 2)"}));
    }

    @Test
    void keepsTheContextOfARowWithoutGeometry() throws Exception {
        var input = rowMeta(new ValueMetaString("json"), new ValueMetaString("ctx"));
        // With a null geometry but a context present, the context is still copied to "out", so the
        // row is not all-null. All targets are null only when both inputs are null.
        var runtime = runtime(input, geoJson(GEOJSON, "json", ConverterOutputFormat.WKT, "wkt", "ctx", "out", GeoJsonProfile.RFC7946));
        var supplied = runtime.convert(new Object[] {null, "{\"coordRefSys\":\"EPSG:2056\"}"});
        assertArrayEquals(new Object[] {null, "{\"coordRefSys\":\"EPSG:2056\"}", null, "{\"coordRefSys\":\"EPSG:2056\"}"}, supplied.row());
        assertFalse(supplied.allTargetValuesNull());
        assertTrue(runtime.convert(new Object[] {null, null}).allTargetValuesNull());
    }

    @Test
    void rejectsUnreadableInputAndMismatchedTypes() throws Exception {
        // Hex with non-hex characters and well-formed hex that is no complete geometry both fail
        // parsing. So do truncated JSON, a Feature in place of a geometry and a point with a
        // single ordinate.
        var hex = runtime(rowMeta(new ValueMetaString("hex")), settings(WKB_HEX, "hex", ConverterOutputFormat.WKT, "wkt", KEEP, null));
        assertCode(GeometryCodecErrorCode.GC_PARSE_ERROR, () -> hex.convert(new Object[] {"01ZZ"}));
        assertCode(GeometryCodecErrorCode.GC_PARSE_ERROR, () -> hex.convert(new Object[] {"0101000000"}));
        var json = runtime(rowMeta(new ValueMetaString("json")), settings(GEOJSON, "json", ConverterOutputFormat.WKT, "wkt", KEEP, null));
        assertCode(GeometryCodecErrorCode.GC_PARSE_ERROR, () -> json.convert(new Object[] {"{\"type\":\"Point\""}));
        assertCode(GeometryCodecErrorCode.GC_PARSE_ERROR, () -> json.convert(new Object[] {"{\"type\":\"Feature\",\"coordinates\":[]}"}));
        assertCode(GeometryCodecErrorCode.GC_PARSE_ERROR, () -> json.convert(new Object[] {"{\"type\":\"Point\",\"coordinates\":[1]}"}));

        var binary = runtime(rowMeta(new ValueMetaBinary("wkb")), settings(ConverterInputFormat.WKB_BYTES, "wkb", ConverterOutputFormat.WKT, "wkt", KEEP, null));
        // A Long in a binary field is a type mismatch, and a negative SRID prefix is a parse
        // error.
        assertCode(GeometryCodecErrorCode.GC_TYPE_MISMATCH, () -> binary.convert(new Object[] {42L}));
        var replace = runtime(rowMeta(new ValueMetaString("wkt")), settings(WKT_EWKT, "wkt", ConverterOutputFormat.EWKT, "ewkt", KEEP, null));
        assertCode(GeometryCodecErrorCode.GC_PARSE_ERROR, () -> replace.convert(new Object[] {"SRID=-1;POINT (1 2)"}));

        // A String where a native geometry is expected, or a row too short to hold the input
        // field, is an integration fault. It is raised as ConverterIntegrationException rather
        // than as a codec error.
        var geometry = runtime(rowMeta(new ValueMetaGeometry("geom")), settings(ConverterInputFormat.GEOMETRY, "geom", ConverterOutputFormat.WKT, "wkt", KEEP, null));
        assertThrows(ConverterIntegrationException.class, () -> geometry.convert(new Object[] {"POINT (1 2)"}));
        assertThrows(ConverterIntegrationException.class, () -> geometry.convert(new Object[0]));
    }

    /**
     * Compiles one runtime for the given mode and SRID, then collects the EWKT at index 1 of each
     * converted row.
     */
    private static List<Object> ewkt(IRowMeta input, ConverterSridMode mode, Integer srid, Object[][] rows) throws Exception {
        var runtime = runtime(input, settings(WKT_EWKT, "wkt", ConverterOutputFormat.EWKT, "ewkt", mode, srid));
        var results = new ArrayList<Object>();
        for (Object[] row : rows) {
            results.add(runtime.convert(row).row()[1]);
        }
        return results;
    }

    /**
     * Expects exactly one issue, with the given code.
     */
    private static void assertIssue(String code, Executable call) {
        var error = assertThrows(ConverterConfigurationException.class, call);
        assertEquals(List.of(code), codes(error.issues()));
    }

    private static void assertCode(GeometryCodecErrorCode code, Executable call) {
        assertEquals(code, assertThrows(GeometryCodecException.class, call).code());
    }

    private static List<String> codes(List<ConfigurationIssue> issues) {
        return issues.stream().map(ConfigurationIssue::code).toList();
    }

    private static IRowMeta rowMeta(IValueMeta... valueMetas) {
        IRowMeta rowMeta = new RowMeta();
        for (IValueMeta valueMeta : valueMetas) {
            rowMeta.addValueMeta(valueMeta);
        }
        return rowMeta;
    }

    /**
     * Version-1 settings with little-endian byte order, no overwriting and FAIL mode; only the
     * formats, fields and SRID policy vary.
     */
    private static GeometryConverterSettings settings(ConverterInputFormat input, String inputField,
            ConverterOutputFormat output, String outputField, ConverterSridMode sridMode, Integer srid) {
        return new GeometryConverterSettings(1, input, inputField, null, null, null, null, output, outputField,
                null, null, null, null, GeometryByteOrder.LITTLE_ENDIAN, sridMode, srid, false, ConverterErrorMode.FAIL);
    }

    private static GeometryConverterSettings geoJson(ConverterInputFormat input, String inputField, ConverterOutputFormat output,
            String outputField, String inputContext, String outputContext, GeoJsonProfile outputProfile) {
        return geoJson(input, inputField, output, outputField, inputContext, outputContext, outputProfile, false, false, false);
    }

    /**
     * Uses the longer constructor, which takes AUTO as the input profile followed by the output
     * profile, both context fields and the Z, M and empty-to-null flags.
     */
    private static GeometryConverterSettings geoJson(ConverterInputFormat input, String inputField, ConverterOutputFormat output,
            String outputField, String inputContext, String outputContext, GeoJsonProfile outputProfile,
            boolean dropZ, boolean dropM, boolean emptyToNull) {
        return new GeometryConverterSettings(1, input, inputField, null, null, null, null, output, outputField, null, null,
                null, null, GeometryByteOrder.LITTLE_ENDIAN, KEEP, null, false, ConverterErrorMode.FAIL, GeoJsonProfile.AUTO,
                outputProfile, inputContext, outputContext, dropZ, dropM, emptyToNull);
    }

    /**
     * Each call compiles a fresh plan under the step name "test", with its own codec.
     */
    private static GeometryConverterRuntime runtime(IRowMeta input, GeometryConverterSettings settings) throws Exception {
        return new GeometryConverterRuntime(GeometryConverterSchema.compile(input, settings, "test"), new GeometryCodec());
    }
}

/*
 * Converts one Hop input row into an output row by reading a geometry from the configured input
 * form, applying an SRID policy, and writing the result into the bound output fields. The input
 * can be a native geometry, GeoJSON, WKT/EWKT, WKB bytes or hex, or separate coordinate fields.
 * Every choice comes from the CompiledConversionPlan: formats, SRID mode, field indexes and output
 * bindings. convert runs the steps in order: read the geometry, apply the SRID policy, adjust the
 * GeoJSON context, compute the target values, then copy the input row with those targets written
 * in. A GeoJSON context (profile, coordinate reference, measures) travels with the geometry, so
 * CRS and measure metadata from GeoJSON or a context field can be emitted again. The only fields
 * are the plan, codec and factory, so nothing is carried from one row to the next.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import com.atolcd.hop.core.row.value.ValueMetaGeometry;
import com.atolcd.hop.gis.geometry.codec.GeoJsonContext;
import com.atolcd.hop.gis.geometry.codec.GeoJsonReadOptions;
import com.atolcd.hop.gis.geometry.codec.GeoJsonReadResult;
import com.atolcd.hop.gis.geometry.codec.GeoJsonWriteOptions;
import com.atolcd.hop.gis.geometry.codec.GeometryCodec;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecErrorCode;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;
import com.atolcd.hop.gis.geometry.codec.GeometrySridSupport;
import com.atolcd.hop.gis.geometry.codec.PointCoordinateSupport;
import com.atolcd.hop.gis.geometry.codec.PointCoordinates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.hop.core.exception.HopValueException;
import org.apache.hop.core.row.IValueMeta;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.impl.PackedCoordinateSequenceFactory;

public final class GeometryConverterRuntime {

    private final CompiledConversionPlan plan;
    private final GeometryCodec codec;
    private final GeometryFactory geometryFactory;

    public GeometryConverterRuntime(CompiledConversionPlan plan, GeometryCodec codec) {
        this.plan = Objects.requireNonNull(plan, "plan");
        this.codec = Objects.requireNonNull(codec, "codec");
        // The factory stamps SRID 0 on points built from coordinate fields, so the SRID policy
        // alone decides their final SRID.
        this.geometryFactory = new GeometryFactory(new PrecisionModel(), 0, PackedCoordinateSequenceFactory.DOUBLE_FACTORY);
    }

    /**
     * Requires a row at least as long as the input schema. The returned ConversionResult holds the
     * new row, a flag for whether every target was null, and a flag for whether an SRID was lost
     * by the output format.
     */
    public ConversionResult convert(Object[] input)
            throws GeometryCodecException, ConverterIntegrationException {
        requireRow(input);
        // Called for every input format, but readContext returns an empty, unsupplied context
        // unless GeoJSON is in use and a context field is configured.
        ContextInput suppliedContext = readContext(input);
        GeoJsonContext geoJsonContext = suppliedContext.value();
        Geometry geometry;
        if (plan.settings().inputFormat() == ConverterInputFormat.GEOJSON) {
            GeoJsonReadResult read = readGeoJson(input, geoJsonContext);
            geometry = read.geometry();
            // For GeoJSON input, the context the reader returns replaces the supplied one, so
            // metadata found in the document itself is kept.
            geoJsonContext = read.context();
        } else {
            geometry = readInput(input);
        }
        if (geometry != null) {
            // The SRID is taken before the policy runs so assignedContext can tell whether the
            // policy changed it.
            int sourceSrid = GeometrySridSupport.resolveConsistentSrid(geometry);
            geometry = applySridPolicy(geometry);
            geoJsonContext = assignedContext(geoJsonContext, sourceSrid, geometry);
        }
        // GeoJSON input sent to a non-GeoJSON output with no output context field would have
        // nowhere to put a compound CRS (a list coordRefSys) or a measure unit or description.
        // Such rows fail with GC_TYPE_MISMATCH, and this check also runs when the geometry is
        // null.
        if (plan.settings().inputFormat() == ConverterInputFormat.GEOJSON
                && plan.settings().outputFormat() != ConverterOutputFormat.GEOJSON
                && (plan.settings().geoJsonOutputContextField() == null
                || plan.settings().geoJsonOutputContextField().isBlank())
                && (geoJsonContext.coordRefSys() instanceof List<?>
                || geoJsonContext.measures().containsKey("unit")
                || geoJsonContext.measures().containsKey("description"))) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                "Select an output context field to preserve compound CRS or measure metadata");
        }
        // The supplied flag lets a context output be filled even when the geometry is null.
        Object[] targetValues = calculateTargetValues(geometry, geoJsonContext, suppliedContext.supplied());
        Object[] output = writeOutputCopy(input, targetValues);
        return new ConversionResult(output, allTargetValuesNull(targetValues), sridOmitted(geometry));
    }

    /**
     * Returns a copy of the input padded to the output schema, with every bound target set to null
     * and the input values left at their positions.
     */
    public Object[] nullOutputs(Object[] input) throws ConverterIntegrationException {
        Object[] output = copyInput(input);
        for (OutputBinding binding : plan.outputBindings()) {
            output[binding.index()] = null;
        }
        return output;
    }

    /**
     * Dispatches on the input format; for GEOJSON the context from the read result is discarded
     * and only the geometry is returned.
     */
    Geometry readInput(Object[] input) throws GeometryCodecException, ConverterIntegrationException {
        requireRow(input);
        return switch (plan.settings().inputFormat()) {
            case GEOMETRY -> readNative(input);
            case GEOJSON -> readGeoJson(input, readContext(input).value()).geometry();
            case WKT_EWKT -> readText(input);
            case WKB_BYTES -> readBinary(input);
            case WKB_HEX -> readHex(input);
            case COORDINATES -> readCoordinates(input);
        };
    }

    /**
     * Example: a geometry with SRID 4326 under SET_IF_MISSING with srid 2056 is returned
     * unchanged, while one with SRID 0 is copied with 2056. REPLACE always needs a positive
     * configured SRID, even when the geometry already has it. CLEAR returns the same instance when
     * the SRID is already 0.
     */
    Geometry applySridPolicy(Geometry geometry) throws GeometryCodecException {
        if (geometry == null) {
            return null;
        }
        int existingSrid = GeometrySridSupport.resolveConsistentSrid(geometry);
        return switch (plan.settings().sridMode()) {
            case KEEP -> geometry;
            case SET_IF_MISSING -> existingSrid == 0
                ? GeometrySridSupport.copyWithSrid(geometry, requiredSrid())
                : geometry;
            case REPLACE -> GeometrySridSupport.copyWithSrid(geometry, requiredSrid());
            case CLEAR -> existingSrid == 0
                ? geometry
                : GeometrySridSupport.copyWithSrid(geometry, 0);
        };
    }

    /**
     * Uses an empty, unsupplied context, so context bindings are filled only when the geometry is
     * non-null.
     */
    Object[] calculateTargetValues(Geometry geometry) throws GeometryCodecException {
        return calculateTargetValues(geometry, GeoJsonContext.empty(), false);
    }

    /**
     * CLEAR removes coordRefSys but keeps the profile and measures. An unchanged SRID returns the
     * source as is. Otherwise the reference becomes "EPSG:<srid>", and for a non-empty compound
     * list only the first entry is swapped; for example ["EPSG:4326", "EPSG:5703"] with SRID 2056
     * assigned becomes ["EPSG:2056", "EPSG:5703"].
     */
    private GeoJsonContext assignedContext(
            GeoJsonContext source, int sourceSrid, Geometry geometry) throws GeometryCodecException {
        int assignedSrid = GeometrySridSupport.resolveConsistentSrid(geometry);
        if (plan.settings().sridMode() == ConverterSridMode.CLEAR) {
            return new GeoJsonContext(source.profile(), null, source.measures());
        }
        if (sourceSrid == assignedSrid) {
            return source;
        }
        Object reference = "EPSG:" + assignedSrid;
        if (source.coordRefSys() instanceof List<?> existing && !existing.isEmpty()) {
            ArrayList<Object> components = new ArrayList<>(existing);
            components.set(0, reference);
            reference = components;
        }
        return new GeoJsonContext(source.profile(), reference, source.measures());
    }

    /**
     * values runs parallel to the bindings. Every format except COORDINATES puts its encoded
     * result at index 0, so the first binding receives the geometry or encoding.
     */
    private Object[] calculateTargetValues(
            Geometry geometry, GeoJsonContext geoJsonContext, boolean inputContextSupplied)
            throws GeometryCodecException {
        List<OutputBinding> bindings = plan.outputBindings();
        Object[] values = new Object[bindings.size()];
        if (geometry != null) {
            switch (plan.settings().outputFormat()) {
                case GEOMETRY -> values[0] = codec.copyExact(geometry);
                case GEOJSON -> values[0] = codec.writeGeoJson(geometry, new GeoJsonWriteOptions(
                    plan.settings().geoJsonOutputProfile(),
                    geoJsonContext,
                    plan.settings().geoJsonDropZ(),
                    plan.settings().geoJsonDropM(),
                    plan.settings().geoJsonEmptyToNull()));
                case WKT, EWKT -> values[0] = codec.writeText(geometry, plan.wktWriteOptions());
                case WKB_BYTES, EWKB_BYTES -> values[0] = codec.writeBinary(geometry, plan.wkbWriteOptions());
                case WKB_HEX, EWKB_HEX -> values[0] = codec.writeHex(geometry, plan.wkbWriteOptions());
                case COORDINATES -> writeCoordinates(geometry, bindings, values);
            }
        }
        // Context bindings are filled in a second pass, after the main value exists, so a GeoJSON
        // result can be parsed back below.
        for (int targetIndex = 0; targetIndex < bindings.size(); targetIndex++) {
            if (bindings.get(targetIndex).role() == OutputRole.CONTEXT
                    && (geometry != null || inputContextSupplied)) {
                GeoJsonContext context = geoJsonContext;
                // When GeoJSON was written, the context is read back from the written text rather
                // than taken from the input, so it matches what the output actually contains.
                // Re-reading is skipped for a null value or the literal text "null".
                if (plan.settings().outputFormat() == ConverterOutputFormat.GEOJSON
                        && values[0] != null && !"null".equals(values[0])) {
                    context = codec.readGeoJson((String) values[0], new GeoJsonReadOptions(
                        plan.settings().geoJsonOutputProfile(), GeoJsonContext.empty())).context();
                }
                values[targetIndex] = context.toJson();
            }
        }
        return values;
    }

    /**
     * The length check catches a plan whose bindings disagree with the computed values. Example:
     * bindings at indexes [5, 6] with values [g, ctx] give output[5] = g and output[6] = ctx.
     */
    Object[] writeOutputCopy(Object[] input, Object[] targetValues) throws ConverterIntegrationException {
        if (targetValues.length != plan.outputBindings().size()) {
            throw new ConverterIntegrationException(
                "Compiled conversion plan has inconsistent target values: "
                    + targetValues.length + " values for " + plan.outputBindings().size() + " bindings");
        }
        Object[] output = copyInput(input);
        List<OutputBinding> bindings = plan.outputBindings();
        for (int targetIndex = 0; targetIndex < bindings.size(); targetIndex++) {
            output[bindings.get(targetIndex).index()] = targetValues[targetIndex];
        }
        return output;
    }

    /**
     * Writes by binding position: each X/Y/Z/M binding gets its coordinate, possibly null. CONTEXT
     * stays null here and is filled by the caller's context pass. A GEOMETRY or ENCODED binding
     * makes the plan unusable for coordinates and throws.
     */
    private void writeCoordinates(
            Geometry geometry, List<OutputBinding> bindings, Object[] values)
            throws GeometryCodecException {
        PointCoordinates coordinates = PointCoordinateSupport.extract(geometry);
        for (int targetIndex = 0; targetIndex < bindings.size(); targetIndex++) {
            values[targetIndex] = switch (bindings.get(targetIndex).role()) {
                case X -> coordinates.x();
                case Y -> coordinates.y();
                case Z -> coordinates.z();
                case M -> coordinates.m();
                case CONTEXT -> null;
                case GEOMETRY, ENCODED -> throw new GeometryCodecException(
                    GeometryCodecErrorCode.GC_TYPE_MISMATCH,
                    "Coordinate output contains a non-coordinate binding");
            };
        }
    }

    /**
     * A null value gives a null geometry before any type check. The value meta's type id is
     * checked before the instance check, and both failures are integration errors rather than
     * codec errors.
     */
    private Geometry readNative(Object[] input)
            throws GeometryCodecException, ConverterIntegrationException {
        int index = plan.singleInputIndex();
        Object value = valueAt(input, index, "input_field");
        if (value == null) {
            return null;
        }
        IValueMeta valueMeta = plan.inputRowMeta().getValueMeta(index);
        if (valueMeta.getType() != ValueMetaGeometry.TYPE_GEOMETRY) {
            throw new ConverterIntegrationException(
                "Native Geometry input field does not carry the shared Geometry value type: "
                    + valueMeta.getName());
        }
        if (value instanceof Geometry geometry) {
            return geometry;
        }
        throw new ConverterIntegrationException("Native Geometry value for field '"
            + valueMeta.getName() + "' is not an instance of the shared Geometry runtime"
            + " (found " + value.getClass().getName() + ")");
    }

    /**
     * supplied is true only when the context field held non-null text, which lets a context output
     * exist for a row without geometry.
     */
    private record ContextInput(GeoJsonContext value, boolean supplied) {
    }

    private ContextInput readContext(Object[] input)
            throws GeometryCodecException, ConverterIntegrationException {
        String field = plan.settings().geoJsonInputContextField();
        if (!plan.settings().usesGeoJson() || field == null || field.isBlank()) {
            return new ContextInput(GeoJsonContext.empty(), false);
        }
        // The field is looked up by name on every row. If the lookup gives an index outside the
        // input schema, valueAt raises ConverterIntegrationException.
        int index = plan.inputRowMeta().indexOfValue(field);
        String json = stringAt(input, index, "geojson_input_context_field");
        return new ContextInput(json == null ? GeoJsonContext.empty() : GeoJsonContext.fromJson(json), json != null);
    }

    /**
     * Null input text gives a null geometry but keeps the supplied context, so a context-only row
     * still carries it.
     */
    private GeoJsonReadResult readGeoJson(Object[] input, GeoJsonContext context)
            throws GeometryCodecException, ConverterIntegrationException {
        String text = stringAt(input, plan.singleInputIndex(), "input_field");
        if (text == null) {
            return new GeoJsonReadResult(null, context);
        }
        return codec.readGeoJson(
            text, new GeoJsonReadOptions(plan.settings().geoJsonInputProfile(), context));
    }

    /**
     * Converts through the field's value meta, so non-string Hop types are rendered as text.
     * Conversion or cast failures become GC_TYPE_MISMATCH naming the field.
     */
    private String stringAt(Object[] input, int index, String property)
            throws GeometryCodecException, ConverterIntegrationException {
        Object value = valueAt(input, index, property);
        if (value == null) {
            return null;
        }
        try {
            return plan.inputRowMeta().getValueMeta(index).getString(value);
        } catch (HopValueException | ClassCastException exception) {
            throw typeMismatch(index, property, exception);
        }
    }

    /**
     * Only Hop conversion and cast errors are wrapped; parse errors thrown by the codec propagate
     * as they are.
     */
    private Geometry readText(Object[] input)
            throws GeometryCodecException, ConverterIntegrationException {
        int index = plan.singleInputIndex();
        Object value = valueAt(input, index, "input_field");
        if (value == null) {
            return null;
        }
        try {
            String text = plan.inputRowMeta().getValueMeta(index).getString(value);
            return codec.readText(text);
        } catch (HopValueException | ClassCastException exception) {
            throw typeMismatch(index, "input_field", exception);
        }
    }

    /**
     * Same pattern as readText, except the value meta supplies bytes and a null field gives a null
     * geometry.
     */
    private Geometry readBinary(Object[] input)
            throws GeometryCodecException, ConverterIntegrationException {
        int index = plan.singleInputIndex();
        Object value = valueAt(input, index, "input_field");
        if (value == null) {
            return null;
        }
        try {
            byte[] binary = plan.inputRowMeta().getValueMeta(index).getBinary(value);
            return codec.readBinary(binary);
        } catch (HopValueException | ClassCastException exception) {
            throw typeMismatch(index, "input_field", exception);
        }
    }

    /**
     * The hex text comes through getString, so a non-string field is converted before decoding.
     */
    private Geometry readHex(Object[] input)
            throws GeometryCodecException, ConverterIntegrationException {
        int index = plan.singleInputIndex();
        Object value = valueAt(input, index, "input_field");
        if (value == null) {
            return null;
        }
        try {
            String text = plan.inputRowMeta().getValueMeta(index).getString(value);
            return codec.readHex(text);
        } catch (HopValueException | ClassCastException exception) {
            throw typeMismatch(index, "input_field", exception);
        }
    }

    /**
     * Z and M are read only when their plan index is non-negative; otherwise they are null. X and
     * Y are always read, and a null field yields a null coordinate that is passed to
     * PointCoordinates unchanged. SRID 0 is used so the policy assigns the final SRID.
     */
    private Geometry readCoordinates(Object[] input)
            throws GeometryCodecException, ConverterIntegrationException {
        Double x = numberAt(input, plan.inputXIndex(), "input_x_field");
        Double y = numberAt(input, plan.inputYIndex(), "input_y_field");
        Double z = plan.inputZIndex() < 0 ? null : numberAt(input, plan.inputZIndex(), "input_z_field");
        Double m = plan.inputMIndex() < 0 ? null : numberAt(input, plan.inputMIndex(), "input_m_field");
        PointCoordinates coordinates = new PointCoordinates(x, y, z, m, plan.coordinateLayout());
        return PointCoordinateSupport.create(coordinates, 0, geometryFactory);
    }

    private Double numberAt(Object[] input, int index, String property)
            throws GeometryCodecException, ConverterIntegrationException {
        Object value = valueAt(input, index, property);
        if (value == null) {
            return null;
        }
        try {
            return plan.inputRowMeta().getValueMeta(index).getNumber(value);
        } catch (HopValueException | ClassCastException exception) {
            throw typeMismatch(index, property, exception);
        }
    }

    /**
     * The checks run in order: a plan index outside the schema (plan error), then a null row, then
     * a row too short for that index.
     */
    private Object valueAt(Object[] input, int index, String property)
            throws ConverterIntegrationException {
        if (index < 0 || index >= plan.inputRowMeta().size()) {
            throw new ConverterIntegrationException(
                "Compiled plan refers to an invalid input field for " + property + ": " + index);
        }
        if (input == null) {
            throw new ConverterIntegrationException("Input row must not be null");
        }
        if (index >= input.length) {
            throw new ConverterIntegrationException(
                "Input row is shorter than the compiled input schema for " + property);
        }
        return input[index];
    }

    /**
     * Rows longer than the input schema are accepted; only shorter ones are rejected.
     */
    private void requireRow(Object[] input) throws ConverterIntegrationException {
        if (input == null) {
            throw new ConverterIntegrationException("Input row must not be null");
        }
        if (input.length < plan.inputRowMeta().size()) {
            throw new ConverterIntegrationException(
                "Input row length " + input.length
                    + " is shorter than the compiled input schema "
                    + plan.inputRowMeta().size());
        }
    }

    /**
     * Arrays.copyOf pads with nulls or truncates to the output schema size. Example: an input of
     * length 3 with an output schema of 5 gets two trailing nulls where new fields go.
     */
    private Object[] copyInput(Object[] input) throws ConverterIntegrationException {
        if (input == null) {
            throw new ConverterIntegrationException("Input row must not be null");
        }
        return Arrays.copyOf(input, plan.outputRowMeta().size());
    }

    private GeometryCodecException typeMismatch(
            int index, String property, Exception exception) {
        String field = plan.inputRowMeta().getValueMeta(index).getName();
        return new GeometryCodecException(GeometryCodecErrorCode.GC_TYPE_MISMATCH,
            "Unable to read " + property + " field '" + field + "'", -1, exception);
    }

    /**
     * Null, zero and negative configured SRIDs are all rejected with GC_INVALID_SRID.
     */
    private int requiredSrid() throws GeometryCodecException {
        Integer srid = plan.settings().srid();
        if (srid != null && srid > 0) {
            return srid;
        }
        throw new GeometryCodecException(GeometryCodecErrorCode.GC_INVALID_SRID,
            "A positive SRID is required for mode " + plan.settings().sridMode());
    }

    /**
     * True only when the geometry has a non-zero SRID that the output format cannot carry.
     * Example: SRID 2056 written as WKT gives true, while EWKT gives false. A null or SRID-0
     * geometry always gives false.
     */
    private boolean sridOmitted(Geometry geometry) throws GeometryCodecException {
        if (geometry == null || GeometrySridSupport.resolveConsistentSrid(geometry) == 0) {
            return false;
        }
        return switch (plan.settings().outputFormat()) {
            case GEOMETRY, GEOJSON, EWKT, EWKB_BYTES, EWKB_HEX -> false;
            case WKT, WKB_BYTES, WKB_HEX, COORDINATES -> true;
        };
    }

    /**
     * An empty array counts as all null and returns true.
     */
    private static boolean allTargetValuesNull(Object[] values) {
        for (Object value : values) {
            if (value != null) {
                return false;
            }
        }
        return true;
    }
}

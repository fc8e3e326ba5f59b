/*
 * Turns one input row into an output row using a compiled plan. It checks the row length, takes
 * the value at the geometry index and reprojects it through the shared service with the plan's
 * EPSG codes. The result goes into the output index of a resized copy of the row. nullOutput
 * builds the same layout without calling the service.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import java.util.Arrays;
import java.util.Objects;

import org.locationtech.jts.geom.Geometry;

/** Appends native Geometry objects; it performs no WKB/EWKB encoding or decoding. */
public final class GeometryReprojectRuntime {
    private final CompiledReprojectionPlan plan;
    private final GeoToolsReprojectionService service;

    public GeometryReprojectRuntime(CompiledReprojectionPlan plan, GeoToolsReprojectionService service) {
        this.plan = Objects.requireNonNull(plan, "plan");
        this.service = Objects.requireNonNull(service, "service");
    }

    public Object[] reproject(Object[] input) throws ReprojectDataException, ReprojectIntegrationException {
        requireRow(input);
        var value = input[plan.geometryIndex()];
        // Null is allowed and becomes a null output. Any other non-Geometry value is treated as an
        // integration failure, not as a bad row.
        if (value != null && !(value instanceof Geometry)) {
            throw new ReprojectIntegrationException("Field '"
                    + plan.settings().geometryField()
                    + "' does not contain the shared native Geometry class: "
                    + value.getClass().getName());
        }
        try {
            var output = service.reproject((Geometry) value, plan.sourceEpsg(), plan.targetEpsg());
            // The copy is sized to the output meta. For example, with 3 input fields, a row array
            // of length 5 and 4 output fields, the copy has length 4, keeps slots 0 to 2 and gets
            // the geometry in slot 3. With overwrite enabled, the size stays the same and the
            // existing slot is replaced.
            var row = Arrays.copyOf(input, plan.outputRowMeta().size());
            row[plan.outputIndex()] = output;
            return row;
        } catch (ReprojectDataException e) {
            // Rewraps the error to attach the configured field name, keeping the original code and
            // message.
            throw new ReprojectDataException(e.code(), plan.settings().geometryField(), e.getSuperMessage(), e);
        }
    }

    /**
     * Produces the same row shape as reproject, with the output slot set to null.
     */
    public Object[] nullOutput(Object[] input) throws ReprojectIntegrationException {
        requireRow(input);
        var row = Arrays.copyOf(input, plan.outputRowMeta().size());
        row[plan.outputIndex()] = null;
        return row;
    }

    private void requireRow(Object[] input) throws ReprojectIntegrationException {
        // Rows longer than the input meta are accepted and truncated by the copy. Shorter rows
        // would make the plan's indexes unreliable.
        if (input == null || input.length < plan.inputRowMeta().size()) {
            throw new ReprojectIntegrationException(
                    "Input row does not match the compiled Geometry Reproject schema");
        }
    }
}

/*
 * Holds the row layouts, settings, field positions and EPSG codes that
 * GeometryReprojectSchema.compile resolves once and GeometryReprojectRuntime reads for every row.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import org.apache.hop.core.row.IRowMeta;

/** Validated schema and diagnostic CRS information for one Geometry Reproject transform. */
public record CompiledReprojectionPlan(IRowMeta inputRowMeta, IRowMeta outputRowMeta, GeometryReprojectSettings settings,
        int geometryIndex, int outputIndex, Integer sourceEpsg, int targetEpsg) {
    public CompiledReprojectionPlan {
        // Both row metas are cloned, so later changes to the caller's objects do not alter the
        // plan.
        inputRowMeta = inputRowMeta.clone();
        outputRowMeta = outputRowMeta.clone();
    }
}

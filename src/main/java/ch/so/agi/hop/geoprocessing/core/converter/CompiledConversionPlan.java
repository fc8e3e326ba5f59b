/*
 * Bundles everything a geometry conversion needs for each row: its own copies of the input and
 * output row metadata, the settings, resolved field indexes for one geometry input or for X/Y/Z/M
 * coordinate inputs, the coordinate layout, the output bindings and the WKT/WKB writer options.
 * The constructor is package-private, so only code in this package builds a plan, and others read
 * it through the accessors. Both row metas are cloned and the binding list is copied when the plan
 * is built, so later edits to the caller's metadata or list never reach the plan.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import com.atolcd.hop.gis.geometry.codec.CoordinateLayout;
import com.atolcd.hop.gis.geometry.codec.WkbWriteOptions;
import com.atolcd.hop.gis.geometry.codec.WktWriteOptions;

import java.util.List;
import java.util.Objects;

import org.apache.hop.core.row.IRowMeta;

public final class CompiledConversionPlan {
    private final IRowMeta inputRowMeta;
    private final IRowMeta outputRowMeta;
    private final GeometryConverterSettings settings;
    private final int singleInputIndex;
    private final int inputXIndex;
    private final int inputYIndex;
    private final int inputZIndex;
    private final int inputMIndex;
    private final CoordinateLayout coordinateLayout;
    private final List<OutputBinding> outputBindings;
    private final WktWriteOptions wktWriteOptions;
    private final WkbWriteOptions wkbWriteOptions;

    /**
     * Only the two row metas and settings are null-checked; the indexes, layout and writer options
     * are stored exactly as given. List.copyOf throws NullPointerException when outputBindings or
     * any of its elements is null.
     */
    CompiledConversionPlan(
            final IRowMeta inputRowMeta,
            final IRowMeta outputRowMeta,
            final GeometryConverterSettings settings,
            final int singleInputIndex,
            final int inputXIndex,
            final int inputYIndex,
            final int inputZIndex,
            final int inputMIndex,
            final CoordinateLayout coordinateLayout,
            final List<OutputBinding> outputBindings,
            final WktWriteOptions wktWriteOptions,
            final WkbWriteOptions wkbWriteOptions) {
        // Cloning keeps the plan's row layout fixed even if the caller later edits the IRowMeta it
        // passed in.
        this.inputRowMeta = Objects.requireNonNull(inputRowMeta, "inputRowMeta").clone();
        this.outputRowMeta = Objects.requireNonNull(outputRowMeta, "outputRowMeta").clone();
        this.settings = Objects.requireNonNull(settings, "settings");
        this.singleInputIndex = singleInputIndex;
        this.inputXIndex = inputXIndex;
        this.inputYIndex = inputYIndex;
        this.inputZIndex = inputZIndex;
        this.inputMIndex = inputMIndex;
        this.coordinateLayout = coordinateLayout;
        // The copy is unmodifiable, so outputBindings() can hand it out directly without letting
        // callers change the plan.
        this.outputBindings = List.copyOf(outputBindings);
        this.wktWriteOptions = wktWriteOptions;
        this.wkbWriteOptions = wkbWriteOptions;
    }

    /**
     * The row metas returned here are the plan's own clones rather than fresh copies, so a caller
     * that mutates them changes the plan for every later use.
     */
    public IRowMeta inputRowMeta() { return inputRowMeta; }
    public IRowMeta outputRowMeta() { return outputRowMeta; }
    public GeometryConverterSettings settings() { return settings; }
    public int singleInputIndex() { return singleInputIndex; }
    public int inputXIndex() { return inputXIndex; }
    public int inputYIndex() { return inputYIndex; }
    public int inputZIndex() { return inputZIndex; }
    public int inputMIndex() { return inputMIndex; }
    public CoordinateLayout coordinateLayout() { return coordinateLayout; }
    public List<OutputBinding> outputBindings() { return outputBindings; }
    public WktWriteOptions wktWriteOptions() { return wktWriteOptions; }
    public WkbWriteOptions wkbWriteOptions() { return wkbWriteOptions; }
}

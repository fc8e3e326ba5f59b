/*
 * Turns validated converter settings and an input row schema into a CompiledConversionPlan.
 * compile first calls GeometryConverterValidator.requireValid, so every configuration problem is
 * thrown together before any index is resolved. It then finds the input column positions and
 * builds the output schema on a clone of the input, replacing or appending each target column.
 * Each target column is recorded as an OutputBinding with its final index and value metadata.
 * Last, it picks the WKT or WKB writer options that match the output format and bundles everything
 * into the plan.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import com.atolcd.hop.core.row.value.ValueMetaGeometry;
import com.atolcd.hop.gis.geometry.codec.CoordinateLayout;
import com.atolcd.hop.gis.geometry.codec.WkbWriteOptions;
import com.atolcd.hop.gis.geometry.codec.WktWriteOptions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.value.ValueMetaBinary;
import org.apache.hop.core.row.value.ValueMetaNumber;
import org.apache.hop.core.row.value.ValueMetaString;

/** Compiles input and output row schemas for the geometry converter. */
public final class GeometryConverterSchema {

  private GeometryConverterSchema() {}

  /** Compiles a deterministic row schema and operation plan for execution. */
  public static CompiledConversionPlan compile(
      final IRowMeta input, final GeometryConverterSettings settings, final String origin)
      throws ConverterConfigurationException {
    GeometryConverterValidator.requireValid(settings, input);

    // Both schemas are clones, so changing the output never touches the caller's metadata, and
    // input columns keep their positions in the output.
    final IRowMeta inputRowMeta = input.clone();
    final IRowMeta outputRowMeta = input.clone();
    // -1 marks an index the chosen input format does not use; the plan gets either the single
    // field index or the coordinate indexes, never both.
    int singleInputIndex = -1;
    int inputXIndex = -1;
    int inputYIndex = -1;
    int inputZIndex = -1;
    int inputMIndex = -1;
    CoordinateLayout coordinateLayout = null;

    if (settings.inputFormat() == ConverterInputFormat.COORDINATES) {
      inputXIndex = requireIndex(inputRowMeta, settings.inputXFieldName(), "input_x_field");
      inputYIndex = requireIndex(inputRowMeta, settings.inputYFieldName(), "input_y_field");
      // A blank or null Z or M name leaves the index at -1, and only the non-negative indexes
      // count as present dimensions when the layout is built.
      inputZIndex =
          settings.inputZFieldName() == null || settings.inputZFieldName().isBlank()
              ? -1
              : requireIndex(inputRowMeta, settings.inputZFieldName(), "input_z_field");
      inputMIndex =
          settings.inputMFieldName() == null || settings.inputMFieldName().isBlank()
              ? -1
              : requireIndex(inputRowMeta, settings.inputMFieldName(), "input_m_field");
      coordinateLayout = CoordinateLayout.of(inputZIndex >= 0, inputMIndex >= 0);
    } else {
      singleInputIndex = requireIndex(inputRowMeta, settings.inputFieldName(), "input_field");
    }

    // Bindings are added in the order X, Y, Z, M or the single output, then the context field;
    // targetKeys holds lower-cased names to reject repeated targets.
    final List<OutputBinding> bindings = new ArrayList<>();
    final Set<String> targetKeys = new LinkedHashSet<>();
    if (settings.outputFormat() == ConverterOutputFormat.COORDINATES) {
      addCoordinateBinding(
          outputRowMeta, bindings, targetKeys, OutputRole.X, settings.outputXFieldName(), origin);
      addCoordinateBinding(
          outputRowMeta, bindings, targetKeys, OutputRole.Y, settings.outputYFieldName(), origin);
      addCoordinateBinding(
          outputRowMeta, bindings, targetKeys, OutputRole.Z, settings.outputZFieldName(), origin);
      addCoordinateBinding(
          outputRowMeta, bindings, targetKeys, OutputRole.M, settings.outputMFieldName(), origin);
    } else {
      // A GEOMETRY output gets the geometry role, and every text or binary encoding shares the
      // ENCODED role.
      final OutputRole role =
          settings.outputFormat() == ConverterOutputFormat.GEOMETRY
              ? OutputRole.GEOMETRY
              : OutputRole.ENCODED;
      addBinding(
          outputRowMeta,
          bindings,
          targetKeys,
          role,
          settings.outputFieldName(),
          createValueMeta(settings.outputFormat(), settings.outputFieldName(), origin));
    }

    // The GeoJSON context column is bound only when GeoJSON is the input or output format and a
    // name is set; it is typed through the GEOJSON format, so it is a string column.
    if (settings.usesGeoJson()
        && settings.geoJsonOutputContextField() != null
        && !settings.geoJsonOutputContextField().isBlank()) {
      addBinding(
          outputRowMeta,
          bindings,
          targetKeys,
          OutputRole.CONTEXT,
          settings.geoJsonOutputContextField(),
          createValueMeta(
              ConverterOutputFormat.GEOJSON, settings.geoJsonOutputContextField(), origin));
    }

    // Text writer options exist only for WKT and EWKT; for every other format this stays null.
    final WktWriteOptions wktOptions =
        switch (settings.outputFormat()) {
          case WKT -> WktWriteOptions.wkt();
          case EWKT -> WktWriteOptions.ewkt();
          default -> null;
        };
    // Hex and byte variants share the same WKB options, ISO or EWKB, built with the configured
    // byte order; non-WKB formats get null.
    final WkbWriteOptions wkbOptions =
        switch (settings.outputFormat()) {
          case WKB_BYTES, WKB_HEX -> WkbWriteOptions.iso(settings.byteOrder());
          case EWKB_BYTES, EWKB_HEX -> WkbWriteOptions.ewkb(settings.byteOrder());
          default -> null;
        };

    return new CompiledConversionPlan(
        inputRowMeta,
        outputRowMeta,
        settings,
        singleInputIndex,
        inputXIndex,
        inputYIndex,
        inputZIndex,
        inputMIndex,
        coordinateLayout,
        bindings,
        wktOptions,
        wkbOptions);
  }

  private static void addCoordinateBinding(
      final IRowMeta outputRowMeta,
      final List<OutputBinding> bindings,
      final Set<String> targetKeys,
      final OutputRole role,
      final String fieldName,
      final String origin)
      throws ConverterConfigurationException {
    // A blank coordinate name drops that dimension, so an X/Y-only output creates just two
    // bindings.
    if (fieldName == null || fieldName.isBlank()) {
      return;
    }
    addBinding(
        outputRowMeta,
        bindings,
        targetKeys,
        role,
        fieldName,
        createValueMeta(ConverterOutputFormat.COORDINATES, fieldName, origin));
  }

  private static void addBinding(
      final IRowMeta outputRowMeta,
      final List<OutputBinding> bindings,
      final Set<String> targetKeys,
      final OutputRole role,
      final String fieldName,
      final IValueMeta valueMeta)
      throws ConverterConfigurationException {
    // Keys are lower-cased with Locale.ROOT, so "Geom" and "GEOM" clash and raise a single
    // GC_DUPLICATE_OUTPUT_FIELD error.
    final String key = fieldName.toLowerCase(Locale.ROOT);
    if (!targetKeys.add(key)) {
      throw new ConverterConfigurationException(
          List.of(
              ConfigurationIssue.error(
                  "GC_DUPLICATE_OUTPUT_FIELD",
                  "output_field",
                  fieldName,
                  "The target field name is assigned more than once: " + fieldName)));
    }
    // An existing column with the same name is replaced at its current index; otherwise the new
    // column is appended. With three input columns, the first new field gets index 3 and the next
    // gets 4.
    final int existing = outputRowMeta.indexOfValue(fieldName);
    final int index;
    if (existing >= 0) {
      index = existing;
      outputRowMeta.setValueMeta(index, valueMeta);
    } else {
      index = outputRowMeta.size();
      outputRowMeta.addValueMeta(valueMeta);
    }
    bindings.add(new OutputBinding(role, fieldName, index, valueMeta));
  }

  private static IValueMeta createValueMeta(
      final ConverterOutputFormat format, final String fieldName, final String origin) {
    final IValueMeta valueMeta =
        switch (format) {
          // Every text encoding, including hex WKB and GeoJSON, becomes a string column; raw WKB
          // becomes binary; coordinates become number columns.
          case WKT, EWKT, WKB_HEX, EWKB_HEX, GEOJSON -> new ValueMetaString(fieldName);
          case WKB_BYTES, EWKB_BYTES -> new ValueMetaBinary(fieldName);
          case GEOMETRY -> new ValueMetaGeometry(fieldName);
          case COORDINATES -> new ValueMetaNumber(fieldName);
        };
    // A null origin is stored as an empty string, and normal storage is forced so the converted
    // values are written as plain objects.
    valueMeta.setOrigin(origin == null ? "" : origin);
    valueMeta.setStorageType(IValueMeta.STORAGE_TYPE_NORMAL);
    return valueMeta;
  }

  private static int requireIndex(
      final IRowMeta rowMeta, final String fieldName, final String property)
      throws ConverterConfigurationException {
    // A null name yields -1 without a lookup, so it raises the same missing-field error as an
    // unknown name.
    final int index = fieldName == null ? -1 : rowMeta.indexOfValue(fieldName);
    if (index < 0) {
      throw new ConverterConfigurationException(
          List.of(
              ConfigurationIssue.error(
                  "GC_MISSING_INPUT_FIELD",
                  property,
                  fieldName,
                  "Configured input field was not found: " + fieldName)));
    }
    return index;
  }
}

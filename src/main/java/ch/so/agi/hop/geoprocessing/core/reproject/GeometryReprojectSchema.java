/*
 * Validates Geometry Reproject settings and compiles them against an incoming row layout into a
 * CompiledReprojectionPlan. compile first runs validateSettings and finds the geometry field,
 * which must use the Geometry value type with normal storage. It then clones the layout and
 * appends or replaces the output field with a Geometry value meta. parseEpsg is shared with
 * GeoToolsReprojectionService, so every EPSG string is read the same way.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import com.atolcd.hop.core.row.value.ValueMetaGeometry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;

public final class GeometryReprojectSchema {
    /**
     * Matches the whole trimmed string, case-insensitively: "2056", "epsg:2056" and " EPSG:4326 "
     * all match, while "EPSG: 2056" and "-1" do not.
     */
    private static final Pattern EPSG =
            Pattern.compile("(?:EPSG:)?([0-9]+)", Pattern.CASE_INSENSITIVE);

    private GeometryReprojectSchema() {}

    /**
     * Checks only the settings themselves. Field existence and types are checked in compile.
     */
    public static void validateSettings(GeometryReprojectSettings settings)
            throws ReprojectConfigurationException {
        if (settings == null) {
            throw new ReprojectConfigurationException("Geometry Reproject settings are required");
        }
        requireName(settings.geometryField(), "Geometry field");
        requireName(settings.outputField(), "Output field");
        if (settings.sourceMode() == null || settings.errorMode() == null) {
            throw new ReprojectConfigurationException("Source CRS mode and error mode are required");
        }
        parseEpsg(settings.targetEpsg(), "Target EPSG");
        if (settings.sourceMode() == ReprojectSourceMode.EXPLICIT_EPSG) {
            parseEpsg(settings.sourceEpsg(), "Source EPSG");
        }
    }

    public static CompiledReprojectionPlan compile(IRowMeta input, GeometryReprojectSettings settings, String origin)
            throws ReprojectConfigurationException {
        validateSettings(settings);
        if (input == null) {
            throw new ReprojectConfigurationException("Input row metadata is required");
        }
        // The position is taken from the input meta, and the clone made later keeps the same
        // order, so the index stays valid for output rows.
        var geometryIndex = input.indexOfValue(settings.geometryField());
        if (geometryIndex < 0) {
            throw new ReprojectConfigurationException("Geometry field was not found: " + settings.geometryField());
        }
        var sourceMeta = input.getValueMeta(geometryIndex);
        if (sourceMeta.getType() != ValueMetaGeometry.TYPE_GEOMETRY
                || sourceMeta.getStorageType() != IValueMeta.STORAGE_TYPE_NORMAL) {
            throw new ReprojectConfigurationException(
                    "Geometry field must use native Geometry storage: " + settings.geometryField());
        }
        var output = input.clone();
        var outputIndex = output.indexOfValue(settings.outputField());
        // A name clash is allowed only when overwrite is enabled, and then the existing field's
        // meta is replaced in place.
        if (outputIndex >= 0 && !settings.overwriteExistingField()) {
            throw new ReprojectConfigurationException(
                    "Output field already exists; enable overwrite: " + settings.outputField());
        }
        var target = new ValueMetaGeometry(settings.outputField());
        // A null origin is stored as an empty string.
        target.setOrigin(origin == null ? "" : origin);
        target.setStorageType(IValueMeta.STORAGE_TYPE_NORMAL);
        // A new field is appended, so its index equals the previous size. For example, 4 input
        // fields give output index 4.
        if (outputIndex < 0) {
            outputIndex = output.size();
            output.addValueMeta(target);
        } else {
            output.setValueMeta(outputIndex, target);
        }
        // In GEOMETRY_SRID mode the source code is null, so the service falls back to each
        // geometry's own SRID.
        return new CompiledReprojectionPlan(input, output, settings, geometryIndex, outputIndex,
                settings.sourceMode() == ReprojectSourceMode.EXPLICIT_EPSG
                        ? parseEpsg(settings.sourceEpsg(), "Source EPSG")
                        : null,
                parseEpsg(settings.targetEpsg(), "Target EPSG"));
    }

    public static int parseEpsg(String expression, String property)
            throws ReprojectConfigurationException {
        // A null expression is matched as an empty string, which fails and falls through to the
        // error.
        var matcher = EPSG.matcher(expression == null ? "" : expression.trim());
        if (matcher.matches()) {
            try {
                // Digits that overflow int, such as "99999999999", throw NumberFormatException and
                // end in the same error. "0" parses but fails the positive check.
                var value = Integer.parseInt(matcher.group(1));
                if (value > 0) {
                    return value;
                }
            } catch (NumberFormatException ignored) {
                // Reported as a stable configuration error below.
            }
        }
        throw new ReprojectConfigurationException(
                property + " must be a positive EPSG number or EPSG:<number>: " + expression);
    }

    /**
     * Rejects null, empty and whitespace-only names.
     */
    private static void requireName(String name, String property) throws ReprojectConfigurationException {
        if (name == null || name.isBlank()) {
            throw new ReprojectConfigurationException(property + " is required");
        }
    }
}

/*
 * Checks converter settings in two stages and collects issues instead of stopping at the first
 * one. validateSettings needs no schema: it checks the version, the required enums, the field
 * names for the chosen formats, the GeoJSON profiles, the SRID policy and duplicate targets.
 * validateInputSchema checks that input fields exist and have the right type, and that targets do
 * not overwrite input columns unless that is allowed. requireValid joins both lists and throws
 * them as one exception; the schema compiler calls it before resolving anything.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import com.atolcd.hop.core.row.value.ValueMetaGeometry;
import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;

/** Strict configuration and schema validation for the geometry converter. */
public final class GeometryConverterValidator {

  private GeometryConverterValidator() {}

  /** Validates persisted settings independently of a concrete input row schema. */
  public static List<ConfigurationIssue> validateSettings(
      final GeometryConverterSettings settings) {
    final List<ConfigurationIssue> issues = new ArrayList<>();
    // Returns at once, because every later check reads the settings.
    if (settings == null) {
      issues.add(error("GC_CONFIG_INVALID", "settings", null, "Settings are missing"));
      return issues;
    }
    // Only configuration version 1 is accepted; any other number is reported, and checking
    // continues.
    if (settings.configurationVersion() != 1) {
      issues.add(
          error(
              "GC_UNSUPPORTED_CONFIG_VERSION",
              "configuration_version",
              null,
              "Unsupported Geometry Converter configuration version: "
                  + settings.configurationVersion()));
    }
    if (settings.inputFormat() == null) {
      issues.add(error("GC_CONFIG_INVALID", "input_format", null, "Input format is required"));
    }
    if (settings.outputFormat() == null) {
      issues.add(error("GC_CONFIG_INVALID", "output_format", null, "Output format is required"));
    }
    if (settings.byteOrder() == null) {
      issues.add(error("GC_CONFIG_INVALID", "byte_order", null, "Byte order is required"));
    }
    if (settings.sridMode() == null) {
      issues.add(error("GC_CONFIG_INVALID", "srid_mode", null, "SRID mode is required"));
    }
    if (settings.errorMode() == null) {
      issues.add(error("GC_CONFIG_INVALID", "error_mode", null, "Error mode is required"));
    }
    // Field-name checks run only for a known format, so a missing format does not also cause a
    // string of name errors.
    if (settings.inputFormat() != null) {
      validateInputSelection(settings, issues);
    }
    if (settings.outputFormat() != null) {
      validateOutputSelection(settings, issues);
    }
    if (settings.usesGeoJson()) {
      if (settings.inputFormat() == ConverterInputFormat.GEOJSON
          && settings.geoJsonInputProfile() == null) {
        issues.add(
            error(
                "GC_CONFIG_INVALID",
                "geojson_input_profile",
                null,
                "GeoJSON input profile is required"));
      }
      // An output profile of AUTO counts as missing; GeoJSON output must name an explicit profile.
      if (settings.outputFormat() == ConverterOutputFormat.GEOJSON
          && (settings.geoJsonOutputProfile() == null
              || settings.geoJsonOutputProfile() == GeoJsonProfile.AUTO)) {
        issues.add(
            error(
                "GC_CONFIG_INVALID",
                "geojson_output_profile",
                null,
                "Select an explicit GeoJSON output profile"));
      }
    }
    validateSridSettings(settings, issues);
    validateDuplicateOutputNames(settings, issues);
    // Returns an unmodifiable copy of the collected issues.
    return List.copyOf(issues);
  }

  /** Validates the settings against a concrete input row schema. */
  public static List<ConfigurationIssue> validateInputSchema(
      final GeometryConverterSettings settings, final IRowMeta input) {
    final List<ConfigurationIssue> issues = new ArrayList<>();
    if (settings == null) {
      issues.add(error("GC_CONFIG_INVALID", "settings", null, "Settings are missing"));
      return List.copyOf(issues);
    }
    if (input == null) {
      issues.add(error("GC_CONFIG_INVALID", "input", null, "Input row metadata is required"));
      return List.copyOf(issues);
    }
    // All coordinate inputs must be numeric; Z and M are checked only when named, because they are
    // passed as not required.
    if (settings.inputFormat() == ConverterInputFormat.COORDINATES) {
      validateInputField(settings.inputXFieldName(), "input_x_field", true, input, issues, "numeric");
      validateInputField(settings.inputYFieldName(), "input_y_field", true, input, issues, "numeric");
      validateInputField(settings.inputZFieldName(), "input_z_field", false, input, issues, "numeric");
      validateInputField(settings.inputMFieldName(), "input_m_field", false, input, issues, "numeric");
    } else if (settings.inputFormat() != null) {
      validateInputField(
          settings.inputFieldName(),
          "input_field",
          true,
          input,
          issues,
          inputTypeName(settings.inputFormat()));
    }

    // A null output format takes this branch as well, so only the single output field is checked
    // for a collision.
    if (settings.outputFormat() != ConverterOutputFormat.COORDINATES) {
      validateOutputCollision(
          settings, input, settings.outputFieldName(), "output_field", issues);
    } else {
      validateOutputCollision(
          settings, input, settings.outputXFieldName(), "output_x_field", issues);
      validateOutputCollision(
          settings, input, settings.outputYFieldName(), "output_y_field", issues);
      validateOutputCollision(
          settings, input, settings.outputZFieldName(), "output_z_field", issues);
      validateOutputCollision(
          settings, input, settings.outputMFieldName(), "output_m_field", issues);
    }

    // The input context field is optional but must be a string column when named; the output
    // context name is checked for collisions like any other target.
    if (settings.usesGeoJson()) {
      validateInputField(
          settings.geoJsonInputContextField(),
          "geojson_input_context_field",
          false,
          input,
          issues,
          "string");
      validateOutputCollision(
          settings,
          input,
          settings.geoJsonOutputContextField(),
          "geojson_output_context_field",
          issues);
    }
    return List.copyOf(issues);
  }

  /** Validates settings and input together, throwing all accumulated issues at once. */
  public static void requireValid(
      final GeometryConverterSettings settings, final IRowMeta input)
      throws ConverterConfigurationException {
    // Schema issues are added after the settings issues and are collected even when the settings
    // already failed, so the exception lists everything at once.
    final List<ConfigurationIssue> issues = new ArrayList<>(validateSettings(settings));
    issues.addAll(validateInputSchema(settings, input));
    if (!issues.isEmpty()) {
      throw new ConverterConfigurationException(issues);
    }
  }

  /** Checks required names for the selected representation; invalid enums are validated above. */
  private static void validateInputSelection(
      final GeometryConverterSettings settings, final List<ConfigurationIssue> issues) {
    if (settings.inputFormat() == ConverterInputFormat.COORDINATES) {
      requireName(settings.inputXFieldName(), "input_x_field", issues);
      requireName(settings.inputYFieldName(), "input_y_field", issues);
      optionalName(settings.inputZFieldName(), "input_z_field", issues);
      optionalName(settings.inputMFieldName(), "input_m_field", issues);
    } else {
      requireName(settings.inputFieldName(), "input_field", issues);
    }
  }

  /** Checks the output fields requested by the selected output representation. */
  private static void validateOutputSelection(
      final GeometryConverterSettings settings, final List<ConfigurationIssue> issues) {
    if (settings.outputFormat() == ConverterOutputFormat.COORDINATES) {
      requireName(settings.outputXFieldName(), "output_x_field", issues);
      requireName(settings.outputYFieldName(), "output_y_field", issues);
      optionalName(settings.outputZFieldName(), "output_z_field", issues);
      optionalName(settings.outputMFieldName(), "output_m_field", issues);
    } else {
      requireName(settings.outputFieldName(), "output_field", issues);
    }
  }

  /** Validates the explicit SRID policy and rejects inactive or ambiguous values. */
  private static void validateSridSettings(
      final GeometryConverterSettings settings, final List<ConfigurationIssue> issues) {
    if (settings.sridMode() == null) {
      return;
    }
    switch (settings.sridMode()) {
      // KEEP and CLEAR must not have a value. SET_IF_MISSING and REPLACE need a value above zero,
      // so null, 0 or -5 is reported.
      case KEEP, CLEAR -> {
        if (settings.srid() != null) {
          issues.add(
              error(
                  "GC_CONFIG_INVALID",
                  "srid_value",
                  null,
                  "An SRID value is inactive for mode " + settings.sridMode()));
        }
      }
      case SET_IF_MISSING, REPLACE -> {
        if (settings.srid() == null || settings.srid() <= 0) {
          issues.add(
              error(
                  "GC_CONFIG_INVALID",
                  "srid_value",
                  null,
                  "A positive SRID is required for mode " + settings.sridMode()));
        }
      }
    }
    // Coordinate output allows only KEEP; choosing CLEAR there is reported even though its value
    // rule passed.
    if (settings.outputFormat() == ConverterOutputFormat.COORDINATES
        && settings.sridMode() != ConverterSridMode.KEEP) {
      issues.add(
          error(
              "GC_CONFIG_INVALID",
              "srid_mode",
              null,
              "Coordinate output only supports SRID mode KEEP"));
    }
  }

  /** Prevents two target fields from being assigned to the same output name. */
  private static void validateDuplicateOutputNames(
      final GeometryConverterSettings settings, final List<ConfigurationIssue> issues) {
    if (settings.outputFormat() == null) {
      return;
    }
    // Names are compared in lower case, so X = "east" and Y = "EAST" give one issue for "EAST";
    // every further repeat adds another issue.
    final Set<String> names = new HashSet<>();
    List<String> active =
        settings.outputFormat() == ConverterOutputFormat.COORDINATES
            ? List.of(
                nullToEmpty(settings.outputXFieldName()),
                nullToEmpty(settings.outputYFieldName()),
                nullToEmpty(settings.outputZFieldName()),
                nullToEmpty(settings.outputMFieldName()))
            : List.of(nullToEmpty(settings.outputFieldName()));
    // Copied into an ArrayList because List.of is unmodifiable and the context field may need to
    // be added.
    active = new ArrayList<>(active);
    if (settings.usesGeoJson()) {
      active.add(nullToEmpty(settings.geoJsonOutputContextField()));
    }
    for (final String name : active) {
      // Blank names are skipped, so absent Z and M fields never clash with each other.
      if (name.isBlank()) {
        continue;
      }
      final String key = name.toLowerCase(Locale.ROOT);
      if (!names.add(key)) {
        issues.add(
            error(
                "GC_DUPLICATE_OUTPUT_FIELD",
                "output_field",
                name,
                "The target field name is assigned more than once: " + name));
      }
    }
  }

  /** Validates an input field name, existence and exact physical type family. */
  private static void validateInputField(
      final String fieldName,
      final String property,
      final boolean required,
      final IRowMeta input,
      final List<ConfigurationIssue> issues,
      final String expectedType) {
    // A missing name is an error only when the field is required; optional fields are simply
    // skipped.
    if (fieldName == null || fieldName.isBlank()) {
      if (required) {
        issues.add(error("GC_CONFIG_INVALID", property, null, "A field name is required"));
      }
      return;
    }
    final int index = input.indexOfValue(fieldName);
    if (index < 0) {
      issues.add(
          error(
              "GC_MISSING_INPUT_FIELD",
              property,
              fieldName,
              "Configured input field was not found: " + fieldName));
      // Returns after a missing field so no type error is also reported for it.
      return;
    }
    final IValueMeta valueMeta = input.getValueMeta(index);
    if (!matchesType(valueMeta, expectedType)) {
      issues.add(
          error(
              "GC_INPUT_FIELD_TYPE",
              property,
              fieldName,
              "Input field '"
                  + fieldName
                  + "' has type "
                  + valueMeta.getTypeDesc()
                  + ", expected "
                  + expectedType));
    }
  }

  /** Rejects accidental overwrite of existing input columns unless explicitly permitted. */
  private static void validateOutputCollision(
      final GeometryConverterSettings settings,
      final IRowMeta input,
      final String fieldName,
      final String property,
      final List<ConfigurationIssue> issues) {
    if (fieldName == null || fieldName.isBlank()) {
      return;
    }
    // An existing input column is a collision only when overwriteExistingFields is false; when it
    // is true, the compiler later replaces that column in place.
    if (input.indexOfValue(fieldName) >= 0 && !settings.overwriteExistingFields()) {
      issues.add(
          error(
              "GC_OUTPUT_FIELD_EXISTS",
              property,
              fieldName,
              "Target field already exists and overwriteExistingFields is false: " + fieldName));
    }
  }

  /** Checks whether a value metadata belongs to the configured meaning family. */
  private static boolean matchesType(
      final IValueMeta valueMeta, final String expectedType) {
    // Missing metadata never matches any type.
    if (valueMeta == null) {
      return false;
    }
    return switch (expectedType) {
      case "geometry" -> valueMeta.getType() == ValueMetaGeometry.TYPE_GEOMETRY;
      case "string" -> valueMeta.getType() == IValueMeta.TYPE_STRING;
      case "binary" -> valueMeta.getType() == IValueMeta.TYPE_BINARY;
      // Number, integer and big-number columns are all accepted as numeric.
      case "numeric" ->
          valueMeta.getType() == IValueMeta.TYPE_NUMBER
              || valueMeta.getType() == IValueMeta.TYPE_INTEGER
              || valueMeta.getType() == IValueMeta.TYPE_BIGNUMBER;
      // An unknown type name never matches, so it always produces a type issue.
      default -> false;
    };
  }

  /** Returns the scalar input metadata family required by the selected format. */
  private static String inputTypeName(final ConverterInputFormat format) {
    // Maps each input format to the column type it reads: geometry objects, text encodings as
    // strings, raw WKB as binary, coordinates as numbers.
    return switch (format) {
      case GEOMETRY -> "geometry";
      case WKT_EWKT, WKB_HEX, GEOJSON -> "string";
      case WKB_BYTES -> "binary";
      case COORDINATES -> "numeric";
    };
  }

  /** Adds a required-name validation issue. */
  private static void requireName(
      final String name, final String property, final List<ConfigurationIssue> issues) {
    if (name == null || name.isBlank()) {
      issues.add(error("GC_CONFIG_INVALID", property, null, "A field name is required"));
    }
  }

  /** Intentionally accepts an omitted name because the coordinate dimension is inactive. */
  private static void optionalName(
      final String name, final String property, final List<ConfigurationIssue> issues) {}

  /** Treats nulls and blank fields as equivalent inactive names. */
  private static String nullToEmpty(final String value) {
    // Null becomes the empty string so that the later blank check also skips it.
    return value == null ? "" : value;
  }

  /** Creates an error-level configuration issue. */
  private static ConfigurationIssue error(
      final String code, final String property, final String fieldName, final String message) {
    return ConfigurationIssue.error(code, property, fieldName, message);
  }
}

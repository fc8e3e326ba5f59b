/*
 * Holds every setting of one converter node as one immutable record: input and output formats,
 * field names, byte order, SRID policy, overwrite and error modes, and the GeoJSON options. The
 * validator and schema compiler read it, and usesGeoJson decides whether the GeoJSON checks and
 * the GeoJSON context output column apply.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import com.atolcd.hop.gis.geometry.codec.GeoJsonProfile;
import com.atolcd.hop.gis.geometry.codec.GeometryByteOrder;

/** Immutable configuration of a geometry converter node. */
public record GeometryConverterSettings(
    int configurationVersion,
    ConverterInputFormat inputFormat,
    String inputFieldName,
    String inputXFieldName,
    String inputYFieldName,
    String inputZFieldName,
    String inputMFieldName,
    ConverterOutputFormat outputFormat,
    String outputFieldName,
    String outputXFieldName,
    String outputYFieldName,
    String outputZFieldName,
    String outputMFieldName,
    GeometryByteOrder byteOrder,
    ConverterSridMode sridMode,
    Integer srid,
    boolean overwriteExistingFields,
    ConverterErrorMode errorMode,
    GeoJsonProfile geoJsonInputProfile,
    GeoJsonProfile geoJsonOutputProfile,
    String geoJsonInputContextField,
    String geoJsonOutputContextField,
    boolean geoJsonDropZ,
    boolean geoJsonDropM,
    boolean geoJsonEmptyToNull) {

  /** Compatibility constructor that applies the default GeoJSON settings. */
  public GeometryConverterSettings(
      final int configurationVersion,
      final ConverterInputFormat inputFormat,
      final String inputFieldName,
      final String inputXFieldName,
      final String inputYFieldName,
      final String inputZFieldName,
      final String inputMFieldName,
      final ConverterOutputFormat outputFormat,
      final String outputFieldName,
      final String outputXFieldName,
      final String outputYFieldName,
      final String outputZFieldName,
      final String outputMFieldName,
      final GeometryByteOrder byteOrder,
      final ConverterSridMode sridMode,
      final Integer srid,
      final boolean overwriteExistingFields,
      final ConverterErrorMode errorMode) {
    // Leaves out the seven GeoJSON components: the input profile is AUTO, the output profile is
    // RFC7946, both context fields are null and all three flags are false. These defaults pass
    // validation, because only the output profile must be explicit and RFC7946 is explicit.
    this(
        configurationVersion,
        inputFormat,
        inputFieldName,
        inputXFieldName,
        inputYFieldName,
        inputZFieldName,
        inputMFieldName,
        outputFormat,
        outputFieldName,
        outputXFieldName,
        outputYFieldName,
        outputZFieldName,
        outputMFieldName,
        byteOrder,
        sridMode,
        srid,
        overwriteExistingFields,
        errorMode,
        GeoJsonProfile.AUTO,
        GeoJsonProfile.RFC7946,
        null,
        null,
        false,
        false,
        false);
  }

  /**
   * True when GeoJSON is on either side. This is what turns on the profile checks, the
   * context-field checks and the context output binding.
   */
  public boolean usesGeoJson() {
    return inputFormat == ConverterInputFormat.GEOJSON
        || outputFormat == ConverterOutputFormat.GEOJSON;
  }
}

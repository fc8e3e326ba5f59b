/*
 * Holds one resolved output column: its role, its name, its position in the output row and its
 * value metadata. The constructor rejects null parts and negative indexes.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import java.util.Objects;

import org.apache.hop.core.row.IValueMeta;

/** Output column mapped to a pre-resolved row index and value-meta object. */
public record OutputBinding(
    OutputRole role, String fieldName, int index, IValueMeta valueMeta) {

  public OutputBinding {
    Objects.requireNonNull(role, "role");
    Objects.requireNonNull(fieldName, "fieldName");
    Objects.requireNonNull(valueMeta, "valueMeta");
    if (index < 0) {
      throw new IllegalArgumentException("Output binding index must not be negative");
    }
  }
}

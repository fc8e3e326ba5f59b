/*
 * Tells which value a bound output column receives during conversion.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

/** Semantic role of a bound output field. */
public enum OutputRole {
  GEOMETRY,
  ENCODED,
  CONTEXT,
  X,
  Y,
  Z,
  M
}

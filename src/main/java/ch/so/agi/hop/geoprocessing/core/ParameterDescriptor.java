/*
 * Describes one transform parameter by id, display label, value type and whether it must be set.
 */
package ch.so.agi.hop.geoprocessing.core;

public record ParameterDescriptor(ParameterId id, String label, ParameterType type, boolean required) { }

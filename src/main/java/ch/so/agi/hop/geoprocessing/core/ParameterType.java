/*
 * Lists the kinds of value a parameter descriptor can declare.
 */
package ch.so.agi.hop.geoprocessing.core;

public enum ParameterType {
    FIELD_NAME,
    FIELD_NAMES,
    NUMBER,
    BOOLEAN,
    ENUM,
    TEXT
}

/*
 * Stand-in for the com.atolcd geometry library's Hop value meta for native JTS Geometry values,
 * which no registry serves. It is built on Hop's ValueMetaBase and carries only the type id that
 * the project's code checks.
 */
package com.atolcd.hop.core.row.value;

import org.apache.hop.core.row.value.ValueMetaBase;

public class ValueMetaGeometry extends ValueMetaBase {
    /** Hop type id of native Geometry values. */
    public static final int TYPE_GEOMETRY = 43663879;

    public ValueMetaGeometry(String name) {
        super(name, TYPE_GEOMETRY);
    }
}

/*
 * Pairs one overlay output geometry with the secondary feature row it came from.
 */
package ch.so.agi.hop.geoprocessing.core;

import org.locationtech.jts.geom.Geometry;

public record OverlayFragment(Geometry geometry, FeatureRow secondaryFeature) { }

/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS. What travels beside a GeoJSON geometry: the profile, the coordinate reference (an
 * "EPSG:n" String, or a List of them for a compound CRS) and the measures description. It is read
 * and written as {"profile", "coordRefSys", "measures"}, leaving out what is null or empty.
 */
package com.atolcd.hop.gis.geometry.codec;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record GeoJsonContext(GeoJsonProfile profile, Object coordRefSys, Map<String, Object> measures) {
    static final ObjectMapper JSON = new ObjectMapper();

    public GeoJsonContext {
        measures = measures == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(measures));
    }

    public static GeoJsonContext empty() {
        return new GeoJsonContext(null, null, Map.of());
    }

    public static GeoJsonContext fromJson(String json) throws GeometryCodecException {
        JsonNode node = parse(json);
        if (!node.isObject()) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_PARSE_ERROR, "A GeoJSON context must be a JSON object");
        }
        GeoJsonProfile profile = null;
        if (node.hasNonNull("profile")) {
            try {
                profile = GeoJsonProfile.valueOf(node.get("profile").asText());
            } catch (IllegalArgumentException e) {
                throw new GeometryCodecException(GeometryCodecErrorCode.GC_PARSE_ERROR,
                        "Unknown GeoJSON profile: " + node.get("profile").asText(), -1, e);
            }
        }
        return new GeoJsonContext(profile, coordRefSys(node.get("coordRefSys")), measures(node.get("measures")));
    }

    public String toJson() {
        ObjectNode node = JSON.createObjectNode();
        if (profile != null) {
            node.put("profile", profile.name());
        }
        if (coordRefSys != null) {
            node.set("coordRefSys", JSON.valueToTree(coordRefSys));
        }
        if (!measures.isEmpty()) {
            node.set("measures", JSON.valueToTree(measures));
        }
        return node.toString();
    }

    static JsonNode parse(String json) throws GeometryCodecException {
        try {
            return JSON.readTree(json);
        } catch (JsonProcessingException e) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_PARSE_ERROR, e.getOriginalMessage(), -1, e);
        }
    }

    /** A text member gives a String, an array a List of Strings, and an absent or null one null. */
    static Object coordRefSys(JsonNode node) throws GeometryCodecException {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isTextual()) {
            return node.asText();
        }
        if (node.isArray()) {
            List<String> components = new ArrayList<>();
            for (JsonNode component : node) {
                components.add(component.asText());
            }
            return components;
        }
        throw new GeometryCodecException(GeometryCodecErrorCode.GC_PARSE_ERROR, "coordRefSys must be a string or an array");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> measures(JsonNode node) throws GeometryCodecException {
        if (node == null || node.isNull()) {
            return Map.of();
        }
        if (!node.isObject()) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_PARSE_ERROR, "measures must be an object");
        }
        return JSON.convertValue(node, LinkedHashMap.class);
    }
}

/*
 * Stand-in for the com.atolcd geometry library, which no registry serves; it hands the work on to
 * JTS (WKT and WKB readers and writers) and to Jackson (GeoJSON). Reads and writes geometries as
 * WKT/EWKT, ISO WKB/EWKB bytes and hex, and GeoJSON with its context.
 */
package com.atolcd.hop.gis.geometry.codec;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateXY;
import org.locationtech.jts.geom.CoordinateXYM;
import org.locationtech.jts.geom.CoordinateXYZM;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.Ordinate;
import org.locationtech.jts.io.OutStream;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

public final class GeometryCodec {
    private static final Pattern EWKT_PREFIX =
            Pattern.compile("\\s*SRID=([0-9]+);(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern EPSG_CODE = Pattern.compile("EPSG:([0-9]{1,9})", Pattern.CASE_INSENSITIVE);
    private final GeometryFactory factory = new GeometryFactory();

    /** Reads WKT, or EWKT with an "SRID=n;" prefix; plain WKT gets SRID 0. */
    public Geometry readText(String text) throws GeometryCodecException {
        Matcher prefix = EWKT_PREFIX.matcher(text);
        try {
            if (!prefix.matches()) {
                return new WKTReader(factory).read(text);
            }
            Geometry geometry = new WKTReader(factory).read(prefix.group(2));
            return GeometrySridSupport.assign(geometry, Integer.parseInt(prefix.group(1)));
        } catch (ParseException | RuntimeException e) {
            throw unreadable("WKT", e);
        }
    }

    public String writeText(Geometry geometry, WktWriteOptions options) throws GeometryCodecException {
        int srid = GeometrySridSupport.resolveConsistentSrid(geometry);
        String wkt = new WKTWriter(4).write(geometry);
        return options.extended() && srid != 0 ? "SRID=" + srid + ";" + wkt : wkt;
    }

    /** Reads ISO WKB and EWKB, with the EWKB's SRID. */
    public Geometry readBinary(byte[] bytes) throws GeometryCodecException {
        try {
            return new WKBReader(factory).read(bytes);
        } catch (ParseException | RuntimeException e) {
            throw unreadable("WKB", e);
        }
    }

    public Geometry readHex(String hex) throws GeometryCodecException {
        byte[] bytes;
        try {
            bytes = WKBReader.hexToBytes(hex.trim());
        } catch (RuntimeException e) {
            throw unreadable("WKB hex", e);
        }
        return readBinary(bytes);
    }

    public byte[] writeBinary(Geometry geometry, WkbWriteOptions options) throws GeometryCodecException {
        int srid = GeometrySridSupport.resolveConsistentSrid(geometry);
        EnumSet<Ordinate> ordinates = ordinates(geometry);
        int byteOrder = options.byteOrder() == GeometryByteOrder.LITTLE_ENDIAN
                ? ByteOrderValues.LITTLE_ENDIAN
                : ByteOrderValues.BIG_ENDIAN;
        WKBWriter writer = new WKBWriter(ordinates.size(), byteOrder, options.extended() && srid != 0);
        writer.setOutputOrdinates(ordinates);
        if (options.extended()) {
            return writer.write(geometry);
        }
        IsoTypeStream out = new IsoTypeStream(byteOrder);
        try {
            writer.write(geometry, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Upper-case hex of writeBinary. */
    public String writeHex(Geometry geometry, WkbWriteOptions options) throws GeometryCodecException {
        return WKBWriter.toHex(writeBinary(geometry, options));
    }

    public Geometry copyExact(Geometry geometry) {
        return geometry.copy();
    }

    /**
     * The document's "coordRefSys" and "measures" replace those of the supplied context, an
     * "EPSG:n" reference (or the first of a list) becomes the SRID, and "enabled": true in the
     * measures makes the last value of each position M. The JSON null gives no geometry.
     */
    public GeoJsonReadResult readGeoJson(String text, GeoJsonReadOptions options) throws GeometryCodecException {
        JsonNode root = GeoJsonContext.parse(text);
        GeoJsonContext supplied = options.context() == null ? GeoJsonContext.empty() : options.context();
        Object coordRefSys = root.has("coordRefSys")
                ? GeoJsonContext.coordRefSys(root.get("coordRefSys"))
                : supplied.coordRefSys();
        Map<String, Object> measures = root.has("measures")
                ? GeoJsonContext.measures(root.get("measures"))
                : supplied.measures();
        GeoJsonProfile profile = options.profile() == null || options.profile() == GeoJsonProfile.AUTO
                ? GeoJsonProfile.RFC7946
                : options.profile();
        GeoJsonContext context = new GeoJsonContext(profile, coordRefSys, measures);
        if (root.isNull()) {
            return new GeoJsonReadResult(null, context);
        }
        Geometry geometry;
        try {
            geometry = geometry(root, Boolean.TRUE.equals(measures.get("enabled")));
        } catch (RuntimeException e) {
            throw unreadable("GeoJSON", e);
        }
        return new GeoJsonReadResult(GeometrySridSupport.assign(geometry, sridOf(coordRefSys)), context);
    }

    /**
     * Writes the geometry object with positions [x, y, z, m] as far as present and not dropped,
     * "coordRefSys" from the context or else from a non-zero SRID, and "measures" when not empty.
     */
    public String writeGeoJson(Geometry geometry, GeoJsonWriteOptions options) throws GeometryCodecException {
        if (options.emptyToNull() && geometry.isEmpty()) {
            return "null";
        }
        EnumSet<Ordinate> ordinates = ordinates(geometry);
        boolean z = ordinates.contains(Ordinate.Z) && !options.dropZ();
        boolean m = ordinates.contains(Ordinate.M) && !options.dropM();
        ObjectNode node = geometryNode(geometry, z, m);
        GeoJsonContext context = options.context() == null ? GeoJsonContext.empty() : options.context();
        int srid = GeometrySridSupport.resolveConsistentSrid(geometry);
        Object coordRefSys = context.coordRefSys() != null ? context.coordRefSys() : srid != 0 ? "EPSG:" + srid : null;
        if (coordRefSys != null) {
            node.set("coordRefSys", GeoJsonContext.JSON.valueToTree(coordRefSys));
        }
        // "enabled" says whether positions end in M, so it follows what is written here.
        Map<String, Object> measures = new LinkedHashMap<>(context.measures());
        if (m) {
            measures.put("enabled", true);
        } else {
            measures.remove("enabled");
        }
        if (!measures.isEmpty()) {
            node.set("measures", GeoJsonContext.JSON.valueToTree(measures));
        }
        return node.toString();
    }

    private Geometry geometry(JsonNode node, boolean measured) throws GeometryCodecException {
        String type = node.path("type").asText();
        if (type.equals(Geometry.TYPENAME_GEOMETRYCOLLECTION)) {
            JsonNode members = node.path("geometries");
            if (!members.isArray()) {
                throw new GeometryCodecException(GeometryCodecErrorCode.GC_PARSE_ERROR, "A GeometryCollection needs geometries");
            }
            Geometry[] parts = new Geometry[members.size()];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = geometry(members.get(i), measured);
            }
            return factory.createGeometryCollection(parts);
        }
        JsonNode coordinates = node.path("coordinates");
        if (!coordinates.isArray()) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_PARSE_ERROR,
                    "A GeoJSON geometry needs a type and coordinates: " + type);
        }
        switch (type) {
            case Geometry.TYPENAME_POINT:
                return coordinates.isEmpty() ? factory.createPoint() : factory.createPoint(coordinate(coordinates, measured));
            case Geometry.TYPENAME_LINESTRING:
                return factory.createLineString(coordinates(coordinates, measured));
            case Geometry.TYPENAME_POLYGON:
                return polygon(coordinates, measured);
            case Geometry.TYPENAME_MULTIPOINT:
                return factory.createMultiPointFromCoords(coordinates(coordinates, measured));
            case Geometry.TYPENAME_MULTILINESTRING:
                LineString[] lines = new LineString[coordinates.size()];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = factory.createLineString(coordinates(coordinates.get(i), measured));
                }
                return factory.createMultiLineString(lines);
            case Geometry.TYPENAME_MULTIPOLYGON:
                Polygon[] polygons = new Polygon[coordinates.size()];
                for (int i = 0; i < polygons.length; i++) {
                    polygons[i] = polygon(coordinates.get(i), measured);
                }
                return factory.createMultiPolygon(polygons);
            default:
                throw new GeometryCodecException(GeometryCodecErrorCode.GC_PARSE_ERROR, "Unsupported GeoJSON geometry type: " + type);
        }
    }

    private Polygon polygon(JsonNode rings, boolean measured) throws GeometryCodecException {
        if (rings.isEmpty()) {
            return factory.createPolygon();
        }
        LinearRing[] holes = new LinearRing[rings.size() - 1];
        for (int i = 0; i < holes.length; i++) {
            holes[i] = factory.createLinearRing(coordinates(rings.get(i + 1), measured));
        }
        return factory.createPolygon(factory.createLinearRing(coordinates(rings.get(0), measured)), holes);
    }

    private static Coordinate[] coordinates(JsonNode positions, boolean measured) throws GeometryCodecException {
        Coordinate[] coordinates = new Coordinate[positions.size()];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = coordinate(positions.get(i), measured);
        }
        return coordinates;
    }

    private static Coordinate coordinate(JsonNode position, boolean measured) throws GeometryCodecException {
        boolean numeric = position.isArray() && position.size() >= 2;
        for (JsonNode value : position) {
            numeric &= value.isNumber();
        }
        if (!numeric) {
            throw new GeometryCodecException(GeometryCodecErrorCode.GC_PARSE_ERROR,
                    "A position needs at least two numbers: " + position);
        }
        int size = position.size();
        double x = position.get(0).asDouble();
        double y = position.get(1).asDouble();
        if (size == 2) {
            return new CoordinateXY(x, y);
        }
        if (!measured) {
            return new Coordinate(x, y, position.get(2).asDouble());
        }
        double m = position.get(size - 1).asDouble();
        return size == 3 ? new CoordinateXYM(x, y, m) : new CoordinateXYZM(x, y, position.get(2).asDouble(), m);
    }

    private static ObjectNode geometryNode(Geometry geometry, boolean z, boolean m) {
        ObjectNode node = GeoJsonContext.JSON.createObjectNode();
        node.put("type", geometry instanceof LinearRing ? Geometry.TYPENAME_LINESTRING : geometry.getGeometryType());
        if (geometry.getClass() == GeometryCollection.class) {
            ArrayNode parts = node.putArray("geometries");
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                parts.add(geometryNode(geometry.getGeometryN(i), z, m));
            }
        } else {
            node.set("coordinates", coordinatesNode(geometry, z, m));
        }
        return node;
    }

    private static ArrayNode coordinatesNode(Geometry geometry, boolean z, boolean m) {
        ArrayNode array = GeoJsonContext.JSON.createArrayNode();
        if (geometry instanceof Point point) {
            if (!point.isEmpty()) {
                position(array, point.getCoordinate(), z, m);
            }
        } else if (geometry instanceof LineString line) {
            for (Coordinate coordinate : line.getCoordinates()) {
                position(array.addArray(), coordinate, z, m);
            }
        } else if (geometry instanceof Polygon polygon) {
            if (!polygon.isEmpty()) {
                array.add(coordinatesNode(polygon.getExteriorRing(), z, m));
                for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                    array.add(coordinatesNode(polygon.getInteriorRingN(i), z, m));
                }
            }
        } else {
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                array.add(coordinatesNode(geometry.getGeometryN(i), z, m));
            }
        }
        return array;
    }

    private static void position(ArrayNode array, Coordinate coordinate, boolean z, boolean m) {
        array.add(coordinate.getX()).add(coordinate.getY());
        if (z) {
            array.add(coordinate.getZ());
        }
        if (m) {
            array.add(coordinate.getM());
        }
    }

    /** X and Y, with Z and M where any coordinate has a value for them. */
    private static EnumSet<Ordinate> ordinates(Geometry geometry) {
        EnumSet<Ordinate> ordinates = EnumSet.of(Ordinate.X, Ordinate.Y);
        for (Coordinate coordinate : geometry.getCoordinates()) {
            if (!Double.isNaN(coordinate.getZ())) {
                ordinates.add(Ordinate.Z);
            }
            if (!Double.isNaN(coordinate.getM())) {
                ordinates.add(Ordinate.M);
            }
        }
        return ordinates;
    }

    private static int sridOf(Object coordRefSys) {
        Object first = coordRefSys instanceof List<?> list && !list.isEmpty() ? list.get(0) : coordRefSys;
        Matcher code = first instanceof String text ? EPSG_CODE.matcher(text.trim()) : null;
        return code != null && code.matches() ? Integer.parseInt(code.group(1)) : 0;
    }

    private static GeometryCodecException unreadable(String format, Exception cause) {
        return new GeometryCodecException(GeometryCodecErrorCode.GC_PARSE_ERROR,
                "Unreadable " + format + ": " + cause.getMessage(), -1, cause);
    }

    /**
     * JTS writes EWKB type codes, each right after a one-byte byte-order mark; this stream turns
     * them into ISO codes (+1000 for Z, +2000 for M) as they pass.
     */
    private static final class IsoTypeStream extends ByteArrayOutputStream implements OutStream {
        private final int byteOrder;
        private boolean typeNext;

        private IsoTypeStream(int byteOrder) {
            this.byteOrder = byteOrder;
        }

        @Override
        public void write(byte[] buffer, int length) {
            if (typeNext) {
                int type = ByteOrderValues.getInt(buffer, byteOrder);
                int iso = (type & 0x0FFFFFFF) + ((type & 0x80000000) != 0 ? 1000 : 0) + ((type & 0x40000000) != 0 ? 2000 : 0);
                ByteOrderValues.putInt(iso, buffer, byteOrder);
            }
            typeNext = length == 1;
            write(buffer, 0, length);
        }
    }
}

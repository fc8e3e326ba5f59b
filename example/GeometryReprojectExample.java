/*
 * The library's example: does a Hop transform's part for one row. A WKT or EWKT string is read
 * into a native geometry (Geometry Converter), reprojected to the target EPSG code (Geometry
 * Reproject) and written back as EWKT (Geometry Converter), which is printed.
 *
 * Arguments: <WKT or EWKT> <target EPSG> [<source EPSG for input without an SRID>]
 */
import ch.so.agi.hop.geoprocessing.core.converter.CompiledConversionPlan;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterErrorMode;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterInputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterOutputFormat;
import ch.so.agi.hop.geoprocessing.core.converter.ConverterSridMode;
import ch.so.agi.hop.geoprocessing.core.converter.GeometryConverterRuntime;
import ch.so.agi.hop.geoprocessing.core.converter.GeometryConverterSchema;
import ch.so.agi.hop.geoprocessing.core.converter.GeometryConverterSettings;
import ch.so.agi.hop.geoprocessing.core.reproject.CompiledReprojectionPlan;
import ch.so.agi.hop.geoprocessing.core.reproject.GeoToolsReprojectionService;
import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectRuntime;
import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectSchema;
import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectSettings;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectErrorMode;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectSourceMode;
import com.atolcd.hop.gis.geometry.codec.GeometryByteOrder;
import com.atolcd.hop.gis.geometry.codec.GeometryCodec;
import com.atolcd.hop.gis.geometry.codec.GeometryCodecException;

import org.apache.hop.core.HopClientEnvironment;
import org.apache.hop.core.exception.HopException;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaString;

/**
 * Runs three compiled plans one after another over a single Hop row. Each plan is compiled against
 * the previous plan's output row metadata, so the field it reads exists at the index it expects,
 * and the row grows by one field per step.
 */
public class GeometryReprojectExample {
    public static void main(String[] args) throws Exception {
        // Usage errors exit with status 2. Failures while processing the row exit with status 1
        // from the catch below.
        if (args.length < 2 || args.length > 3) {
            System.err.println("Usage: <WKT or EWKT> <target EPSG> [<source EPSG>]");
            System.exit(2);
        }
        try {
            // Hop's client environment is initialised before any row metadata or plan is built.
            HopClientEnvironment.init();
            IRowMeta rowMeta = new RowMeta();
            rowMeta.addValueMeta(new ValueMetaString("wkt"));
            Object[] row = {args[0]};

            // A non-numeric third argument makes Integer.valueOf throw NumberFormatException. The
            // catch below does not handle it, so it leaves main unchanged.
            Integer source = args.length == 3 ? Integer.valueOf(args[2]) : null;
            // SET_IF_MISSING stamps the source EPSG only on geometries without an SRID: "POINT (1
            // 2)" with source 2056 becomes SRID 2056, while "SRID=4326;POINT (1 2)" keeps 4326.
            // Without a third argument, KEEP passes the input SRID through as it is.
            CompiledConversionPlan read = GeometryConverterSchema.compile(rowMeta, converter(
                    ConverterInputFormat.WKT_EWKT, "wkt", ConverterOutputFormat.GEOMETRY, "geometry",
                    source == null ? ConverterSridMode.KEEP : ConverterSridMode.SET_IF_MISSING, source), "example");
            // The converted row is the input row with the native geometry appended, so it becomes
            // {wkt, geometry}.
            row = new GeometryConverterRuntime(read, new GeometryCodec()).convert(row).row();

            // The source CRS comes from the geometry's SRID, so plain WKT given without the third
            // argument has no source and its reprojection fails. The target accepts forms such as
            // "2056" or "EPSG:2056".
            GeometryReprojectSettings reprojectSettings = new GeometryReprojectSettings("geometry",
                    ReprojectSourceMode.GEOMETRY_SRID, null, args[1], "reprojected", false, ReprojectErrorMode.FAIL);
            GeoToolsReprojectionService service = new GeoToolsReprojectionService(System.err::println);
            // Resolving the fixed target CRS here makes an unknown target EPSG fail before any row
            // is touched.
            service.validateConfiguration(reprojectSettings);
            CompiledReprojectionPlan reproject = GeometryReprojectSchema.compile(read.outputRowMeta(), reprojectSettings, "example");
            // The reprojected geometry is appended as the third field, after wkt and geometry.
            row = new GeometryReprojectRuntime(reproject, service).reproject(row);

            // KEEP leaves the target SRID set by the reprojection, so the EWKT output carries it
            // as its SRID prefix.
            CompiledConversionPlan write = GeometryConverterSchema.compile(reproject.outputRowMeta(), converter(
                    ConverterInputFormat.GEOMETRY, "reprojected", ConverterOutputFormat.EWKT, "ewkt",
                    ConverterSridMode.KEEP, null), "example");
            row = new GeometryConverterRuntime(write, new GeometryCodec()).convert(row).row();
            // The first binding's index locates the ewkt field, so no position is hard-coded.
            System.out.println(row[write.outputBindings().get(0).index()]);
        } catch (HopException | GeometryCodecException e) {
            // Hop's getMessage repeats the causes' messages; the exception's own is enough here.
            System.err.println(e instanceof HopException hop ? hop.getSuperMessage() : e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Builds version-1 settings with only the fields this example uses and leaves the other
     * optional fields null. A byte order is required even though no WKB is written, and the false
     * value leaves existing fields unoverwritten.
     */
    private static GeometryConverterSettings converter(ConverterInputFormat inputFormat, String inputField,
            ConverterOutputFormat outputFormat, String outputField, ConverterSridMode sridMode, Integer srid) {
        return new GeometryConverterSettings(1, inputFormat, inputField, null, null, null, null, outputFormat,
                outputField, null, null, null, null, GeometryByteOrder.BIG_ENDIAN, sridMode, srid, false,
                ConverterErrorMode.FAIL);
    }
}

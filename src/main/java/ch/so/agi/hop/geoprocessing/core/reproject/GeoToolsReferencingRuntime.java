/*
 * Runs referencing work with this class's own classloader set as the thread context loader, and
 * makes sure the unit calculus has a number system first. scoped swaps the loader, calls
 * initialize, runs the call and always restores the previous loader. Unchecked and linkage
 * failures are wrapped in ReprojectIntegrationException.
 */
package ch.so.agi.hop.geoprocessing.core.reproject;

import java.util.ServiceConfigurationError;

import tech.units.indriya.function.Calculus;
import tech.units.indriya.function.DefaultNumberSystem;

/** Runtime initialization required before code that may touch JSR-385 unit calculus. */
final class GeoToolsReferencingRuntime {
    private static volatile boolean initialized;

    private GeoToolsReferencingRuntime() {}

    static <T> T scoped(ReferencingCall<T> call)
            throws ReprojectDataException, ReprojectIntegrationException {
        var thread = Thread.currentThread();
        var previous = thread.getContextClassLoader();
        try {
            // Service lookups made during the call resolve against this plugin's loader instead of
            // whatever loader the calling thread carried.
            thread.setContextClassLoader(GeoToolsReferencingRuntime.class.getClassLoader());
            initialize();
            return call.run();
        } catch (LinkageError | ServiceConfigurationError | RuntimeException e) {
            throw new ReprojectIntegrationException(
                    "Unable to initialize or use the shared GeoTools referencing runtime", e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * The volatile flag together with synchronized means only the first caller runs the probe, and
     * later callers return at once.
     */
    private static synchronized void initialize() {
        if (initialized) {
            return;
        }
        try {
            // If reading the current number system fails, a DefaultNumberSystem is installed in
            // its place.
            Calculus.currentNumberSystem();
        } catch (IllegalArgumentException | ServiceConfigurationError e) {
            Calculus.setCurrentNumberSystem(new DefaultNumberSystem());
        }
        initialized = true;
    }

    /** Deferred work that may throw reprojection data or integration exceptions. */
    @FunctionalInterface
    interface ReferencingCall<T> {
        T run() throws ReprojectDataException, ReprojectIntegrationException;
    }
}

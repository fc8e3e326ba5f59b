/*
 * Turns configured field-name strings into concrete values by resolving Hop variables, and reports
 * every failure as a ConverterConfigurationException. resolveRequired rejects null or blank input
 * at once, while resolveOptional maps it to null. Both then go through resolve, which needs a
 * variable context, rejects any result that still holds a ${...} reference, and rejects a blank
 * result.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.hop.core.variables.IVariables;

public final class ConverterFieldNameResolver {
    /**
     * Matches a ${...} reference with at least one character inside the braces; any such text left
     * after resolution counts as unresolved.
     */
    private static final Pattern UNRESOLVED = Pattern.compile("\\$\\{[^}]+}");

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ConverterFieldNameResolver() {
    }

    public static String resolveRequired(
            final String raw,
            final String property,
            final IVariables variables)
            throws ConverterConfigurationException {
        if (raw == null || raw.isBlank()) {
            throw new ConverterConfigurationException(List.of(ConfigurationIssue.error(
                    ConfigurationIssue.GC_CONFIG_INVALID, property, null, "A non-empty value is required")));
        }
        return resolve(raw, property, variables, true);
    }

    public static String resolveOptional(
            final String raw,
            final String property,
            final IVariables variables)
            throws ConverterConfigurationException {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return resolve(raw, property, variables, false);
    }

    private static String resolve(
            final String raw,
            final String property,
            final IVariables variables,
            final boolean required)
            throws ConverterConfigurationException {
        // Even a raw value with no ${...} reference fails here when variables is null, so callers
        // must always supply a context.
        if (variables == null) {
            throw issue(
                    ConfigurationIssue.GC_UNRESOLVED_VARIABLE,
                    property,
                    "No variable context is available for '" + raw + "'");
        }
        final String resolved;
        // A runtime failure inside the resolver is wrapped with the property name and kept as the
        // cause; that exception carries an empty issues list.
        try {
            resolved = variables.resolve(raw);
        } catch (final RuntimeException e) {
            throw new ConverterConfigurationException("Unable to resolve variable in property '" + property + "'", e);
        }
        // Example: raw ${TABLE}_geom with TABLE undefined comes back unchanged when the resolver
        // leaves unknown references in place, and the pattern then finds ${TABLE}.
        if (resolved == null || UNRESOLVED.matcher(resolved).find()) {
            throw issue(
                    ConfigurationIssue.GC_UNRESOLVED_VARIABLE,
                    property,
                    "Unresolved variable in '" + raw + "'");
        }
        // An optional value that is non-blank as configured but blank once resolved is an error,
        // not null, so only a missing or blank setting means "not set".
        if (resolved.isBlank()) {
            throw issue(
                    ConfigurationIssue.GC_CONFIG_INVALID,
                    property,
                    required ? "Resolved value is empty for required property" : "Configured optional value resolved to an empty string");
        }
        return resolved;
    }

    private static ConverterConfigurationException issue(
            final String code,
            final String property,
            final String message) {
        return new ConverterConfigurationException(List.of(ConfigurationIssue.error(code, property, null, message)));
    }
}

/*
 * Reports an invalid converter configuration as a HopTransformException that may carry the
 * structured issues behind it.
 */
package ch.so.agi.hop.geoprocessing.core.converter;

import java.util.List;

import org.apache.hop.core.exception.HopTransformException;

public class ConverterConfigurationException extends HopTransformException {
    private static final long serialVersionUID = 1L;
    private final List<ConfigurationIssue> issues;

    /**
     * The constructors that take only a message leave issues empty rather than null, so issues()
     * can always be iterated.
     */
    public ConverterConfigurationException(final String message) {
        super(message);
        this.issues = List.of();
    }

    public ConverterConfigurationException(final String message, final Throwable cause) {
        super(message, cause);
        this.issues = List.of();
    }

    public ConverterConfigurationException(final List<ConfigurationIssue> issues) {
        super(buildMessage(issues));
        this.issues = List.copyOf(issues);
    }

    public List<ConfigurationIssue> issues() { return issues; }

    /**
     * Each issue's describe text is joined with "; ", so two issues give "A [p]: x; B: y". A null
     * or empty list gets the generic message instead.
     */
    private static String buildMessage(final List<ConfigurationIssue> issues) {
        if (issues == null || issues.isEmpty()) return "Invalid Geometry Converter configuration";
        return issues.stream().map(ConfigurationIssue::describe).reduce((a, b) -> a + "; " + b).orElse("Invalid Geometry Converter configuration");
    }
}

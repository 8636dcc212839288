/*
 * Stand-in for the command-line framework's action help (org.swift.common.cli.objects), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.common.cli.objects;

/**
 * Help for one action: what it does, its parameters, output formats and replacement variables.
 */
public class ActionHelp {
    protected final String name;
    protected final String description;
    protected final String required;
    protected final String optional;
    protected final String outputFormats;
    protected final String replacements;

    public ActionHelp(String name, String description, String required, String optional) {
        this(name, description, required, optional, "", "");
    }

    public ActionHelp(String name, String description, String required, String optional, String outputFormats) {
        this(name, description, required, optional, outputFormats, "");
    }

    public ActionHelp(String name, String description, String required, String optional, String outputFormats, String replacements) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.optional = optional;
        this.outputFormats = outputFormats;
        this.replacements = replacements;
    }

    /**
     * @return the help text: name and description, then each non-blank detail on its own line
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(name).append(" - ").append(description).append('\n');
        appendDetail(builder, "Required parameters", required);
        appendDetail(builder, "Optional parameters", optional);
        appendDetail(builder, "Output formats", outputFormats);
        appendDetail(builder, "Replacement variables", replacements);
        return builder.toString();
    }

    private void appendDetail(StringBuilder builder, String label, String value) {
        if (value != null && !value.trim().isEmpty()) {
            builder.append("\t ").append(label).append(": ").append(value).append('\n');
        }
    }
}

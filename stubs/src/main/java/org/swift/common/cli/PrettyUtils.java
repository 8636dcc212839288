/*
 * Stand-in for the command-line framework's formatting utilities (org.swift.common.cli), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.common.cli;

/**
 * Label and value lines for formatted (non-CSV) output.
 */
public class PrettyUtils {

    /**
     * Appends "label . . . : value" and a new line; a null value shows as blank.
     */
    public static void appendLine(StringBuilder builder, String label, Object value) {
        StringBuilder padded = new StringBuilder(label).append(' ');
        while (padded.length() < 24) {
            padded.append(padded.length() % 2 == 0 ? ' ' : '.');
        }
        builder.append(padded).append(": ").append(value == null ? "" : value).append('\n');
    }
}

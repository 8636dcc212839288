/*
 * Stand-in for the command-line framework's general utilities (org.swift.common.cli), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.common.cli;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Quoting, CSV field writing and date conversion.
 */
public class CliUtils {

    /**
     * @return the value in single quotes, for messages
     */
    public static String quoteString(String value) {
        return "'" + value + "'";
    }

    /**
     * @return the entries joined by commas
     */
    public static String listToSeparatedString(List<String> list) {
        return String.join(",", list);
    }

    /**
     * Appends the value as a double quoted CSV field, a quote inside doubled; null is an empty field.
     */
    public static void appendDoubleQuoteString(StringBuilder builder, Object value) {
        builder.append('"').append(value == null ? "" : value.toString().replace("\"", "\"\"")).append('"');
    }

    /**
     * Appends the value as a double quoted CSV field followed by a comma.
     */
    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, Object value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }

    /**
     * Appends count empty CSV fields, each with the comma that separates it from the one before.
     */
    public static void appendEmptyFields(StringBuilder builder, int count) {
        for (int i = 0; i < count; i++) {
            builder.append(',');
        }
    }

    /**
     * @param date text of a date in the from pattern
     * @return the date in the to pattern
     * @throws CliClient.ClientException if the date does not fit the from pattern
     */
    public static String convertDateString(String date, String from, String to) throws CliClient.ClientException {
        try {
            SimpleDateFormat parser = new SimpleDateFormat(from, Locale.ENGLISH);
            parser.setLenient(false);
            return new SimpleDateFormat(to, Locale.ENGLISH).format(parser.parse(date));
        } catch (ParseException | IllegalArgumentException exception) {
            throw new CliClient.ClientException("Date " + quoteString(date) + " does not match the date format " + quoteString(from) + ".");
        }
    }
}

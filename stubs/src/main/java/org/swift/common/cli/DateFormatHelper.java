/*
 * Stand-in for the command-line framework's date helper (org.swift.common.cli), which no registry
 * serves: written for this project from what its code calls.
 */
package org.swift.common.cli;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Converts dates between the user's --dateFormat and the forms a server takes and gives.
 */
public class DateFormatHelper {

    /**
     * Form of the dates in JSON responses.
     */
    static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Forms tried, in order, for a date given without --dateFormat.
     */
    static final String[] PLAIN_DATE_FORMATS = {JSON_DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /**
     * the user's --dateFormat, or null
     */
    protected final String dateFormat;

    public DateFormatHelper(String dateFormat) {
        this.dateFormat = (dateFormat == null || dateFormat.isEmpty()) ? null : dateFormat;
    }

    /**
     * @param date    a date in --dateFormat, or without it in a plain form like 2026-12-01 or 2026-12-01 09:00
     * @param pattern pattern of the result
     * @return the date in pattern
     * @throws CliClient.ClientException if the date is in no form taken
     */
    public String convertDateString(String date, String pattern) throws CliClient.ClientException {
        if (dateFormat != null) {
            return CliUtils.convertDateString(date, dateFormat, pattern);
        }
        for (String plain : PLAIN_DATE_FORMATS) {
            try {
                return CliUtils.convertDateString(date, plain, pattern);
            } catch (CliClient.ClientException ignore) {
                // try the next form
            }
        }
        throw new CliClient.ClientException("Date " + CliUtils.quoteString(date) + " is not valid. Use a form like 2026-12-01 or 2026-12-01 09:00, or give dateFormat.");
    }

    /**
     * @param jsonDate date as a server gives it in JSON, may be null
     * @param dateOnly without --dateFormat, show only the day
     * @return the date in --dateFormat, or a plain form without it; "" for null; a date in another
     * form is returned as given
     */
    public String getJsonDateAsString(String jsonDate, boolean dateOnly) {
        if (jsonDate == null) {
            return "";
        }
        String pattern = (dateFormat != null) ? dateFormat : (dateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm");
        try {
            return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new SimpleDateFormat(JSON_DATE_FORMAT, Locale.ENGLISH).parse(jsonDate));
        } catch (ParseException exception) {
            return jsonDate;
        }
    }
}

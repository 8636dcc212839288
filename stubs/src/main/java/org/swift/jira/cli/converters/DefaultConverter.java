/*
 * Stand-in for the Jira command-line client's field value converter (org.swift.jira.cli.converters),
 * which no registry serves: written for this project from what its code calls.
 */
package org.swift.jira.cli.converters;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.jira.cli.JiraClient;

/**
 * Shows custom field values of a project's issues as text: an option by its value, a user or other
 * object by its name, a list joined by commas, a date in the dateFormat.
 */
public class DefaultConverter {

    protected final String dateFormat;

    /**
     * @param client     client of the issues; the conversions here need no further requests
     * @param projectKey project of the issues; the conversions here are the same for every project
     * @param dateFormat pattern for dates, blank to show them as the server gives them
     */
    public DefaultConverter(JiraClient client, String projectKey, String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * @param value JSON value of the field, may be null
     * @param type  schema type of the field, like option, date or array
     * @return the value as text, "" for null
     */
    public String convert(Object value, String type) {
        if (value == null) {
            return "";
        }
        if (value instanceof JSONArray) {
            List<String> list = new ArrayList<>();
            for (Object entry : (JSONArray) value) {
                list.add(convert(entry, null));
            }
            return CliUtils.listToSeparatedString(list);
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Object text = json.containsKey("value") ? json.get("value") : json.containsKey("name") ? json.get("name") : json.get("key");
            return (text == null) ? json.toJSONString() : text.toString();
        }
        if ("date".equals(type) && dateFormat != null && !dateFormat.isEmpty()) {
            try {
                return CliUtils.convertDateString(value.toString(), "yyyy-MM-dd", dateFormat);
            } catch (CliClient.ClientException exception) {
                return value.toString();
            }
        }
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return Long.toString(((Double) value).longValue());
        }
        return value.toString();
    }
}

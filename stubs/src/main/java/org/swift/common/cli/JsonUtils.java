/*
 * Stand-in for the command-line framework's JSON utilities (org.swift.common.cli), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.common.cli;

import org.json.simple.JSONArray;
import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Null-safe reading of values from json-simple objects.
 */
public class JsonUtils {

    /**
     * @return the value as text (JSON text for an object or array), or null when missing
     */
    public static String getString(JSONObject json, String key) {
        Object value = (json == null) ? null : json.get(key);
        if (value == null) {
            return null;
        }
        return (value instanceof JSONAware) ? ((JSONAware) value).toJSONString() : value.toString();
    }

    /**
     * @return the value as a number, also when given as numeric text, or null when missing
     */
    public static Long getLong(JSONObject json, String key) {
        Object value = (json == null) ? null : json.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return (value == null || value.toString().isEmpty()) ? null : Long.valueOf(value.toString());
    }

    /**
     * @return true only when the value is true or "true"
     */
    public static boolean getBoolean(JSONObject json, String key) {
        Object value = (json == null) ? null : json.get(key);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * @param text JSON text of an array, may be null
     * @return the parsed array, empty for null or blank text
     * @throws IllegalArgumentException if the text is not a JSON array
     */
    public static JSONArray getJsonArray(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new JSONArray();
        }
        try {
            return (JSONArray) new JSONParser().parse(text);
        } catch (ParseException | ClassCastException exception) {
            throw new IllegalArgumentException("Not a JSON array: " + text);
        }
    }

    /**
     * @return the array under key, empty when missing
     */
    public static JSONArray getJsonArray(JSONObject json, String key) {
        Object value = (json == null) ? null : json.get(key);
        return (value instanceof JSONArray) ? (JSONArray) value : new JSONArray();
    }
}

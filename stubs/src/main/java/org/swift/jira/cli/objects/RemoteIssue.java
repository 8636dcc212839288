/*
 * Stand-in for the Jira command-line client's issue object (org.swift.jira.cli.objects), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.jira.cli.objects;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.jira.cli.converters.DefaultConverter;
import org.swift.jira.cli.fields.FieldsMeta;

/**
 * A Jira issue as a CSV row: key, id, project, type, status, summary, then the security, last
 * comment, links and custom field columns as asked.
 */
public class RemoteIssue {

    /**
     * The issue's field values, and the converter that shows its custom field values.
     */
    public static class Fields {
        protected final JSONObject json;
        protected DefaultConverter converter;

        Fields(JSONObject json) {
            this.json = (json == null) ? new JSONObject() : json;
        }

        public void setConverter(DefaultConverter converter) {
            this.converter = converter;
        }

        /**
         * @return the name (or for a project the key) of an object field, "" when missing
         */
        String getName(String id) {
            JSONObject value = (JSONObject) json.get(id);
            String name = JsonUtils.getString(value, "project".equals(id) ? "key" : "name");
            return (name == null) ? "" : name;
        }
    }

    protected final String key;
    protected final Long id;
    protected final Fields fields;
    protected final FieldsMeta fieldsMeta;

    /**
     * @param json       issue as the server gives it
     * @param fieldsMeta the server's custom fields
     * @param verboseOut where to report custom fields the issue has that fieldsMeta lacks, or null
     */
    public RemoteIssue(JSONObject json, FieldsMeta fieldsMeta, PrintStream verboseOut) {
        this.key = JsonUtils.getString(json, "key");
        this.id = JsonUtils.getLong(json, "id");
        this.fields = new Fields((JSONObject) json.get("fields"));
        this.fieldsMeta = fieldsMeta;
        if (verboseOut != null) {
            for (Object field : fields.json.keySet()) {
                if (field.toString().startsWith("customfield_") && fieldsMeta.getCustomFields().stream().noneMatch(meta -> meta.id.equals(field))) {
                    verboseOut.println("Issue " + key + " has unknown field " + field);
                }
            }
        }
    }

    /**
     * @return the CSV header that matches {@link #appendCsv} with the same choices
     */
    public static String getCsvHeader(boolean doSecurity, boolean doComments, boolean doLinks, boolean doCustom, FieldsMeta fieldsMeta) {
        List<String> names = new ArrayList<>(List.of("Key", "Id", "Project", "Type", "Status", "Summary"));
        if (doSecurity) {
            names.add("Security");
        }
        if (doComments) {
            names.add("Last comment");
        }
        if (doLinks) {
            names.add("Links");
        }
        if (doCustom) {
            fieldsMeta.getCustomFields().forEach(meta -> names.add(meta.name));
        }
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            builder.append(builder.length() > 0 ? "," : "");
            CliUtils.appendDoubleQuoteString(builder, name);
        }
        return builder.toString();
    }

    /**
     * Appends the issue as a CSV row.
     *
     * @param useConverter     show custom field values through the fields' converter, else as JSON text
     * @param dateFormatHelper formats the date and time custom field values
     */
    public void appendCsv(StringBuilder builder, boolean doCustom, boolean doSecurity, boolean doComments, boolean doLinks, boolean useConverter, DateFormatHelper dateFormatHelper) {
        List<String> values = new ArrayList<>(List.of(key, getIdString(), getProjectKey(), fields.getName("issuetype"), fields.getName("status"), String.valueOf(fields.json.getOrDefault("summary", ""))));
        if (doSecurity) {
            values.add(fields.getName("security"));
        }
        if (doComments) {
            JSONArray comments = JsonUtils.getJsonArray((JSONObject) fields.json.get("comment"), "comments");
            values.add(comments.isEmpty() ? "" : JsonUtils.getString((JSONObject) comments.get(comments.size() - 1), "body"));
        }
        if (doLinks) {
            List<String> links = new ArrayList<>();
            for (Object link : JsonUtils.getJsonArray(fields.json, "issuelinks")) {
                JSONObject other = (JSONObject) ((JSONObject) link).getOrDefault("outwardIssue", ((JSONObject) link).get("inwardIssue"));
                links.add(JsonUtils.getString(other, "key"));
            }
            values.add(CliUtils.listToSeparatedString(links));
        }
        if (doCustom) {
            for (FieldsMeta.FieldMeta meta : fieldsMeta.getCustomFields()) {
                Object value = fields.json.get(meta.id);
                if ("datetime".equals(meta.type) && value != null) {
                    values.add(dateFormatHelper.getJsonDateAsString(value.toString(), false));
                } else if (useConverter && fields.converter != null) {
                    values.add(fields.converter.convert(value, meta.type));
                } else {
                    values.add(JsonUtils.getString(fields.json, meta.id));
                }
            }
        }
        for (int i = 0; i < values.size(); i++) {
            builder.append(i > 0 ? "," : "");
            CliUtils.appendDoubleQuoteString(builder, values.get(i));
        }
    }

    public String getKey() {
        return key;
    }

    private String getIdString() {
        return (id == null) ? "" : id.toString();
    }

    public String getProjectKey() {
        return fields.getName("project");
    }

    public Fields getFields() {
        return fields;
    }
}

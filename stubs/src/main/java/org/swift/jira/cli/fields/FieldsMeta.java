/*
 * Stand-in for the Jira command-line client's field metadata (org.swift.jira.cli.fields), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.jira.cli.fields;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

/**
 * The custom fields a Jira server has, in the server's order.
 */
public class FieldsMeta {

    /**
     * One custom field: id like customfield_10100, name and schema type.
     */
    public static class FieldMeta {
        public final String id;
        public final String name;
        public final String type;

        FieldMeta(JSONObject json) {
            id = JsonUtils.getString(json, "id");
            name = JsonUtils.getString(json, "name");
            type = JsonUtils.getString((JSONObject) json.get("schema"), "type");
        }
    }

    protected final List<FieldMeta> customFields = new ArrayList<>();

    /**
     * @param fields the server's field list
     */
    public FieldsMeta(List<?> fields) {
        for (Object field : fields) {
            if (JsonUtils.getBoolean((JSONObject) field, "custom")) {
                customFields.add(new FieldMeta((JSONObject) field));
            }
        }
    }

    public List<FieldMeta> getCustomFields() {
        return customFields;
    }
}

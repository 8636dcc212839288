/*
 * Stand-in for the command-line framework's id and name entity (org.swift.common.entities), which
 * no registry serves: written for this project from what its code calls.
 */
package org.swift.common.entities;

import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;

/**
 * A remote object known by a numeric id and a name.
 */
public class IdNameEntity implements Comparable<IdNameEntity> {
    protected Long id;
    protected String name;

    /**
     * @param json object with id (number or numeric text) and name
     */
    public IdNameEntity(JSONObject json) {
        this.id = JsonUtils.getLong(json, "id");
        this.name = JsonUtils.getString(json, "name");
    }

    /**
     * @return the entity of the list whose name is nameOrId, else whose id is nameOrId, else null
     */
    public static IdNameEntity findByNameOrId(String nameOrId, List<? extends IdNameEntity> list) {
        for (IdNameEntity entity : list) {
            if (nameOrId.equals(entity.getName())) {
                return entity;
            }
        }
        for (IdNameEntity entity : list) {
            if (nameOrId.equals(entity.getIdString())) {
                return entity;
            }
        }
        return null;
    }

    public static void appendCsvHeader(StringBuilder builder) {
        builder.append("\"Id\",\"Name\"");
    }

    public void appendCsv(StringBuilder builder) {
        CliUtils.appendDoubleQuoteStringWithComma(builder, getId());
        CliUtils.appendDoubleQuoteString(builder, getName());
    }

    public void appendFormattedOutput(StringBuilder builder) {
        PrettyUtils.appendLine(builder, "Id", getId());
        PrettyUtils.appendLine(builder, "Name", getName());
    }

    /**
     * Orders by name, a missing name first.
     */
    @Override
    public int compareTo(IdNameEntity object) {
        String mine = (name == null) ? "" : name;
        return mine.compareTo(object.getName() == null ? "" : object.getName());
    }

    public Long getId() {
        return id;
    }

    /**
     * @return the id as text, "" when there is none
     */
    public String getIdString() {
        return (id == null) ? "" : id.toString();
    }

    public String getName() {
        return name;
    }
}

/*
 * Stand-in for the Jira command-line client's project object (org.swift.jira.cli.objects), which
 * no registry serves: written for this project from what its code calls.
 */
package org.swift.jira.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;
import org.swift.common.entities.IdNameEntity;

/**
 * A Jira project.
 */
public class RemoteProject extends IdNameEntity {
    protected final String key;

    public RemoteProject(JSONObject json) {
        super(json);
        this.key = JsonUtils.getString(json, "key");
    }

    public String getKey() {
        return key;
    }
}

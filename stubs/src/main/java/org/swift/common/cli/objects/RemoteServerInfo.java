/*
 * Stand-in for the command-line framework's server information (org.swift.common.cli.objects),
 * which no registry serves: written for this project from what its code calls.
 */
package org.swift.common.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;

/**
 * The serverInfo a server answers.
 */
public class RemoteServerInfo {
    protected final JSONObject json;

    public RemoteServerInfo(JSONObject json) {
        this.json = json;
    }

    /**
     * @return true when the server's deployment type is Cloud
     */
    public boolean isCloud() {
        return "Cloud".equalsIgnoreCase(JsonUtils.getString(json, "deploymentType"));
    }

    public JSONObject getJson() {
        return json;
    }
}

/*
 * Stand-in for the Jira command-line client's filter object (org.swift.jira.cli.objects), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.jira.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.entities.IdNameEntity;

/**
 * A Jira filter, known by id and name.
 */
public class RemoteFilter extends IdNameEntity {

    public RemoteFilter(JSONObject json) {
        super(json);
    }
}

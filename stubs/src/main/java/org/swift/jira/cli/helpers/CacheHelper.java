/*
 * Stand-in for the Jira command-line client's cache helper (org.swift.jira.cli.helpers), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.jira.cli.helpers;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRequestHelper;
import org.swift.jira.cli.JiraClient;
import org.swift.jira.cli.fields.FieldsMeta;

/**
 * Server data read once per client.
 */
public class CacheHelper {

    protected final JiraClient client;
    protected FieldsMeta allFieldsMeta;

    public CacheHelper(JiraClient client) {
        this.client = client;
    }

    /**
     * @return the server's fields, asked on the first call only
     */
    public FieldsMeta getAllFieldsMeta() throws CliClient.ClientException, CliClient.RemoteRestException {
        if (allFieldsMeta == null) {
            DefaultRequestHelper helper = client.getRequestHelper();
            helper.makeStandardRequest("/field");
            allFieldsMeta = new FieldsMeta(JsonUtils.getJsonArray(helper.getResponseData()));
        }
        return allFieldsMeta;
    }
}

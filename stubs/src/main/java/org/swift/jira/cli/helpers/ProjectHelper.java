/*
 * Stand-in for the Jira command-line client's project helper (org.swift.jira.cli.helpers), which
 * no registry serves: written for this project from what its code calls.
 */
package org.swift.jira.cli.helpers;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.helpers.DefaultRequestHelper;
import org.swift.jira.cli.JiraClient;
import org.swift.jira.cli.objects.RemoteProject;

/**
 * Jira projects.
 */
public class ProjectHelper {

    protected final JiraClient client;

    public ProjectHelper(JiraClient client) {
        this.client = client;
    }

    /**
     * @param keyOrId project key or id
     * @return the project
     * @throws CliClient.ClientException if there is no such project
     */
    public RemoteProject getRemoteProject(String keyOrId) throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        try {
            helper.makeStandardRequest("/project/" + keyOrId);
        } catch (CliClient.RemoteResourceNotFoundException exception) {
            throw new CliClient.ClientException("Project " + CliUtils.quoteString(keyOrId) + " not found. " + exception.getMessage());
        }
        return new RemoteProject(helper.getResponseJson());
    }
}

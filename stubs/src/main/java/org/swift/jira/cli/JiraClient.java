/*
 * Stand-in for the Jira command-line client (org.swift.jira.cli), which no registry serves:
 * written for this project from what its code calls. It runs no action of its own here; it gives
 * the agile client its licence check, server information, filters, projects and field data.
 */
package org.swift.jira.cli;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.cli.helpers.DefaultRequestHelper;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.jira.cli.helpers.CacheHelper;
import org.swift.jira.cli.helpers.FilterHelper;
import org.swift.jira.cli.helpers.ProjectHelper;

/**
 * Client of Jira's REST API ("/rest/api").
 */
public class JiraClient extends DefaultRemoteClient {

    protected DefaultRemoteClient licenseClient = this;
    protected FilterHelper filterHelper;
    protected ProjectHelper projectHelper;
    protected CacheHelper cacheHelper;

    /**
     * @param licenseClient client whose licence add-on key and request are checked
     */
    public void setLicenseClient(DefaultRemoteClient licenseClient) {
        this.licenseClient = licenseClient;
    }

    /**
     * Asks the server whether the licence client's add-on is licensed.
     *
     * @param isRun true when checked for a run action; the server's answer is the same either way
     * @return a message that the licence is valid
     * @throws ClientException naming the add-on when the server does not grant the licence
     */
    public String validateLicense(boolean isRun) throws ClientException, RemoteRestException {
        String addonKey = licenseClient.getLicenseAddonKey();
        String refused = "License for " + addonKey + " is not valid. ";
        DefaultRequestHelper helper = getRequestHelper("/rest/" + addonKey);
        try {
            helper.makeStandardRequest(licenseClient.getLicenseRestRequest());
        } catch (RemoteRestException exception) {
            throw new ClientException(refused + exception.getMessage());
        }
        if (!Boolean.TRUE.equals(helper.getResponseJson().get("valid"))) {
            throw new ClientException(refused + helper.getResponseData());
        }
        return "License for " + addonKey + " is valid.";
    }

    /**
     * @return the server information: basic (outputFormat 1), with build and time details (2), or
     * every field (999)
     */
    public String getServerInfo() throws ClientException, RemoteRestException {
        JSONObject json = getRemoteServerInfo().getJson();
        int outputFormat = getInteger("outputFormat");
        List<String> keys = new ArrayList<>(List.of("serverTitle", "baseUrl", "version", "deploymentType"));
        if (outputFormat > 1) {
            keys.addAll(List.of("buildNumber", "buildDate", "serverTime"));
        }
        if (outputFormat == 999) {
            List<String> all = new ArrayList<>();
            json.keySet().forEach(key -> all.add(key.toString()));
            all.stream().sorted().filter(key -> !keys.contains(key)).forEach(keys::add);
        }
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            Object value = json.get(key);
            boolean isDate = key.endsWith("Date") || key.endsWith("Time");
            String label = StringUtils.capitalize(key.replaceAll("([A-Z])", " $1").toLowerCase());
            PrettyUtils.appendLine(builder, label, isDate && value != null ? getDateFormatHelper().getJsonDateAsString(value.toString(), false) : value);
        }
        return licenseClient.standardFinishNew("Jira server information", builder);
    }

    /**
     * @return the --limit parameter
     */
    public int getLimitParameter() {
        return getInteger("limit");
    }

    public FilterHelper getFilterHelper() {
        if (filterHelper == null) {
            filterHelper = new FilterHelper(this);
        }
        return filterHelper;
    }

    public ProjectHelper getProjectHelper() {
        if (projectHelper == null) {
            projectHelper = new ProjectHelper(this);
        }
        return projectHelper;
    }

    public CacheHelper getCacheHelper() {
        if (cacheHelper == null) {
            cacheHelper = new CacheHelper(this);
        }
        return cacheHelper;
    }

    @Override
    public String handleRequest(String action) throws ClientException {
        throw new InvalidActionClientException("Invalid action specified: " + action + ".");
    }

    @Override
    protected void addActionHelp(List<ActionHelp> list) {
    }

    @Override
    public boolean isValidAction(String action) {
        return false;
    }

    @Override
    public String getClientName() {
        return "jira";
    }

    @Override
    public CliClient getNewClient() {
        JiraClient client = new JiraClient();
        client.cloneClient(this);
        return client;
    }

    @Override
    public String getDefaultServiceExtension() {
        return "/rest/api";
    }

    @Override
    public String getLicenseAddonKey() {
        return "org.swift.jira.cli";
    }
}

/*
 * Stand-in for the Jira command-line client's filter helper (org.swift.jira.cli.helpers), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.jira.cli.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRequestHelper;
import org.swift.jira.cli.JiraClient;
import org.swift.jira.cli.objects.RemoteFilter;

/**
 * Jira filters: find, list, create and delete.
 */
public class FilterHelper {

    protected final JiraClient client;

    public FilterHelper(JiraClient client) {
        this.client = client;
    }

    /**
     * @param required true if --filter must be given
     * @return the id of the --filter filter, given by id or by the name of a favourite filter; null
     * when not given and not required
     */
    public Long getFilterId(boolean required) throws CliClient.ClientException, CliClient.RemoteRestException {
        String filter = required ? client.getRequiredString("filter") : client.getString("filter");
        if (filter.isEmpty()) {
            return null;
        }
        if (StringUtils.isNumeric(filter)) {
            return Long.valueOf(filter);
        }
        RemoteFilter found = (RemoteFilter) RemoteFilter.findByNameOrId(filter, getFilterListInternal(false, Integer.MAX_VALUE, null));
        if (found == null) {
            throw new CliClient.ClientException("Filter " + CliUtils.quoteString(filter) + " not found among favourite filters.");
        }
        return found.getId();
    }

    /**
     * @param ownedOnly true to keep only the filters the user owns
     * @param limit     most filters returned
     * @param pattern   regular expression the whole name must match, or null for any
     * @return the user's favourite filters that match, in the server's order
     */
    public List<RemoteFilter> getFilterListInternal(boolean ownedOnly, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/filter/favourite");
        List<RemoteFilter> list = new ArrayList<>();
        for (Object object : JsonUtils.getJsonArray(helper.getResponseData())) {
            JSONObject json = (JSONObject) object;
            RemoteFilter filter = new RemoteFilter(json);
            boolean owned = client.getString("user").equals(JsonUtils.getString((JSONObject) json.get("owner"), "name"));
            if (list.size() < limit && (!ownedOnly || owned) && (pattern == null || pattern.matcher(filter.getName()).matches())) {
                list.add(filter);
            }
        }
        return list;
    }

    /**
     * @return the filter created
     */
    public RemoteFilter createFilterInternal(String name, String jql, String description, boolean favourite) throws CliClient.ClientException, CliClient.RemoteRestException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("jql", jql);
        json.put("description", description);
        json.put("favourite", favourite);
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("/filter");
        return new RemoteFilter(helper.getResponseJson());
    }

    public String getCreateFilterMessage(RemoteFilter filter) {
        return "Filter " + CliUtils.quoteString(filter.getName()) + " created with id " + filter.getId() + ".";
    }

    public void deleteFilterInternal(Long id) throws CliClient.ClientException, CliClient.RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        helper.makeStandardRequest("/filter/" + id);
    }
}

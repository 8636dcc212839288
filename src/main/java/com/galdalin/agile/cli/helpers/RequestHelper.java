/*
 * Turns a JSON error response for an agile client into error messages: setErrorMessages parses the
 * data, adds each entry of the errorMessages list, then the errors and message values, and any
 * failure stops the process quietly.
 */
package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;

import java.util.List;

import org.json.simple.JSONObject;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRequestHelper;
import org.swift.jira.cli.objects.RemoteProjectTemplate;

public class RequestHelper extends DefaultRequestHelper {
    protected final AgileClient client;

    protected String restLogin = null;
    protected String restToken = null;
    protected byte[] responseBytes;
    public int byteSize = 0;
    public boolean needBytes = false;

    protected List<RemoteProjectTemplate> projectTemplateList;

    public RequestHelper(AgileClient client) {
        super(client, client.getDefaultServiceExtension());
        this.client = client;
    }

    @Override
    protected void setErrorMessages(String errorData) {
        try {
            JSONObject jsonResponse = client.getJsonWithVerboseLogging(errorData);

            // Set error messages.
            List<String> list = (List<String>) jsonResponse.get("errorMessages");
            // A response without an errorMessages key gives null, so the loop is skipped and only
            // errors and message are tried.
            if (list != null) {
                for (String message : list) {
                    addError(message);
                }
            }
            addError(JsonUtils.getString(jsonResponse, "errors"));
            addError(jsonResponse, "message");

        } catch (Exception ignore) {
            // Parse or cast failures add nothing further, and the trace shows only in debug mode.
            if (client.getDebug()) {
                ignore.printStackTrace();
            }
        }
    }
}

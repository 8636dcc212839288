/*
 * Stand-in for the command-line framework's cross-client helper (org.swift.common.cli.helpers),
 * which no registry serves: written for this project from what its code calls.
 */
package org.swift.common.cli.helpers;

import java.util.regex.Pattern;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;

/**
 * Board and sprint operations that one client offers to others. A client that has no board
 * support answers each with an error; a client that has it overrides them.
 */
public class DefaultCrossClientHelper {

    protected final DefaultRemoteClient client;

    public DefaultCrossClientHelper(DefaultRemoteClient client) {
        this.client = client;
    }

    public String createBoard(String name, String type, Long filterId, String project, boolean favorite) throws CliClient.ClientException, CliClient.RemoteRestException {
        throw notSupported("createBoard");
    }

    public String deleteBoard(boolean deleteFilter, boolean doContinue) throws CliClient.ClientException, CliClient.RemoteRestException {
        throw notSupported("deleteBoard");
    }

    public String getBoardList(int outputFormat, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        throw notSupported("getBoardList");
    }

    public Long convertSprintNameToId(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        throw notSupported("convertSprintNameToId");
    }

    private CliClient.ClientException notSupported(String operation) {
        return new CliClient.ClientException(operation + " is not supported by the " + client.getClientName() + " client.");
    }
}

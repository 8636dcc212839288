/*
 * Sends board and sprint operations to the agile client's board and sprint helpers when the
 * wrapped client is an AgileClient, and otherwise to the DefaultCrossClientHelper versions. Each
 * method makes the same instanceof check and passes its arguments unchanged, so callers from other
 * client types keep the default behaviour.
 */
package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;

import java.util.regex.Pattern;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.helpers.DefaultCrossClientHelper;

public class CrossClientHelper extends DefaultCrossClientHelper {

    public CrossClientHelper(AgileClient client) {
        super(client);
    }

    public String createBoard(String name, String type, Long filterId, String project, boolean favorite) throws CliClient.ClientException, CliClient.RemoteRestException {
        if(client instanceof AgileClient) {
            return ((AgileClient) client).getBoardHelper().createBoard(name, type, filterId, project, favorite);
        } else {
            return super.createBoard(name, type, filterId, project, favorite);
        }
    }

    public String deleteBoard(boolean deleteFilter, boolean doContinue) throws CliClient.ClientException, CliClient.RemoteRestException {
        if(client instanceof AgileClient) {
            return ((AgileClient) client).getBoardHelper().deleteBoard(deleteFilter, doContinue);
        } else {
            return super.deleteBoard(deleteFilter, doContinue);
        }
    }

    public String getBoardList(int outputFormat, int limit, Pattern pattern) throws CliClient.ClientException, CliClient.RemoteRestException {
        if(client instanceof AgileClient) {
            return ((AgileClient) client).getBoardHelper().getBoardList(outputFormat, limit, pattern);
        } else {
            return super.getBoardList(outputFormat, limit, pattern);
        }
    }

    /**
     * Sprint names are resolved through getSprintHelper. The other three methods go to
     * getBoardHelper.
     */
    public Long convertSprintNameToId(String name) throws CliClient.ClientException, CliClient.RemoteRestException {
        if(client instanceof AgileClient) {
            return ((AgileClient) client).getSprintHelper().convertSprintNameToId(name);
        } else {
            return super.convertSprintNameToId(name);
        }
    }

}

/*
 * Runs the board commands of the agile command-line client as REST calls made through the client's
 * request helpers: create, delete, get, list, update, copy and release, plus running a file of
 * action lines once per board. A board is found either directly at /board/{id} or through
 * getBoardList, which pages through /board fifty boards at a time. getBoardDetails then fills the
 * board from three more calls: configuration, filter and projects. Results come back as message
 * strings. Several commands also store the board name and id in the client's replace map, so later
 * lines can use {board} and {boardId}.
 */
package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;
import com.galdalin.agile.cli.objects.RemoteAgileBoard;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient.ClientException;
import org.swift.common.cli.CliClient.ParameterClientException;
import org.swift.common.cli.CliClient.RemoteResourceNotFoundException;
import org.swift.common.cli.CliClient.RemoteRestException;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRequestHelper;
import org.swift.common.cli.objects.TrackingCounts;
import org.swift.jira.cli.objects.RemoteFilter;
import org.swift.jira.cli.objects.RemoteProject;

public class BoardHelper extends Helper {

    /**
     * Base path given to client.getRequestHelper for the rename, copy and release requests,
     * instead of the default path that getRequestHelper() with no argument uses.
     */
    static final String GREENHOPPER_SERVICE = "/rest/greenhopper";
    /**
     * Pattern that the release date is converted to before it is sent, and also the input pattern
     * assumed when no dateFormat parameter is given.
     */
    static final String JIRA_DATE_FORMAT = "dd/MMM/yy";

    public BoardHelper(AgileClient client)  {
        super(client);
    }

    /**
     * Creates a board on the given filter. When filterId is null, it first finds or creates a
     * filter for the projects. The project argument is read as CSV data that may use single
     * quotes. Each project is resolved before anything is created, so an unknown project stops the
     * command early. Example: a single project ABC gives the jql "project in (ABC) order by Rank
     * ASC" and the filter name "Filter for project ABC". More than one project makes the word
     * "projects".
     */
    public String createBoard(String name, String type, Long filterId, String project, boolean favorite) throws ClientException, RemoteRestException  {
        if(filterId == null) {
            List<String> projectList = CsvUtilities.csvDataAsListWithSingleQuote(project);
            List<String> projectKeyList = new ArrayList<>();

            // check the project is valid
            for(String entry: projectList) {
                // The key returned for each entry is used in the jql and the filter name, not the
                // entry as typed.
                RemoteProject remoteProject = client.getJiraClient().getProjectHelper().getRemoteProject(entry);
                projectKeyList.add(remoteProject.getKey());
            }

            // create the jql to filter by a project, or multiple projects
            String jql = "project in (" + CliUtils.listToSeparatedString(projectKeyList) + ") order by Rank ASC";

            // look for a filter with the name 'Filter for project <PROJECT_KEYS>'
            String filterName = "Filter for project" + (projectList.size() == 1 ? "" : "s") + " " + CliUtils.listToSeparatedString(projectKeyList);
            // Pattern.LITERAL matches the filter name as plain text, so characters in it are not
            // read as regex syntax. A null result means no filter has this name and leads to
            // creating one below. An existing filter is reused.
            RemoteFilter filter = (RemoteFilter) RemoteFilter.findByNameOrId(filterName, client.getJiraClient().getFilterHelper().getFilterListInternal(false, 1, Pattern.compile(filterName, Pattern.LITERAL)));

            try {
                // if not found, create the filter
                if (filter == null) {
                    // The new filter is marked favourite when asked, and always when the client is
                    // not a cloud instance.
                    filter = client.getJiraClient().getFilterHelper().createFilterInternal(filterName, jql, "Auto created for board" + CliUtils.quoteString(name), favorite || !client.isCloud());
                    // provide feedback on the filter created
                    client.getOut().println(client.getJiraClient().getFilterHelper().getCreateFilterMessage(filter));
                }
            } catch (RemoteRestException exception) {
                // A REST failure while creating the filter is rethrown as a ClientException that
                // names the filter and tells the user to pass a filter instead. Failures in the
                // lookup above are not caught here.
                throw new ClientException("Unable to auto create a filter " + CliUtils.quoteString(filterName) + ". Provide a filter on the request or determine why the create of the filter could not be done. Exception: " + exception.getMessage());
            }
            // From here filterId is set in both paths, and the final message reports it.
            filterId = filter.getId();
        }

        RemoteAgileBoard board = createBoardInternal(name, type, filterId);

        // Records the new board so later lines can replace {board} and {boardId}, and makes its id
        // the reference replacement.
        client.getReplaceMap().put("board", board.getName());
        client.getReplaceMap().put("boardId", board.getIdString());
        client.setReferenceReplacement(board.getIdString());

        return "Board " + CliUtils.quoteString(name) + " created with id " + board.getId() + " and assocated with filter with id " + filterId + ".";
    }

    /**
     * Posts name, type and filterId as JSON to /board and builds the board from the response. No
     * checks are done here; createBoard is the entry point that resolves projects and supplies a
     * filter.
     */
    public RemoteAgileBoard createBoardInternal(String name, String type, Long filterId) throws ClientException, RemoteRestException  {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("type", type);
        json.put("filterId", filterId);

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);

        helper.makeStandardRequest("/board");

        return new RemoteAgileBoard(helper.getResponseJsonLegacy());
    }

    /**
     * Deletes the board named by the id parameter, or else the board found by exact name from the
     * board parameter, with name as the fallback. With doContinue, a missing board or a not-found
     * response on delete gives a message ending in " Ignore." instead of an exception. With
     * deleteFilter, the board's filter id is read before the board is deleted, and the filter is
     * deleted after it.
     */
    public String deleteBoard(boolean deleteFilter, boolean doContinue) throws ClientException, RemoteRestException {
        String message = "";

        // get the parameters from the request
        Long id = client.getJsapResult().userSpecified("id") ? client.getLong("id") : null;
        String name = null;

        RemoteAgileBoard board = null;

        if(id == null) {
            name = client.getString("board", client.getString("name"));

            // A blank name is rejected before the full board list is fetched.
            if(name.equals("")) {
                throw new ParameterClientException("This function requires a non-blank value for either id or board parameters.");
            }

            // search for the board
            board = findBoard(name, !doContinue);
            // With doContinue, a missing board leaves id null. The delete below is then skipped
            // and only the ignore message is returned.
            if(board == null) {
                message = getBoardNotFoundMessage(name);
                if(!doContinue) {
                    throw new ClientException(message);
                }
                message += " Ignore.";
            } else {
                id = board.getId();
            }
        }
        Long filterId = null;
        String filterName = null;
        // boardName is known at this point only when the board was found by name. An id-only
        // request leaves it null unless the filter path below fetches the board.
        String boardName = board != null ? board.getName() : null;

        // An id of zero is treated like no id, so nothing is deleted.
        if(id != null && id != 0) {
            if(deleteFilter) {
                // The filter id is read from the board configuration before the delete request,
                // because the board cannot be fetched after it is gone.
                RemoteAgileBoard configuredBoard = getBoardConfiguration(getBoard(id));
                filterId = configuredBoard.getFilterId();
                // filterName is just the id as text, used in the messages below.
                filterName = filterId.toString();
                boardName = configuredBoard.getName();
            }

            try {
                // make the request
                DefaultRequestHelper helper = client.getRequestHelper();
                helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
                helper.makeStandardRequest("/board/" + id);

                // The message is built only after the delete call returns. If the delete throws,
                // message keeps its earlier value.
                message = "Board with id " + id + " deleted." + (boardName != null ? " Board had name " + CliUtils.quoteString(boardName) + "." : "");
                if (deleteFilter) {
                    // A zero filter id counts as not found: a warning is printed and the filter is
                    // left alone.
                    if(filterId == null || filterId == 0) {
                        client.getOut().println("Warning: filter " + CliUtils.quoteString(filterName) + " could not be found. Request to delete filter was ignored.");
                    } else {
                        client.getJiraClient().getFilterHelper().deleteFilterInternal(filterId);
                        client.getOut().println("Filter " + CliUtils.quoteString(filterName) + " deleted.");
                    }
                }
            } catch (RemoteResourceNotFoundException exception) {
                // doContinue softens only not-found responses. Other REST errors still propagate.
                if (!doContinue) {
                    throw exception;
                }
                message = exception.getMessage() + " Ignore.";
            }
        }

        return message;
    }

    /**
     * Fetches one board with full details, by id if given or else by name, throwing when the board
     * is absent. It stores the board's name and id for substitution and formats the board through
     * standardFinishNew.
     */
    public String getBoard(Long id, String board) throws ClientException, RemoteRestException {
        RemoteAgileBoard agileBoard = getBoard(id, board, true, true);

        client.getReplaceMap().put("board", agileBoard.getName());
        client.getReplaceMap().put("boardId", agileBoard.getIdString());

        StringBuilder builder = new StringBuilder();
        agileBoard.appendFormattedOutput(builder);

        return client.standardFinishNew("Board information for " + CliUtils.quoteString(agileBoard.getName()), builder);
    }

    /**
     * By id, findBoard(long) always loads details. By name, the board is taken from the full list
     * with throwing on absence, and its details are loaded only when needDetails is set.
     */
    public RemoteAgileBoard getBoard(Long id, String board, boolean needDetails, boolean throwException) throws ClientException, RemoteRestException {
        RemoteAgileBoard agileBoard;

        // find the board
        if(id != null) {
            agileBoard = findBoard(id);
        } else {
            agileBoard = findBoard(board, true);
            if(needDetails) {
                // get the full details for the board for this request
                getBoardDetails(agileBoard);
            }
        }

        return agileBoard;
    }

    /**
     * Returns only what /board/{id} gives, without configuration, filter or project details.
     * deleteBoard uses it just to reach the configuration call.
     */
    public RemoteAgileBoard getBoard(long id) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/board/" + id);

        return new RemoteAgileBoard(helper.getResponseJsonLegacy());
    }

    /**
     * Makes the same request as getBoard(long), then fills in configuration, filter and project
     * details, which costs three more requests.
     */
    public RemoteAgileBoard findBoard(long id) throws ClientException, RemoteRestException {

        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/board/" + id);
        RemoteAgileBoard board = new RemoteAgileBoard(helper.getResponseJson());

        // get the full details for the board for this request
        board = getBoardDetails(board);

        return board;
    }

    /**
     * Loads every board with no pattern and no details, then matches the name exactly and
     * case-sensitively. Only if that fails and the name is all digits is it matched against board
     * ids. Example: a board named "42" wins over the board with id 42, which is found only when no
     * board is named "42". When names repeat, the first match in the list's order is taken.
     */
    public RemoteAgileBoard findBoard(String name, boolean throwException) throws ClientException, RemoteRestException {

        RemoteAgileBoard foundBoard = null;

        // Integer.MAX_VALUE as the limit means paging runs until the server reports the last page.
        List<RemoteAgileBoard> list = getBoardList(false, Integer.MAX_VALUE, null);

        // iterate and return the matching board
        for(RemoteAgileBoard board: list) {
            if(name.equals(board.getName())) {
                foundBoard = board;
                break;
            }
        }

        // if the name is a number and we didn't find a board, it might be an id we return
        if(foundBoard == null && StringUtils.isNumeric(name)) {
            for(RemoteAgileBoard board: list) {
                if(name.equals(board.getIdString())) {
                    foundBoard = board;
                    break;
                }
            }
        }

        // With throwException false, a missing board is returned as null for the caller to handle.
        if(throwException && foundBoard == null) {
            throw new ClientException(getBoardNotFoundMessage(name));
        }

        return foundBoard;
    }

    protected String getBoardNotFoundMessage(String name) {
        return "Board " + CliUtils.quoteString(name) + " not found.";
    }

    /**
     * Writes a CSV list of boards. An outputFormat above 1 asks for full details on every board,
     * which costs three extra requests per board. The header is skipped when appending to an
     * existing file, so the file keeps a single header row. count drives both the message and
     * whether standardFinishNew is told that results were found.
     */
    public String getBoardList(int outputFormat, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        int count = 0;
        StringBuilder builder = new StringBuilder();

        List<RemoteAgileBoard> list = getBoardList(outputFormat > 1, limit, pattern);

        if(!client.isExistingFileWithAppend()) {
            RemoteAgileBoard.appendCsvHeader(builder, outputFormat);
            builder.append("\n");
        }

        // iterate and list the boards
        for(RemoteAgileBoard board: list) {
            if(pattern != null && !pattern.matcher(board.getName()).matches()) {
                continue;
            }
            board.appendCsv(builder, outputFormat);
            builder.append("\n");
            count++;
        }

        String message = count + " boards in list";
        return client.standardFinishNew(message, count > 0, builder);
    }

    /**
     * Pages through /board, asking for 50 boards per request and starting at 0. It stops when a
     * response has isLast true or when limit boards have been kept. The pattern must match the
     * whole board name. Example: limit 60 with no pattern keeps all 50 boards of the first page,
     * then stops after the 10th board of the second page. Sorting happens after the limit is
     * applied, so the limit keeps boards in server order, not sorted order.
     */
    public List<RemoteAgileBoard> getBoardList(boolean needDetails, int limit, Pattern pattern) throws ClientException, RemoteRestException {
        List<RemoteAgileBoard> list = new ArrayList<>();
        int startAt = 0;
        int maxResults = 50;

        // set the parameters
        Map<String, String> parameters = new HashMap<>();
        // maxResults stays fixed while startAt is overwritten in the same map on every loop.
        parameters.put("maxResults", Integer.toString(maxResults));

        boolean isLast = false;
        DefaultRequestHelper helper = client.getRequestHelper();

        // get boards until we get to the last or we reach the limit specified
        while(!isLast) {
            parameters.put("startAt", Integer.toString(startAt));
            helper.setParameters(parameters);
            helper.makeStandardRequest("/board");
            JSONObject json = client.getJsonWithVerboseLogging(helper.getResponseData());
            isLast = JsonUtils.getBoolean(json, "isLast");

            // parse out each board in the response
            JSONArray values = JsonUtils.getJsonArray(JsonUtils.getString(json, "values"));
            // Entries in values that are not JSON objects are skipped without notice.
            for(Object object: values) {
                if(object instanceof JSONObject) {
                    RemoteAgileBoard board = new RemoteAgileBoard((JSONObject)object);
                    // Filtering comes before loading details, so details requests are made only
                    // for boards that are kept.
                    if(pattern != null && !pattern.matcher(board.getName()).matches()) {
                        continue;
                    }
                    // get the full details for the board for this request
                    if(needDetails) {
                        getBoardDetails(board);
                    }
                    list.add(board);
                    // This break leaves only the inner loop; the check below ends the paging loop.
                    if(list.size() >= limit) {
                        break;
                    }
                }
            }

            // we reached the limit, so we jump out here
            if(list.size() >= limit) {
                break;
            }
            // startAt moves by the page size that was asked for, not by the number of values
            // returned.
            startAt += maxResults;
        }
        Collections.sort(list);

        return list;
    }

    /**
     * Runs every action line from the run file once per board, with {board} and {boardId} set to
     * that board's values. Once any line fails, the remaining boards are skipped unless continue
     * was given, but the remaining lines of the current board still run. quiet and simulate are
     * passed to each line run.
     */
    public String runFromBoardList(int limit, Pattern pattern) throws ClientException, RemoteRestException {

        TrackingCounts tracking = new TrackingCounts();

        // collect all the parameters
        List<String> lineList = client.getRunFromLineList();
        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        // get a list of boards
        List<RemoteAgileBoard> list = getBoardList(false, limit, pattern);

        // iterate over the boards and the lines in the file, replacing the {board} and {boardId} strings with the values
        for(RemoteAgileBoard entry: list) {

            // if there was a bad, we won't run anymore unless directed to do so
            if(!(tracking.noBad() || continueOnError)) {
                continue;
            }

            // set the replacement values for this board
            client.getReplaceMap().put("board", entry.getName());
            client.getReplaceMap().put("boardId", entry.getIdString());

            // run the lines in the file
            for(String line: lineList) {
                // Replacement is applied before the action check. It is applied again after the
                // common options are merged in, so placeholders added by updateLineWithCommon are
                // also replaced.
                line = client.findReplace(line);

                // if the action line is return false, try the next one
                if(!client.isActionLine(line, quiet)) {
                    // Lines that isActionLine rejects are skipped and count as neither good nor
                    // bad.
                    continue;
                }

                // check the line for a common
                line = client.updateLineWithCommon(line);

                // if the action line is successful, continue, otherwise abort
                boolean result = client.doSingleRunLine(client.findReplace(line), quiet, simulate);
                // Each line that runs counts once as good or bad, and these totals feed
                // getRunActionCompletionMessage.
                if(result) {
                    tracking.addGood();
                } else {
                    tracking.addBad();
                }
            }
        }

        // return a message with the result of the commands
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    //
    // Methods that support the search for board details
    //
    protected RemoteAgileBoard getBoardConfiguration(RemoteAgileBoard board) throws ClientException, RemoteRestException {

        // make a standard rest request for the board
        DefaultRequestHelper helper = client.getRequestHelper();
        // Reads /board/{id}/configuration. It sets the filter id on the board and, for boards
        // whose type is kanban (compared ignoring case), the sub query. The same board object is
        // changed and returned.
        helper.makeStandardRequest("/board/" + board.getId() + "/configuration");

        JSONObject responseJson = helper.getResponseJsonLegacy();
        // get filters and subqueries of the board
        JSONObject filterJson = (JSONObject) responseJson.get("filter");
        String boardType = (String)  responseJson.get("type");
        if(boardType != null && "kanban".equalsIgnoreCase(boardType)) {
            JSONObject subQueryJson = (JSONObject) responseJson.get("subQuery");
            board.setSubQuery((String)subQueryJson.get("query"));
        }
        // The filter id arrives as a string and is parsed to a long. A value that is not a number
        // throws NumberFormatException.
        String filterId = (String) filterJson.get("id");
        board.setFilterId(Long.parseLong(filterId));
        return board;
    }

    /**
     * The configuration call must come first, because it sets the filter id that
     * getFilterConfiguration reads. Each call changes and returns the same board.
     */
    protected RemoteAgileBoard getBoardDetails(RemoteAgileBoard board) throws ClientException, RemoteRestException {

        // fill in the configuration information from the board
        board = getBoardConfiguration(board);

        // fill in the filter information
        board = getFilterConfiguration(board, board.getFilterId());

        // fill in the board projects
        board = getBoardProjects(board);

        return board;
    }

    protected RemoteAgileBoard getBoardProjects(RemoteAgileBoard board) throws ClientException, RemoteRestException {

        // make a standard rest request for the board
        DefaultRequestHelper helper = client.getRequestHelper();
        // Joins the project keys from /board/{id}/project with commas, in response order. A board
        // with no projects gets an empty string.
        helper.makeStandardRequest("/board/" + board.getId()  + "/project");
        JSONObject responseJson = helper.getResponseJsonLegacy();

        List<JSONObject> projects = JsonUtils.getJsonArray(JsonUtils.getString( responseJson, "values"));
        String projectDetails = projects.stream().map(project -> (String) project.get("key")).collect(Collectors.joining(","));
        board.setProjects(projectDetails);
        return board;
    }

    protected RemoteAgileBoard getFilterConfiguration(RemoteAgileBoard board, Long filterId) throws ClientException, RemoteRestException {

        // make a jira rest request for the filter info
        DefaultRequestHelper helper = client.getJiraClient().getRequestHelper();
        // Uses the request helper from getJiraClient, so /filter/{id} is requested against that
        // client's service instead of the board service.
        helper.makeStandardRequest("/filter/" + filterId);

        JSONObject responseJson = helper.getResponseJsonLegacy();
        // get the filter details
        JSONObject ownerDetails =  (JSONObject)responseJson.get("owner");
        List<JSONObject> sharedPermissions = JsonUtils.getJsonArray(JsonUtils.getString( responseJson, "sharePermissions"));

        // Share types other than group, user, project, global and loggedin are shown by their type.
        String userPermissions = sharedPermissions.stream().map(sharedObj -> {
            JSONObject sharedUser;
            String type = (String)sharedObj.get("type");
            String sharedUsers  = type;

            // Group and user shares hold the named object under their type.
            if("group".equals(type) || "user".equals(type)) {
                sharedUser = (JSONObject)sharedObj.get(type);
                sharedUsers = (String)sharedUser.get("name");
            }

            // A project share gives the assigneeType field of its nested project object, not a
            // name.
            if ("project".equals(type)) {
                sharedUser = (JSONObject)sharedObj.get("project");
                sharedUsers = (String)sharedUser.get("assigneeType");
            }

            if("global".equals(type)) {
                sharedUsers  = "Global Users";
            }

            if("loggedin".equals(type)) {
                sharedUsers  = "Loggedin Users";
            }

            // Example: a group share followed by a global share joins to the group's name, then
            // ",Global Users".
            return sharedUsers;
        }).collect(Collectors.joining(","));
        board.setFilterShares(userPermissions);
        // The filter's name, its owner's name and its jql are copied onto the board.
        board.setFilter((String)responseJson.get("name"));
        board.setFilterOwner((String)ownerDetails.get("name"));
        board.setFilterQuery((String)responseJson.get("jql"));
        return board;
    }

    /**
     * Looks up the board with details and keeps its current name when no new name is given. It
     * then passes the name, filter name and jql to updateBoardDetails. Because the name is filled
     * in from the board when blank, a rename request is sent even when the name is unchanged.
     */
    public String updateBoard(Long id, String board, String name, String filter, String jql) throws ClientException, RemoteRestException {
        RemoteAgileBoard agileBoard = getBoard(id, board, true, true);
        if(StringUtils.isBlank(name)) {
            name = agileBoard.getName();
        }
        Map<String, String> params = new HashMap<>();
        params.put("board", name);
        params.put("filterName", filter);
        params.put("jql", jql);
        agileBoard = getBoardConfiguration(agileBoard);
        return updateBoardDetails(agileBoard, params);
    }

    /**
     * Renames the board first. It then updates the filter only when a filter name or jql is given,
     * and appends that result to the rename message.
     */
    protected String updateBoardDetails(RemoteAgileBoard agileBoard, Map<String, String> params) throws ClientException, RemoteRestException {
        String message = null;
        if(params.get("board") != null) {
            message = renameBoard(agileBoard, params.get("board"));
        }

        //Edit filter details
        if(params.get("filterName") != null || params.get("jql") != null) {
            message += " " + updateBoardFilterDetails(agileBoard, params);
        }

        return message;
    }

    /**
     * PUTs the board id and new name to /rapidviewconfig/name under the GREENHOPPER_SERVICE path.
     * Any response code other than 200 that the helper returns becomes a RemoteRestException.
     */
    protected String renameBoard(RemoteAgileBoard board, String name) throws ClientException, RemoteRestException {
        String message = null;
        DefaultRequestHelper helper = client.getRequestHelper(GREENHOPPER_SERVICE);

        JSONObject json = new JSONObject();
        json.put("id", board.getId());
        json.put("name", name);

        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
        helper.setPostData(json);

        helper.makeStandardRequest("/rapidviewconfig/name");
        if(helper.getResponseCode() == HttpURLConnection.HTTP_OK) {
            message = "Board with id " + board.getId() + " renamed to " + CliUtils.quoteString(name) +  ".";
        } else {
            throw new RemoteRestException("Board rename failed.");
        }

        return message;
    }

    /**
     * PUTs name, jql, an empty description and favourite true to /filter/{filterId}. A field not
     * supplied in params is sent as null. The board's filter id must already have been set by
     * getBoardConfiguration.
     */
    protected String updateBoardFilterDetails(RemoteAgileBoard agileBoard, Map<String, String> params) throws ClientException, RemoteRestException {
        String message = null;
        DefaultRequestHelper helper = client.getJiraClient().getRequestHelper();

        JSONObject json = new JSONObject();
        json.put("name", params.get("filterName"));
        json.put("jql", params.get("jql"));
        json.put("description", "");
        json.put("favourite", true);

        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
        helper.setPostData(json);

        helper.makeStandardRequest("/filter/" + agileBoard.getFilterId());
        if(helper.getResponseCode() == HttpURLConnection.HTTP_OK) {
            message =  "Filter details updated.";
        } else {
            throw new RemoteRestException("Filter details update failed.");
        }

        return message;
    }

    /**
     * Copies the board through /rapidview/{id}/copy under the GREENHOPPER_SERVICE path and records
     * the copy for {board}, {boardId} and the reference replacement. When a non-blank name is
     * given, it then renames the copy. If that rename fails, the ClientException carries the copy
     * message with the copy's name and id, and {board} still holds the copy's own name.
     */
    public String copyBoard(Long id, String board, String name) throws ClientException, RemoteRestException {
        RemoteAgileBoard remoteBoard = getBoard(id, board, true, true);

        DefaultRequestHelper helper = client.getRequestHelper(GREENHOPPER_SERVICE);

        JSONObject json = new JSONObject();
        json.put("id", remoteBoard.getId());

        helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
        helper.setPostData(json);

        helper.makeStandardRequest("/rapidview/" + remoteBoard.getId() + "/copy");
        String message = null;
        if(helper.getResponseCode() == HttpURLConnection.HTTP_OK) {
            RemoteAgileBoard newBoard = new RemoteAgileBoard(helper.getResponseJson());
            client.getReplaceMap().put("board", newBoard.getName());
            client.getReplaceMap().put("boardId", newBoard.getIdString());
            client.setReferenceReplacement(newBoard.getIdString());

            message = "Board copied to " + CliUtils.quoteString(newBoard.getName()) + " with id " + newBoard.getId() + ". ";
            if (StringUtils.isNotBlank(name)) {
                try {
                    message += renameBoard(newBoard, name);
                    // {board} is switched to the new name only after a successful rename;
                    // {boardId} is unchanged.
                    client.getReplaceMap().put("board", name);
                } catch (ClientException | RemoteRestException exception) {
                    message += "Error occurred renaming board.";
                    throw new ClientException(message);
                }
            }
        } else {
            throw new RemoteRestException("Board failed to be copy.");
        }

        return message;
    }

    /**
     * Creates and releases a version on the board with the given id. The release date is converted
     * from the user's dateFormat, or from JIRA_DATE_FORMAT when none is given, into
     * JIRA_DATE_FORMAT. The column sent is looked up from the board's edit model before the
     * release is posted.
     */
    public String createRelease(Long id, String version, String description, String releaseDate) throws ClientException, RemoteRestException {
        String message = null;
        String dateFormat = client.getJsapResult().userSpecified("dateFormat") ? client.getString("dateFormat") : BoardHelper.JIRA_DATE_FORMAT;

        DefaultRequestHelper helper = client.getRequestHelper(GREENHOPPER_SERVICE);

        JSONObject json = new JSONObject();
        json.put("versionName", version);
        json.put("releaseDate", CliUtils.convertDateString(releaseDate, dateFormat, BoardHelper.JIRA_DATE_FORMAT));
        json.put("description", description);
        json.put("rapidViewId", id);
        // The release is sent with the board's done column, the last of its mapped columns.
        DefaultRequestHelper columnHelper = client.getRequestHelper(GREENHOPPER_SERVICE);
        columnHelper.makeStandardRequest("/rapidviewconfig/editmodel.json?rapidViewId=" + id);
        List<JSONObject> columns = JsonUtils.getJsonArray((JSONObject) columnHelper.getResponseJsonLegacy().get("rapidListConfig"), "mappedColumns");
        // mappedColumns is taken in response order, and the id of its last entry is used.
        json.put("columnId", columns.get(columns.size() - 1).get("id"));

        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("/release");

        JSONObject responseJson = helper.getResponseJsonLegacy();
        // On a 400 response, the name of the first entry in errorMessages becomes part of the
        // exception text. Any other status that is not 200 gives a generic failure.
        if(helper.getResponseCode() == HttpURLConnection.HTTP_OK) {
            message = "Version created and released.";
        } else if(helper.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            List<JSONObject> errors = JsonUtils.getJsonArray(JsonUtils.getString( responseJson, "errorMessages"));
            message = (String)errors.get(0).get("name");
            throw new RemoteRestException("Release failed. " + message);
        } else {
            throw new RemoteRestException("Release failed.");
        }
        return message;
    }
}

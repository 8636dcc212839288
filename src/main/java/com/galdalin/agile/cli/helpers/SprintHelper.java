/*
 * Implements the sprint commands of the agile command line client on top of the agile REST
 * resources: creating, listing, reading, updating, starting, completing and deleting sprints,
 * listing a sprint's or a backlog's issues as CSV, adding issues to a sprint and ranking issues on
 * a board. Board names or ids are first resolved through the board helper; each command then
 * builds a request on a request helper from the client, sends it and turns the JSON reply into a
 * message or CSV text. Several commands write "sprint" and "sprintId" into the client's shared
 * replace map so later actions can substitute them. Issue listings page through results in chunks,
 * and drop any issue id already seen.
 */
package com.galdalin.agile.cli.helpers;

import com.galdalin.agile.cli.AgileClient;
import com.galdalin.agile.cli.AgileConstants;
import com.galdalin.agile.cli.objects.RemoteAgileBoard;
import com.galdalin.agile.cli.objects.RemoteSprintDetails;

import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.helpers.DefaultRequestHelper;
import org.swift.common.cli.objects.TrackingCounts;
import org.swift.jira.cli.converters.DefaultConverter;
import org.swift.jira.cli.fields.FieldsMeta;
import org.swift.jira.cli.objects.RemoteIssue;

/**
 * The SprintHelper class is a collection of commands and their implementation for use with sprint commands.
 * <p>
 * Sprint operations are beyond only basic CRUD so it makes sense to group all of these commands in their own class.
 * In some cases, methods in other helpers may be used for assisting with these higher order sprint CRUD type commands.
 */
public class SprintHelper extends Helper
{
    protected String dateFormat;

    /**
     * The constructor saves the client object, which has already been initialized.
     *
     * @param client AgileClient object
     */
    public SprintHelper(AgileClient client)
    {
        super(client);
    }

    /**
     * Given the name of a sprint, returns the sprint id.
     *
     * @param name the name of the sprint to look for
     * @return the id of the sprint if found, else null
     */
    public Long convertSprintNameToId(String name) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Stays null when the reply has no "allMatches" array or no entry's name equals the
        // requested name exactly.
        Long id = null;
        Map<String, String> parameters = new HashMap<>();
        parameters.put("query", name);
        // This lookup goes to the "/rest/greenhopper" base rather than the client's default base
        // used by the other requests here.
        DefaultRequestHelper helper = client.getRequestHelper("/rest/greenhopper");
        helper.setParameters(parameters);
        // The picker is queried with the name, and its reply can hold several sprints, so the loop
        // below keeps only an exact, case-sensitive name match.
        helper.makeStandardRequest("/sprint/picker");

        JSONArray sprints = JsonUtils.getJsonArray(helper.getResponseJson(), "allMatches");
        if (sprints != null)
        {
            for (Object object : sprints)
            {
                if (object instanceof JSONObject)
                {
                    if (name.equals(JsonUtils.getString((JSONObject) object, "name")))
                    {
                        // The first exact match wins; when two sprints share a name, the one
                        // listed first in the reply is returned.
                        id = JsonUtils.getLong((JSONObject) object, "id");
                        break;
                    }
                }
            }
        }
        return id;
    }

    /**
     * Creates a new sprint.
     *
     * @param name      the name of the new sprint.
     * @param boardId   the id the board the sprint should be created on.
     * @param boardName the name of the board the sprint should be created on.
     * @param startDate if set, this is the start date for the sprint.
     * @param endDate   if set, this is the end date for the sprint.
     */
    public String createSprint(String name, Long boardId, String boardName, String startDate, String endDate) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // The board is resolved from either the id or the name, and the new sprint is created on
        // the id that the lookup returns, not on the raw argument.
        RemoteAgileBoard board = client.getBoardHelper().getBoard(boardId, boardName, false, true);

        // Creates a sprint
        RemoteSprintDetails sprint = createSprintInternal(name, startDate, endDate, Long.toString(board.getId()));

        // Publishing the name and id as "sprint" and "sprintId" lets later actions in the same run
        // refer to the sprint just created.
        client.getReplaceMap().put("sprint", sprint.getName());
        client.getReplaceMap().put("sprintId", sprint.getIdString());
        // The new id also becomes the client's reference replacement value.
        client.setReferenceReplacement(sprint.getIdString());
        return "Sprint " + CliUtils.quoteString(name) + " created with id " + sprint.getId() + ".";
    }

    /**
     * Builds and posts the create request and wraps the server's JSON reply, so the returned id
     * and name are those assigned by the server.
     */
    private RemoteSprintDetails createSprintInternal(String name, String startDate, String endDate, String originBoardId)
            throws CliClient.RemoteRestException, CliClient.ClientException
    {
        DefaultRequestHelper helper = client.getRequestHelper();
        JSONObject json = new JSONObject();
        json.put("name", name);
        // The board id is sent as a string value in the JSON body.
        json.put("originBoardId", originBoardId);

        // Blank or null dates are left out of the body entirely instead of being sent empty.
        if (StringUtils.isNotBlank(startDate))
        {
            // The user's date text is rewritten into a timestamp pattern with milliseconds and a
            // numeric zone offset before it is sent.
            json.put("startDate", client.getDateFormatHelper().convertDateString(startDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        }

        if (StringUtils.isNotBlank(endDate))
        {
            json.put("endDate", client.getDateFormatHelper().convertDateString(endDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        }

        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("/sprint");

        return new RemoteSprintDetails(helper.getResponseJsonLegacy());
    }

    /**
     * Lists the sprints of a board as csv, optionally filtered by a name pattern.
     *
     * @param boardId   the id of the board the sprints should belong to
     * @param boardName the name of the board the sprints should belong to
     * @param limit     the maximum number of sprints to fetch
     * @param nameRegex if set, a regular expression the sprint names must match
     */
    public String getSprintListByBoard(Long boardId, String boardName, int limit, Pattern nameRegex) throws CliClient.RemoteRestException, CliClient.ClientException
    {
        // Resolves the board by id or name first, so the sprint request always uses the board's
        // resolved id.
        RemoteAgileBoard board = client.getBoardHelper().getBoard(boardId, boardName, false, true);

        StringBuilder builder = new StringBuilder();
        List<RemoteSprintDetails> sprintList = getSprintList(board.getId(), limit, nameRegex);

        // The header row is skipped when output is appended to an existing file, so a second run
        // does not repeat the header in the middle of the data.
        if (!client.isExistingFileWithAppend())
        {
            RemoteSprintDetails.appendCsvHeader(builder);
            builder.append("\n");
        }

        for (RemoteSprintDetails entry : sprintList)
        {
            entry.appendCsv(builder, client.getDateFormatHelper());
            builder.append("\n");
        }
        String message = sprintList.size() + " sprints in list";
        // The boolean passed on tells the finisher whether any sprint rows were produced.
        return client.standardFinishNew(message, (sprintList.size() > 0), builder);
    }

    /**
     * Pages through a board's sprints until the server flags the last page or enough matching
     * sprints are collected; the limit counts sprints after the name filter, not raw sprints
     * fetched.
     */
    private List<RemoteSprintDetails> getSprintList(Long boardId, int limit, Pattern nameRegex) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Page size asked of the server; startAt grows by this amount after each page.
        int maxResults = 50;

        Map<String, String> parameters = new HashMap<>();
        parameters.put("maxResults", Integer.toString(maxResults));
        DefaultRequestHelper helper = client.getRequestHelper();

        List<RemoteSprintDetails> sprintList = new ArrayList<>();

        boolean isLast = false;
        int startAt = 0;
        while (!isLast)
        {
            parameters.put("startAt", Integer.toString(startAt));
            helper.setParameters(parameters);
            helper.makeStandardRequest("/board/" + boardId + "/sprint");

            JSONObject jsonObject = client.getJsonWithVerboseLogging(helper.getResponseData());
            // The server's "isLast" flag is the only normal end of the loop besides reaching the
            // limit.
            isLast = JsonUtils.getBoolean(jsonObject, "isLast");
            JSONArray sprints = JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "values"));

            for (Object object : sprints)
            {
                // Entries that are not JSON objects are skipped and never count toward the limit.
                if (!(object instanceof JSONObject))
                {
                    continue;
                }

                RemoteSprintDetails sprint = new RemoteSprintDetails((JSONObject) object);
                // Pattern.matches needs the whole name to match, so a pattern "Sprint 1" does not
                // match "Sprint 10".
                if (nameRegex == null || (nameRegex.matcher(sprint.getName()).matches()))
                {
                    sprintList.add(sprint);
                    // The inner break stops reading the current page; the check after the loop
                    // then stops paging as well.
                    if (sprintList.size() >= limit)
                    {
                        break;
                    }
                }
            }

            if (sprintList.size() >= limit)
            {
                break;
            }
            // Example: with a limit of 5 and a first page of 50 sprints of which none match, the
            // next request starts at 50.
            startAt += maxResults;
        }
        // Sorting uses RemoteSprintDetails' natural ordering and happens after the limit is
        // applied, so the limit keeps the first sprints in server order, not the first in sorted
        // order.
        Collections.sort(sprintList);
        return sprintList;
    }

    /**
     * Queries for the sprints of a board and runs the given actions for each of those sprints. The sprint name and id
     * are made available as replacement values for every action.
     *
     * @param boardId   the id of the board the sprints should belong to
     * @param boardName the name of the board the sprints should belong to
     * @param limit     the maximum number of sprints to fetch
     * @param nameRegex if set, a regular expression the sprint names must match
     */
    public String runFromSprintList(Long boardId, String boardName, int limit, Pattern nameRegex) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Counts successful and failed actions; the counts decide both whether later sprints still
        // run and the completion message.
        TrackingCounts tracking = new TrackingCounts();
        // Each line of the run list is executed once per sprint, with that sprint's values
        // substituted.
        List<String> lineList = client.getRunFromLineList();

        boolean quiet = client.getJsapResult().userSpecified("quiet");
        boolean simulate = client.getJsapResult().userSpecified("simulate");
        boolean continueOnError = client.getJsapResult().userSpecified("continue");

        RemoteAgileBoard board = client.getBoardHelper().getBoard(boardId, boardName, false, true);
        List<RemoteSprintDetails> sprintList = getSprintList(board.getId(), limit, nameRegex);
        for (RemoteSprintDetails sprint : sprintList)
        {
            // Once any action has failed, the remaining sprints are skipped unless "continue" was
            // given; the check is per sprint, so all lines of the sprint in progress still run.
            if (tracking.noBad() || continueOnError)
            {
                // The replace map is overwritten for each sprint before its lines are expanded, so
                // placeholders always refer to the current sprint.
                client.getReplaceMap().put("sprint", sprint.getName());
                client.getReplaceMap().put("sprintId", sprint.getIdString());
                for (String line : lineList)
                {
                    // Placeholders are replaced before isActionLine decides whether the line is an
                    // action.
                    line = client.findReplace(line);
                    if (client.isActionLine(line, quiet))
                    {
                        line = client.updateLineWithCommon(line);
                        // The line is passed through findReplace again after updateLineWithCommon
                        // has changed it.
                        boolean outcome = client.doSingleRunLine(client.findReplace(line), quiet, simulate);
                        if (outcome)
                        {
                            tracking.addGood();
                        } else
                        {
                            tracking.addBad();
                        }
                    }
                }
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    public String deleteSprint(Long sprintId, boolean doContinue) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Sends a DELETE for the sprint id; there is no lookup first.
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.DELETE);
        String message;
        try
        {
            helper.makeStandardRequest("/sprint/" + sprintId);
            message = "Sprint with id " + sprintId + " deleted.";
        } catch (CliClient.RemoteResourceNotFoundException e)
        {
            if (!doContinue)
            {
                throw e;
            }
            // With doContinue set, a missing sprint is reported in the returned message instead of
            // raised.
            message = e.getMessage() + ". Ignore.";
        }
        return message;
    }


    /**
     * Receives the options and parameters for listing a result of a particular sprint
     *
     * @param sprintId  the id of the sprint for which to fetch the details for
     */
    public String getSprint(Long sprintId) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Loads the sprint first, so the replace map below receives the server's name and id.
        RemoteSprintDetails sprint = getSprintById(sprintId);

        client.getReplaceMap().put("sprint", sprint.getName());
        client.getReplaceMap().put("sprintId", sprint.getIdString());

        StringBuilder builder = new StringBuilder();
        // Formatting is delegated to RemoteSprintDetails, using the client's date format helper.
        sprint.appendFormattedOutput(builder, client.getDateFormatHelper());
        return client.standardFinishNew("Sprint information for " + sprint.getName(), builder);
    }

    /**
     * Fetches a RemoteSprintDetails object via API call using the sprint's id.
     *
     * @param sprintId the id of the sprint in JIRA
     * @return a RemoteSprintDetails object
     */
    private RemoteSprintDetails getSprintById(Long sprintId) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Sends a GET for one sprint; the reply body is logged when verbose logging is on before
        // it is wrapped.
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.makeStandardRequest("/sprint/" + sprintId);
        JSONObject jsonObject = client.getJsonWithVerboseLogging(helper.getResponseData());

        return new RemoteSprintDetails(jsonObject);
    }

    public String updateSprint(Long sprintId, String name, String state, String startDate, String endDate) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Stays null unless the server answers with HTTP 200.
        String message = null;
        // The fetched sprint is discarded; the call only serves as a lookup of the id before the
        // update is sent.
        getSprintById(sprintId);

        // Updates the sprint
        DefaultRequestHelper helper = client.getRequestHelper();
        JSONObject json = new JSONObject();

        // Only arguments that are not null are put in the body, so omitted fields keep their
        // current values on the server.
        if (name != null)
        {
            json.put("name", name);
        }
        if (state != null)
        {
            json.put("state", state);
        }

        // These checks are for null only, unlike createSprintInternal's blank check, so an empty
        // date string is still passed to convertDateString.
        if (startDate != null)
        {
            json.put("startDate", client.getDateFormatHelper().convertDateString(startDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        }

        if (endDate != null)
        {
            json.put("endDate", client.getDateFormatHelper().convertDateString(endDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        }

        // The update is sent as a POST of the partial JSON body to the sprint's own resource.
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("/sprint/" + sprintId);
        int responseCode = helper.getResponseCode();

        if (responseCode == HttpURLConnection.HTTP_OK)
        {
            message = "Sprint with id " + sprintId + " updated.";
        }
        return message;
    }

    /**
     * Starts a sprint by posting state "active" together with both dates; unlike updateSprint, the
     * dates are converted without a null check.
     */
    public String startSprint(Long sprintId, String startDate, String endDate) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String message = null;

        DefaultRequestHelper helper = client.getRequestHelper();
        JSONObject json = new JSONObject();
        json.put("state", "active");

        // Both dates are required by this method because each is converted unconditionally.
        json.put("startDate", client.getDateFormatHelper().convertDateString(startDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));
        json.put("endDate", client.getDateFormatHelper().convertDateString(endDate, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"));

        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("/sprint/" + sprintId);
        int responseCode = helper.getResponseCode();

        // A reply code other than 200 leaves the message null rather than raising an error.
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
            message = "Sprint with id " + sprintId + " started.";
        }
        return message;
    }

    /**
     * Completes a sprint by posting only state "closed" to the sprint resource.
     */
    public String completeSprint(Long sprintId) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String message = null;

        DefaultRequestHelper helper = client.getRequestHelper();
        JSONObject json = new JSONObject();
        json.put("state", "closed");

        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        helper.makeStandardRequest("/sprint/" + sprintId);
        int responseCode = helper.getResponseCode();

        // Unlike startSprint and updateSprint, any reply other than HTTP 200 is raised as a
        // ClientException here.
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
            message = "Sprint with id " + sprintId + " completed.";
        } else
        {
            throw new CliClient.ClientException("Sprint state is not valid to stop.");
        }
        return message;
    }

    /**
     * Returns a list of issues belonging to a sprint, or to the backlog of a board.
     */
    public String getIssueList(Long sprintId, String jql, boolean isBacklogIssues) throws CliClient.ClientException,
            CliClient.RemoteRestException
    {
        // Start time kept only for the elapsed-time line printed in verbose mode.
        long listStartTime = System.currentTimeMillis();

        // The same id argument is a board id in backlog mode and a sprint id otherwise; loading it
        // first checks the id against the right resource.
        if (isBacklogIssues)
        {
            client.getBoardHelper().getBoard(sprintId);
        } else
        {
            getSprintById(sprintId);
        }

        if (client.getVerbose())
        {
            client.getOut().println("jql: " + jql);
        }
        // The Jira client's outputFormat value selects which columns and extra data are written;
        // format 5 is handled exactly as format 4.
        int outputFormat = client.getJiraClient().getInteger("outputFormat");
        if (outputFormat == 5)
        {
            outputFormat = 4;
        }
        // Format 101 writes only issue keys, one per line, and no header.
        boolean doKeyOnly = (outputFormat == 101);
        boolean doAll = (outputFormat == 999 || outputFormat == 998);
        boolean doCustom = (outputFormat == 2 || outputFormat == 4 || outputFormat == 999);
        boolean doSecurity = (outputFormat == 3 || outputFormat == 4 || doAll);
        // Comments are fetched only for the 998 and 999 formats and only when the "columns" option
        // mentions "last comment".
        boolean doComments = doAll && client.getString("columns").toLowerCase().contains("last comment");
        boolean doLinks = doAll;
        FieldsMeta fieldsMeta = client.getJiraClient().getCacheHelper().getAllFieldsMeta();
        // Issue parsing gets a print stream only in debug mode; otherwise it receives null.
        PrintStream verboseOut = (client.getDebug() ? client.getOut() : null);

        // Note: startat is zero-based
        int count = 0;
        // Stops after userLimit unique issues; chunkLimit may be lowered below the constant as
        // that limit gets close.
        int userLimit = client.getJiraClient().getLimitParameter();
        int chunkLimit = AgileConstants.ISSUE_LIST_CHUNK_LIMIT;
        boolean more = true;
        StringBuilder builder = new StringBuilder();

        if (!doKeyOnly && !client.isExistingFileWithAppend())
        {
            builder.append(RemoteIssue.getCsvHeader(doSecurity, doComments, doLinks, doCustom, fieldsMeta));
            builder.append("\n");
        }

        // Tracks the project of the previous issue so a converter is only built when the project
        // changes.
        String lastProjectKey = null;
        DefaultConverter converter = null;  // Converts #ref: custom field to their keys

        // Ids already written; pages overlap, so the same issue can arrive twice and must be
        // written once.
        Set<Long> idList = new HashSet<>();
        int startAt = 0;
        while (more)
        {
            // Each request repeats the last ISSUE_LIST_OVERLAP_COUNT rows of the one before, so
            // only chunkLimit minus that overlap are new; the chunk is cut so the new rows do not
            // pass the user limit.
            if (count + chunkLimit - AgileConstants.ISSUE_LIST_OVERLAP_COUNT > userLimit)
            {
                // Example: with count 0 and a user limit of 30 that is under the chunk minus
                // overlap, the chunk becomes 30 plus the overlap, leaving room for 30 new rows
                // after the repeated ones.
                chunkLimit = userLimit - count + AgileConstants.ISSUE_LIST_OVERLAP_COUNT;
            }
            // Key-only output fetches only "key"; otherwise all fields except worklog, and
            // comments too unless comments are wanted.
            List<JSONObject> list = search(sprintId, jql, (doKeyOnly ? "key" : (doComments ? "*all,-worklog" : "*all,-comment,-worklog")),
                    startAt, chunkLimit, isBacklogIssues);
            // A chunk shorter than requested means the server has no more rows, which ends the
            // loop after this chunk.
            more = (list.size() == chunkLimit);
            for (JSONObject entry : list)
            {
                // Reaching the limit ends both this chunk and the paging loop.
                if (count >= userLimit)
                {
                    more = false;
                    break;
                }
                Long id = JsonUtils.getLong(entry, "id");
                if (!idList.contains(id))
                {
                    idList.add(id);
                    count++;

                    RemoteIssue remoteIssue = new RemoteIssue(entry, fieldsMeta, verboseOut);
                    if (doKeyOnly)
                    {
                        builder.append(remoteIssue.getKey());
                    } else
                    {
                        // Issues from the same project in a row share one converter; a new project
                        // key builds a new one with the client's date format.
                        if (!remoteIssue.getProjectKey().equals(lastProjectKey))
                        {
                            lastProjectKey = remoteIssue.getProjectKey();
                            converter = new DefaultConverter(client.getJiraClient(), remoteIssue.getProjectKey(), client.getString("dateFormat"));
                        }
                        // Converter used when writing out the #ref: custom field list values
                        remoteIssue.getFields().setConverter(converter);
                        remoteIssue.appendCsv(builder, doCustom, doSecurity, doComments, doLinks, true, client.getDateFormatHelper());
                    }
                    builder.append("\n");
                } else
                {
                    // Repeated ids are dropped silently unless debug output is on.
                    if (client.getDebug())
                    {
                        client.getOut().println(id + " duplicate ignored");
                    }
                }
            }
            if (count >= userLimit)
            {
                break;
            }
            // The next request begins overlap rows before the end of this chunk, so rows shifted
            // during paging are less likely to be missed.
            startAt += (chunkLimit - AgileConstants.ISSUE_LIST_OVERLAP_COUNT);
        }
        if (client.getVerbose())
        {
            client.getOut().println("Elapsed time for list: " + (System.currentTimeMillis() - listStartTime));
        }
        // When the limit was reached the message says the list was restricted, since more issues
        // may exist.
        String message = count + " issues" + ((count >= client.getJiraClient().getLimitParameter()) ? ". List restricted to " + count + " items" : "");
        return client.standardFinishNew(message, (count > 0), builder);
    }

    /**
     * Returns a json list of issues of a sprint, or of the backlog of a board, matching other search criteria.
     *
     * @param id       the id of the sprint, or of the board when backlog issues are requested
     * @param jql      the jql query to use (may be null)
     * @param fields   the fields or "field expands" to return with the json results
     * @param startAt  zero-based item position from result on which to return results
     * @param chunkLimit limit result to this maximum number of items returned
     * @param isBacklogIssues true to search the backlog of the board instead of a sprint
     * @return a json list of issues
     */
    protected List<JSONObject> search(Long id, String jql, String fields, int startAt, int chunkLimit, boolean isBacklogIssues) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Sends one page request to the sprint's issue resource, or to the board's backlog
        // resource when backlog issues are wanted.
        Map<String, String> parameters = new HashMap<>();
        DefaultRequestHelper helper = client.getRequestHelper();

        // A blank or null jql is left out, so every issue of the sprint or backlog is returned.
        if (StringUtils.isNotBlank(jql))
        {
            parameters.put("jql", jql);
        }

        parameters.put("startAt", Integer.toString(startAt));
        parameters.put("maxResults", Integer.toString(chunkLimit));

        helper.setRequestType(DefaultRequestHelper.RequestType.GET);
        helper.setParameters(parameters);
        if (isBacklogIssues)
        {
            helper.makeStandardRequest("/board/" + id + "/backlog");
        } else
        {
            helper.makeStandardRequest("/sprint/" + id + "/issue");
        }

        // The reply's "total" is only printed in verbose mode; the caller pages on returned row
        // counts, not on this total.
        JSONObject jsonObject = helper.getResponseJsonLegacy();
        if (client.getVerbose() && client.getOut() != null)
        {
            client.getOut().println("Jira reports a total of " + JsonUtils.getString(jsonObject, "total") + " issues found for jql: " + jql);
        }

        return JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "issues"));
    }

    public String addIssuesToSprint(Long sprintId, String jql, String issues) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Issue keys from the issues argument and from the jql search are combined into one array;
        // the same key can appear twice if it comes from both.
        DefaultRequestHelper helper = client.getRequestHelper();
        JSONArray issueKeyArray = new JSONArray();
        boolean isExisted = false;
        String message = null;

        if (issues != null)
        {
            // StringTokenizer skips empty tokens, so "A,,B" yields just A and B; each token is
            // trimmed.
            StringTokenizer issueKeys = new StringTokenizer(issues, ",");
            while (issueKeys.hasMoreTokens())
            {
                issueKeyArray.add(issueKeys.nextToken().trim());
            }
        }
        if (jql != null)
        {
            // Runs a core Jira search capped by the user limit and keeps only each result's key.
            List<JSONObject> list = getAgileIssueListJson(jql, "project,parent");

            for (JSONObject jsonObject : list)
            {
                issueKeyArray.add(jsonObject.get("key"));
            }
        }

        // If any requested key is already in the sprint, nothing is posted and the whole request
        // fails.
        isExisted = checkIssuesExistedOrMovedToSprint(sprintId, issueKeyArray);
        if (isExisted)
        {
            throw new CliClient.ClientException("One or more issues are already in sprint with id " + sprintId + ". Issues not added to sprint.");
        }

        JSONObject json = new JSONObject();
        json.put("issues", issueKeyArray);

        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
        helper.setPostData(json);
        helper.makeStandardRequest("/sprint/" + sprintId + "/issue");

        JSONObject jsonObject = helper.getResponseJsonLegacy();

        // The sprint is read again after the post; if any key is now present the move is reported
        // as done.
        isExisted = checkIssuesExistedOrMovedToSprint(sprintId, issueKeyArray);

        // Errors from the reply are only taken into the message when verbose output is on and an
        // output stream exists.
        if (client.getVerbose() && client.getOut() != null)
        {
            if (JsonUtils.getString(jsonObject, "errors") != null)
            {
                message = "" + JsonUtils.getString(jsonObject, "errors");
                client.getOut().println("Errors: " + JsonUtils.getString(jsonObject, "errors"));
            }
        }

        // The success text replaces any error text set above.
        if (isExisted)
        {
            message = "Issues moved to the sprint with id " + sprintId + ".";
        }

        return message;
    }

    /**
     * Returns a json list of issues found by a jql search, up to the user limit.
     *
     * @param jql    the jql query to use (may be null)
     * @param fields the fields or "field expands" to return with the json results
     * @return a json list of issues
     */
    protected List<JSONObject> getAgileIssueListJson(String jql, String fields) throws CliClient.ClientException,
            CliClient.RemoteRestException
    {
        // Collects unique issues from a core Jira search in chunks until the user limit, an empty
        // chunk or a short chunk.
        List<JSONObject> list = new ArrayList<>();
        Set<Long> idList = new HashSet<>();

        // Note: startat is zero-based
        int count = 0;
        int userLimit = client.getJiraClient().getLimitParameter();
        int chunkLimit = AgileConstants.ISSUE_LIST_CHUNK_LIMIT;
        boolean more = true;

        int startAt = 0;
        while (more)
        {
            if (client.getVerbose())
            {
                client.getOut().println("startAt: " + startAt + ", more: " + more + ", chunkLimit: " + chunkLimit);
            }

            // Cuts the chunk so startAt plus chunk never passes the user limit; for example, with
            // startAt 200 and a limit of 250 any chunk over 50 is cut to 50, and at startAt 250 it
            // would be 0, which ends the loop.
            if (startAt + chunkLimit > userLimit)
            {
                chunkLimit = userLimit - startAt;
                if (chunkLimit <= 0)
                {
                    break;
                }
            }

            // NOTE: following will return if startAt > totalIssues even if "more" is true
            List<JSONObject> chunkList = searchIssues(jql, fields, startAt, chunkLimit);
            // An empty chunk ends the loop even when earlier chunks were full.
            if (chunkList.size() == 0)
            {
                break;
            }

            if (chunkList.size() > 0)
            {
                for (JSONObject listItem : chunkList)
                {
                    Long id = JsonUtils.getLong(listItem, "id");
                    // Duplicate ids are skipped and do not count toward the limit.
                    if (!idList.contains(id))
                    {
                        idList.add(id);
                        list.add(listItem);
                        if (++count >= userLimit)
                        {
                            more = false;
                            break;
                        }
                    }
                }
            }
            // Paging continues only while the limit is not reached and the server filled the whole
            // chunk.
            more = (more && (chunkList.size() == chunkLimit));
            // Unlike getIssueList, chunks here do not overlap; startAt moves ahead by the full
            // chunk size.
            startAt += chunkLimit;
        }

        return list;
    }

    public List<JSONObject> searchIssues(String jql, String fields, int startAt, int chunkLimit) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // Uses the Jira client's request helper rather than the agile one, so the search goes to
        // the core "/search" resource.
        DefaultRequestHelper helper = client.getJiraClient().getRequestHelper();
        JSONObject json = new JSONObject();
        json.put("jql", jql);
        json.put("startAt", startAt);
        json.put("maxResults", chunkLimit);
        JSONArray fieldArray = new JSONArray();
        // The comma-separated field list is split into a JSON array, honoring single-quoted
        // values.
        fieldArray.addAll(CsvUtilities.csvDataAsListWithSingleQuote(fields));
        json.put("fields", fieldArray);

        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);
        // The search is posted as a JSON body instead of query parameters.
        helper.makeStandardRequest("/search");

        JSONObject jsonObject = helper.getResponseJsonLegacy();
        if (client.getVerbose() && client.getOut() != null)
        {
            client.getOut().println("\nJIRA reports a total of " + JsonUtils.getString(jsonObject, "total") + " issues found for jql: " + jql);
        }

        return JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "issues"));
    }

    /**
     * Returns true as soon as any one of the keys is among the sprint's issue keys; an empty key
     * array gives false.
     */
    private boolean checkIssuesExistedOrMovedToSprint(Long sprintId, JSONArray issueKeys) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        // The sprint's keys are fetched once per check, then each key is tested against that list.
        List<String> sprintIssues = getSprintIssues(sprintId);

        boolean existed = false;
        for (Object issue : issueKeys)
        {
            // Compares by equals, so a key only matches if it has the exact same text as the
            // sprint's key.
            existed = sprintIssues.contains(issue);

            if (existed)
            {
                break;
            }
        }
        return existed;
    }

    /**
     * Reads the sprint's issues in a single request asking only for the "key" field, and returns
     * their keys.
     */
    public List<String> getSprintIssues(Long sprintId) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        DefaultRequestHelper helper = client.getRequestHelper();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("fields", "key");

        helper.setRequestType(DefaultRequestHelper.RequestType.GET);
        helper.setParameters(parameters);
        // No startAt or maxResults is sent, so only the single page the server returns by default
        // is seen.
        helper.makeStandardRequest("/sprint/" + sprintId + "/issue");

        JSONObject jsonObject = helper.getResponseJsonLegacy();

        if (client.getVerbose() && client.getOut() != null)
        {
            client.getOut().println("\nJIRA reports a total of " + JsonUtils.getString(jsonObject, "total"));
        }

        List<JSONObject> sprintIssues = JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "issues"));
        // distinct works on the JSON objects before the keys are taken out.
        return sprintIssues.stream().distinct().map(issue -> (String) issue.get("key")).collect(Collectors.toList());
    }

    /**
     * Ranks the chosen issues above the board's top issue when order is "top", ignoring case, and
     * below its last issue for any other order.
     */
    public String rankIssues(Long boardId, String boardName, String order, String jql, String issues) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        String message = null;
        boolean validIssues = false;
        List<String> issueKeys = new ArrayList<>();

        RemoteAgileBoard board = client.getBoardHelper().getBoard(boardId, boardName, false, true);

        // Board issue keys in ascending rank order; used both to check the chosen keys and to find
        // the anchor issue.
        List<String> boardIssues = getBoardIssues(board.getId());

        // A non-empty jql takes precedence; the issues argument is only read when jql is null or
        // empty.
        if (jql != null && !"".equals(jql))
        {
            List<JSONObject> jqlIssues = getAgileIssueListJson(jql, "project,parent");
            issueKeys = jqlIssues.stream().distinct().map(issue -> (String) issue.get("key")).collect(Collectors.toList());
            validIssues = validIssueToBeRanked(boardIssues, issueKeys);
        } else if (issues != null && !"".equals(issues))
        {
            StringTokenizer issueKeysParam = new StringTokenizer(issues, ",");
            while (issueKeysParam.hasMoreTokens())
            {
                issueKeys.add(issueKeysParam.nextToken().trim());
            }
            validIssues = validIssueToBeRanked(boardIssues, issueKeys);

        }

        if (validIssues)
        {
            JSONArray issueKeyArray = new JSONArray();
            DefaultRequestHelper helper = client.getRequestHelper();
            issueKeyArray.addAll(issueKeys);

            JSONObject json = new JSONObject();
            json.put("issues", issueKeyArray);

            if ("top".equalsIgnoreCase(order))
            {
                // Index 0 is the highest-ranked issue because getBoardIssues asks for "ORDER BY
                // Rank ASC".
                json.put("rankBeforeIssue", boardIssues.get(0));
            } else
            {
                // The last entry is the lowest-ranked issue among those fetched, which is bounded
                // by the user limit.
                json.put("rankAfterIssue", boardIssues.get(boardIssues.size() - 1));
            }

            helper.setRequestType(DefaultRequestHelper.RequestType.PUT);
            helper.setContentType(DefaultRequestHelper.RequestContentType.JSON);
            helper.setPostData(json);
            helper.makeStandardRequest("/issue/rank");

            // Only HTTP 204 counts as success; any other code raises a RemoteRestException.
            if (helper.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
            {
                message = issueKeys.size() + " issues have been ranked.";
            } else
            {
                throw new CliClient.RemoteRestException("This action failed.");
            }
        } else
        {
            throw new CliClient.ClientException("Issues are not valid to be ranked.");
        }
        return message;
    }

    /**
     * Fetches one page of the board's issues in rank order, carrying only the "project" field, and
     * returns their keys.
     */
    protected List<String> getBoardIssues(Long boardId) throws CliClient.ClientException, CliClient.RemoteRestException
    {
        int maxResults = 50;
        // A user limit of 0 is read as the default of 50.
        int userLimit = client.getJiraClient().getLimitParameter() == 0 ? maxResults : client.getJiraClient().getLimitParameter();

        Map<String, String> parameters = new HashMap<>();
        DefaultRequestHelper helper = client.getRequestHelper();

        parameters.put("maxResults", String.valueOf(userLimit));
        parameters.put("fields", "project");
        // Rank ascending puts the top-ranked issue first, which rankIssues uses as its anchor.
        parameters.put("jql", "ORDER BY Rank ASC");
        helper.setRequestType(DefaultRequestHelper.RequestType.GET);
        helper.setParameters(parameters);
        helper.makeStandardRequest("/board/" + boardId + "/issue");

        JSONObject jsonObject = helper.getResponseJsonLegacy();
        List<JSONObject> boardIssues = JsonUtils.getJsonArray(JsonUtils.getString(jsonObject, "issues"));
        return boardIssues.stream().distinct().map(issue -> (String) issue.get("key")).collect(Collectors.toList());
    }

    /**
     * Each key is checked with a linear search of the board list; the result is true only when no
     * key is missing from the board.
     */
    protected boolean validIssueToBeRanked(List<String> boardIssues, List<String> issueKeys) throws CliClient.ClientException
    {
        List<String> unavailable = issueKeys.stream().filter(key -> !boardIssues.contains(key)).collect(Collectors.toList());

        // In verbose mode the count and list of missing keys are printed before the result is
        // returned.
        if (client.getVerbose())
        {
            client.getOut().println("\nTotal unavailable issues: " + unavailable.size());
            client.getOut().println("\nUnavailable list:  " + unavailable.toString());
        }
        return unavailable.size() == 0;
    }

}

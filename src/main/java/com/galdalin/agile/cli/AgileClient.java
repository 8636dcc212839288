/*
 * Command-line client for the board and sprint REST endpoints under /rest/agile. main turns an
 * empty argument list into --help and hands the arguments to the inherited doWork. handleRequest
 * maps the action text onto the Action enum and answers getClientInfo at once. Every other action
 * first has its server and password checked, then has its license validated through a lazily built
 * JiraClient, and is then dispatched to board, sprint or run helpers with options read from
 * jsapResult. The JiraClient and the board, sprint and cross-client helpers are each created on
 * first use and cached per instance, while addParameters and getActionHelp describe the same
 * options and actions for help output.
 */
package com.galdalin.agile.cli;

import com.galdalin.agile.cli.helpers.BoardHelper;
import com.galdalin.agile.cli.helpers.CrossClientHelper;
import com.galdalin.agile.cli.helpers.RequestHelper;
import com.galdalin.agile.cli.helpers.SprintHelper;

import java.util.List;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.helpers.DefaultCrossClientHelper;
import org.swift.common.cli.helpers.DefaultRequestHelper;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.jira.cli.JiraClient;

/**
 * implementation of the {@link CliClient} for the Agile REST APIs.
 */
public class AgileClient extends DefaultRemoteClient {
	/**
	 * name of the service path that follows the base url
	 */
	static final String DEFAULT_SERVICE = "/rest/agile";


	/**
	 * cached reference to a Jira client that shares criteria and input parameter information
	 */
	protected JiraClient jiraClient;

	/**
	 * cached reference to the board helper
	 */
	protected BoardHelper boardHelper;

	/**
	 * cached reference to the sprint helper
	 */
	protected SprintHelper sprintHelper;

	/**
	 * default constructor
	 */
	public AgileClient() {
	}

	/**
	 * create a client using an existing {@link CliClient}
	 *
	 * @param client prior client to copy common state related to
	 */
	public AgileClient(CliClient client) {
		// Common state is copied from the prior client, while this class's cached JiraClient and
		// helpers stay null until their getters first run.
		cloneClient(client);
	}

	public String getDefaultServiceExtension() {
		return DEFAULT_SERVICE;
	}

	/**
	 * This is the add-on key against which the license is checked, and it is the same string as
	 * the package prefix of JiraClient.
	 */
	public String getLicenseAddonKey() {
		return "org.swift.jira.cli";
	}

	@Override
	public String getLicenseRestRequest() {
		// The client name is appended as a last path segment, so the result is the inherited
		// request path followed by "/agile".
		return super.getLicenseRestRequest() + "/" + getClientName();
	}


	/**
	 * main method of the command-line interface with constructor and invocation of {@link #doWork(String[])}
	 *
	 * @param args command-line arguments of the process
	 */
	public static void main(String args[]) {
		// A null or empty argument list runs as if --help had been given, so a bare invocation
		// prints usage instead of failing on a missing action.
		if (args == null || args.length == 0) {
			args = new String[]{"--help"};
		}
		ExitCode code = new AgileClient().doWork(args);
		// The process exit status is the numeric value of the ExitCode returned by doWork.
		System.exit(code.value());
	}

	/**
	 * @return instance of {@link JiraClient} shared with this instance of the {@link AgileClient}
	 * @throws ClientException if an error occurs
	 */
	public JiraClient getJiraClient() throws ClientException {
		// The JiraClient is built once and reuses this client's parsed options and this instance
		// for licensing; verbose and debug are copied only at creation, so later changes here are
		// not pushed to it.
		if (jiraClient == null) {
			jiraClient = new JiraClient();
			jiraClient.setJsapResult(jsapResult);
			jiraClient.setLicenseClient(this);
			jiraClient.setVerbose(getVerbose());
			jiraClient.setDebug(getDebug());
		}
		return jiraClient;
	}

	/**
	 * @return instance of {@link BoardHelper} shared with this instance of the {@link AgileClient}
	 */
	public BoardHelper getBoardHelper() {
		// The helper is created on first call and then reused, so any state it holds lasts as long
		// as this client.
		if (boardHelper == null) {
			boardHelper = new BoardHelper(this);
		}
		return boardHelper;
	}

	/**
	 * @return instance of {@link SprintHelper} shared with this instance of the {@link AgileClient}
	 */
	public SprintHelper getSprintHelper() {
		if (sprintHelper == null) {
			sprintHelper = new SprintHelper(this);
		}
		return sprintHelper;
	}

	/**
	 * @return new instance of {@link AgileClient} cloned from this instance
	 */
	public CliClient getNewClient() {
		// The new instance gets state copied from this one, but its cached JiraClient and helpers
		// start empty and are rebuilt against the new client.
		AgileClient cliClient = new AgileClient();
		cliClient.cloneClient(this);
		return cliClient;
	}

	/**
	 * @return new request helper for the Agile service that reports the messages of an error response
	 */
	@Override
	public DefaultRequestHelper getRequestHelper() {
		// Unlike the board, sprint and cross-client helpers, this one is not cached, and every
		// call returns a new RequestHelper.
		return new RequestHelper(this);
	}

	public DefaultCrossClientHelper getCrossClientHelper() {
		// crossClientHelper is the inherited field, and it is filled on first use with the
		// Agile-specific helper.
		if (crossClientHelper == null) {
			crossClientHelper = new CrossClientHelper(this);
		}
		return crossClientHelper;
	}

	public String getClientName() {
		// This name also ends the license request path built by getLicenseRestRequest.
		return "agile";
	}


	protected void addActionHelp(List<ActionHelp> list) {
		// Entries follow enum declaration order and include NOTFOUND, whose help lookup returns
		// null, so a null entry is added last.
		for (Action action : Action.values()) {
			list.add(getActionHelp(action.toString()));
		}
	}


	protected ActionHelp getActionHelp(String action) {
		// The text must already be upper case because toAction matches exactly: "GETBOARD" finds
		// the action, while "getBoard" gives NOTFOUND and a null result.
		return getActionHelp(Action.toAction(action));
	}

	public boolean isValidAction(String action) {
		// The check ignores case, so "getBoard" becomes "GETBOARD" and is valid; "notfound" maps
		// to the sentinel and gives false, and a null action throws NullPointerException.
		return Action.toAction(action.toUpperCase()) != Action.NOTFOUND;
	}

	/**
	 * Enumeration of simple programmatic action values of the command-line interface.  Each action identifies workflow
	 * logic of handleRequest and references a help description in getActionHelp.
	 */
	protected enum Action {
		GETCLIENTINFO,
		GETSERVERINFO,
		VALIDATELICENSE,
		RUN, RUNIF, RUNFROMSQL, RUNFROMCSV, RUNFROMLIST,
		RUNFROMBOARDLIST, RUNFROMSPRINTLIST,
		CREATEBOARD, DELETEBOARD, GETBOARD, GETBOARDLIST,
		UPDATEBOARD, COPYBOARD,
		CREATESPRINT, DELETESPRINT, GETSPRINT, GETSPRINTLIST,
		UPDATESPRINT, STARTSPRINT, COMPLETESPRINT, ADDISSUESTOSPRINT,
		/**
		 * NOTFOUND is the sentinel that toAction returns for unknown text, so callers compare
		 * against it instead of catching exceptions.
		 */
		NOTFOUND;

		private static Action toAction(String string) {
			try {
				// valueOf is exact and case-sensitive, and the exception for an unknown name or a
				// null argument is caught and turned into NOTFOUND.
				return valueOf(string);
			} catch (Exception e) {
				return Action.NOTFOUND;
			}

		}
	}

	public String handleRequest(String actionString) throws ClientException, RemoteRestException {
		Action action = Action.toAction(actionString.toUpperCase());
		// getClientInfo is answered before any server or password check, so it works without
		// connection details.
		if (action.equals(Action.GETCLIENTINFO)) {
			return getClientInfo();
		}
		// Every other action, an unknown one included, must pass the server and password checks
		// before the license check and before the invalid-action error in the second switch.
		verifyRequiredServer();
		verifyRequiredPassword();
		switch (action) {
			case VALIDATELICENSE:
			case GETSERVERINFO:
				// no license check up front for these actions
				break;
			default:
				// The flag is true when the action text starts with "run" in any case, so
				// "runFromCsv" passes true and "getBoard" passes false.
				getJiraClient().validateLicense(actionString.toLowerCase().startsWith("run"));
		}

		switch (action)

		{
			case VALIDATELICENSE:
				// Here the license check itself is the action, and its returned text is the
				// action's result.
				return getJiraClient().validateLicense(true);
			case GETSERVERINFO:
				return getJiraClient().getServerInfo();
			case RUN:
				// Each run-style action calls runFromSetUp before its helper, and continue, quiet
				// and simulate are passed as whether the user gave each switch.
				runFromSetUp();
				return getRunHelper().run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNIF:
				runFromSetUp();
				return getRunHelper().runIf(getRequiredString("value"), getRegexPattern(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMSQL:
				runFromSetUp();
				return getRunHelper().runFromSql(getDatabaseParameters(), jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMCSV:
				runFromSetUp();
				return getRunHelper().runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMLIST:
				runFromSetUp();
				return getRunHelper().runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
			case RUNFROMBOARDLIST:
				runFromSetUp();
				return getBoardHelper().runFromBoardList(getInteger("limit"), getRegexPattern());
			case RUNFROMSPRINTLIST:
				runFromSetUp();
				// This verifies the board and id group that the help lists as "id or board" before
				// the sprints are looked up.
				verifyRequired("board", "id");
				// The id comes as a Long, or null when it was not given, and the board comes as a
				// name, so the helper can resolve the board from either.
				return getSprintHelper().runFromSprintList(getLongOrNull("id"), getString("board"), getInteger("limit"), getRegexPattern());

			case CREATEBOARD:
				verifyRequired("filter", "project");
				// The filter id comes from the Jira client's filter helper, and the project list
				// is passed through as given.
				return getBoardHelper().createBoard(getRequiredString("name", "board"), getRequiredString("type"), getJiraClient().getFilterHelper().getFilterId(false), getString("project"), jsapResult.userSpecified("favorite"));
			case DELETEBOARD:
				return getBoardHelper().deleteBoard(jsapResult.userSpecified("deleteFilter"), jsapResult.userSpecified("continue"));
			case GETBOARD:
				verifyRequired("board", "id");
				return getBoardHelper().getBoard(getLongOrNull("id"), getString("board"));
			case GETBOARDLIST:
				return getBoardHelper().getBoardList(getInteger("outputFormat"), getInteger("limit"), getRegexPattern());
			case CREATESPRINT:
				verifyRequired("board", "id");
				// The start and end dates are passed as raw strings, and any parsing is left to
				// the sprint helper.
				return getSprintHelper().createSprint(getRequiredString("name"),  getLongOrNull("id"), getString("board"), getString("startDate"), getString("endDate"));
			case DELETESPRINT:
				// Sprint deletion needs the numeric id, because no board or name lookup is done
				// here.
				return getSprintHelper().deleteSprint(getRequiredLong("id"), jsapResult.userSpecified("continue"));
			case GETSPRINTLIST:
				verifyRequired("board", "id");
				return getSprintHelper().getSprintListByBoard(getLongOrNull("id"), getString("board"), getInteger("limit"), getRegexPattern());
			case GETSPRINT:
				return getSprintHelper().getSprint(getRequiredLong("id"));
			case UPDATESPRINT:
				// The help marks all four values optional, and getStringOrNull lets each value the
				// user left out reach the helper as null.
				verifyRequired("name", "state", "startDate", "endDate");
				return getSprintHelper().updateSprint(getRequiredLong("id"), getStringOrNull("name"), getStringOrNull("state"), getStringOrNull("startDate"), getStringOrNull("endDate"));
			case STARTSPRINT:
				return getSprintHelper().startSprint(getRequiredLong("id"), getRequiredString("startDate"), getRequiredString("endDate"));
			case COMPLETESPRINT:
				return getSprintHelper().completeSprint(getRequiredLong("id"));
			case ADDISSUESTOSPRINT:
				// The help allows jql, a comma-separated issue list, or both.
				verifyRequired("jql", "issue");
				return getSprintHelper().addIssuesToSprint(getRequiredLong("id"), getStringOrNull("jql"), getStringOrNull("issue"));

			case UPDATEBOARD:
				verifyRequired("board", "id");
				// There are two separate checks: one for which board to change and one for what to
				// change on it.
				verifyRequired("name", "filter", "jql");
				return getBoardHelper().updateBoard(getLongOrNull("id"), getStringOrNull("board"), getString("name"), getStringOrNull("filter"), getStringOrNull("jql"));
			case COPYBOARD:
				verifyRequired("board", "id");
				return getBoardHelper().copyBoard(getLongOrNull("id"), getString("board"), getString("name"));


			default:
				// Only NOTFOUND can reach this branch, because GETCLIENTINFO returned before the
				// first switch.
				throw new InvalidActionClientException("Invalid action specified: " + actionString + ".  Use --help for more information.");
		}
	}


	/**
	 * @param action instance representing the action to describe
	 * @return instance of {@link ActionHelp} describing the action identified by 'action'
	 */
	protected ActionHelp getActionHelp(Action action) {
		switch (action) {
			case VALIDATELICENSE:
				return actionHelpForValidateLicense();
			case GETSERVERINFO:
				return new ActionHelp("getServerInfo", "Get information about the Jira.", "", "outputFormat, dateFormat, file, append, encoding", "1 - basic, 2 - detail, 999 - all");
			case RUN:
				return getRunHelper().actionHelpForRun();
			case RUNIF:
				return getRunHelper().actionHelpForRunIf();
			case RUNFROMSQL:
				return getRunHelper().actionHelpForRunFromSql();
			case RUNFROMCSV:
				return getRunHelper().actionHelpForRunFromCsv();
			case RUNFROMLIST:
				return getRunHelper().actionHelpForRunFromList();
			case RUNFROMBOARDLIST:
				return new ActionHelp("runFromBoardList", "Run actions for each board matching selection criteria similar to getBoardList.", "", "regex, limit, outputFormat, clearFileBeforeAppend, findReplace, findReplaceRegex, input, file, encoding", "", "board, boardId");
			case RUNFROMSPRINTLIST:
				return new ActionHelp("runFromSprintList", "Run actions for each sprint matching selection criteria similar to getSprintList.", "id or board", "regex, limit, clearFileBeforeAppend, findReplace, findReplaceRegex, input, file, encoding", "", "sprint, sprintId");
			case CREATEBOARD:
				return new ActionHelp("createBoard", "Create a board. Type is any supported type like scrum, kanban, or diy. If a filter is not provided, a filter will be automatically created from the  project parameter representing a comma separated list of projects.", "name, board, type, filter or project", "reference", "", "board, boardId");
			case DELETEBOARD:
				return new ActionHelp("deleteBoard", "Delete a board. Use continue to ignore not found errors.", "id or board", "continue");
			case GETBOARD:
				return new ActionHelp("getBoard", "Get information about a board by id or board name.", "id, board", "file, append, encoding", "", "board, boardId");
			case GETBOARDLIST:
				return new ActionHelp("getBoardList", "List of boards with optional filtering by regex on name.", "", "limit, regex, file, append, columns, encoding", "1 - basic, 999 - all");
			case CREATESPRINT:
				return new ActionHelp("createSprint", "Create a sprint by name for a board identified by board or id.", "name, board or id", "startDate, endDate, dateformat, reference", "", "sprint, sprintId");
			case DELETESPRINT:
				return new ActionHelp("deleteSprint", "Delete a sprint by id. Use continue to ignore not found errors.", "id", "continue");
			case GETSPRINTLIST:
				return new ActionHelp("getSprintList", "List of sprints for a board.", "id or board", "limit, regex, file, append, columns, encoding");
			case GETSPRINT:
				return new ActionHelp("getSprint", "Get information about a sprint.", "id", "", "", "sprint, sprintId");
			case UPDATESPRINT:
				return new ActionHelp("updateSprint", "Update sprint details.", "id", "state, name, startDate, endDate, dateFormat");
			case STARTSPRINT:
				return new ActionHelp("startSprint", "To start the sprint.", "id, startDate, endDate", "dateFormat");
			case COMPLETESPRINT:
				return new ActionHelp("completeSprint", "To complete the sprint.", "id", "");
			case ADDISSUESTOSPRINT:
				return new ActionHelp("addIssuesToSprint", "Add issues to the sprint. Limit 50 issues. Use jql to identify issues to add or issue representing a comma separated list of issues or both.", "id", "jql, issue");
			case UPDATEBOARD:
				return new ActionHelp("updateBoard", "Update the board configuration including name, filter, and jql.", "id or board", "name, filter, jql");
			case COPYBOARD:
				return new ActionHelp("copyBoard", "Copy a board identified by id or board parameters. Optionally, use the name parameter to specify the name of the new board.", "id or board", "name, reference", "", "board, boardId");

			case GETCLIENTINFO:
				return actionHelpForGetClientInfo();
			default:
				// NOTFOUND has no help entry, so the result is null.
				return null;
		}
	}


	protected String getDefaultDbTableKeys(String action) {
		// The action name ignores case; the two list actions are keyed by id, client info by its
		// three columns, and every other action gets an empty key list.
		switch (Action.toAction(action.toUpperCase())) {
			case GETBOARDLIST:
			case GETSPRINTLIST:
				return "id";
			case GETCLIENTINFO:
				return "client,version,name";
			default:
				return "";
		}
	}


	/**
	 * register the command-line input options of this client in addition to the common ones
	 */
	@Override
	protected void addParameters() {
		// The common options are registered first, and the options below are added for this
		// client.
		super.addParameters();
		addOption("project", "Project key. In some cases, a comma separated list of project keys." );
		addOption("name", "Name.");
		addOption("startDate", "Start date of sprint.");
		addOption("endDate", "End date of sprint.");
		addOption("state", "Sprint state like future, active, closed.");
		addOption("type", "Board type like scrum, kanban, or DIY (do it yourself).");
		addOption("board", "Board name. In most cases, board id will also find the board, but recommend using id parameter instead.");
		addOption("filter", "Filter name.");
		// id is a long option, so only numeric values are accepted for it.
		addLongOption("id", "Numeric id of an item like board or sprint id. More efficient compared to resolving by name.");

		// With Integer.MAX_VALUE as the default, lists are not capped unless the user gives a
		// limit.
		addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);
		addSwitch("favorite", "Mark a filter as a favorite when creating or updating a filter.");
		addSwitch("deleteFilter", "Attempt to delete the filter associated with the board. Filter must be a findable as a favorite filter.");

		addOption("jql", "JQL query. Standard way to specify a search for issues.");
		addOption("issue", "Issue key. For some actions, may be a comma separated list of issue keys.");

		addOption("releaseDate", "Release version date");
	}

	/**
	 * Utility method to throw ClientException if not cloud.
	 * @throws ClientException  if not a Jira cloud instance
	 * @throws RemoteRestException if an error occurs
	 */
	protected void requiresCloud() throws ClientException, RemoteRestException {
		// The server is asked through getRemoteServerInfo each time, and a non-cloud server gets a
		// ClientException with a fixed message.
		if (!isCloud()) {
			throw new ClientException("This action is only available for Cloud at this time.");
		}
	}

	/**
	 * @return true if the target remote server is Jira cloud
	 * @throws ClientException    if an error occurs
	 * @throws RemoteRestException if an error occurs
	 */
	public boolean isCloud() throws ClientException, RemoteRestException {
		 return getRemoteServerInfo().isCloud();
	}


}

/*
 * Shared constants for Agile REST calls: an alternate service path, a chunk size for issue lists
 * requested by key, default issue field selections, and the JSON property and query parameter
 * names used when building requests and reading responses.
 */
package com.galdalin.agile.cli;

/**
 * placement of constants commonly used for implementation of the {@link AgileClient}.
 */
public class AgileConstants {
	/**
	 * name of service path that follows the server
	 */
	public static final String GREENHOPPER_SERVICE = "/rest/greenhopper";

	/**
	 * limit of requests for a list of issues by key
	 */
	public static final int ISSUE_LIST_CHUNK_LIMIT = 100;

	public static final int ISSUE_LIST_OVERLAP_COUNT = 5;

	public static final String KEY_ISSUE_FIELD = "key";

	/**
	 * In Jira field-selection syntax, "*all" asks for every field and a leading minus drops one,
	 * so comments and worklogs are left out here.
	 */
	public static final String DEFAULT_ISSUE_FIELDS = "*all,-comment,-worklog";

	/**
	 * This is the same selection as the default, except that comments are kept.
	 */
	public static final String DEFAULT_ISSUE_FIELDS_WITH_COMMENTS = "*all,-worklog";

    /**
     * Only the project and parent fields are requested when running actions from issues.
     */
    public static final String RUN_FROM_ISSUE_FIELDS = "project,parent";

	/**
	 * Query parameter names for searching by text and for asking for all matches.
	 */
	public static final String QUERY = "query";
	public static final String ALL_MATCHES = "allMatches";

	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String DATE_FORMAT = "dateFormat";
	public static final String ORIGIN_BOARD_ID = "originBoardId";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	/**
	 * maxResults, startAt, isLast and values are the paging keys of the Agile REST list responses.
	 */
	public static final String MAX_RESULTS = "maxResults";
	public static final String START_AT = "startAt";
	public static final String IS_LAST = "isLast";
	public static final String VALUES = "values";
	public static final String STATE = "state";
	/**
	 * Sprint state values, matching the active and closed states that the state option accepts.
	 */
	public static final String ACTIVE = "active";




	public static final String OUTPUT_FORMAT = "outputFormat";
	public static final String COLUMNS = "columns";
	public static final String CLOSED = "closed";

	public static final String ISSUES = "issues";
	public static final String TOTAL = "total";
	public static final String ISSUE = "issue";
	public static final String JQL = "jql";
	public static final String FIELDS = "fields";
	public static final String SEARCH = "search";
	public static final String KEY = "key";

	/**
	 * These keys position issues when ranking: at the top, before a given issue, or after one.
	 */
	public static final String TOP = "top";
	public static final String RANK_BEFORE_ISSUE = "rankBeforeIssue";
	public static final String RANK_AFTER_ISSUE = "rankAfterIssue";

	public static final String PROJECT = "project";
	/**
	 * This key holds the error details in an error response body.
	 */
	public static final String ERRORS = "errors";
	}

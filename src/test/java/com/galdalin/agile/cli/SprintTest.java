/*
 * Tests the sprint helper against a freshly seeded server, where boards come from newBoard and
 * sprints from newSprint. The private wrappers map the arguments of getSprint, startSprint,
 * completeSprint, addIssuesToSprint and getSprintList to helper calls, as the actions would.
 * Sprint ids count from 1 within each test, so assertions can name them. A sprint moves from
 * future to active through startSprint and from active to closed through completeSprint, and a
 * closed sprint refuses another completion.
 */
package com.galdalin.agile.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.swift.common.cli.CliClient;

/**
 * Sprint actions behind the licence check, and the sprint rules they rest on.
 */
class SprintTest extends StandInTestBase {

    private String getSprint(long id) throws Exception {
        AgileClient client = client("--action", "getSprint", "--id", Long.toString(id));
        return client.getSprintHelper().getSprint(client.getRequiredLong("id"));
    }

    private String startSprint(long id) throws Exception {
        // Fixed dates let the list test check the start and end columns exactly.
        AgileClient client = client("--action", "startSprint", "--id", Long.toString(id), "--startDate", "2026-12-01 09:00", "--endDate", "2026-12-14 17:00");
        return client.getSprintHelper().startSprint(client.getRequiredLong("id"), client.getRequiredString("startDate"), client.getRequiredString("endDate"));
    }

    private String completeSprint(long id) throws Exception {
        AgileClient client = client("--action", "completeSprint", "--id", Long.toString(id));
        return client.getSprintHelper().completeSprint(client.getRequiredLong("id"));
    }

    /**
     * Issues can come from --jql or --issue, and the tests below pass just one of them.
     */
    private String addIssuesToSprint(String... args) throws Exception {
        AgileClient client = client(args);
        client.verifyRequired("jql", "issue");
        return client.getSprintHelper().addIssuesToSprint(client.getRequiredLong("id"), client.getStringOrNull("jql"), client.getStringOrNull("issue"));
    }

    /**
     * Board and id are alternatives, as in the board tests; a null id means the board is looked up
     * by name.
     */
    private String getSprintList(String... args) throws Exception {
        AgileClient client = client(args);
        client.verifyRequired("board", "id");
        return client.getSprintHelper().getSprintListByBoard(client.getLongOrNull("id"), client.getString("board"), client.getInteger("limit"), client.getRegexPattern());
    }

    @Test
    void createSprintOnABoardNamedKeepsItForLaterLines() throws Exception {
        newBoard("Alpha", "AGL");
        // --board finds Alpha by name. --reference first stores the new sprint id under that key,
        // in addition to the sprintId key that newSprint reads.
        AgileClient client = client("--action", "createSprint", "--name", "Sprint One", "--board", "Alpha", "--reference", "first");
        client.verifyRequired("board", "id");
        assertEquals("Sprint 'Sprint One' created with id 1.", client.getSprintHelper().createSprint(client.getRequiredString("name"), client.getLongOrNull("id"), client.getString("board"), client.getString("startDate"), client.getString("endDate")));
        // The key sprint holds the name for later lines that use {sprint}.
        assertEquals("Sprint One", client.getReplaceMap().get("sprint"));
        assertEquals("1", client.getReplaceMap().get("first"));
        assertTrue(getSprint(1).startsWith("Sprint information for Sprint One\n"));
    }

    @Test
    void sprintListHasTheDateColumnsOfEachState() throws Exception {
        long board = newBoard("Alpha", "AGL");
        newSprint("Future", board);
        // Active is only started, Closed is started and then completed, and Future is left
        // untouched.
        startSprint(newSprint("Active", board));
        long closed = newSprint("Closed", board);
        startSprint(closed);
        completeSprint(closed);
        String list = getSprintList("--action", "getSprintList", "--board", "Alpha", "--dateFormat", "yyyy-MM-dd");
        String[] rows = list.split("\n");
        // The rows come active first, then closed, then future, not in id order.
        assertEquals("3 sprints in list", rows[0]);
        assertEquals("\"Id\",\"Name\",\"State\",\"Board Id\",\"Start Date\",\"End Date\",\"Complete Date\"", rows[1]);
        // An active sprint has start and end dates but no complete date, so its row ends with an
        // empty field after the comma.
        assertEquals("\"2\",\"Active\",\"active\",\"1\",\"2026-12-01\",\"2026-12-14\",", rows[2]);
        // The complete date is the moment of completion, so only the start of its year is checked.
        assertTrue(rows[3].startsWith("\"3\",\"Closed\",\"closed\",\"1\",\"2026-12-01\",\"2026-12-14\",\"20"), rows[3]);
        // A future sprint has none of the three dates.
        assertEquals("\"1\",\"Future\",\"future\",\"1\",,,", rows[4]);
        // Here --id 1 names the board, and --columns limits the output to Id and Name.
        assertEquals("1 sprints in list\n\"Id\",\"Name\"\n\"1\",\"Future\"", getSprintList("--action", "getSprintList", "--id", "1", "--regex", "F.*", "--columns", "Id,Name"));
    }

    @Test
    void updateSprintChangesOnlyTheFieldsGiven() throws Exception {
        newSprint("Sprint One", newBoard("Alpha", "AGL"));
        AgileClient client = client("--action", "updateSprint", "--id", "1", "--name", "Renamed");
        // These are the four fields that can change, and this call gives only name.
        client.verifyRequired("name", "state", "startDate", "endDate");
        assertEquals("Sprint with id 1 updated.", client.getSprintHelper().updateSprint(client.getRequiredLong("id"), client.getStringOrNull("name"), client.getStringOrNull("state"), client.getStringOrNull("startDate"), client.getStringOrNull("endDate")));
        // The state stays future because no state was passed.
        assertTrue(getSprint(1).contains("Renamed") && getSprint(1).contains("future"));
    }

    @Test
    void startAndCompleteSprintAndAClosedSprintTakesNoChange() throws Exception {
        long sprint = newSprint("Sprint One", newBoard("Alpha", "AGL"));
        assertEquals("Sprint with id 1 started.", startSprint(sprint));
        assertTrue(getSprint(sprint).contains("active"));
        assertEquals("Sprint with id 1 completed.", completeSprint(sprint));
        assertTrue(getSprint(sprint).contains("Complete date"));
        // Completing the sprint a second time is refused by the server, whose message mentions the
        // closed state.
        Exception closed = assertThrows(CliClient.RemoteRestException.class, () -> completeSprint(sprint));
        assertTrue(closed.getMessage().contains("closed"), closed.getMessage());
    }

    @Test
    void addIssuesToSprintByKeysAndJqlRefusesIssuesAlreadyInIt() throws Exception {
        newSprint("Sprint One", newBoard("Alpha", "AGL,OPS"));
        // Keys can be separated by a comma followed by a space.
        assertEquals("Issues moved to the sprint with id 1.", addIssuesToSprint("--action", "addIssuesToSprint", "--id", "1", "--issue", "AGL-1, AGL-2"));
        // The JQL adds every OPS issue, three of them, bringing the sprint to five.
        assertEquals("Issues moved to the sprint with id 1.", addIssuesToSprint("--action", "addIssuesToSprint", "--id", "1", "--jql", "project = OPS"));
        AgileClient client = client("--id", "1");
        assertEquals("[AGL-1, AGL-2, OPS-1, OPS-2, OPS-3]", client.getSprintHelper().getSprintIssues(1L).toString());
        // AGL-2 is already in the sprint, so the whole request is refused. AGL-3 is not added
        // either, and the count stays at 5.
        Exception again = assertThrows(CliClient.ClientException.class, () -> addIssuesToSprint("--action", "addIssuesToSprint", "--id", "1", "--issue", "AGL-3,AGL-2"));
        assertEquals("One or more issues are already in sprint with id 1. Issues not added to sprint.", again.getMessage());
        assertEquals(5, client.getSprintHelper().getSprintIssues(1L).size());
    }

    @Test
    void deleteSprintIgnoresAMissingSprintOnlyWhenContinuing() throws Exception {
        newSprint("Sprint One", newBoard("Alpha", "AGL"));
        AgileClient client = client("--action", "deleteSprint", "--id", "1");
        // The second argument is the continue flag.
        assertEquals("Sprint with id 1 deleted.", client.getSprintHelper().deleteSprint(client.getRequiredLong("id"), false));
        // Once deleted, the sprint is missing on the server, so a second delete throws. With
        // continuing, it instead returns a message ending in "Ignore.".
        assertThrows(CliClient.RemoteResourceNotFoundException.class, () -> client.getSprintHelper().deleteSprint(1L, false));
        assertTrue(client.getSprintHelper().deleteSprint(1L, true).endsWith(". Ignore."));
    }

    @Test
    void runFromSprintListRunsTheLinesForEachSprint() throws Exception {
        long board = newBoard("Alpha", "AGL");
        newSprint("One", board);
        newSprint("Two", board);
        // --regex T.* keeps only sprint Two, so one action runs and {sprint} {sprintId} become
        // "Two 2".
        AgileClient client = client("--action", "runFromSprintList", "--board", "Alpha", "--regex", "T.*", "--input", "# sprint {sprint} {sprintId}", "--input", "--action getClientInfo");
        client.runFromSetUp();
        client.verifyRequired("board", "id");
        assertTrue(client.getSprintHelper().runFromSprintList(client.getLongOrNull("id"), client.getString("board"), client.getInteger("limit"), client.getRegexPattern()).contains("1 actions were successful"));
        assertTrue(output.toString().contains("# sprint Two 2") && !output.toString().contains("# sprint One"));
    }

    @Test
    void getIssueListOfASprintAndOfTheBacklog() throws Exception {
        long board = newBoard("Alpha", "AGL");
        newSprint("Sprint One", board);
        addIssuesToSprint("--action", "addIssuesToSprint", "--id", "1", "--issue", "AGL-1");
        // At output format 2, the columns include Story Points, Team and Review Date, and the
        // review date follows --dateFormat dd.MM.yyyy.
        AgileClient client = client("--outputFormat", "2", "--dateFormat", "dd.MM.yyyy");
        // With the backlog flag false, the first argument is a sprint id.
        String sprint = client.getSprintHelper().getIssueList(1L, null, false);
        assertTrue(sprint.startsWith("1 issues\n\"Key\",\"Id\",\"Project\",\"Type\",\"Status\",\"Summary\",\"Story Points\",\"Team\",\"Review Date\",\"Labels Extra\"\n"), sprint);
        assertTrue(sprint.endsWith("\"AGL-1\",\"10001\",\"AGL\",\"Story\",\"To Do\",\"Log in with a user name and password\",\"5\",\"Red\",\"01.12.2026\",\"login,security\""), sprint);
        // With the flag true, the first argument is a board and the backlog is listed. Format 101
        // prints keys only, and AGL-1 is missing because it is in the sprint.
        String backlog = client("--outputFormat", "101").getSprintHelper().getIssueList(board, null, true);
        assertEquals("4 issues\nAGL-2\nAGL-3\nAGL-4\nAGL-5", backlog);
    }

    @Test
    void rankIssuesMovesIssuesToTheTopOrBottomOfTheBoard() throws Exception {
        long board = newBoard("Alpha", "AGL");
        AgileClient client = client("--outputFormat", "101");
        // The board is found by id, and the single key AGL-3 is moved to the top.
        assertEquals("1 issues have been ranked.", client.getSprintHelper().rankIssues(board, null, "top", null, "AGL-3"));
        // The board is found by name, and the JQL issues are moved to the bottom in the order they
        // are listed.
        assertEquals("2 issues have been ranked.", client.getSprintHelper().rankIssues(null, "Alpha", "bottom", "key in (AGL-1, AGL-2)", null));
        assertEquals("5 issues\nAGL-3\nAGL-4\nAGL-5\nAGL-1\nAGL-2", client.getSprintHelper().getIssueList(board, null, true));
        // OPS-1 is not on Alpha's board, which covers AGL, so ranking it fails in the client.
        assertThrows(CliClient.ClientException.class, () -> client.getSprintHelper().rankIssues(board, null, "top", null, "OPS-1"));
    }
}

/*
 * Exercises the board helper of AgileClient against the seeded Jira server that the base class
 * starts afresh for each test, which is why the first board can be expected to get id 1 and the
 * first filter id 10000. Each test builds a client from command-line arguments, repeats the
 * required-parameter checks the action would make, and calls the helper method directly. The
 * private wrappers hold that mapping from arguments to helper parameters for getBoard,
 * getBoardList and deleteBoard. Text the helpers print goes to the shared output buffer, which
 * some tests reset between steps so that later assertions see only new text.
 */
package com.galdalin.agile.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.helpers.DefaultRequestHelper;

/**
 * Board actions behind the licence check, and the board rules they rest on.
 */
class BoardTest extends StandInTestBase {

    /**
     * Board and id are checked as alternatives, and the tests call this with only one of them. The
     * id, when given, and the board name are both passed so the helper can choose between them.
     */
    private String getBoard(String... args) throws Exception {
        AgileClient client = client(args);
        client.verifyRequired("board", "id");
        // When only --board is given, getLongOrNull leaves the id null, so the helper looks the
        // board up by name.
        return client.getBoardHelper().getBoard(client.getLongOrNull("id"), client.getString("board"));
    }

    /**
     * Passes outputFormat, limit and the --regex pattern straight through. At the default format
     * only Id, Name and Type appear, while format 999 adds the filter columns.
     */
    private String getBoardList(String... args) throws Exception {
        AgileClient client = client(args);
        return client.getBoardHelper().getBoardList(client.getInteger("outputFormat"), client.getInteger("limit"), client.getRegexPattern());
    }

    /**
     * Only the two flags, whether --deleteFilter and --continue were typed, are passed. The helper
     * takes the board or id from the client itself, as the 'Gone' messages below show.
     */
    private String deleteBoard(String... args) throws Exception {
        AgileClient client = client(args);
        return client.getBoardHelper().deleteBoard(client.getJsapResult().userSpecified("deleteFilter"), client.getJsapResult().userSpecified("continue"));
    }

    @Test
    void createBoardByProjectCreatesItsFilterOnceAndReusesIt() throws Exception {
        // No filter exists yet for AGL,OPS, so createBoard makes one named after the projects. It
        // reports that filter on the output, not in the returned message.
        String first = createBoard(client("--action", "createBoard", "--name", "Team A", "--type", "scrum", "--project", "AGL,OPS"));
        assertTrue(output.toString().contains("Filter 'Filter for projects AGL,OPS' created with id 10000."));
        assertEquals("Board 'Team A' created with id 1 and assocated with filter with id 10000.", first);
        // Clearing the buffer lets the next assertion prove that the second board prints no filter
        // creation.
        output.reset();
        // With the same project list, the existing filter 10000 is reused, even though the board
        // type differs.
        String second = createBoard(client("--action", "createBoard", "--name", "Team B", "--type", "diy", "--project", "AGL,OPS"));
        assertEquals("Board 'Team B' created with id 2 and assocated with filter with id 10000.", second);
        assertFalse(output.toString().contains("created with id"));
        // A project the server does not know ends in a ClientException rather than a remote error.
        assertThrows(CliClient.ClientException.class, () -> createBoard(client("--action", "createBoard", "--name", "X", "--type", "scrum", "--project", "NOPE")));
    }

    @Test
    void getBoardShowsTheDetailsOfTheBoardNamed() throws Exception {
        newBoard("Alpha", "AGL");
        String text = getBoard("--action", "getBoard", "--board", "Alpha");
        assertTrue(text.startsWith("Board information for 'Alpha'"));
        // The filter made for AGL carries this JQL, and its owner is the user the base class logs
        // in as.
        assertTrue(text.contains("project in (AGL) order by Rank ASC") && text.contains("tester"));
        // The filter with one user share and one group share is posted directly to the /filter
        // REST resource. The id in the response JSON then feeds --filter.
        DefaultRequestHelper helper = client().getJiraClient().getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData((JSONObject) JSONValue.parse("{\"name\": \"Shared\", \"jql\": \"project = OPS\", \"sharePermissions\": ["
                + "{\"type\": \"user\", \"user\": {\"name\": \"jsmith\"}}, {\"type\": \"group\", \"group\": {\"name\": \"jira-users\"}}]}"));
        helper.makeStandardRequest("/filter");
        // --filter builds the board on that existing filter instead of one made from projects.
        createBoard(client("--action", "createBoard", "--name", "Shared", "--type", "kanban", "--filter", helper.getResponseJson().get("id").toString()));
        // Both shares are listed by name, user then group, joined by a comma.
        assertTrue(getBoard("--action", "getBoard", "--board", "Shared").contains("jsmith,jira-users"));
    }

    @Test
    void getBoardListShowsFilterColumnsOnlyAtOutputFormat999() throws Exception {
        newBoard("Alpha", "AGL");
        newBoard("Beta", "OPS");
        String basic = getBoardList("--action", "getBoardList");
        // Each field is double-quoted, and the rows follow id order.
        assertEquals("2 boards in list\n\"Id\",\"Name\",\"Type\"\n\"1\",\"Alpha\",\"scrum\"\n\"2\",\"Beta\",\"scrum\"", basic);
        // Format 999 adds Projects, Filter and further filter columns. --regex B.* keeps only
        // Beta, and the count line counts what is left after that filter.
        String all = getBoardList("--action", "getBoardList", "--outputFormat", "999", "--regex", "B.*");
        assertTrue(all.startsWith("1 boards in list\n\"Id\",\"Name\",\"Type\",\"Projects\",\"Filter\""));
        // Beta's filter has id 10001 because Alpha's board made 10000 first. The row then carries
        // the owner and the filter JQL.
        assertTrue(all.contains("\"2\",\"Beta\",\"scrum\",\"OPS\",\"Filter for project OPS\",\"10001\",\"tester\",\"\",\"project in (OPS) order by Rank ASC\",\"\""));
    }

    @Test
    void boardIsFoundByNameFirstThenByNumericNameAsId() throws Exception {
        newBoard("Alpha", "AGL");
        // A board named "1" gets id 2, so looking up "1" must choose between this name and Alpha's
        // id 1.
        newBoard("1", "OPS");
        AgileClient client = client();
        // The name wins: "1" finds the board named 1, which has id 2.
        assertEquals(2L, client.getBoardHelper().findBoard("1", true).getId());
        // "2" matches no name, so it is read as an id and finds the board named 1.
        assertEquals("1", client.getBoardHelper().findBoard("2", true).getName());
        // When the second argument is false, a missing board gives null; when it is true, the
        // lookup throws the message checked below.
        assertEquals(null, client.getBoardHelper().findBoard("Gamma", false));
        Exception missing = assertThrows(CliClient.ClientException.class, () -> client.getBoardHelper().findBoard("Gamma", true));
        assertEquals("Board 'Gamma' not found.", missing.getMessage());
    }

    @Test
    void unknownBoardIdFailsWithTheServersMessage() {
        // An unknown id is sent to the server, and its 404 message is passed on in a
        // RemoteResourceNotFoundException.
        Exception missing = assertThrows(CliClient.RemoteResourceNotFoundException.class, () -> getBoard("--action", "getBoard", "--id", "99"));
        assertTrue(missing.getMessage().startsWith("Board 99 does not exist"), missing.getMessage());
    }

    @Test
    void deleteBoardIgnoresAMissingBoardOnlyWhenContinuing() throws Exception {
        // --continue turns a missing board into a message ending in "Ignore." instead of an
        // exception.
        assertEquals("Board 'Gone' not found. Ignore.", deleteBoard("--action", "deleteBoard", "--board", "Gone", "--continue"));
        assertThrows(CliClient.ClientException.class, () -> deleteBoard("--action", "deleteBoard", "--board", "Gone"));
        // A missing id is ignored in the same way, though only the ending of its message is
        // checked.
        assertTrue(deleteBoard("--action", "deleteBoard", "--id", "7", "--continue").endsWith(" Ignore."));
    }

    @Test
    void deleteBoardWithDeleteFilterDeletesBothAndOtherwiseKeepsTheFilter() throws Exception {
        long kept = newBoard("Alpha", "AGL");
        // Without --deleteFilter the board is removed but its filter stays, so one filter remains.
        assertEquals("Board with id " + kept + " deleted. Board had name 'Alpha'.", deleteBoard("--action", "deleteBoard", "--board", "Alpha"));
        assertEquals(1, client().getJiraClient().getFilterHelper().getFilterListInternal(false, 10, null).size());
        // Beta uses the same project and so reuses the kept filter 10000. Deleting Beta with
        // --deleteFilter removes that filter, leaving none.
        newBoard("Beta", "AGL");
        deleteBoard("--action", "deleteBoard", "--board", "Beta", "--deleteFilter");
        assertTrue(output.toString().contains("Filter '10000' deleted."));
        assertEquals(0, client().getJiraClient().getFilterHelper().getFilterListInternal(false, 10, null).size());
        assertTrue(getBoardList("--action", "getBoardList").startsWith("0 boards"));
    }

    @Test
    void updateBoardFindsTheBoardByBoardAlone() throws Exception {
        newBoard("Alpha", "AGL");
        AgileClient client = client("--action", "updateBoard", "--board", "Alpha", "--name", "Omega", "--jql", "project = OPS");
        client.verifyRequired("board", "id");
        // The second check lists the fields that can change. This call gives name and jql.
        client.verifyRequired("name", "filter", "jql");
        // The board is found by name because id is null. The message shows that the rename and the
        // new JQL both apply, the JQL by updating the board's filter.
        String message = client.getBoardHelper().updateBoard(client.getLongOrNull("id"), client.getStringOrNull("board"), client.getString("name"), client.getStringOrNull("filter"), client.getStringOrNull("jql"));
        assertEquals("Board with id 1 renamed to 'Omega'. Filter details updated.", message);
        assertTrue(getBoard("--action", "getBoard", "--id", "1").contains("project = OPS"));
    }

    @Test
    void copyBoardByBoardAloneKeepsTheNewNameForLaterLines() throws Exception {
        newBoard("Alpha", "AGL");
        // --reference names the replace-map key that will hold the new board's id.
        AgileClient client = client("--action", "copyBoard", "--board", "Alpha", "--name", "Beta", "--reference", "copy");
        client.verifyRequired("board", "id");
        String message = client.getBoardHelper().copyBoard(client.getLongOrNull("id"), client.getString("board"), client.getString("name"));
        // The copy first gets a default name built from the source board, then a second step
        // renames it to --name, so the message reports both steps.
        assertEquals("Board copied to 'Copy of Alpha' with id 2. Board with id 2 renamed to 'Beta'.", message);
        // The key board holds the new name, not Alpha, for later lines that use {board}.
        assertEquals("Beta", client.getReplaceMap().get("board"));
        assertEquals("2", client.getReplaceMap().get("copy"));
        // The copy keeps Alpha's filter on AGL.
        assertTrue(getBoard("--action", "getBoard", "--board", "Beta").contains("project in (AGL)"));
    }

    @Test
    void runFromBoardListRunsTheLinesForEachBoard() throws Exception {
        newBoard("Alpha", "AGL");
        newBoard("Beta", "OPS");
        // Both input lines run for every board, with {board} and {boardId} filled in for that
        // board. Lines starting with # are printed but not counted, so two boards give two
        // successful actions.
        AgileClient client = client("--action", "runFromBoardList", "--input", "# board {board} {boardId}", "--input", "--action getClientInfo");
        client.runFromSetUp();
        assertTrue(client.getBoardHelper().runFromBoardList(client.getInteger("limit"), client.getRegexPattern()).contains("2 actions were successful"));
        assertTrue(output.toString().contains("# board Alpha 1") && output.toString().contains("# board Beta 2"));
    }

    @Test
    void crossClientHelperRoutesToTheAgileHelpers() throws Exception {
        // --id 1 is parsed now but read only by deleteBoard at the end, once board 1 exists.
        AgileClient client = client("--id", "1");
        // A null filter together with a project makes a new filter, as createBoard does.
        assertTrue(client.getCrossClientHelper().createBoard("Alpha", "scrum", null, "AGL", false).startsWith("Board 'Alpha' created with id 1"));
        assertTrue(client.getCrossClientHelper().getBoardList(1, 10, null).contains("\"1\",\"Alpha\",\"scrum\""));
        newSprint("Sprint One", 1);
        assertEquals(1L, client.getCrossClientHelper().convertSprintNameToId("Sprint One"));
        // A sprint name lookup needs the whole name: "Sprint" alone gives null.
        assertEquals(null, client.getCrossClientHelper().convertSprintNameToId("Sprint"));
        // A board deleted by id reports no name part, unlike the deletion by name above.
        assertEquals("Board with id 1 deleted.", client.getCrossClientHelper().deleteBoard(false, false));
    }

    @Test
    void createReleaseRefusesANameTakenInTheProject() throws Exception {
        long board = newBoard("Alpha", "AGL");
        // --dateFormat tells createRelease how to read the release date given below.
        AgileClient client = client("--dateFormat", "yyyy-MM-dd");
        assertEquals("Version created and released.", client.getBoardHelper().createRelease(board, "1.0", "First", "2026-12-15"));
        // A second version 1.0 in the same project is refused by the server, so the error comes as
        // a RemoteRestException.
        assertThrows(CliClient.RemoteRestException.class, () -> client.getBoardHelper().createRelease(board, "1.0", "Again", "2026-12-16"));
    }
}

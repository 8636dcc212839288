package com.galdalin.agile.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.JiraServer;

/**
 * Starts the Jira stand-in for each test and captures what the client prints. Actions behind the
 * licence check are tested as handleRequest calls them: the client parses the arguments with its
 * own parsing and the test calls the helper method of the action.
 */
abstract class StandInTestBase {
    protected JiraServer server;
    protected ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintStream savedOut;
    private PrintStream savedErr;

    @BeforeEach
    void startServer() throws Exception {
        // Each test starts from the seed, so boards and sprints count from 1 and filters from
        // 10000. The port actually used is read back through getPort.
        server = JiraServer.start(0, "stubs/jira-seed.json");
        savedOut = System.out;
        savedErr = System.err;
        // Autoflush, and one buffer for both streams, so a message is found whichever stream
        // prints it.
        PrintStream capture = new PrintStream(output, true);
        System.setOut(capture);
        System.setErr(capture);
    }

    @AfterEach
    void stopServer() {
        // The streams are restored before stopping, so anything printed by stop, or a failure in
        // it, reaches the real console.
        System.setOut(savedOut);
        System.setErr(savedErr);
        server.stop();
    }

    /**
     * @return the arguments with the stand-in's server, user and password first
     */
    protected String[] withServer(String... args) {
        // The server, user and password come first. The test's own arguments follow them.
        List<String> all = new ArrayList<>(List.of("--server", "http://localhost:" + server.getPort(), "--user", "tester", "--password", "secret"));
        all.addAll(List.of(args));
        return all.toArray(new String[0]);
    }

    /**
     * @return a client that has parsed the arguments, as doWork does before handleRequest
     */
    protected AgileClient client(String... args) throws Exception {
        AgileClient client = new AgileClient();
        client.parseArguments(withServer(args));
        return client;
    }

    /**
     * @return the exit code of the command line, as a user types it
     */
    protected int doWork(String... args) {
        return new AgileClient().doWork(withServer(args)).value();
    }

    /**
     * createBoard as handleRequest calls it
     */
    protected String createBoard(AgileClient client) throws Exception {
        // A board needs either a filter or a project. With --project, the filter is made or reused
        // by createBoard.
        client.verifyRequired("filter", "project");
        return client.getBoardHelper().createBoard(client.getRequiredString("name", "board"), client.getRequiredString("type"),
                client.getJiraClient().getFilterHelper().getFilterId(false), client.getString("project"), client.getJsapResult().userSpecified("favorite"));
    }

    /**
     * @return id of a new scrum board on the project's issues
     */
    protected long newBoard(String name, String project) throws Exception {
        AgileClient client = client("--action", "createBoard", "--name", name, "--type", "scrum", "--project", project);
        createBoard(client);
        // createBoard leaves the new id in the replace map under boardId.
        return Long.parseLong(client.getReplaceMap().get("boardId"));
    }

    /**
     * @return id of a new sprint on the board
     */
    protected long newSprint(String name, long boardId) throws Exception {
        AgileClient client = client("--action", "createSprint", "--name", name, "--id", Long.toString(boardId));
client.verifyRequired("board", "id");
        client.getSprintHelper().createSprint(client.getRequiredString("name"), client.getLongOrNull("id"), client.getString("board"), client.getString("startDate"), client.getString("endDate"));
        return Long.parseLong(client.getReplaceMap().get("sprintId"));
    }
}

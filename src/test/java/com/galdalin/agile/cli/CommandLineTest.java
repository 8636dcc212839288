/*
 * Runs the client end to end through doWork, checking exit codes and printed text, and drives run,
 * runIf, runFromSql, runFromCsv and runFromList through the run helper after arguments are parsed
 * as doWork would parse them. The run lines use getClientInfo and getServerInfo, which finish
 * here, and validateLicense, which fails. The success and failure counts in each returned summary
 * show how many lines ran as actions.
 */
package com.galdalin.agile.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.swift.common.cli.CliClient;

/**
 * The actions that run to their end through the command line, and the run actions with lines the
 * licence lets run.
 */
class CommandLineTest extends StandInTestBase {

    @Test
    void getClientInfoNeedsNoServerAndTakesAnyCase() {
        // getClientInfo works on a bare client with no --server, and action names match in any
        // case.
        assertEquals(0, new AgileClient().doWork(new String[]{"--action", "getClientInfo"}).value());
        assertEquals(0, new AgileClient().doWork(new String[]{"--action", "GETCLIENTINFO"}).value());
        assertTrue(output.toString().contains("Client: agile, version:"));
    }

    @Test
    void getServerInfoShowsMoreWithOutputFormat2() {
        // The default output shows the server version, and --outputFormat 2 adds the build number.
        assertEquals(0, doWork("--action", "getServerInfo"));
        assertTrue(output.toString().contains("9.12.0") && output.toString().contains("Server"));
        assertFalse(output.toString().contains("Build number"));
        assertEquals(0, doWork("--action", "getServerInfo", "--outputFormat", "2"));
        assertTrue(output.toString().contains("Build number"));
    }

    @Test
    void validateLicenseIsRefusedAndGuardsTheOtherActions() {
        // The licence does not validate against this server, so validateLicense exits non-zero.
        // The same check then stops getBoardList.
        assertNotEquals(0, doWork("--action", "validateLicense"));
        assertTrue(output.toString().contains("License for org.swift.jira.cli is not valid"));
        output.reset();
        assertNotEquals(0, doWork("--action", "getBoardList"));
        assertTrue(output.toString().contains("not valid"));
    }

    @Test
    void helpListsEveryAction() {
        assertEquals(0, new AgileClient().doWork(new String[]{"--help"}).value());
        for (AgileClient.Action action : AgileClient.Action.values()) {
            // Each action is expected as a help line that starts with its lower-case name followed
            // by " - ". NOTFOUND is the one exception and must not appear.
            assertEquals(action != AgileClient.Action.NOTFOUND, output.toString().toLowerCase().contains("\n" + action.name().toLowerCase() + " - "), action.name());
        }
    }

    @Test
    void badActionsAndMissingParametersExitNonZero() {
        // An unknown action name ends with PARAMETER_ERROR, exit code 2.
        assertEquals(CliClient.ExitCode.PARAMETER_ERROR.value(), doWork("--action", "noSuchAction"));
        assertTrue(output.toString().contains("Invalid action specified: noSuchAction"));
        // Without --server, an action that needs the server fails, and its message mentions the
        // server.
        assertNotEquals(0, new AgileClient().doWork(new String[]{"--action", "getBoardList"}).value());
        assertTrue(output.toString().contains("server"));
    }

    @Test
    void runStopsAtAFailedLineUnlessContinuing() throws Exception {
        AgileClient client = client("--action", "run", "--input", "--action getClientInfo", "--input", "--action getServerInfo");
        client.runFromSetUp();
        // Both lines succeed. The first of the three flags switches on continuing past a failed
        // line, as the assertions below show.
        assertEquals("Run completed successfully. 2 actions were successful, 0 failed.", client.getRunHelper().run(false, false, false));
        assertTrue(output.toString().contains("9.12.0"));

        String[] failing = {"--input", "--action validateLicense", "--input", "--action getClientInfo"};
        // Without that flag, the failing first line stops the run before the second line runs,
        // giving 0 successes and 1 failure, and the run throws.
        Exception stopped = assertThrows(CliClient.ClientException.class, () -> client(failing).getRunHelper().run(false, false, false));
        assertTrue(stopped.getMessage().contains("0 actions were successful, 1 failed"));
        // With the flag set, the second line still runs, giving 1 success and 1 failure, but the
        // run throws anyway because a line failed.
        Exception continued = assertThrows(CliClient.ClientException.class, () -> client(failing).getRunHelper().run(true, false, false));
        assertTrue(continued.getMessage().contains("1 actions were successful, 1 failed"));
    }

    @Test
    void runWithClearFileBeforeAppendEmptiesAnAppendedFileAtItsFirstWrite(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("info.txt");
        String line = "--action getServerInfo --file " + file + " --append";
        // Each of the two runs appends to the file twice. --clearFileBeforeAppend empties the file
        // at each run's first write, so only the last run's two entries remain, 2 rather than 4.
        for (int i = 0; i < 2; i++) {
            AgileClient client = client("--action", "run", "--clearFileBeforeAppend", "--input", line, "--input", line);
            client.runFromSetUp();
            client.getRunHelper().run(false, false, false);
        }
        String text = Files.readString(file);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of times the version appears.
        assertEquals(2, text.split("9.12.0", -1).length - 1, text);
    }

    @Test
    void runIfRunsOnlyWhenTheValueMatches() throws Exception {
        // "yes" matches y.*, so the lines run; "no" does not match, so the run is skipped.
        AgileClient client = client("--action", "runIf", "--value", "yes", "--regex", "y.*", "--input", "--action getClientInfo");
        assertTrue(client.getRunHelper().runIf(client.getRequiredString("value"), client.getRegexPattern(), false, false, false).startsWith("Run completed successfully"));
        AgileClient skipped = client("--action", "runIf", "--value", "no", "--regex", "y.*", "--input", "--action getClientInfo");
        assertTrue(skipped.getRunHelper().runIf(skipped.getRequiredString("value"), skipped.getRegexPattern(), false, false, false).startsWith("Run skipped"));
    }

    @Test
    void runFromSqlRunsARowAnAction() throws Exception {
        // Each result row becomes one action line, and the column names become parameter names.
        // jdbc:h2:mem: is an in-memory H2 database, so the query needs no tables.
        AgileClient client = client("--action", "runFromSql", "--url", "jdbc:h2:mem:", "--sql", "select 'getServerInfo' as \"action\", 2 as \"outputFormat\" union all select 'getClientInfo', null");
        assertTrue(client.getRunHelper().runFromSql(client.getDatabaseParameters(), false, false, false).contains("2 actions were successful"));
        assertTrue(output.toString().contains("Build number") && output.toString().contains("Client: agile"));
    }

    @Test
    void runFromCsvTakesParameterNamesFromTheFirstRow(@TempDir Path folder) throws Exception {
        // The header row names the parameters, and the last row leaves outputFormat empty.
        Path csv = Files.writeString(folder.resolve("actions.csv"), "action,outputFormat\ngetServerInfo,2\ngetClientInfo,\n");
        // --common adds --dateFormat yyyy to every row, so the build date line shows only a year.
        AgileClient client = client("--action", "runFromCsv", "--file", csv.toString(), "--common", "--dateFormat yyyy");
        assertTrue(client.getRunHelper().runFromCsv(false, false, false).contains("2 actions were successful"));
        assertTrue(output.toString().contains("Build date . . . . . . .: 2026\n"));
    }

    @Test
    void runFromListRunsTheLinesForEachEntry() throws Exception {
        // {entry} takes each list value in turn, so the lines run once for each entry.
        AgileClient client = client("--action", "runFromList", "--list", "first,second", "--input", "# entry {entry}", "--input", "--action getClientInfo");
        assertTrue(client.getRunHelper().runFromList(false, false, false).contains("2 actions were successful"));
        assertTrue(output.toString().contains("# entry first") && output.toString().contains("# entry second"));
    }
}

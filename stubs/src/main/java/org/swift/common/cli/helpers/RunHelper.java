/*
 * Stand-in for the command-line framework's run actions (org.swift.common.cli.helpers), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.common.cli.helpers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.DefaultRemoteClient;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.TrackingCounts;

/**
 * The run actions: action lines from --input or --file, from the rows of a CSV file or of a SQL
 * query, or once for each entry of a list. Each run honours continue, quiet and simulate.
 */
public class RunHelper {

    /**
     * Connection and query of runFromSql.
     */
    public static class DatabaseParameters {
        final String url;
        final String driver;
        final String user;
        final String password;
        final String sql;

        public DatabaseParameters(String url, String driver, String user, String password, String sql) {
            this.url = url;
            this.driver = driver;
            this.user = user;
            this.password = password;
            this.sql = sql;
        }
    }

    protected final DefaultRemoteClient client;

    public RunHelper(DefaultRemoteClient client) {
        this.client = client;
    }

    /**
     * Runs the --input or --file lines.
     */
    public String run(boolean doContinue, boolean quiet, boolean simulate) throws CliClient.ClientException {
        return runAll(client.getRunFromLineList(), doContinue, quiet, simulate);
    }

    /**
     * Runs the lines only when value matches the pattern.
     */
    public String runIf(String value, Pattern pattern, boolean doContinue, boolean quiet, boolean simulate) throws CliClient.ClientException {
        if (pattern == null) {
            throw new CliClient.ParameterClientException("Missing required parameter: regex.");
        }
        if (!pattern.matcher(value).matches()) {
            return "Run skipped: value " + CliUtils.quoteString(value) + " does not match regex " + CliUtils.quoteString(pattern.pattern()) + ".";
        }
        return run(doContinue, quiet, simulate);
    }

    /**
     * Runs one action line for each row of the query: each column a parameter named by its label.
     */
    public String runFromSql(DatabaseParameters database, boolean doContinue, boolean quiet, boolean simulate) throws CliClient.ClientException {
        List<String> lines = new ArrayList<>();
        try {
            if (!database.driver.isEmpty()) {
                Class.forName(database.driver);
            }
            try (Connection connection = DriverManager.getConnection(database.url, database.user, database.password);
                 Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery(database.sql)) {
                ResultSetMetaData meta = rows.getMetaData();
                while (rows.next()) {
                    StringBuilder line = new StringBuilder();
                    for (int column = 1; column <= meta.getColumnCount(); column++) {
                        appendParameter(line, meta.getColumnLabel(column), rows.getString(column));
                    }
                    lines.add(line.toString());
                }
            }
        } catch (ClassNotFoundException | SQLException exception) {
            throw new CliClient.ClientException("Database error: " + exception.getMessage());
        }
        return runAll(lines, doContinue, quiet, simulate);
    }

    /**
     * Runs one action line for each row of the CSV file --file, whose first row names the parameters.
     */
    public String runFromCsv(boolean doContinue, boolean quiet, boolean simulate) throws CliClient.ClientException {
        client.verifyRequired("file");
        List<String> rows = new ArrayList<>();
        try {
            for (String row : Files.readAllLines(Paths.get(client.getString("file")))) {
                if (!row.trim().isEmpty()) {
                    rows.add(row);
                }
            }
        } catch (IOException exception) {
            throw new CliClient.ClientException("Unable to read file " + CliUtils.quoteString(client.getString("file")) + ": " + exception.getMessage());
        }
        List<String> lines = new ArrayList<>();
        List<String> names = rows.isEmpty() ? new ArrayList<>() : CsvUtilities.csvDataAsListWithSingleQuote(rows.get(0));
        for (String row : rows.subList(Math.min(1, rows.size()), rows.size())) {
            List<String> values = CsvUtilities.csvDataAsListWithSingleQuote(row);
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < names.size() && i < values.size(); i++) {
                appendParameter(line, names.get(i), values.get(i));
            }
            lines.add(line.toString());
        }
        return runAll(lines, doContinue, quiet, simulate);
    }

    /**
     * Runs the --input or --file lines once for each --list entry, with {entry} replaced by it.
     */
    public String runFromList(boolean doContinue, boolean quiet, boolean simulate) throws CliClient.ClientException {
        client.verifyRequired("list");
        List<String> lines = client.getRunFromLineList();
        TrackingCounts tracking = new TrackingCounts();
        for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(client.getString("list"))) {
            if (tracking.noBad() || doContinue) {
                client.getReplaceMap().put("entry", entry);
                runLines(lines, tracking, doContinue, quiet, simulate);
            }
        }
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Runs the action lines and counts them.
     *
     * @return the run's completion message
     */
    protected String runAll(List<String> lines, boolean doContinue, boolean quiet, boolean simulate) throws CliClient.ClientException {
        TrackingCounts tracking = new TrackingCounts();
        runLines(lines, tracking, doContinue, quiet, simulate);
        return client.getRunActionCompletionMessage(tracking, quiet);
    }

    /**
     * Runs the action lines, with replacements and --common, until one fails unless continuing.
     */
    protected void runLines(List<String> lines, TrackingCounts tracking, boolean doContinue, boolean quiet, boolean simulate) {
        for (String line : lines) {
            if (!(tracking.noBad() || doContinue)) {
                break;
            }
            line = client.findReplace(line);
            if (client.isActionLine(line, quiet)) {
                if (client.doSingleRunLine(client.findReplace(client.updateLineWithCommon(line)), quiet, simulate)) {
                    tracking.addGood();
                } else {
                    tracking.addBad();
                }
            }
        }
    }

    /**
     * Appends --name "value" to the line; a null or blank value adds nothing.
     */
    private static void appendParameter(StringBuilder line, String name, String value) {
        if (value != null && !value.trim().isEmpty()) {
            line.append(line.length() > 0 ? " " : "").append("--").append(name).append(" \"")
                    .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
    }

    public ActionHelp actionHelpForRun() {
        return new ActionHelp("run", "Run the action lines of the input parameters or of a file.", "input or file", "common, continue, quiet, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex, encoding");
    }

    public ActionHelp actionHelpForRunIf() {
        return new ActionHelp("runIf", "Run the action lines only when value matches regex.", "value, regex, input or file", "common, continue, quiet, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex, encoding");
    }

    public ActionHelp actionHelpForRunFromSql() {
        return new ActionHelp("runFromSql", "Run an action for each row of a SQL query, its columns being the parameters.", "sql, url", "driver, dbUser, dbPassword, common, continue, quiet, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex");
    }

    public ActionHelp actionHelpForRunFromCsv() {
        return new ActionHelp("runFromCsv", "Run an action for each row of a CSV file, its first row naming the parameters.", "file", "common, continue, quiet, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex");
    }

    public ActionHelp actionHelpForRunFromList() {
        return new ActionHelp("runFromList", "Run the action lines once for each entry of list, replacing {entry}.", "list, input or file", "common, continue, quiet, simulate, clearFileBeforeAppend, findReplace, findReplaceRegex, encoding");
    }
}

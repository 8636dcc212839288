/*
 * Stand-in for the command-line framework's remote client base (org.swift.common.cli), which no
 * registry serves: written for this project from what its code calls.
 */
package org.swift.common.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.swift.common.cli.helpers.DefaultCrossClientHelper;
import org.swift.common.cli.helpers.DefaultRequestHelper;
import org.swift.common.cli.helpers.RunHelper;
import org.swift.common.cli.objects.ActionHelp;
import org.swift.common.cli.objects.RemoteServerInfo;
import org.swift.common.cli.objects.TrackingCounts;

/**
 * Base of a command-line client of a remote server: parameters, parsing, help, output, run support
 * and REST requests. A client adds its own parameters and actions.
 */
public abstract class DefaultRemoteClient implements CliClient {

    /**
     * Connection parameters a run line takes from the run when it does not give them.
     */
    static final String[] CONNECTION_PARAMETERS = {"server", "user", "password"};

    protected JSAP jsap;
    protected JSAPResult jsapResult;
    protected DefaultCrossClientHelper crossClientHelper;
    protected PrintStream out = System.out;
    protected boolean verbose = false;
    protected boolean debug = false;

    /**
     * replacement values by name, shared by the clients of one run
     */
    protected Map<String, String> replaceMap = new HashMap<>();

    /**
     * appended files already emptied in this run, shared by its clients; null when not clearing
     */
    protected Set<String> clearedFiles = null;

    /**
     * @return the answer of the action, printed by doWork
     */
    public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

    protected abstract void addActionHelp(List<ActionHelp> list);

    public abstract boolean isValidAction(String action);

    public abstract String getClientName();

    public abstract CliClient getNewClient();

    public abstract String getDefaultServiceExtension();

    public abstract String getLicenseAddonKey();

    /**
     * Parses the arguments, then prints the help, or runs the action and prints its answer.
     * Errors are printed and become the exit code.
     */
    @Override
    public ExitCode doWork(String[] args) {
        try {
            parseArguments(args);
        } catch (ParameterClientException exception) {
            System.err.println(exception.getMessage());
            getOut().println(getHelp());
            return ExitCode.PARAMETER_ERROR;
        }
        if (jsapResult.userSpecified("help")) {
            getOut().println(getHelp());
            return ExitCode.SUCCESS;
        }
        try {
            String action = getString("action");
            if (!isValidAction(action)) {
                throw new InvalidActionClientException("Invalid action specified: " + action + ".  Use --help for more information.");
            }
            String result = handleRequest(action);
            if (result != null) {
                getOut().println(result);
            }
            return ExitCode.SUCCESS;
        } catch (ClientException | RemoteRestException exception) {
            System.err.println(exception.getMessage());
            if (debug) {
                exception.printStackTrace();
            }
            return (exception instanceof ParameterClientException) ? ExitCode.PARAMETER_ERROR
                    : (exception instanceof ClientException) ? ExitCode.CLIENT_ERROR : ExitCode.REMOTE_ERROR;
        }
    }

    /**
     * Registers the parameters on first use and parses the arguments into the result the getters read.
     *
     * @param args command-line arguments
     * @return the parse result
     * @throws ParameterClientException if the arguments do not parse
     */
    public JSAPResult parseArguments(String[] args) throws ParameterClientException {
        if (jsap == null) {
            jsap = new JSAP();
            addParameters();
        }
        JSAPResult result = jsap.parse(args);
        if (!result.success()) {
            StringBuilder message = new StringBuilder("Parameter error:");
            for (Iterator<?> errors = result.getErrorMessageIterator(); errors.hasNext(); ) {
                message.append(' ').append(errors.next());
            }
            throw new ParameterClientException(message.toString());
        }
        jsapResult = result;
        verbose = result.userSpecified("verbose");
        debug = result.userSpecified("debug");
        return result;
    }

    /**
     * @return the usage, the parameters and the help of each action
     */
    protected String getHelp() {
        List<ActionHelp> list = new ArrayList<>();
        addActionHelp(list);
        StringBuilder builder = new StringBuilder("Usage: java -jar " + getClientName() + "-cli.jar " + jsap.getUsage() + "\n\n" + jsap.getHelp() + "\nActions:\n\n");
        for (ActionHelp help : list) {
            if (help != null) {
                builder.append(help).append('\n');
            }
        }
        return builder.toString();
    }

    /**
     * Registers the parameters common to every client.
     */
    protected void addParameters() {
        addOption("action", "Requested operation to perform.");
        addOption("server", "Server URL.");
        addOption("user", "User name for remote access.");
        addOption("password", "User password for remote access.");
        addSwitch("help", "Prints this help message.");
        addSwitch("verbose", "Requests verbose output.");
        addSwitch("debug", "Requests debug output, example: stack traces.");
        addSwitch("quiet", "Limit some output messages.");
        addSwitch("continue", "Continue processing even after errors are encountered.");
        addSwitch("simulate", "Simulate running actions. Only prints the action lines.");
        addIntegerOption("outputFormat", "Specify output format for an action.", 1);
        addOption("file", "Path to file based content or result output.");
        addSwitch("append", "Append to the output file.");
        addOption("encoding", "Character encoding (character set) for text based file content.");
        addOption("columns", "Column names of list output to keep, comma separated.");
        addOption("dateFormat", "Format string for dates, like yyyy-MM-dd HH:mm.");
        addOption("regex", "Regular expression for condition matching or list filtering.");
        addOption("value", "Value for runIf conditions.");
        FlaggedOption input = new FlaggedOption("input", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, "input", "Action line for run actions. May be repeated.");
        input.setAllowMultipleDeclarations(true);
        register(input);
        addOption("common", "Parameters added to every action line of a run.");
        addOption("list", "Comma separated list of entries for runFromList, each replacing {entry}.");
        addOption("findReplace", "Find and replace text, comma separated find:replace pairs.");
        addOption("findReplaceRegex", "Find and replace regular expressions, comma separated regex:replacement pairs.");
        addSwitch("clearFileBeforeAppend", "Empty an appended output file at its first write in the run.");
        addOption("reference", "Name under which a created id is kept as a replacement value for later run lines.");
        addOption("sql", "SQL select statement for runFromSql.");
        addOption("url", "Database URL for runFromSql.");
        addOption("driver", "Database driver class for runFromSql.");
        addOption("dbUser", "Database user name for runFromSql.");
        addOption("dbPassword", "Database user password for runFromSql.");
    }

    protected void addOption(String id, String help) {
        register(new FlaggedOption(id, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, id, help));
    }

    protected void addLongOption(String id, String help) {
        register(new FlaggedOption(id, JSAP.LONG_PARSER, JSAP.NO_DEFAULT, JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, id, help));
    }

    protected void addIntegerOption(String id, String help, int defaultValue) {
        register(new FlaggedOption(id, JSAP.INTEGER_PARSER, Integer.toString(defaultValue), JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, id, help));
    }

    protected void addSwitch(String id, String help) {
        register(new Switch(id, JSAP.NO_SHORTFLAG, id, help));
    }

    private void register(Parameter parameter) {
        try {
            jsap.registerParameter(parameter);
        } catch (JSAPException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * @return the parameter's value, "" when not given
     */
    public String getString(String id) {
        String value = (jsapResult == null) ? null : jsapResult.getString(id);
        return (value == null) ? "" : value;
    }

    /**
     * @return the parameter's value, defaultValue when not given
     */
    public String getString(String id, String defaultValue) {
        return jsapResult.userSpecified(id) ? getString(id) : defaultValue;
    }

    /**
     * @return the parameter's value, null when not given
     */
    public String getStringOrNull(String id) {
        return jsapResult.userSpecified(id) ? getString(id) : null;
    }

    /**
     * @return the value of the first of the parameters that is given
     * @throws ParameterClientException if none is given
     */
    public String getRequiredString(String... ids) throws ParameterClientException {
        return getString(getFirstGiven(ids));
    }

    /**
     * @return the first of the parameters that is given, whatever its type
     * @throws ParameterClientException if none is given
     */
    private String getFirstGiven(String... ids) throws ParameterClientException {
        for (String id : ids) {
            if (jsapResult.userSpecified(id)) {
                return id;
            }
        }
        throw new ParameterClientException("Missing required parameter: " + String.join(" or ", ids) + ".");
    }

    /**
     * @return the parameter's value, its default when not given
     */
    public int getInteger(String id) {
        return jsapResult.getInt(id);
    }

    /**
     * @return the parameter's value, 0 when not given
     */
    public long getLong(String id) {
        return jsapResult.userSpecified(id) ? jsapResult.getLong(id) : 0;
    }

    public Long getLongOrNull(String id) {
        return jsapResult.userSpecified(id) ? jsapResult.getLong(id) : null;
    }

    public long getRequiredLong(String id) throws ParameterClientException {
        return jsapResult.getLong(getFirstGiven(id));
    }

    /**
     * @throws ParameterClientException unless at least one of the parameters is given
     */
    public void verifyRequired(String... ids) throws ParameterClientException {
        getFirstGiven(ids);
    }

    public void verifyRequiredServer() throws ParameterClientException {
        verifyRequired("server");
    }

    public void verifyRequiredPassword() throws ParameterClientException {
        verifyRequired("password");
    }

    /**
     * @return the --regex pattern, null when not given
     * @throws ParameterClientException if it is not a valid regular expression
     */
    public Pattern getRegexPattern() throws ParameterClientException {
        try {
            return jsapResult.userSpecified("regex") ? Pattern.compile(getString("regex")) : null;
        } catch (PatternSyntaxException exception) {
            throw new ParameterClientException("Invalid regex: " + exception.getMessage());
        }
    }

    public boolean getVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public PrintStream getOut() {
        return out;
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    public void setJsapResult(JSAPResult jsapResult) {
        this.jsapResult = jsapResult;
    }

    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    /**
     * Copies the parsed arguments, output, verbose and debug of another client, and shares its
     * replacement values and run state, so that a value set by one run line reaches the next.
     */
    public void cloneClient(CliClient client) {
        DefaultRemoteClient other = (DefaultRemoteClient) client;
        jsapResult = other.jsapResult;
        out = other.out;
        verbose = other.verbose;
        debug = other.debug;
        replaceMap = other.replaceMap;
        clearedFiles = other.clearedFiles;
    }

    /**
     * Keeps value under the name that --reference gives, for later run lines.
     */
    public void setReferenceReplacement(String value) {
        if (jsapResult.userSpecified("reference")) {
            replaceMap.put(getString("reference"), value);
        }
    }

    /**
     * @return the line with each {name} of the replacement values, then the --findReplace and
     * --findReplaceRegex pairs, replaced
     */
    public String findReplace(String line) {
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            line = line.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        for (String pair : CsvUtilities.csvDataAsListWithSingleQuote(getString("findReplace"))) {
            int colon = pair.indexOf(':');
            line = (colon < 0) ? line : line.replace(pair.substring(0, colon), pair.substring(colon + 1));
        }
        for (String pair : CsvUtilities.csvDataAsListWithSingleQuote(getString("findReplaceRegex"))) {
            int colon = pair.indexOf(':');
            line = (colon < 0) ? line : line.replaceAll(pair.substring(0, colon), pair.substring(colon + 1));
        }
        return line;
    }

    /**
     * Returns the message, followed by the text, or writes the text to --file (--append, --encoding)
     * and says where. With --columns only the named CSV columns of the text are kept.
     *
     * @param hasData false when there is no text to show or write
     */
    public String standardFinishNew(String message, boolean hasData, StringBuilder builder) throws ClientException {
        if (!hasData) {
            return message;
        }
        String text = builder.toString();
        if (jsapResult.userSpecified("columns")) {
            text = keepColumns(text, CsvUtilities.csvDataAsListWithSingleQuote(getString("columns")));
        }
        if (!jsapResult.userSpecified("file")) {
            return message + "\n" + text.replaceAll("\n$", "");
        }
        File file = new File(getString("file"));
        boolean append = jsapResult.userSpecified("append") && !(clearedFiles != null && clearedFiles.add(file.getAbsolutePath()));
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), getCharset())) {
            writer.write(text);
        } catch (IOException exception) {
            throw new ClientException("Unable to write file " + CliUtils.quoteString(file.getPath()) + ": " + exception.getMessage());
        }
        return message + " written to file: " + file.getPath();
    }

    public String standardFinishNew(String message, StringBuilder builder) throws ClientException {
        return standardFinishNew(message, true, builder);
    }

    /**
     * Keeps the columns of a CSV text, whose first line is its header, that are named in columns.
     */
    private String keepColumns(String text, List<String> columns) {
        String[] lines = text.split("\n");
        List<String> header = CsvUtilities.csvDataAsListWithSingleQuote(lines[0]);
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < header.size(); i++) {
            for (String column : columns) {
                if (column.equalsIgnoreCase(header.get(i))) {
                    keep.add(i);
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            List<String> values = CsvUtilities.csvDataAsListWithSingleQuote(line);
            for (int i = 0; i < keep.size(); i++) {
                builder.append(i > 0 ? "," : "");
                CliUtils.appendDoubleQuoteString(builder, keep.get(i) < values.size() ? values.get(keep.get(i)) : "");
            }
            builder.append('\n');
        }
        return builder.toString();
    }

    /**
     * @return true when output is appended to a file that exists and is not emptied first
     */
    public boolean isExistingFileWithAppend() {
        File file = new File(getString("file"));
        return jsapResult.userSpecified("file") && jsapResult.userSpecified("append") && file.exists()
                && !(clearedFiles != null && !clearedFiles.contains(file.getAbsolutePath()));
    }

    private Charset getCharset() {
        return jsapResult.userSpecified("encoding") ? Charset.forName(getString("encoding")) : Charset.defaultCharset();
    }

    /**
     * Starts a run: with --clearFileBeforeAppend each appended output file is emptied at its first
     * write in the run.
     */
    public void runFromSetUp() {
        clearedFiles = jsapResult.userSpecified("clearFileBeforeAppend") ? new HashSet<>() : null;
    }

    /**
     * @return the --input lines, or the lines of the --file file
     * @throws ClientException if neither is given or the file can not be read
     */
    public List<String> getRunFromLineList() throws ClientException {
        if (jsapResult.userSpecified("input")) {
            return Arrays.asList(jsapResult.getStringArray("input"));
        }
        verifyRequired("input", "file");
        try {
            return Files.readAllLines(new File(getString("file")).toPath(), getCharset());
        } catch (IOException exception) {
            throw new ClientException("Unable to read file " + CliUtils.quoteString(getString("file")) + ": " + exception.getMessage());
        }
    }

    /**
     * @return false for a blank or comment (#) line, which is printed unless quiet
     */
    public boolean isActionLine(String line, boolean quiet) {
        String trimmed = line.trim();
        if (trimmed.startsWith("#") && !quiet) {
            getOut().println(trimmed);
        }
        return !trimmed.isEmpty() && !trimmed.startsWith("#");
    }

    /**
     * @return the line followed by the --common parameters
     */
    public String updateLineWithCommon(String line) {
        return jsapResult.userSpecified("common") ? line + " " + getString("common") : line;
    }

    /**
     * Prints the line unless quiet and, unless simulating, runs it with a new client. The line takes
     * server, user and password from this client when it does not give them.
     *
     * @return true when the line was simulated or ran successfully
     */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) {
        if (!quiet || simulate) {
            getOut().println((simulate ? "Simulate: " : "Run: ") + line);
        }
        if (simulate) {
            return true;
        }
        List<String> args = splitLine(line);
        for (String id : CONNECTION_PARAMETERS) {
            if (jsapResult.userSpecified(id) && !args.contains("--" + id)) {
                args.add("--" + id);
                args.add(getString(id));
            }
        }
        return getNewClient().doWork(args.toArray(new String[0])) == ExitCode.SUCCESS;
    }

    /**
     * Splits a line into arguments as a shell does: blanks separate, quotes group, a backslash
     * outside single quotes takes the next character as it is.
     */
    static List<String> splitLine(String line) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\' && quote != '\'' && i + 1 < line.length()) {
                arg = (arg == null) ? new StringBuilder() : arg;
                arg.append(line.charAt(++i));
            } else if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    arg.append(c);
                }
            } else if (c == '"' || c == '\'') {
                arg = (arg == null) ? new StringBuilder() : arg;
                quote = c;
            } else if (Character.isWhitespace(c)) {
                if (arg != null) {
                    args.add(arg.toString());
                    arg = null;
                }
            } else {
                arg = (arg == null) ? new StringBuilder() : arg;
                arg.append(c);
            }
        }
        if (arg != null) {
            args.add(arg.toString());
        }
        return args;
    }

    /**
     * @return the result of a run: the counts unless quiet
     * @throws ClientException if a line of the run failed
     */
    public String getRunActionCompletionMessage(TrackingCounts tracking, boolean quiet) throws ClientException {
        String counts = " " + tracking.getGood() + " actions were successful, " + tracking.getBad() + " failed.";
        if (!tracking.noBad()) {
            throw new ClientException("Run completed with errors." + counts);
        }
        return "Run completed successfully." + (quiet ? "" : counts);
    }

    public RunHelper getRunHelper() {
        return new RunHelper(this);
    }

    /**
     * @return the database parameters of runFromSql
     */
    public RunHelper.DatabaseParameters getDatabaseParameters() throws ParameterClientException {
        return new RunHelper.DatabaseParameters(getRequiredString("url"), getString("driver"), getString("dbUser"), getString("dbPassword"), getRequiredString("sql"));
    }

    /**
     * @return the JSON object of the text, empty for blank text; the text is printed when verbose
     * @throws ClientException if the text is not a JSON object
     */
    public JSONObject getJsonWithVerboseLogging(String text) throws ClientException {
        if (verbose) {
            getOut().println(text);
        }
        if (text == null || text.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            return (JSONObject) new JSONParser().parse(text);
        } catch (ParseException | ClassCastException exception) {
            throw new ClientException("Response is not a JSON object: " + text);
        }
    }

    public DateFormatHelper getDateFormatHelper() {
        return new DateFormatHelper(getString("dateFormat"));
    }

    /**
     * @return a new helper for requests to this client's service
     */
    public DefaultRequestHelper getRequestHelper() {
        return new DefaultRequestHelper(this, getDefaultServiceExtension());
    }

    /**
     * @return a new helper for requests to the given service, like "/rest/greenhopper"
     */
    public DefaultRequestHelper getRequestHelper(String service) {
        return new DefaultRequestHelper(this, service);
    }

    /**
     * @return the server's information, asked on each call
     */
    public RemoteServerInfo getRemoteServerInfo() throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = getRequestHelper("/rest/api");
        helper.makeStandardRequest("/serverInfo");
        return new RemoteServerInfo(helper.getResponseJson());
    }

    public DefaultCrossClientHelper getCrossClientHelper() {
        if (crossClientHelper == null) {
            crossClientHelper = new DefaultCrossClientHelper(this);
        }
        return crossClientHelper;
    }

    /**
     * @return the client's name and version
     */
    public String getClientInfo() {
        String version = getClass().getPackage().getImplementationVersion();
        return "Client: " + getClientName() + ", version: " + (version == null ? "unknown (not run from a built jar)" : version);
    }

    /**
     * @return path of the licence request under the licence add-on's REST service
     */
    public String getLicenseRestRequest() {
        return "/license";
    }

    public ActionHelp actionHelpForValidateLicense() {
        return new ActionHelp("validateLicense", "Validate the license of this client with the server.", "", "");
    }

    public ActionHelp actionHelpForGetClientInfo() {
        return new ActionHelp("getClientInfo", "Get information about this client, like its version.", "", "");
    }
}

/*
 * Turns one sprint JSON object into fields and writes it out as a CSV row or as labelled text
 * lines. Dates are decoded only for the "active" state (start and end) and the "closed" state
 * (start, end and complete). Any other state leaves the date fields unset. The CSV header always
 * has five sprint columns, so appendCsv branches on state and pads the date columns it has no
 * values for. The raw date strings are formatted through a DateFormatHelper only at output time.
 * compareTo orders sprints by the base entity order, then by higher id first.
 */
package com.galdalin.agile.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.DateFormatHelper;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameEntity;

/**
 * Sprint class.
 */
public class RemoteSprintDetails extends IdNameEntity {
    protected String state;
    protected String startDate;
    protected String endDate;
    protected String completeDate;
    /**
     * Decoded from the "originBoardId" key.
     */
    protected Long boardId;

    /**
     * Constructor used to decode a json sprint entity.
     *
     * @param json object holding entity
     */
    public RemoteSprintDetails(final JSONObject json) {
        super(json);
        this.state = JsonUtils.getString(json, "state");
        this.boardId = JsonUtils.getLong(json, "originBoardId");

        // Calling equals on the literal means a missing state gives false instead of throwing, so
        // no date is read.
        if ("active".equals(this.state)) {
            this.startDate = JsonUtils.getString(json, "startDate");
            this.endDate = JsonUtils.getString(json, "endDate");
        } else if ("closed".equals(this.state)) {
            this.startDate = JsonUtils.getString(json, "startDate");
            this.endDate = JsonUtils.getString(json, "endDate");
            this.completeDate = JsonUtils.getString(json, "completeDate");
        }
    }

    /**
     * Generate the column header as output to csv.
     *
     * @param builder which we append to
     */
    public static void appendCsvHeader(final StringBuilder builder) {
        IdNameEntity.appendCsvHeader(builder);
        // These five columns are written whatever the sprint's state, so each branch in appendCsv
        // has to fill all three date columns.
        builder.append(",\"State\",\"Board Id\",\"Start Date\",\"End Date\",\"Complete Date\"");
    }

    /**
     * Generate this object's csv data as string into the provided builder.
     *
     * @param builder which we append to
     * @param dateFormatHelper to format dates
     */
    public void appendCsv(final StringBuilder builder, final DateFormatHelper dateFormatHelper) {
        super.appendCsv(builder);
        builder.append(",");
        CliUtils.appendDoubleQuoteStringWithComma(builder, getState());
        CliUtils.appendDoubleQuoteString(builder, getBoardId());

        // An active sprint has no complete date, so that column is left empty after the start and
        // end values.
        if ("active".equals(this.state)) {
            builder.append(",");
            CliUtils.appendDoubleQuoteStringWithComma(builder, getStartDate(dateFormatHelper));
            CliUtils.appendDoubleQuoteString(builder, getEndDate(dateFormatHelper));
            CliUtils.appendEmptyFields(builder, 1);
        } else if ("closed".equals(this.state)) {
            builder.append(",");
            CliUtils.appendDoubleQuoteStringWithComma(builder, getStartDate(dateFormatHelper));
            CliUtils.appendDoubleQuoteStringWithComma(builder, getEndDate(dateFormatHelper));
            CliUtils.appendDoubleQuoteString(builder, getCompleteDate(dateFormatHelper));
        } else {
            // Any other state, including a missing one, fills all three date columns with empty
            // fields.
            CliUtils.appendEmptyFields(builder, 3);
        }
    }

    /**
     * Outputs this object into builder.
     *
     * @param builder where we send our output to
     * @param dateFormatHelper to format dates
     */
    public void appendFormattedOutput(final StringBuilder builder, final DateFormatHelper dateFormatHelper) {
        super.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "State", getState());
        PrettyUtils.appendLine(builder, "Board id", getBoardId());
        // Unlike the CSV output, states without dates print no date lines at all rather than blank
        // ones.
        if ("active".equals(this.state)) {
            PrettyUtils.appendLine(builder, "Start date", getStartDate(dateFormatHelper));
            PrettyUtils.appendLine(builder, "End date", getEndDate(dateFormatHelper));
        } else if ("closed".equals(this.state)) {
            PrettyUtils.appendLine(builder, "Start date", getStartDate(dateFormatHelper));
            PrettyUtils.appendLine(builder, "End date", getEndDate(dateFormatHelper));
            PrettyUtils.appendLine(builder, "Complete date", getCompleteDate(dateFormatHelper));
        }
    }

    /**
     * Orders by name, then by id descending.
     */
    @Override
    public int compareTo(final IdNameEntity object) {
        // Example: two sprints both named "Sprint 1" with ids 5 and 9 tie on the base order. For
        // this=5 the call computes 9 compared with 5, which is positive, so id 9 sorts first. When
        // names tie, both getId() results must be non-null or the comparison throws.
        int compareName = super.compareTo(object);
        return (compareName != 0) ? compareName : object.getId().compareTo(this.getId());
    }

    public String getState() {
        return state;
    }

    public String getStartDate() {
        return startDate;
    }

    /**
     * The output methods call this only for active or closed sprints, where the raw start date has
     * been decoded.
     */
    public String getStartDate(final DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(this.getStartDate(), false);
    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndDate(final DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(this.getEndDate(), false);
    }

    public String getCompleteDate() {
        return completeDate;
    }

    /**
     * Only the closed branches of the output methods call this, because only closed sprints decode
     * a complete date.
     */
    public String getCompleteDate(final DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(this.getCompleteDate(), false);
    }

    public Long getBoardId() {
        return boardId;
    }

}

/*
 * Turns one board JSON object into fields and writes it out either as a CSV row or as labelled
 * text lines. The constructor decodes everything once, and the output methods only read the stored
 * values through the getters. appendCsvHeader and appendCsv must be given the same outputFormat so
 * that header and row have the same columns. Any outputFormat above 1 adds seven detail columns
 * after Type. The labelled output always prints every field.
 */
package com.galdalin.agile.cli.objects;

import org.json.simple.JSONObject;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.JsonUtils;
import org.swift.common.cli.PrettyUtils;
import org.swift.common.entities.IdNameEntity;

/**
 * Remote board.
 */
public class RemoteAgileBoard extends IdNameEntity {
    protected String type;

    protected String projects;

    /**
     * Holds the value of the "filterName" key, not a key named "filter".
     */
    protected String filter;

    protected Long filterId;

    protected String filterShares;

    protected String filterOwner;

    protected String filterQuery;

    protected String subQuery;

    /**
     * Constructor. Decodes the default information for boards.
     *
     * @param json source data
     */
    public RemoteAgileBoard(final JSONObject json) {
        // The base entity decodes its own fields from the same object before the board keys below
        // are read.
        super(json);
        this.type = JsonUtils.getString(json, "type");
        this.projects = JsonUtils.getString(json, "projects");
        this.filter = JsonUtils.getString(json, "filterName");
        this.filterId = JsonUtils.getLong(json, "filterId");
        this.filterShares = JsonUtils.getString(json, "filterShares");
        this.filterOwner = JsonUtils.getString(json, "filterOwner");
        this.filterQuery = JsonUtils.getString(json, "filterQuery");
        this.subQuery = JsonUtils.getString(json, "subQuery");
    }

    /**
     * Append headers for csv based on output format.
     *
     * @param builder holding csv content
     * @param outputFormat one of summary or detailed for output
     */
    public static void appendCsvHeader(final StringBuilder builder, final int outputFormat) {
        // The base entity's columns come first, then Type, in the same order that appendCsv writes
        // the values.
        IdNameEntity.appendCsvHeader(builder);
        builder.append(",\"Type\"");
        // outputFormat 1 gives only the base columns plus Type; a value of 2 or more adds the
        // seven detail columns, so a summary-format header has eight fewer quoted names than the
        // row a detailed appendCsv call would write.
        if (outputFormat > 1) {
            // This column order must match the order of the values written in appendCsv, from
            // Projects through Sub Query.
            builder.append(",\"Projects\",\"Filter\",\"Filter Id\",\"Filter Owner\",\"Filter Shares\",\"Filter Query\",\"Sub Query\"");
        }
    }

    /**
     * Output a board entity in CSV format.
     *
     * @param builder which we append to
     * @param outputFormat one of summary or detailed for output
     */
    public void appendCsv(final StringBuilder builder, final int outputFormat) {
        super.appendCsv(builder);
        // An explicit comma starts each group of values. Inside the detailed group every value
        // except Sub Query uses the WithComma variant.
        builder.append(",");
        CliUtils.appendDoubleQuoteString(builder, getType());
        // This uses the same threshold as appendCsvHeader, so a header and row built with
        // different outputFormat values would not line up.
        if (outputFormat > 1) {
            builder.append(",");
            CliUtils.appendDoubleQuoteStringWithComma(builder, getProjects());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getFilter());
            // filterId is a Long, not a String, and goes through the same quoting helper.
            CliUtils.appendDoubleQuoteStringWithComma(builder, getFilterId());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getFilterOwner());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getFilterShares());
            CliUtils.appendDoubleQuoteStringWithComma(builder, getFilterQuery());
            CliUtils.appendDoubleQuoteString(builder, getSubQuery());
        }
    }

    /**
     * Appends formatted information to the builder.
     *
     * @param builder object for output
     */
    @Override
    public void appendFormattedOutput(final StringBuilder builder) {
        // Unlike the CSV output, there is no summary mode here, so every board field is printed
        // after the base entity lines.
        super.appendFormattedOutput(builder);
        PrettyUtils.appendLine(builder, "Type", getType());
        PrettyUtils.appendLine(builder, "Projects", getProjects());
        PrettyUtils.appendLine(builder, "Filter", getFilter());
        PrettyUtils.appendLine(builder, "Filter id", getFilterId());
        PrettyUtils.appendLine(builder, "Filter owner", getFilterOwner());
        PrettyUtils.appendLine(builder, "Filter shared", getFilterShares());
        PrettyUtils.appendLine(builder, "Filter query", getFilterQuery());
        PrettyUtils.appendLine(builder, "Sub query", getSubQuery());
    }

    /**
     * Getters and setters below only read or replace fields. A setter call changes what later CSV
     * and formatted output print.
     */
    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public Long getFilterId() {
        return filterId;
    }

    public void setFilterId(final Long filterId) {
        this.filterId = filterId;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(final String filter) {
        this.filter = filter;
    }

    public String getFilterShares() {
        return filterShares;
    }

    public void setFilterShares(final String filterShares) {
        this.filterShares = filterShares;
    }

    public String getFilterOwner() {
        return filterOwner;
    }

    public void setFilterOwner(final String filterOwner) {
        this.filterOwner = filterOwner;
    }

    public String getFilterQuery() {
        return filterQuery;
    }

    public void setFilterQuery(final String filterQuery) {
        this.filterQuery = filterQuery;
    }

    public String getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(final String subQuery) {
        this.subQuery = subQuery;
    }


    public String getProjects() {
        return projects;
    }

    public void setProjects(final String projects) {
        this.projects = projects;
    }


}
